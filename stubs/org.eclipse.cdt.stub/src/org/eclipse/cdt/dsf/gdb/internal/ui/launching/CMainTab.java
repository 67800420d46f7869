/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.internal.ui.launching;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * The project and C/C++ application fields of the main tab. The program is kept relative to the
 * project when it lies inside it, otherwise absolute.
 */
public class CMainTab extends AbstractLaunchConfigurationTab {
	public static final String PROJECT_ATTR = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$
	public static final String PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$
	/** Flag: the program need not exist for the configuration to be valid. */
	public static final int DONT_CHECK_PROGRAM = 2;

	private final int fFlags;
	protected Text fProjText;
	protected Text fProgText;

	public CMainTab(int flags) {
		fFlags = flags;
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		setControl(comp);
		createProjectGroup(comp, 1);
		createExeFileGroup(comp, 1);
	}

	protected void createProjectGroup(Composite parent, int colSpan) {
		fProjText = createField(parent, colSpan, "&Project:"); //$NON-NLS-1$
		Button browse = createPushButton(fProjText.getParent(), "&Browse...", null); //$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> chooseProject());
	}

	protected void createExeFileGroup(Composite parent, int colSpan) {
		fProgText = createField(parent, colSpan, "C/C++ Application:"); //$NON-NLS-1$
		Button browse = createPushButton(fProgText.getParent(), "B&rowse...", null); //$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> {
			String path = handleBrowseButtonSelected("Program Selection"); //$NON-NLS-1$
			if (!path.isEmpty()) {
				IProject project = getProject();
				IPath location = project == null ? null : project.getLocation();
				IPath program = new Path(path);
				fProgText.setText(location != null && location.isPrefixOf(program)
						? program.makeRelativeTo(location).toString() : path);
			}
		});
	}

	/** A titled group holding a text field, with room for a button after it. */
	private Text createField(Composite parent, int colSpan, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		group.setLayoutData(gd);
		Text text = new Text(group, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.addModifyListener(e -> updateLaunchConfigurationDialog());
		return text;
	}

	private void chooseProject() {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IProject) element).getName();
			}
		});
		dialog.setTitle("Project Selection"); //$NON-NLS-1$
		dialog.setMessage("Choose a &project to constrain the search for a program:"); //$NON-NLS-1$
		// This stub offers every project in the workspace, closed ones included; CDT's tab offers
		// only the C/C++ projects of its C model.
		dialog.setElements(ResourcesPlugin.getWorkspace().getRoot().getProjects());
		if (dialog.open() == Window.OK) {
			fProjText.setText(((IProject) dialog.getFirstResult()).getName());
		}
	}

	private IProject getProject() {
		String name = fProjText.getText().trim();
		return name.isEmpty() || !new Path("").isValidSegment(name) ? null //$NON-NLS-1$
				: ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** Opens a file dialog; returns the chosen absolute path, or "" when it was canceled. */
	protected String handleBrowseButtonSelected(String title) {
		FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
		dialog.setText(title);
		IProject project = getProject();
		if (project != null && project.getLocation() != null) {
			dialog.setFilterPath(project.getLocation().toOSString());
		}
		String path = dialog.open();
		return path == null ? "" : path; //$NON-NLS-1$
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// This stub always clears both attributes; CDT's tab instead fills the project, and when
		// it can the program, from the element selected in the workbench.
		configuration.setAttribute(PROJECT_ATTR, ""); //$NON-NLS-1$
		configuration.setAttribute(PROGRAM_NAME, ""); //$NON-NLS-1$
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			fProjText.setText(configuration.getAttribute(PROJECT_ATTR, "")); //$NON-NLS-1$
			fProgText.setText(configuration.getAttribute(PROGRAM_NAME, "")); //$NON-NLS-1$
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(PROJECT_ATTR, fProjText.getText().trim());
		configuration.setAttribute(PROGRAM_NAME, fProgText.getText().trim());
	}

	@Override
	public boolean isValid(ILaunchConfiguration configuration) {
		setErrorMessage(null);
		IProject project = getProject();
		if (!fProjText.getText().trim().isEmpty() && (project == null || !project.isOpen())) {
			setErrorMessage("Project does not exist or is closed"); //$NON-NLS-1$
			return false;
		}
		if ((fFlags & DONT_CHECK_PROGRAM) == 0) {
			String program = fProgText.getText().trim();
			File file = new File(program);
			if (!file.isAbsolute() && project != null && project.getLocation() != null) {
				file = project.getLocation().append(program).toFile();
			}
			if (program.isEmpty() || !file.isFile()) {
				setErrorMessage("Program does not exist"); //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	@Override
	public String getName() {
		return "Main"; //$NON-NLS-1$
	}
}
