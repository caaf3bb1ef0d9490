/*
 * Sustituto (stand-in) de la libreria TWAIN uk.co.mmscomputing, que ningun
 * repositorio sirve: solo los miembros que usa DigitalizarLote.
 */
package uk.co.mmscomputing.device.twain;

import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;

public class TwainIOMetadata extends ScannerIOMetadata {

    private final TwainSource source;

    public TwainIOMetadata(ScannerDevice device, TwainSource source) {
	super(device);
	this.source = source;
    }

    public TwainSource getSource() {
	return source;
    }

}
