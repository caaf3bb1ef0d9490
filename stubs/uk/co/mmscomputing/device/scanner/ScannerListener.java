/*
 * Sustituto (stand-in) de la libreria TWAIN uk.co.mmscomputing, que ningun
 * repositorio sirve: solo los miembros que usa DigitalizarLote.
 */
package uk.co.mmscomputing.device.scanner;

public interface ScannerListener {

    void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata);

}
