/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/**
 * The launch's element in the Debug view: it stands for gdb's command control context, resumes
 * and suspends the target, and in the Expressions view lists the watch expressions.
 */
@SuppressWarnings("restriction")
public class GdbDebugTarget extends DebugElement implements IDebugTarget, IDMVMContext {
	private final GdbLaunch fLaunch;
	private final IGDBControl fControl;
	private final ExpressionRows fRows = new ExpressionRows(this);
	private volatile boolean fSuspended = true;

	public GdbDebugTarget(GdbLaunch launch, IGDBControl control) {
		super(null);
		fLaunch = launch;
		fControl = control;
		launch.getSession().addServiceEventListener(this, null);
	}

	@Override
	public IDMContext getDMContext() {
		return fControl.getContext();
	}

	/** Sends an MI command to gdb. */
	void command(String operation, DataRequestMonitor<MIInfo> rm) {
		fControl.queueCommand(new MICommand<MIInfo>(getDMContext(), operation), rm);
	}

	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.IResumedDMEvent e) {
		fSuspended = false;
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
	}

	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.ISuspendedDMEvent e) {
		fSuspended = true;
		fireSuspendEvent(DebugEvent.BREAKPOINT);
		fRows.refresh();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IElementContentProvider.class || adapter == IColumnPresentationFactory.class
				|| adapter == IModelProxyFactory.class) {
			return (T) fRows;
		}
		if (adapter == IViewerInputProvider.class) {
			// the views show this element itself, not the expression manager
			return (T) (IViewerInputProvider) update -> {
				update.setInputElement(update.getElement());
				update.done();
			};
		}
		return super.getAdapter(adapter);
	}

	/** The platform's model proxy factory for this element, used outside the Expressions view. */
	IModelProxyFactory getPlatformModelProxyFactory() {
		return super.getAdapter(IModelProxyFactory.class);
	}

	@Override
	public String getModelIdentifier() {
		return "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return fLaunch;
	}

	@Override
	public String getName() {
		return "gdb (" + fLaunch.getLaunchConfiguration().getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IProcess getProcess() {
		return null;
	}

	@Override
	public IThread[] getThreads() {
		return new IThread[0];
	}

	@Override
	public boolean hasThreads() {
		return false;
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canTerminate() {
		return !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		return !fLaunch.getSession().isActive();
	}

	@Override
	public void terminate() throws DebugException {
		fLaunch.terminate();
	}

	@Override
	public boolean canResume() {
		return fSuspended && !isTerminated();
	}

	@Override
	public boolean canSuspend() {
		return !fSuspended && !isTerminated();
	}

	@Override
	public boolean isSuspended() {
		return fSuspended;
	}

	@Override
	public void resume() {
		command("-exec-continue", new DataRequestMonitor<MIInfo>(null, null)); //$NON-NLS-1$
	}

	@Override
	public void suspend() {
		command("-exec-interrupt", new DataRequestMonitor<MIInfo>(null, null)); //$NON-NLS-1$
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) {
		return null;
	}
}
