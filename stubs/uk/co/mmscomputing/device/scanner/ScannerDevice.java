/*
 * Sustituto (stand-in) de la libreria TWAIN uk.co.mmscomputing, que ningun
 * repositorio sirve: solo los miembros que usa DigitalizarLote.
 */
package uk.co.mmscomputing.device.scanner;

public interface ScannerDevice {

    void setShowUserInterface(boolean show);

    void setShowProgressBar(boolean show);

    void setCancel(boolean cancel);

}
