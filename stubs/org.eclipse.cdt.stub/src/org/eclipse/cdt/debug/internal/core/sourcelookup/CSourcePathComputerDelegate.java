/* STAND-IN for CDT (not served by any registry here): a plain version written from the launch type that names it. */
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import org.eclipse.cdt.dsf.gdb.internal.ui.launching.CMainTab;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

/** The default source lookup path: the configuration's project, or the workspace when it names none. */
public class CSourcePathComputerDelegate implements ISourcePathComputerDelegate {
	@Override
	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {
		String name = configuration.getAttribute(CMainTab.PROJECT_ATTR, ""); //$NON-NLS-1$
		if (name.isEmpty()) {
			return new ISourceContainer[] { new WorkspaceSourceContainer() };
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return new ISourceContainer[] { new ProjectSourceContainer(project, true) };
	}
}
