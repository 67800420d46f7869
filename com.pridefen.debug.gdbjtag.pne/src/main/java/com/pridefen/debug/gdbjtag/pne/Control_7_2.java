/*
 * A gdb command control that behaves as GDBControl except for the sequence that completes its
 * initialization, which is FinalLaunchSequence.
 */
package com.pridefen.debug.gdbjtag.pne;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Control service whose initialization is completed by the plug-in's own FinalLaunchSequence.
 */
public class Control_7_2 extends GDBControl {

	public Control_7_2(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session, config, factory);
	}

	@Override
	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		// The attributes map and rm are passed through unchanged; building the sequence here does
		// not yet run it.
		return new FinalLaunchSequence(getSession(), attributes, rm);
	}
}
