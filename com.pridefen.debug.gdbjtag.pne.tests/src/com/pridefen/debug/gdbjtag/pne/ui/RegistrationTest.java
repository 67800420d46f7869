/*
 * Each test starts the Python registration service on a free port, points the registration
 * window's submit and verify URL properties at it, clears the stored registered flag and opens the
 * tab group with the Debugger tab on top. The tests drive the modal Register dialog through
 * whenShellOpens callbacks, which run inside that dialog's own event loop. Afterwards they check
 * the registration group's visibility, the tab's warning and the stored flag, and each test ends
 * by disposing the harness and destroying the service process.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.check;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.click;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.find;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.whenShellOpens;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Registration from the Debugger tab's nag group, against the stand-in registration service. */
public class RegistrationTest {

	private Process service;
	private TabGroupHarness harness;
	private TabDebugger debugger;

	@BeforeEach
	public void start() throws Exception {
		int port;
		// Port 0 makes the system pick a free port; the socket is closed at once so the service
		// can bind that number itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		service = new ProcessBuilder("python3", new File(Launches.SAMPLE, "../stubs/registration/registration_service.py").getPath(),
				Integer.toString(port)).redirectErrorStream(true).start();
		// Blocks until the service writes its first line, with errors merged into the same stream,
		// so no request is sent before then.
		new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
		System.setProperty("RegistrationWindow.SubmitUrl", "http://localhost:" + port + "/register");
		System.setProperty("RegistrationWindow.VerifyUrl", "http://localhost:" + port + "/verify");
		// Removing the flag makes each test start unregistered, which register() relies on when it
		// asserts that the group is visible and a warning is set.
		ConfigurationScope.INSTANCE.getNode("com.pridefen.debug.gdbjtag.pne").remove("userRegistered");
		harness = new TabGroupHarness();
		debugger = harness.tab(TabDebugger.class);
	}

	@AfterEach
	public void stop() {
		harness.dispose();
		service.destroy();
	}

	private static Button button(Shell shell, String label) {
		return find(shell, Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().orElseThrow();
	}

	/**
	 * The watcher is armed before the click because the click opens a modal dialog whose event
	 * loop returns only once the dialog closes; the timer callback runs inside that loop, and
	 * check rethrows whatever the action threw.
	 */
	private void register(TabGroupHarness.ShellAction inDialog) throws Exception {
		assertTrue(debugger.registrationGroup.isVisible());
		assertNotNull(debugger.getWarningMessage());
		var failure = whenShellOpens("Register", inDialog);
		click(button((Shell) debugger.registrationGroup.getShell(), "Register..."));
		check(failure);
	}

	@Test
	public void aValidEmailRegistersAndHidesTheGroup() throws Exception {
		register(shell -> {
			find(shell, Text.class).get(0).setText("jane.doe@example.com");
			click(button(shell, "Submit"));
		});
		assertFalse(debugger.registrationGroup.isVisible());
		assertNull(debugger.getWarningMessage());
		File prefs = new File(Platform.getConfigurationLocation().getURL().getPath(), ".settings/com.pridefen.debug.gdbjtag.pne.prefs");
		// Reading the file shows the flag reached the configuration area's settings file, not only
		// memory.
		assertTrue(Files.readString(prefs.toPath()).contains("userRegistered=true"));
		harness.dispose();
		// A new tab group reads the stored flag, so the group stays hidden after reopening too.
		harness = new TabGroupHarness();
		assertFalse(harness.tab(TabDebugger.class).registrationGroup.isVisible());
	}

	@Test
	public void aRefusalShowsTheErrorWithItsStatusAndKeepsTheGroup() throws Exception {
		List<String> error = new ArrayList<String>();
		// This watcher keeps polling while the Register dialog runs, so it catches the error
		// dialog that Submit opens from inside it.
		var failure = whenShellOpens("Registration Failed", shell -> {
			find(shell, Label.class).forEach(label -> error.add(label.getText()));
			click(button(shell, "OK"));
		});
		register(shell -> {
			find(shell, Text.class).get(0).setText("jane.doe@example.com");
			click(find(shell, Button.class).stream().filter(b -> b.getText().startsWith("I agree")).findFirst().orElseThrow());
			click(button(shell, "Submit"));
		});
		check(failure);
		assertTrue(error.stream().anyMatch(text -> text.endsWith("HTTP Status: 403")), error.toString());
		assertTrue(debugger.registrationGroup.isVisible());
		// With true as the default, a missing key would fail too, so the flag must have been
		// stored as false.
		assertFalse(ConfigurationScope.INSTANCE.getNode("com.pridefen.debug.gdbjtag.pne").getBoolean("userRegistered", true));
	}

	@Test
	public void aServiceThatDoesNotAnswerHoldsTheIdeForTheTimeoutOnly() throws Exception {
		// Its connections wait in the backlog unanswered until it closes, here after 30 seconds.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("RegistrationWindow.SubmitUrl", "http://localhost:" + silent.getLocalPort() + "/register");
		// The socket closes after 30 seconds, so finishing in under 20 seconds shows the dialog's
		// own timeout ended the wait, not the closed connection.
		new Thread(() -> {
			try {
				Thread.sleep(30000);
				silent.close();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		long start = System.currentTimeMillis();
		register(shell -> {
			find(shell, Text.class).get(0).setText("jane.doe@example.com");
			click(button(shell, "Submit"));
		});
		assertTrue(System.currentTimeMillis() - start < 20000, "held for " + (System.currentTimeMillis() - start) + " ms");
		assertTrue(debugger.registrationGroup.isVisible());
	}

	@Test
	public void anInvalidEmailKeepsSubmitDisabled() throws Exception {
		List<Boolean> enabled = new ArrayList<Boolean>();
		// Submit's enabled state is sampled after each text, giving false for the first and true
		// for the second; Cancel then closes the dialog without submitting.
		register(shell -> {
			find(shell, Text.class).get(0).setText("not-an-address");
			enabled.add(button(shell, "Submit").isEnabled());
			find(shell, Text.class).get(0).setText("jane@example.com");
			enabled.add(button(shell, "Submit").isEnabled());
			click(button(shell, "Cancel"));
		});
		assertEquals(List.of(false, true), enabled);
	}
}
