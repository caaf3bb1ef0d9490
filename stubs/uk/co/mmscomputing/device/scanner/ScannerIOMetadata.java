/*
 * Sustituto (stand-in) de la libreria TWAIN uk.co.mmscomputing, que ningun
 * repositorio sirve: solo los miembros que usa DigitalizarLote.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;

/**
 * Lo que acompaña a cada evento del escaner.
 */
public class ScannerIOMetadata {

    public static class Type {
	private final String name;

	private Type(String name) {
	    this.name = name;
	}

	public String toString() {
	    return name;
	}
    }

    public static final Type ACQUIRED = new Type("ACQUIRED");

    public static final Type NEGOTIATE = new Type("NEGOTIATE");

    public static final Type STATECHANGE = new Type("STATECHANGE");

    public static final Type EXCEPTION = new Type("EXCEPTION");

    private final ScannerDevice device;

    private BufferedImage image;

    private Exception exception;

    private String stateStr;

    private boolean finished;

    public ScannerIOMetadata(ScannerDevice device) {
	this.device = device;
    }

    public ScannerDevice getDevice() {
	return device;
    }

    public BufferedImage getImage() {
	return image;
    }

    public void setImage(BufferedImage image) {
	this.image = image;
    }

    public Exception getException() {
	return exception;
    }

    public void setException(Exception exception) {
	this.exception = exception;
    }

    public String getStateStr() {
	return stateStr;
    }

    public void setState(String stateStr, boolean finished) {
	this.stateStr = stateStr;
	this.finished = finished;
    }

    public boolean isFinished() {
	return finished;
    }

}
