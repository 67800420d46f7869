/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIExecAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIParser;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.osgi.framework.BundleContext;

/**
 * Sends queued commands to the gdb process one at a time, each with a numeric token, and
 * completes each command's request monitor from gdb's tokened result record (^error fails it
 * with gdb's message). Console records that arrive while a command runs go into its output;
 * *running and *stopped are dispatched on the session as resumed and suspended events.
 */
public class GDBControl extends AbstractDsfService implements IGDBControl {

	private static class Pending {
		final int token;
		final MICommand<MIInfo> command;
		final DataRequestMonitor<MIInfo> rm;

		Pending(int token, MICommand<MIInfo> command, DataRequestMonitor<MIInfo> rm) {
			this.token = token;
			this.command = command;
			this.rm = rm;
		}
	}

	private class ContextEvent {
		public IDMContext getDMContext() {
			return fContext;
		}
	}

	private class ResumedEvent extends ContextEvent implements IRunControl.IResumedDMEvent {
	}

	private class SuspendedEvent extends ContextEvent implements IRunControl.ISuspendedDMEvent {
	}

	private final CommandFactory fCommandFactory;
	private final IDMContext fContext;
	private final MIParser fParser = new MIParser();
	private final ArrayDeque<Pending> fQueue = new ArrayDeque<Pending>();
	private final List<MIOOBRecord> fOOBRecords = new ArrayList<MIOOBRecord>();
	private final StringBuilder fPartialLine = new StringBuilder();
	private Pending fCurrent;
	private int fNextToken = 1;
	private IProcess fProcess;
	private IDebugEventSetListener fTerminateListener;

	public GDBControl(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session);
		fCommandFactory = factory;
		final String sessionId = session.getId();
		fContext = () -> sessionId;
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public void initialize(RequestMonitor rm) {
		DsfServicesTracker tracker = new DsfServicesTracker(getBundleContext(), getSession().getId());
		IGDBBackend backend = tracker.getService(IGDBBackend.class);
		tracker.dispose();
		fProcess = backend.getProcess();
		fProcess.getStreamsProxy().getOutputStreamMonitor().addListener(new IStreamListener() {
			@Override
			public void streamAppended(String text, IStreamMonitor monitor) {
				received(text);
			}
		});
		fTerminateListener = events -> {
			for (DebugEvent event : events) {
				if (event.getSource() == fProcess && event.getKind() == DebugEvent.TERMINATE) {
					getExecutor().execute(() -> failAll("gdb has exited")); //$NON-NLS-1$
				}
			}
		};
		DebugPlugin.getDefault().addDebugEventListener(fTerminateListener);
		register(new String[] { IMICommandControl.class.getName(), IGDBControl.class.getName() }, new Hashtable<String, String>());
		// gdb keeps reading commands while the target runs, so that it can be interrupted
		queueCommand(new MICommand<MIInfo>(fContext, "-gdb-set mi-async on"), new DataRequestMonitor<MIInfo>(getExecutor(), rm)); //$NON-NLS-1$
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		DebugPlugin.getDefault().removeDebugEventListener(fTerminateListener);
		failAll("The session has ended"); //$NON-NLS-1$
		super.shutdown(rm);
	}

	@Override
	public IDMContext getContext() {
		return fContext;
	}

	@Override
	public CommandFactory getCommandFactory() {
		return fCommandFactory;
	}

	@Override
	public void setPrintPythonErrors(boolean enabled, RequestMonitor rm) {
		// This stub ignores enabled and sends nothing to gdb, while CDT's command control sends
		// gdb a command that turns the printing of Python errors on or off.
		rm.done();
	}

	@Override
	public void completeInitialization(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		getExecutor().execute(getCompleteInitializationSequence(attributes, rm));
	}

	/** The sequence that prepares the target; by default it has no steps. */
	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		return new Sequence(getExecutor(), rm) {
			@Override
			public Step[] getSteps() {
				// With no steps, this stub leaves the target unprepared; CDT's command control
				// returns its final launch sequence here, whose steps set gdb up for the program
				// and connect it to the target.
				return new Step[0];
			}
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V extends MIInfo> void queueCommand(MICommand<V> command, DataRequestMonitor<V> rm) {
		getExecutor().execute(() -> {
			fQueue.add(new Pending(fNextToken++, (MICommand<MIInfo>) command, (DataRequestMonitor<MIInfo>) rm));
			sendNext();
		});
	}

	private void sendNext() {
		if (fCurrent != null || fQueue.isEmpty()) {
			return;
		}
		fCurrent = fQueue.poll();
		fOOBRecords.clear();
		try {
			fProcess.getStreamsProxy().write(fCurrent.token + fCurrent.command.constructCommand() + "\n"); //$NON-NLS-1$
		} catch (IOException e) {
			complete(null, e.getMessage());
		}
	}

	private synchronized void received(String text) {
		fPartialLine.append(text);
		int newline;
		while ((newline = fPartialLine.indexOf("\n")) >= 0) { //$NON-NLS-1$
			final String line = fPartialLine.substring(0, newline).replace("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
			fPartialLine.delete(0, newline + 1);
			getExecutor().execute(() -> processLine(line));
		}
	}

	private void processLine(String line) {
		MIResultRecord result = fParser.parseMIResultRecord(line);
		if (result != null) {
			if (fCurrent != null && result.getToken() == fCurrent.token) {
				Object msg = result.getResults().get("msg"); //$NON-NLS-1$
				complete(result, "error".equals(result.getResultClass()) ? String.valueOf(msg) : null); //$NON-NLS-1$
			}
			return;
		}
		MIOOBRecord record = fParser.parseMIOOBRecord(line);
		if (record == null) {
			return;
		}
		fOOBRecords.add(record);
		if (record instanceof MIExecAsyncOutput) {
			String asyncClass = ((MIExecAsyncOutput) record).getAsyncClass();
			if (asyncClass.equals("running")) { //$NON-NLS-1$
				getSession().dispatchEvent(new ResumedEvent());
			} else if (asyncClass.equals("stopped")) { //$NON-NLS-1$
				getSession().dispatchEvent(new SuspendedEvent());
			}
		}
	}

	private void complete(MIResultRecord result, String error) {
		Pending done = fCurrent;
		fCurrent = null;
		MIOutput output = new MIOutput(result, fOOBRecords.toArray(new MIOOBRecord[fOOBRecords.size()]));
		fOOBRecords.clear();
		done.rm.setData(done.command.getResult(output));
		if (error != null) {
			done.rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, error));
		}
		done.rm.done();
		sendNext();
	}

	private void failAll(String message) {
		if (fCurrent != null) {
			fQueue.addFirst(fCurrent);
			fCurrent = null;
		}
		for (Pending pending : fQueue) {
			pending.rm.done(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, message));
		}
		fQueue.clear();
	}
}
