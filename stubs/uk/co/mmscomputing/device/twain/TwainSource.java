/*
 * Sustituto (stand-in) de la libreria TWAIN uk.co.mmscomputing, que ningun
 * repositorio sirve: solo los miembros que usa DigitalizarLote. Su unica
 * fuente es una carpeta de imagenes de paginas, la de la propiedad del
 * sistema scanner.dir.
 */
package uk.co.mmscomputing.device.twain;

import java.io.File;
import java.util.Arrays;

import uk.co.mmscomputing.device.scanner.ScannerIOException;

public class TwainSource {

    // 257 = ICAP_PIXELTYPE (0 = B/N, 1 = gris, 2 = RGB)
    private int pixelType = 0;

    private String productName = "";

    public static String[] getProductNames() throws ScannerIOException {
	String carpeta = System.getProperty("scanner.dir");
	if (carpeta == null || !new File(carpeta).isDirectory()) {
	    return new String[0];
	}
	return new String[] { carpeta };
    }

    public String getProductName() {
	return productName;
    }

    public void select(String name) throws ScannerIOException {
	if (!Arrays.asList(getProductNames()).contains(name)) {
	    throw new ScannerIOException("No existe la fuente " + name);
	}
	productName = name;
    }

    /**
     * @return las paginas de la carpeta, ordenadas por nombre
     */
    public File[] getPages() {
	File[] pages = new File(productName).listFiles(File::isFile);
	if (pages == null) {
	    return new File[0];
	}
	Arrays.sort(pages);
	return pages;
    }

    public int getPixelType() {
	return pixelType;
    }

    /**
     * Only ICAP_PIXELTYPE is kept in this stub; a TWAIN source applies every capability it
     * supports.
     */
    public void setCapability(int cap, int value) {
	System.out.println("TwainSource: capacidad " + cap + " = " + value);
	if (cap == 257) {
	    pixelType = value;
	}
    }

    public void setCapability(int cap, boolean value) {
	System.out.println("TwainSource: capacidad " + cap + " = " + value);
    }

    public void setResolution(double resolution) {
	System.out.println("TwainSource: resolucion = " + resolution);
    }

    public void setShowUserInterface(boolean show) {
	System.out.println("TwainSource: interfaz de usuario = " + show);
    }

    public void setCancel(boolean cancel) {
    }

}
