/*
 * RMI server that drives a TWAIN scanner through LectorTwain. main starts a thread that blocks
 * forever, creates a registry on port 1089, and binds this object. It then runs init, where the
 * user picks a source that getFuente reports. Remote clients call setFuente to open a source,
 * which sets isStateFour. Every native setter is skipped, with only a console message, unless that
 * flag is set. adquirir reads the scanned file into a list and clears the flag, so each
 * acquisition needs a fresh setFuente. Outcomes of the setters reach only the console, never the
 * caller.
 */
package com.TorraVio.twain;

import com.TorraVio.common.Debug;

import java.io.FileInputStream;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public  class ServidorEscanerImpl extends UnicastRemoteObject implements ServidorEscaner {

	/**
	 * Null when the native library failed to load; the constructor exits in that case.
	 */
	private LectorTwain twain = LectorTwain.getInstance();
    /**
     * True only between a setFuente whose open returned nonzero and the next adquirir.
     */
    private boolean isStateFour;
    /**
     * Return value of setAbrirFuente, which adquirir later passes to the native call as its fmt
     * argument.
     */
    private int resultadoApertura;
    /**
     * Holds the last name given to setFuente even if opening it failed; init only shows its source
     * dialog while this is empty.
     */
    private String fuente;
    /**
     * Set only by init's dialog; the server never opens this source itself.
     */
    private String fuenteElegida;

	/// Constructor

    public ServidorEscanerImpl() throws RemoteException {
        // UnicastRemoteObject's constructor exports the object so it can receive remote calls.
        super();
		if (this.twain == null) {    	
			JOptionPane.showMessageDialog(null,
                                                          "No se pudo inicializar el Lector Twain",
                                                          "Error de TWAIN",
                                                          JOptionPane.ERROR_MESSAGE);
			System.exit(1);
    	}
		this.fuente = "";
		this.fuenteElegida = "";
		this.isStateFour = false;
        System.out.println("Inicializando servidor...");
    }


	/* Métodos remotos del twain handler. */

	public void setResolucion (double res) throws RemoteException {
		// setea la resolución de datos
		if (this.isStateFour) {
			int exito = this.twain.setResolucion(res);
			if (exito != 0) {
				System.out.println("Resolucion: " + res);
			} else
			System.out.println("No se pudo negociar resolución.");
		} else
		System.out.println("No se pudo negociar resolución. No se ha abierto una fuente");
	}

	public void setTamano(double topx, double topy, double wid, double hei) throws RemoteException {
		//Setea la posición, el ancho y el alto de la imagen
		if (this.isStateFour) {
			// The native call takes right and bottom edges, not a size, so width and height are
			// added to the origin. For example, topx 1 and wid 8.5 give a right edge of 9.5.
			int exito = this.twain.setTamano(topx,topy,topx+wid,topy+hei);
			if (exito != 0)
				System.out.println("Tamaño de imagen: "+
					                 "x="+topx+" y="+topy+" w="+wid+" h="+hei);
			else
			System.out.println("No se pudo negociar tamaño de imagen.");
		} else
		System.out.println("No se pudo negociar tamaño. No se ha abierto una fuente");
	}

	public void setFuente(String fnt) throws RemoteException {
		//Setea la fuente
	  this.resultadoApertura = this.twain.setAbrirFuente(fnt);
	  this.fuente = fnt;
	  // Set before checking the result and cleared again below if the open returned 0.
	  this.isStateFour = true;
	  if (resultadoApertura != 0) {
		System.out.println("Abierta fuente "+fuente+", pasando a estado 4");
	  }
	  else {
	   System.out.println("No se pudo abrir la fuente " + fuente);
	   this.isStateFour = false;
      }
	}

	public String getFuente() throws RemoteException {
	  //Obtiene la fuente
		return this.fuenteElegida;
	}
        
	public void setOcultarUI(int estado) throws RemoteException {
	  //Oculta/muestra la IU del driver
	  if (this.isStateFour) {
		this.twain.setOcultarUI(estado);
		// Reads the value back from the driver, so the message reflects what the driver accepted
		// rather than the requested estado.
		if (getOcultarUI() != 0) {
			System.out.println("La ventana de preview del driver se ocultara.");
		} else
		System.out.println("La ventana de preview del driver se mostrara.");
	  } else
	  System.out.println("No se puede ocultar/mostrar la ventana de preview. No se ha abierto una fuente.");
	}

	public int getOcultarUI() throws RemoteException {
	  //Devuelve el valor estado de la IU
	  if (this.isStateFour) {
		return this.twain.getOcultarUI();
	  } else
	  System.out.println("No se puede mostrar el estado de la ventana de preview. No se ha abierto una fuente.");
	  // Also returns 0 when no source is open, which the caller cannot tell apart from a 0
	  // reported by the driver.
	  return 0;
	}

	private String[] getFuentesDisp() {
    //obtiene las fuentes disponibles
		System.out.println("Pedido de fuentes disponibles:");
		String[] fuentes;
		// A null return means TWAIN is not available; init reports that case as no drivers
		// installed.
		if (twain.isTwainDisp()) {
      fuentes = twain.getFuentesDisp();
			if (fuentes != null) {
        if (fuentes.length > 0) {
          for (int i = 0; i < fuentes.length; i++) {
						System.out.println("\t" + fuentes[i]);
          }
        }
			}
		} else {
      fuentes = null;
		}
		return fuentes;        
	}

	public ArrayList adquirir() throws RemoteException {
		ArrayList imagen = null;
		if (this.isStateFour) {
			System.out.println("Adquiriendo imagen desde " + this.fuente + "...");
			String nombreArchivo = this.twain.adquirir(fuente, resultadoApertura);
			System.out.println("Leyendo imagen...");
			// Each byte is stored as a boxed Byte. Any failure, including a null file name from
			// the native call, is caught and yields a null result.
			try (FileInputStream fin = new FileInputStream(nombreArchivo)) {
				imagen = new ArrayList();
				int leido;
				while ((leido = fin.read()) != -1) {
					imagen.add((byte) leido);
				}
				System.out.println("Imagen devuelta como ArrayList");
			} catch (Exception ex) {
				ex.printStackTrace();
				imagen = null;
            } finally {
				// Runs whether reading succeeded or not, so the source must be reopened with
				// setFuente before the next acquisition.
				this.twain = LectorTwain.getInstance();
			    this.isStateFour = false;
			}
		} else
		System.out.println("No se puede adquirir, no se ha abierto una fuente.");
		return imagen;
	}

	public void setBrillo(double brillo) throws RemoteException {
		//Setea el brillo de la imagen
		if (this.isStateFour) {
			int exito = this.twain.setBrillo(brillo);
			if (exito != 0) {
				System.out.println("Brillo fijado en " + brillo);
			} else
			System.out.println("No se pudo negociar brillo de imagen.");
		} else
		System.out.println("No se pudo negociar brillo. No se ha abierto una fuente");
	}

	public void setContraste(double contr) throws RemoteException {
		//Setea el contraste de la imagen
		if (this.isStateFour) {
			int exito = this.twain.setContraste(contr);
			if (exito != 0) {
				System.out.println("Contraste fijado en " + contr);
			} else
			System.out.println("No se pudo negociar contraste de imagen.");
		} else
		System.out.println("No se pudo negociar contraste. No se ha abierto una fuente");
	}

  public void setUnidades(int unitCode) throws RemoteException {
    //Setea la Unidade de medida
    if (this.isStateFour) {
      // Bounds the code to the LectorTwain unit constants; the nm array below is indexed by the
      // code, so its order must match them.
      if (unitCode >= LectorTwain.INCHES && unitCode <= LectorTwain.PIXELS) {
        int exito = this.twain.setUnidades(unitCode);
        if (exito != 0) {
          String[] nm = {"PULGADAS","CENTIMETROS","PICAS","PUNTOS","TWIPS","PIXELES"};
          System.out.println("Unidad de medida fijada a " + nm[unitCode]);
        } else 
          System.out.println("No se pudo negociar unidad de medida.");
      } else
        System.out.println("Código de unidad de medida incorrecto (debe ser entre 0 y 5).");
    } else
      System.out.println("No se puede negociar unidad de medida. No se ha abierto una fuente.");
  }

  /**
   * Exits the process with status 1 if there are no sources or no TWAIN support; otherwise it
   * stores the user's pick in fuenteElegida.
   */
  private void init() throws RemoteException {

    JPanel jpanel = new JPanel();
    JComboBox jcombo = new JComboBox();
    String[] fuentes;

    if (this.fuente.equals("")) {
      //no existe una fuente a utilizar, la establecemos
      fuentes = this.getFuentesDisp();

      if (fuentes != null) {
        if (fuentes.length > 0) {
          for (int i = 0; i < fuentes.length; i++) {
            jcombo.addItem(fuentes[i]);
          }
          // Preselecting the first source means getSelectedItem still returns a name even if the
          // dialog is simply closed.
          jcombo.setSelectedIndex(0);

          jpanel.add(new JLabel("Escoja fuente TWAIN:"));
          jpanel.add(jcombo);

          JOptionPane.showMessageDialog(null,
                                        jpanel,
                                        "Escoger fuente TWAIN",
                                        JOptionPane.INFORMATION_MESSAGE);

          this.fuenteElegida = (String)jcombo.getSelectedItem();
          System.out.println("Fuente a utilizar para toda adquisición: " + this.fuenteElegida);
          System.out.println("Servidor inicializado.");
        } else {
          JOptionPane.showMessageDialog(null,
                                        "No hay fuentes TWAIN disponibles.",
                                        "Error de TWAIN",
                                        JOptionPane.ERROR_MESSAGE);
          System.out.println("No se pudo inicializar servidor.");
          System.exit(1);
        }
      } else {
        JOptionPane.showMessageDialog(null,
                                      "No hay drivers TWAIN instalados en el sistema.",
                                      "Error de TWAIN",
                                      JOptionPane.ERROR_MESSAGE);
        System.out.println("No se pudo inicializar servidor.");
          System.exit(1);
      }
    }
  }

	
	// main del server
	public static void main(String[] args) {
		// Used only as a monitor. main never notifies it, so the non-daemon thread below waits
		// indefinitely and keeps the JVM running after main returns.
		final Object candado = "";
		Thread hiloRegistro = new Thread() {
			public void run() {
				try {
					// mantiene vivo el hilo del registro
					synchronized(candado) {
						// wait must be called while holding the monitor, which is why it sits
						// inside synchronized; otherwise it throws IllegalMonitorStateException.
						candado.wait();
					}
				} catch (Exception ex) {
					Debug.imprimirError(ex);
					System.exit(1);
				}
			} };
		hiloRegistro.start();

        try {
            // The registry runs inside this JVM, and the URL in rebind must use the same port.
            LocateRegistry.createRegistry(1089);
            ServidorEscanerImpl servEsc = new ServidorEscanerImpl();
			// rebind replaces any existing binding under this name.
			Naming.rebind("//localhost:1089/ServidorEscaner", servEsc);
			// Called after binding, so remote calls can arrive before a source is chosen;
			// getFuente returns an empty string until then.
			servEsc.init();
        } catch (Exception ex) {
          Debug.imprimirError(ex);
          System.exit(1);
        } 
	}

}
