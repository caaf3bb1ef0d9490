/*
 * Sustituto (stand-in) de la libreria TWAIN uk.co.mmscomputing, que ningun
 * repositorio sirve: solo los miembros que usa DigitalizarLote.
 */
package uk.co.mmscomputing.device.scanner;

import java.io.IOException;

public class ScannerIOException extends IOException {

    public ScannerIOException(String message) {
	super(message);
    }

}
