/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Filter;

/**
 * A debug session: an id, a single-threaded executor on which its services run, model adapters
 * and the listeners that receive the events its services dispatch.
 */
public class DsfSession {
	private static final Map<String, DsfSession> SESSIONS = new HashMap<String, DsfSession>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final String fId;
	private final ExecutorService fExecutor;
	private final List<Object> fListeners = new CopyOnWriteArrayList<Object>();
	private final Map<Class<?>, Object> fAdapters = new HashMap<Class<?>, Object>();
	private volatile boolean fActive = true;

	private DsfSession(String id) {
		fId = id;
		fExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "DSF session " + id)); //$NON-NLS-1$
	}

	public static DsfSession startSession() {
		DsfSession session = new DsfSession(Integer.toString(NEXT_ID.getAndIncrement()));
		synchronized (SESSIONS) {
			SESSIONS.put(session.getId(), session);
		}
		return session;
	}

	public static void endSession(DsfSession session) {
		synchronized (SESSIONS) {
			SESSIONS.remove(session.getId());
		}
		session.fActive = false;
		session.fExecutor.shutdown();
	}

	public static DsfSession getSession(String id) {
		synchronized (SESSIONS) {
			return SESSIONS.get(id);
		}
	}

	public String getId() {
		return fId;
	}

	public boolean isActive() {
		return fActive;
	}

	public ExecutorService getExecutor() {
		return fExecutor;
	}

	public synchronized void registerModelAdapter(Class<?> type, Object adapter) {
		fAdapters.put(type, adapter);
	}

	public synchronized Object getModelAdapter(Class<?> type) {
		return fAdapters.get(type);
	}

	/** The filter is not used: every listener receives every event its handlers accept. */
	public void addServiceEventListener(Object listener, Filter filter) {
		fListeners.add(listener);
	}

	public void removeServiceEventListener(Object listener) {
		fListeners.remove(listener);
	}

	/** Calls, on the session's executor, each listener method whose argument accepts the event. */
	public void dispatchEvent(final Object event) {
		for (final Object listener : fListeners) {
			for (final Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(DsfServiceEventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event) && fActive) {
					fExecutor.execute(() -> {
						try {
							method.invoke(listener, event);
						} catch (ReflectiveOperationException e) {
							e.printStackTrace();
						}
					});
				}
			}
		}
	}
}
