/*
 * STAND-IN for the maker's core plug-in (com.pridefen.corePlugin), which cannot be had here.
 * The real plug-in serves a CORBA object that the GDB server calls back; this stand-in only
 * composes the object's identifier (an IIOP IOR naming this machine) so that the debugger tab
 * can pass it to the stand-in GDB server in config.ini.
 */
package com.pridefen.corePlugin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Server {

	private static final String TYPE_ID = "IDL:com/pridefen/corePlugin/Server:1.0";

	/**
	 * Returns the stringified IOR ("IOR:" and the hex of its CDR encapsulation) of the IDE's
	 * server object on the loopback host, at the port named by the setting
	 * com.pridefen.corePlugin.port (default 0, no callbacks). An empty string means that no
	 * server object is available, which the setting com.pridefen.corePlugin.port=none selects.
	 */
	public static String getCorbaIdentifier() {
		String port = System.getProperty("com.pridefen.corePlugin.port", "0");
		if (port.equals("none")) {
			return "";
		}
		ByteArrayOutputStream cdr = new ByteArrayOutputStream();
		cdr.write(0); // big-endian encapsulation
		string(cdr, TYPE_ID);
		ulong(cdr, 1); // one tagged profile
		ulong(cdr, 0); // TAG_INTERNET_IOP
		ByteArrayOutputStream profile = new ByteArrayOutputStream();
		profile.write(0);
		profile.write(1); // IIOP 1.2
		profile.write(2);
		string(profile, "127.0.0.1");
		int p = Integer.parseInt(port);
		profile.write((p >> 8) & 0xff);
		profile.write(p & 0xff);
		string(profile, "PrideFenCorePluginServer/" + TYPE_ID);
		ulong(cdr, profile.size());
		cdr.writeBytes(profile.toByteArray());
		StringBuilder ior = new StringBuilder("IOR:");
		for (byte b : cdr.toByteArray()) {
			ior.append(String.format("%02x", b & 0xff));
		}
		return ior.toString();
	}

	private static void ulong(ByteArrayOutputStream out, int value) {
		while (out.size() % 4 != 0) {
			out.write(0);
		}
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	private static void string(ByteArrayOutputStream out, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		ulong(out, bytes.length + 1);
		out.writeBytes(bytes);
		out.write(0);
	}
}
