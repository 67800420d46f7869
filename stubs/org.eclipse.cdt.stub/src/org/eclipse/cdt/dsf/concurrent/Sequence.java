/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Runs its steps one after the other on the executor. The first step that fails or is canceled
 * ends the sequence, and its status reaches the sequence's request monitor.
 */
public abstract class Sequence implements Runnable {

	/** One step of a sequence; it must complete the request monitor it is given. */
	public static class Step {
		public void execute(RequestMonitor rm) {
			rm.done();
		}
	}

	private final Executor fExecutor;
	private final RequestMonitor fRequestMonitor;
	private final IProgressMonitor fProgressMonitor;
	private final java.util.concurrent.CountDownLatch fFinished = new java.util.concurrent.CountDownLatch(1);

	public Sequence(Executor executor, IProgressMonitor pm, RequestMonitor rm) {
		fExecutor = executor;
		fProgressMonitor = pm == null ? new NullProgressMonitor() : pm;
		fRequestMonitor = rm != null ? rm : new RequestMonitor(null, null);
	}

	/** Waits until the sequence has ended and returns its request monitor's status. */
	public org.eclipse.core.runtime.IStatus get() throws InterruptedException {
		fFinished.await();
		return fRequestMonitor.isCanceled() ? org.eclipse.core.runtime.Status.CANCEL_STATUS : fRequestMonitor.getStatus();
	}

	private void finish() {
		fFinished.countDown();
		fRequestMonitor.done();
	}

	public Sequence(Executor executor, RequestMonitor rm) {
		this(executor, rm instanceof RequestMonitorWithProgress ? ((RequestMonitorWithProgress) rm).getProgressMonitor() : null, rm);
	}

	public abstract Step[] getSteps();

	public Executor getExecutor() {
		return fExecutor;
	}

	public RequestMonitor getRequestMonitor() {
		return fRequestMonitor;
	}

	@Override
	public void run() {
		executeStep(getSteps(), 0);
	}

	private void executeStep(final Step[] steps, final int index) {
		if (index == steps.length) {
			finish();
			return;
		}
		if (fProgressMonitor.isCanceled()) {
			fRequestMonitor.cancel();
			finish();
			return;
		}
		RequestMonitor stepRm = new RequestMonitor(fExecutor, null) {
			@Override
			protected void handleSuccess() {
				executeStep(steps, index + 1);
			}

			@Override
			protected void handleFailure() {
				if (isCanceled() && getStatus().isOK()) {
					fRequestMonitor.cancel();
				} else {
					fRequestMonitor.setStatus(getStatus());
				}
				finish();
			}
		};
		try {
			steps[index].execute(stepRm);
		} catch (RuntimeException e) {
			stepRm.done(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR,
					"org.eclipse.cdt.stub", e.toString(), e)); //$NON-NLS-1$
		}
	}
}
