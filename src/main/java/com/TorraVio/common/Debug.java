/*
 * Prints a framed diagnostic block to standard output or standard error, built from a Throwable's
 * stack trace. The public helpers choose the prefix text, the stream, how many caller frames to
 * list, and how many frames to skip. The private imprimir then prints the skipped-to frame as
 * "Ejecuntando:", followed by up to niveles frames after it. When the helpers create their own
 * Throwable, skipping one frame drops the helper itself, so the frame shown is the method that
 * called it.
 */
package com.TorraVio.common;

import java.io.PrintStream;

public class Debug {

    public static final boolean DEBUG = true;

    /**
     * Number of caller frames listed after the executing frame: one for information messages, four
     * for errors.
     */
    public static final int NIVELES_MENSAJE = 1;
    public static final int NIVELES_ERROR = 4;

    public static void imprimirInformacion() {
        // The Throwable is created here, so frame 0 is this method; ignora 1 makes frame 1, the
        // caller, the one shown as executing.
        imprimir(null, null, new Throwable(""), System.out, NIVELES_MENSAJE, 1);
    }

    public static void imprimirInformacion(String mensaje) {
        imprimir(null, mensaje, new Throwable(""), System.out, NIVELES_MENSAJE, 1);
    }

    public static void imprimirError(String mensaje) {
        imprimir("ERROR: " + mensaje, null, new Throwable(""), System.err, NIVELES_ERROR, 1);
    }

    public static void imprimirError(Throwable throwable) {
        // throwable must be non-null, because getClass is called on it directly. ignora is 0
        // because frame 0 of a caught throwable is where it was created.
        imprimir("ERROR: ", "MENSAJE: " + throwable.getClass() + " -> " + throwable.getLocalizedMessage(), throwable, System.err, NIVELES_ERROR, 0);
    }

    public static void imprimirError(String mensaje, Throwable throwable) {
        imprimir("ERROR: " + mensaje, "MENSAJE: " + throwable.getClass() + " -> " + throwable.getLocalizedMessage(), throwable, System.err, NIVELES_ERROR, 0);
    }

    private static void imprimir(String mensajePre, 
                                String mensajePos, 
                                Throwable throwable, 
                                PrintStream salidaActual, 
                                int niveles, 
                                int ignora) {

        StackTraceElement[] pila = throwable.getStackTrace();

        salidaActual.println("############################################################");
        
        // If the trace is no longer than ignora, the messages and the executing frame are all left
        // out and only the banner lines and any caller frames print.
        if (pila.length > ignora) {
            if (mensajePre != null) {
                salidaActual.println("\t" + mensajePre);
            }
            
            salidaActual.println("Ejecuntando:");
            salidaActual.println("\t" + pila[ignora]);
            
            if (mensajePos != null) {
                salidaActual.println("\t" + mensajePos);
            }
        }

        // The heading prints only when a full niveles frames exist after the executing one. For an
        // error with ignora 1, that needs a frame at index 5. With a 4-frame trace the loop still
        // prints pila[2] and pila[3], but without this heading.
        if (pila.length > niveles + ignora) {
            salidaActual.println("Llamado desde:");
        }
        
        // Indices run from ignora+1 up to ignora+niveles, and the i < pila.length check stops
        // early on short traces.
        for (int i = 1 + ignora; i < 1 + niveles + ignora && i < pila.length; i++) {
            salidaActual.println("\t" + pila[i]);
        }
        
        salidaActual.println("############################################################");
        
    }
    
}
