/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/** Completes once done() has been called the set number of times; a count of 0 completes at once. */
public class CountingRequestMonitor extends RequestMonitor {
	private int fRemaining = -1;

	public CountingRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public void setDoneCount(int count) {
		synchronized (this) {
			fRemaining = count;
		}
		if (count <= 0) {
			super.done();
		}
	}

	@Override
	public void done() {
		synchronized (this) {
			if (--fRemaining > 0) {
				return;
			}
		}
		super.done();
	}
}
