/*
 * Builds the steps that start the debug services for a GDB launch, reusing the inherited list.
 * When the launch configuration asks for an external server, it adds one step that creates a
 * PErefreshService through the launch's service factory and initializes it. The launch is kept so
 * that step can reach its factory, session and configuration.
 */
package com.pridefen.debug.gdbjtag.pne;

import com.pridefen.debug.gdbjtag.pne.RTVar.PErefreshService;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.ServicesLaunchSequence;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class GdbServicesLaunchSequence extends ServicesLaunchSequence {

    /**
     * Used both when getSteps reads the configuration and later when the added step executes.
     */
    private GdbLaunch fLaunch;

    public GdbServicesLaunchSequence(DsfSession session, GdbLaunch launch, IProgressMonitor pm) {
        super(session, launch, pm);
        fLaunch = launch;
    }

    @Override
    public Sequence.Step[] getSteps() {
        // The extra step is appended after every inherited step, so the refresh service is created
        // only after the inherited steps have run.
        Sequence.Step[] steps = super.getSteps();

        // Stays false if the attribute cannot be read, so a failed read falls back to the
        // inherited steps alone.
        boolean createPErefreshService = false;
        try {
            boolean external = fLaunch.getLaunchConfiguration().getAttribute(
                    ConfigurationAttributes.USE_EXTERNAL_SERVER,
                    ConfigurationAttributes.USE_EXTERNAL_SERVER_DEFAULT);
            createPErefreshService = external;
        } catch (CoreException e) {
            e.printStackTrace();
        }

        if (createPErefreshService) {
            // One slot larger: with eight inherited steps, they fill slots 0 to 7 and the new step
            // takes slot 8.
            Sequence.Step[] moreSteps = new Sequence.Step[steps.length + 1];
            System.arraycopy(steps, 0, moreSteps, 0, steps.length);
            moreSteps[steps.length] = new Sequence.Step() {
                @Override
                public void execute(RequestMonitor requestMonitor) {
                    // Create the PE refresh service
                    PErefreshService refreshService = fLaunch.getServiceFactory().createService(
                            PErefreshService.class, fLaunch.getSession(), new Object[] {fLaunch.getLaunchConfiguration()});
                    // initialize finishes requestMonitor, so the sequence waits for the service
                    // before it completes.
                    refreshService.initialize(requestMonitor);
                }
            };
            return moreSteps;
        } else {
            return steps;
        }
    }
}
