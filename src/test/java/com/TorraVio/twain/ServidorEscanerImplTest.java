/*
 * Tests the scanner server as it really starts up. Once per class, main runs on its own thread
 * while the test waits for the source dialog. The test picks the second source, confirms, and then
 * looks up the remote object over RMI at localhost port 1089. All tests share that one remote
 * object. They check the chosen source, a negotiated acquisition that returns a BMP of the
 * expected size, and refusals when no source is open.
 */
package com.TorraVio.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas del servidor tal como arranca: main, el dialogo de fuentes y el objeto remoto,
 * con las fuentes "Escaner A;Escaner B" del sustituto de jtwain (ver pom.xml).
 */
public class ServidorEscanerImplTest {

	private static ServidorEscaner servidor;

	@BeforeClass
	public static void arrancarServidor() throws Exception {
		// main runs apart from this thread, so this method can keep looking for the dialog while
		// main waits for an answer.
		Thread hilo = new Thread(() -> ServidorEscanerImpl.main(new String[0]));
		hilo.start();
		JDialog dialogo = null;
		// Checks every 100 ms, up to 100 times, which is about ten seconds, for a showing dialog
		// with this title.
		for (int i = 0; i < 100 && dialogo == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && "Escoger fuente TWAIN".equals(((JDialog) w).getTitle()))
					dialogo = (JDialog) w;
			}
		}
		assertNotNull("No se mostro el dialogo de fuentes", dialogo);
		// The OK button is found by the look and feel's own label text, so the match works in any
		// locale.
		String textoOk = UIManager.getString("OptionPane.okButtonText");
		JComboBox combo = (JComboBox) buscar(dialogo, c -> c instanceof JComboBox);
		JButton ok = (JButton) buscar(dialogo, c -> c instanceof JButton && textoOk.equals(((JButton) c).getText()));
		// The choice and the click run on the event dispatch thread. Index 1 is "Escaner B".
		SwingUtilities.invokeAndWait(() -> {
			combo.setSelectedIndex(1);
			ok.doClick();
		});
		// Waits up to ten seconds for main to return before the RMI lookup.
		hilo.join(10000);
		servidor = (ServidorEscaner) Naming.lookup("//localhost:1089/ServidorEscaner");
	}

	@Test
	public void arrancaConLaFuenteEscogida() throws Exception {
		assertEquals("Escaner B", servidor.getFuente());
	}

	@Test
	public void adquiereImagenNegociada() throws Exception {
		servidor.setFuente(servidor.getFuente());
		servidor.setUnidades(LectorTwain.CENTIMETERS);
		// 5.08 cm by 2.54 cm is 2 by 1 inches, and at 50 dpi that gives the 100 by 50 pixels
		// asserted below.
		servidor.setTamano(0, 0, 5.08, 2.54);
		servidor.setResolucion(50);
		servidor.setBrillo(100);
		servidor.setContraste(200);
		servidor.setOcultarUI(1);
		assertEquals(1, servidor.getOcultarUI());

		byte[] bmp = bytes(servidor.adquirir());
		BufferedImage imagen = ImageIO.read(new ByteArrayInputStream(bmp));
		assertEquals(100, imagen.getWidth());
		assertEquals(50, imagen.getHeight());
		// Bytes 2 to 5 of a BMP header hold the file size in little-endian order, so this checks
		// that the header matches the array length.
		assertEquals(ByteBuffer.wrap(bmp, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), bmp.length);
		// adquirir cierra la fuente
		assertNull(servidor.adquirir());
	}

	@Test
	public void rehusaSinFuenteAbierta() throws Exception {
		assertNull(servidor.adquirir());
		assertEquals(0, servidor.getOcultarUI());

		servidor.setFuente("Escaner A");
		servidor.setOcultarUI(1);
		// An unknown source name leaves no source open, so the hide-UI setting reads 0 again.
		servidor.setFuente("No existe");
		assertEquals(0, servidor.getOcultarUI());

		// una resolucion rehusada no impide adquirir con la anterior
		servidor.setFuente("Escaner A");
		servidor.setUnidades(LectorTwain.INCHES);
		servidor.setTamano(0, 0, 2, 1);
		servidor.setResolucion(50);
		// Resolution 0 is refused and 50 stays in use, so 2 inches gives 100 pixels of width.
		servidor.setResolucion(0);
		BufferedImage imagen = ImageIO.read(new ByteArrayInputStream(bytes(servidor.adquirir())));
		assertEquals(100, imagen.getWidth());
	}

	private static byte[] bytes(ArrayList lista) {
		byte[] b = new byte[lista.size()];
		for (int i = 0; i < b.length; i++)
			b[i] = (Byte) lista.get(i);
		return b;
	}

	/**
	 * Searches depth first in component order and returns the first match, or null if nothing
	 * matches.
	 */
	private static Component buscar(Container padre, Predicate<Component> condicion) {
		for (Component c : padre.getComponents()) {
			Component hallado = condicion.test(c) ? c
					: c instanceof Container ? buscar((Container) c, condicion) : null;
			if (hallado != null)
				return hallado;
		}
		return null;
	}
}
