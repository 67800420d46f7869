/*
 * Exercises the real-time expression support against a live debug session of the sample program.
 * One launch is started for the whole class, and its session's refresh service and gdb control are
 * looked up once. Each test then drives the service, the toolbar toggle or the view directly.
 * Replies from gdb arrive asynchronously, so results are always polled with waitFor instead of
 * being read straight away. The last test resumes the target and then suspends it again, so every
 * test starts from a halted target.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridefen.debug.gdbjtag.pne.Activator;
import com.pridefen.debug.gdbjtag.pne.ui.Launches;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextProvider;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The real-time expressions: the session's refresh service, the toggle and the view, on a launch of the sample. */
public class RealTimeTest {

	private static final String VIEW_ID = "com.pridefen.debug.gdbjtag.pne.RTVar.RealTimeVariableView";
	/**
	 * Static state shared by every test. It is set once in launchTheSample and never replaced, so
	 * a failure in setup breaks all tests.
	 */
	private static ILaunch launch;
	private static PErefreshService service;
	private static IGDBControl control;

	@BeforeAll
	public static void launchTheSample() throws Exception {
		// The configuration is saved before launching because the launch runs from the stored
		// configuration, not from the working copy.
		launch = Launches.launch(Launches.sampleConfiguration("NXP_K6x_K64FN1M0M12").doSave());
		// The tracker is bound to this launch's DSF session id. It is only needed to look up the
		// two services, so it is disposed right after.
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), ((GdbLaunch) launch).getSession().getId());
		// The cast throws ClassCastException if the session registered a different implementation
		// of IPErefreshService.
		service = (PErefreshService) tracker.getService(IPErefreshService.class);
		control = tracker.getService(IGDBControl.class);
		tracker.dispose();
		// Tests assume the target is halted at its first breakpoint. The wait requires both the
		// debug model and the server console to report it, so neither can lag behind the other.
		waitFor(() -> target().isSuspended() && Launches.output(launch, "pegdbserver_console").contains("stopped at breakpoint"));
	}

	@AfterAll
	public static void terminate() throws Exception {
		launch.terminate();
	}

	private static IDebugTarget target() {
		// Always the first debug target. A launch without targets would throw
		// ArrayIndexOutOfBoundsException here.
		return launch.getDebugTargets()[0];
	}

	private static void waitFor(BooleanSupplier condition) {
		Launches.waitFor(condition, 30);
	}

	private static void pause(int millis) {
		// The pause polls the clock through waitFor instead of sleeping, so it is bounded by the
		// same timeout as every other wait.
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The address of a global of the sample, from gdb. */
	private static String address(String symbol) {
		// The list is a holder that the anonymous monitor can fill, because an inner class cannot
		// assign a local variable.
		List<String> value = new ArrayList<String>();
		// Evaluating "&symbol" makes gdb return a pointer text in the "value" result. Only the
		// first hex number in that text is kept below.
		control.queueCommand(new MICommand<MIInfo>(control.getContext(), "-data-evaluate-expression &" + symbol),
				new DataRequestMonitor<MIInfo>(null, null) {
					@Override
					protected void handleCompleted() {
						value.add(String.valueOf(getData().getMIOutput().getMIResultRecord().getResults().get("value")));
					}
				});
		waitFor(() -> !value.isEmpty());
		// Only lowercase hex digits match. If no address is found, the assertion fails with gdb's
		// raw value as its message.
		Matcher hex = Pattern.compile("0x[0-9a-f]+").matcher(value.get(0));
		assertTrue(hex.find(), value.get(0));
		return hex.group();
	}

	@Test
	public void storeTypeReadsAnEnumFromGdbsPtype() {
		IDMContext dmc = control.getContext();
		// The store is asynchronous, so the next line waits until the type appears in the map.
		service.queryTypeAndStore(dmc, "enum color");
		waitFor(() -> service.getActualTypes().containsKey("enum color"));
		CPEType type = service.getActualTypes().get("enum color");
		assertEquals(PErefreshService.TypeSupported.TYPE_ENUM, type.getTypeSupported());
		// The explicit enumerator values from ptype are compared, not just their order: GREEN is
		// 5, not 1.
		assertEquals(Map.of("RED", 0, "GREEN", 5, "BLUE", 6), type.getEnumerations());
	}

	@Test
	public void aTypeThatStoreTypeSkipsGetsNoSizeAndNoFailure() throws Exception {
		// Exceptions thrown while void is handled would be raised on the session's executor
		// thread, not the test thread. Replacing the default uncaught-exception handler collects
		// them here so the test can fail on them.
		List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		try {
			service.queryTypeAndStore(control.getContext(), "void");
			// The session executor runs the replies in order, so this one comes after void's sizeof.
			List<Boolean> answered = new java.util.concurrent.CopyOnWriteArrayList<Boolean>();
			control.queueCommand(new MICommand<MIInfo>(control.getContext(), "-gdb-version"),
					new DataRequestMonitor<MIInfo>(((GdbLaunch) launch).getSession().getExecutor(), null) {
						@Override
						protected void handleCompleted() {
							answered.add(true);
						}
					});
			waitFor(() -> !answered.isEmpty());
		} finally {
			// The previous handler is restored in finally, even when the wait times out.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(List.of(), failures);
		// void must be skipped entirely: no stored type and no exception.
		assertFalse(service.getActualTypes().containsKey("void"));
	}

	@Test
	public void updateValueDecodesEachTypeFromTheServersMemory() {
		service.queryTypeAndStore(control.getContext(), "enum color");
		service.queryTypeAndStore(control.getContext(), "uint32_t *");
		// updateValue can only decode types that are already stored, so the enum and the pointer
		// type must both be present before any row is read.
		waitFor(() -> service.getActualTypes().containsKey("enum color") && service.getActualTypes().containsKey("uint32_t *"));
		// Each row is an expression, its type and the text expected in the Value column. The
		// pointer row expects counter's address, which checks that pointer holds that address and
		// shows it in hex.
		String[][] rows = { { "s8", "signed char", "-8" }, { "u8", "unsigned char", "200" }, { "s16", "short", "-1600" },
				{ "u16", "unsigned short", "60000" }, { "s32", "long", "-320000" }, { "u32", "unsigned long", "4000000000" },
				{ "s64", "long long", "-6400000000" }, { "u64", "unsigned long long", "18000000000000000000" },
				{ "f32", "float", "1.5" }, { "f64", "double", "-2.25" }, { "shade", "enum color", "BLUE" },
				{ "tint", "enum color", "GREEN" }, { "pointer", "uint32_t *", address("counter") } };
		// A throwaway shell and tree give updateValue real TreeItems. The column order puts the
		// value at index 2 and the address at index 3.
		Shell shell = new Shell(Display.getCurrent());
		Tree tree = new Tree(shell, SWT.NONE);
		for (String header : new String[] { "Expression", "Type", "Value", "Address" }) {
			new TreeColumn(tree, SWT.NONE).setText(header);
		}
		for (String[] row : rows) {
			TreeItem item = new TreeItem(tree, SWT.NONE);
			// The Value column starts empty, so any text read back in it was written by
			// updateValue.
			item.setText(new String[] { row[0], row[1], "", address(row[0]) });
			service.updateValue(2, 3, 1, item);
			assertEquals(row[2], item.getText(2), row[0]);
		}
		shell.dispose();
	}

	@Test
	public void theToggleHaltsAndResumesRefreshing() throws Exception {
		RealTimeVariableView view = (RealTimeVariableView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(VIEW_ID);
		PErefreshAction toggle = null;
		// The loop keeps the last PErefreshAction found in the toolbar. If none is found, toggle
		// stays null and the next assertion throws NullPointerException.
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof PErefreshAction) {
				toggle = (PErefreshAction) ((ActionContributionItem) item).getAction();
			}
		}
		// The refresh flag is private, so it is read through reflection.
		Field enabled = RealTimeVariableView.class.getDeclaredField("enableRefresh");
		enabled.setAccessible(true);
		assertEquals("Expression Values Refreshing", toggle.getToolTipText());
		// Each run flips the state. The first run halts refreshing and swaps the tooltip and icon;
		// the second run restores them.
		toggle.run();
		assertFalse((Boolean) enabled.get(view));
		assertEquals("Expression Values Refresh Halted", toggle.getToolTipText());
		assertEquals(Activator.getImageDescriptor("icons/refreshView_toggled.png"), toggle.getImageDescriptor());
		toggle.run();
		assertTrue((Boolean) enabled.get(view));
		assertEquals(Activator.getImageDescriptor("icons/refreshView.png"), toggle.getImageDescriptor());
		// The view is hidden so that it is not left open for later tests.
		view.getSite().getPage().hideView(view);
	}

	@Test
	public void theViewRefreshesValuesWhileTheTargetRunsOnly() throws Exception {
		IExpressionManager expressions = DebugPlugin.getDefault().getExpressionManager();
		// Three expressions cover a plain global, an enum and a dereferenced pointer.
		IExpression[] watched = { expressions.newWatchExpression("counter"), expressions.newWatchExpression("shade"),
				expressions.newWatchExpression("*pointer") };
		expressions.addExpressions(watched);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		RealTimeVariableView view = (RealTimeVariableView) page.showView(VIEW_ID);
		try {
			// A minimal provider whose active context is the debug target. Listener registration
			// is ignored because the event is delivered by hand below.
			IDebugContextProvider provider = new IDebugContextProvider() {
				@Override
				public IWorkbenchPart getPart() {
					return null;
				}

				@Override
				public ISelection getActiveContext() {
					return new StructuredSelection(target());
				}

				@Override
				public void addDebugContextListener(IDebugContextListener listener) {
				}

				@Override
				public void removeDebugContextListener(IDebugContextListener listener) {
				}
			};
			// Calling debugContextChanged directly has the same effect as the user selecting the
			// target.
			view.debugContextChanged(new DebugContextEvent(provider, provider.getActiveContext(), DebugContextEvent.ACTIVATED));
			Tree tree = ((org.eclipse.jface.viewers.TreeViewer) view.getViewer()).getTree();
			// The wait ends only when all three rows exist, the first row shows the address gdb
			// reports for counter, and the service has stored that row's type.
			waitFor(() -> tree.getItemCount() == 3 && tree.getItem(0).getText(3).equals(address("counter"))
					&& service.getActualTypes().containsKey(tree.getItem(0).getText(1)));
			assertEquals("volatile uint32_t", tree.getItem(0).getText(1));

			// While the target is suspended nothing refreshes. A marker text written into the
			// Value column therefore survives a 500 ms pause.
			TreeItem counter = tree.getItem(0);
			counter.setText(2, "not read");
			pause(500);
			assertEquals("not read", counter.getText(2));

			// Resuming the target starts refreshing, which overwrites the marker with the value
			// read from memory.
			target().resume();
			waitFor(() -> !counter.getText(2).equals("not read"));
			assertEquals("0", counter.getText(2));
			// The first row's value is drawn in blue (0,0,255). The third row, the dereferenced
			// pointer, gets a light grey (211,211,211) value background.
			assertEquals(new RGB(0, 0, 255), counter.getForeground(2).getRGB());
			assertEquals(new RGB(211, 211, 211), tree.getItem(2).getBackground(2).getRGB());

			// The target is suspended again so that later tests and the AfterAll find it in the
			// state setup left it in.
			target().suspend();
			waitFor(() -> target().isSuspended());
		} finally {
			// The cleanup runs in finally, so the expressions are removed and the view hidden even
			// when an assertion fails.
			expressions.removeExpressions(watched);
			page.hideView(view);
		}
	}
}
