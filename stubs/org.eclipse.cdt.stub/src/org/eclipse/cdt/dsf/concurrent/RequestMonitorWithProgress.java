/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;

/** A request monitor that also carries a progress monitor. */
public class RequestMonitorWithProgress extends RequestMonitor {
	private final IProgressMonitor fProgressMonitor;

	public RequestMonitorWithProgress(Executor executor, IProgressMonitor progressMonitor) {
		super(executor, null);
		fProgressMonitor = progressMonitor;
	}

	public IProgressMonitor getProgressMonitor() {
		return fProgressMonitor;
	}

	@Override
	public synchronized boolean isCanceled() {
		return super.isCanceled() || (fProgressMonitor != null && fProgressMonitor.isCanceled());
	}
}
