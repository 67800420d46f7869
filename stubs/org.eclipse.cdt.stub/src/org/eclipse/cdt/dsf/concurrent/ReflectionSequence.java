/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A sequence whose steps are the methods annotated with {@link Execute}, in the order that
 * {@link #getExecutionOrder(String)} names them. A named method that is missing or not
 * annotated is skipped.
 */
public abstract class ReflectionSequence extends Sequence {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Execute {
	}

	public static final String GROUP_TOP_LEVEL = "GROUP_TOP_LEVEL"; //$NON-NLS-1$

	public ReflectionSequence(Executor executor, IProgressMonitor pm, RequestMonitor rm) {
		super(executor, pm, rm);
	}

	protected abstract String[] getExecutionOrder(String group);

	@Override
	public Step[] getSteps() {
		List<Step> steps = new ArrayList<Step>();
		for (String name : getExecutionOrder(GROUP_TOP_LEVEL)) {
			final Method method = findMethod(name);
			if (method == null) {
				continue;
			}
			steps.add(new Step() {
				@Override
				public void execute(RequestMonitor rm) {
					try {
						method.invoke(ReflectionSequence.this, rm);
					} catch (InvocationTargetException e) {
						throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
								: new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		return steps.toArray(new Step[steps.size()]);
	}

	private Method findMethod(String name) {
		try {
			Method method = getClass().getMethod(name, RequestMonitor.class);
			return method.isAnnotationPresent(Execute.class) ? method : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
