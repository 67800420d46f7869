package com.pridefen.debug.gdbjtag.pne.ui;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

/**
 * Not a test: the README's example command (mvn -Pexample verify) runs the API example plug-in
 * inside the workbench on the sample program.
 */
public class RunFlashExample {

	@Test
	public void flashTheSampleProgram() throws Exception {
		Platform.getBundle("com.pridefen.example.flash").loadClass("com.pridefen.example.flash.FlashExample")
				.getMethod("run", String.class, String.class)
				.invoke(null, "MK64FN1M0VLL12", new File(System.getProperty("pridefen.sample"), "sample.elf").getCanonicalPath());
	}
}
