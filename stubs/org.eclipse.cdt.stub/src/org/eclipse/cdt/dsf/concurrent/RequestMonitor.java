/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Completion callback of an asynchronous request. done() runs handleCompleted() on the executor
 * (inline when there is none); by default success and failure are handed on to the parent.
 * Only the first done() counts.
 */
public class RequestMonitor {
	private final Executor fExecutor;
	private final RequestMonitor fParent;
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fDone;
	private boolean fCanceled;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		fExecutor = executor;
		fParent = parentRequestMonitor;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized boolean isCanceled() {
		return fCanceled || (fParent != null && fParent.isCanceled());
	}

	public synchronized void cancel() {
		fCanceled = true;
	}

	public boolean isSuccess() {
		return getStatus().isOK() && !isCanceled();
	}

	public void done(IStatus status) {
		setStatus(status);
		done();
	}

	public void done() {
		synchronized (this) {
			if (fDone) {
				return;
			}
			fDone = true;
		}
		if (fExecutor == null) {
			handleCompleted();
		} else {
			fExecutor.execute(this::handleCompleted);
		}
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleFailure();
		}
	}

	protected void handleSuccess() {
		if (fParent != null) {
			fParent.done();
		}
	}

	protected void handleFailure() {
		if (fParent != null) {
			if (isCanceled() && getStatus().isOK()) {
				fParent.cancel();
			} else {
				fParent.setStatus(getStatus());
			}
			fParent.done();
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " " + getStatus();
	}
}
