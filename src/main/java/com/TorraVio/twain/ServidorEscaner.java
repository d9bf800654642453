/*
 * RMI remote interface for the scanner server, so each method declares RemoteException. A client
 * opens a source with setFuente, adjusts settings, then calls adquirir, which returns the image
 * file's bytes.
 */
package com.TorraVio.twain;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

public interface ServidorEscaner extends Remote {

	public void setFuente(String fuente) throws RemoteException;
	public String getFuente() throws RemoteException;
	public void setResolucion (double res) throws RemoteException;
	public void setTamano(double x, double y, double w, double h) throws RemoteException;
	public void setBrillo(double b) throws RemoteException;
	public void setContraste(double c) throws RemoteException;
	public ArrayList adquirir() throws RemoteException;
	public void setUnidades(int unitCode) throws RemoteException;
	public int getOcultarUI() throws RemoteException;
	public void setOcultarUI(int estado) throws RemoteException;

}
