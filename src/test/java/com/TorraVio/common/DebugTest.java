/*
 * Checks that Debug names the place a message comes from. The test sends standard output and error
 * into memory buffers and calls both Debug methods. It puts the real streams back and then reads,
 * in each buffer, the line that follows the "Ejecuntando:" marker.
 */
package com.TorraVio.common;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DebugTest {

	@Test
	public void nombraElLugarDeLlamada() {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		ByteArrayOutputStream errores = new ByteArrayOutputStream();
		// Autoflush is on, so each print reaches the buffer before it is read.
		System.setOut(new PrintStream(salida, true));
		System.setErr(new PrintStream(errores, true));
		try {
			Debug.imprimirInformacion("hola");
			Debug.imprimirError(crearError());
		} finally {
			// The streams are put back in finally, so a throw from Debug cannot leave them
			// captured for later tests.
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(salida.toString(), lugar(salida).contains("DebugTest.nombraElLugarDeLlamada"));
		assertTrue(salida.toString().contains("hola"));
		// For an error, the named place is where the Throwable was built (crearError), not the
		// method that printed it.
		assertTrue(errores.toString(), lugar(errores).contains("DebugTest.crearError"));
		assertTrue(errores.toString().contains("falla"));
	}

	private static Throwable crearError() {
		return new IllegalStateException("falla");
	}

	/** La linea que sigue a "Ejecuntando:": el lugar que Debug nombra. */
	private static String lugar(ByteArrayOutputStream salida) {
		// \\R matches any line break, so output with \r\n splits the same way.
		String[] lineas = salida.toString().split("\\R");
		for (int i = 0; i + 1 < lineas.length; i++) {
			if (lineas[i].equals("Ejecuntando:"))
				return lineas[i + 1];
		}
		// Without a marker this returns an empty string, so the contains assertion fails and shows
		// the full output as its message.
		return "";
	}
}
