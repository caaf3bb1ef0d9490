/*
 * Sustituto (stand-in) de la libreria TWAIN uk.co.mmscomputing, que ningun
 * repositorio sirve: solo los miembros que usa DigitalizarLote. Digitaliza
 * las imagenes de la carpeta de su fuente (ver TwainSource).
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import uk.co.mmscomputing.device.twain.TwainIOMetadata;
import uk.co.mmscomputing.device.twain.TwainSource;

public class Scanner implements ScannerDevice {

    // tipo de imagen para cada ICAP_PIXELTYPE (0 = B/N, 1 = gris, 2 = RGB)
    private static final int[] TIPOS = { BufferedImage.TYPE_BYTE_BINARY,
	    BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB };

    private final TwainSource source = new TwainSource();

    private final List<ScannerListener> listeners = new ArrayList<ScannerListener>();

    public static Scanner getDevice() {
	return new Scanner();
    }

    public void addListener(ScannerListener listener) {
	listeners.add(listener);
    }

    public void select() throws ScannerIOException {
	String[] names = TwainSource.getProductNames();
	if (names.length == 0) {
	    throw new ScannerIOException("No hay fuentes TWAIN");
	}
	source.select(names[0]);
	System.out.println("Scanner: seleccionada la fuente " + names[0]);
    }

    /**
     * Como un controlador, digitaliza en su propio hilo: negocia, entrega
     * cada pagina de la carpeta y avisa que ha terminado.
     */
    public void acquire() throws ScannerIOException {
	new Thread(() -> {
	    send(ScannerIOMetadata.NEGOTIATE, new TwainIOMetadata(this, source));
	    for (File page : source.getPages()) {
		TwainIOMetadata metadata = new TwainIOMetadata(this, source);
		BufferedImage leida;
		try {
		    leida = ImageIO.read(page);
		    if (leida == null) {
			throw new ScannerIOException("No es una imagen: " + page);
		    }
		} catch (IOException e) {
		    metadata.setException(e);
		    send(ScannerIOMetadata.EXCEPTION, metadata);
		    continue;
		}
		BufferedImage image = new BufferedImage(leida.getWidth(),
			leida.getHeight(), TIPOS[source.getPixelType()]);
		Graphics2D g = image.createGraphics();
		g.drawImage(leida, 0, 0, null);
		g.dispose();
		metadata.setImage(image);
		send(ScannerIOMetadata.ACQUIRED, metadata);
	    }
	    TwainIOMetadata fin = new TwainIOMetadata(this, source);
	    fin.setState("Digitalizacion terminada", true);
	    send(ScannerIOMetadata.STATECHANGE, fin);
	}).start();
    }

    private void send(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
	for (ScannerListener listener : listeners) {
	    listener.update(type, metadata);
	}
    }

    public void setShowUserInterface(boolean show) {
    }

    public void setShowProgressBar(boolean show) {
    }

    public void setCancel(boolean cancel) {
    }

}
