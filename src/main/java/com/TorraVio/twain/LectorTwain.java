/*
 * Loads the native jtwain library once, when the class initialises, and exposes TWAIN calls
 * through native methods on a single instance. If the first load fails, the user is asked for a
 * system directory. The bundled jtwain.dll resource is copied there byte by byte, and the load is
 * tried again. isOpen records whether a load succeeded, and getInstance hands out the instance
 * only in that case, otherwise null. The unit codes 0 to 5 are the values that
 * ServidorEscanerImpl.setUnidades range-checks and names.
 */
package com.TorraVio.twain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.swing.JOptionPane;

/**
 * Envoltura de jtwain.dll para uso de interfaces twain.
 */
public class LectorTwain {

	public static final int INCHES 		= 0;
	public static final int CENTIMETERS = 1;
	public static final int PICAS 		= 2;
	public static final int POINTS 		= 3;
	public static final int TWIPS 		= 4;
	public static final int PIXELS 		= 5;
	
	/**
	 * Static initialisers run in textual order, so this constructor call runs initLib before the
	 * isOpen declaration below is reached.
	 */
	private static final LectorTwain mInstancia = new LectorTwain();
	/**
	 * There is deliberately no initializer here: one would run after the constructor above and
	 * overwrite the isOpen value that initLib just set.
	 */
	private static boolean isOpen;

	protected final String DLL_NAME = "jtwain";

/*	Twain functions */
	
	public native boolean isTwainDisp();

	public native String[] getFuentesDisp();
	
	public native String adquirir();
	/**
	 * ServidorEscanerImpl treats the returned string as the path of the scanned image file.
	 */
	public native String adquirir(String fuente, int fmt);
	
	public native int setBitDepth(int BPC);
	public native int setResolucion(double imgRes);
	public native int setBrillo(double brighter);
	public native int setContraste(double contr);
	public native void setOcultarUI(int enable);
	/**
	 * Callers treat a nonzero result as success; the other int-returning setters are checked the
	 * same way.
	 */
	public native int setAbrirFuente(String sourceName);
	public native int getOcultarUI();
	public native int getEstado();
	public native int setTamano(double left, double top, double right, double bottom);
	public native int getUnidades();
	public native int setUnidades(int unitType);

	private LectorTwain() {
                initLib();
	}
        
	public static LectorTwain getInstance() {
		return LectorTwain.isOpen? LectorTwain.mInstancia : null;
	}

	private void initLib() {
		try {
			System.loadLibrary(DLL_NAME);		//Inicializa DLL
			System.out.println("jtwain.dll abierto exitosamente");
			isOpen = true;
		} catch(UnsatisfiedLinkError ule) {   //errores en windows
			String winDir = "c:\\windows\\system32";
			System.out.println("Error cargando DLL");
			System.out.println("Intentando copiar jtwain.dll desde escaner.jar...");

			try {

				// If the resource is absent, in is null and in.read() throws a
				// NullPointerException, which the catch below handles by clearing isOpen.
				InputStream in = ClassLoader.getSystemResourceAsStream("jtwain.dll");

				// The dialog offers winDir as its default answer, and the user's reply replaces
				// winDir.
				winDir = JOptionPane.showInputDialog(null, "Ingrese el directorio de sistema \n(ej., c:\\windows\\system32, c:\\winnt\\system32)", winDir);

				FileOutputStream newDll = new FileOutputStream(winDir + File.separator + "jtwain.dll");

				System.out.println("Copiando jtwain.dll a " + winDir + "...");

				int leido;
				// Copies one byte per read() call until -1 marks the end of the resource.
				while((leido = in.read()) != -1) {
					newDll.write(leido);
				}

				in.close();
				newDll.close();

				isOpen = true;
				System.out.println("jtwain.dll copiado exitosamente");

			} catch(Exception ioe){
				JOptionPane.showMessageDialog(null,
                                                              "No se pudo copiar jtwain.dll a " + winDir,
                                                              "Error",
                                                              JOptionPane.ERROR_MESSAGE);
                                
				System.out.println("No se pudo copiar jtwain.dll a " + winDir);
				System.out.println("Error: " +  ioe.getMessage());

				isOpen = false;
			}

			/* Intento abrir DLL copiado */
			if(isOpen) {
				// Cleared before retrying, so isOpen ends up true only if the second loadLibrary
				// succeeds.
				isOpen = false;
				try {
					System.loadLibrary(DLL_NAME);		//Inicializa DLL
					System.out.println("jtwain.dll abierto exitosamente");
					isOpen = true;
				} catch(Exception | UnsatisfiedLinkError e) {
					JOptionPane.showMessageDialog(null,
                                                                      "No se pudo abrir jtwain.dll desde " + winDir,
                                                                      "Error",
                                                                      JOptionPane.ERROR_MESSAGE);
                                        
					System.out.println("No se pudo abrir jtwain.dll desde " + winDir);
					isOpen = false;
				}
			}
		}
	}

}
