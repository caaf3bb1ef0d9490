/*
 * Drives the DigitalizarLote applet end to end. Class setup starts the local server class on the
 * subidas folder and copies System.out and System.err into a buffer. Each test sets system
 * properties and writes page images to a temporary folder named by scanner.dir. It then opens the
 * applet through AppletTest, clicks its buttons by dispatching events and polls until scanning
 * ends. Results are checked through the page counts of the PDFs the server saved and through text
 * captured from the console.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import uk.co.mmscomputing.device.scanner.Scanner;

/**
 * Los trabajos del applet a traves de AppletTest, el escaner sustituto y el
 * servidor sustituto. Se ejecuta en target/, donde el applet crea C:/temp.
 */
public class DigitalizarLoteTest {

    /**
     * Relative to the working directory; the server writes uploads here and the assertions read
     * them from the same place.
     */
    private static final File SUBIDAS = new File("subidas");

    /**
     * Each property a test may set through arrancar or paginas; limpiar clears them so one test's
     * settings cannot leak into the next.
     */
    private static final String[] PARAMETROS = { "modo", "lado", "ppp",
	    "panel", "separar", "pagina", "minimo", "user", "scanner.dir" };

    /**
     * Static because the replacement System.out is built once per class; it is reset before each
     * test, so contains checks only see that test's output.
     */
    private static final ByteArrayOutputStream consola = new ByteArrayOutputStream();

    @Rule
    public TemporaryFolder temporal = new TemporaryFolder();

    @BeforeClass
    public static void arrancarServidor() throws Exception {
	// Started once for the whole class and left running across tests.
	ServidorQwebds4.main(new String[] { SUBIDAS.getPath() });
	final PrintStream original = System.out;
	// Each byte goes to both the real console and consola, with autoflush; synchronized keeps both
	// copies in the same byte order when several threads print.
	PrintStream copia = new PrintStream(new OutputStream() {
	    public synchronized void write(int b) {
		original.write(b);
		consola.write(b);
	    }
	}, true);
	System.setOut(copia);
	// Errors go to the same copy, so exception names printed on either stream, such as
	// ScannerIOException, can be asserted.
	System.setErr(copia);
    }

    @Before
    public void limpiar() {
	for (String parametro : PARAMETROS) {
	    System.clearProperty(parametro);
	}
	// mkdirs comes first because a test deletes this folder, and listFiles returns null for a
	// missing folder.
	SUBIDAS.mkdirs();
	for (File f : SUBIDAS.listFiles()) {
	    f.delete();
	}
	consola.reset();
    }

    @After
    public void cerrar() {
	// Disposing every frame, the AppletTest window included, stops arrancar from picking up an
	// earlier test's applet.
	for (Frame f : Frame.getFrames()) {
	    f.dispose();
	}
    }

    @Test
    public void arrancaEnLaVentanaConSusParametros() throws Exception {
	DigitalizarLote applet = arrancar("ppp", "150");
	assertTrue(applet.isShowing());
	assertEquals(150, applet.getPpp());
	assertEquals("Dispositivo", boton(applet, Button.class).getLabel());
	assertTrue(boton(applet, ImageButton.class).isVisible());
	// With no scanner.dir set, no source is found, so selecting the device must print a
	// ScannerIOException.
	pulsarDispositivo(applet);
	assertTrue(consola.toString().contains("ScannerIOException"));
	// sin escaner ni paginas, el lote termina sin cerrar la maquina virtual
	escanear(applet);
	assertTrue(consola.toString().contains("No hay dispositivos"));
	assertArrayEquals(new int[0], subidas());
    }

    @Test
    public void escaneaElLoteEnUnPdf() throws Exception {
	// The folder is emptied first so the final listing holds only what this run leaves; the
	// reverse sort deletes the deepest paths first, because File.delete fails on a non-empty
	// folder.
	File temp = new File(DigitalizarLote.CARPETA_TEMPORAL);
	if (temp.exists()) {
	    Files.walk(temp.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}
	paginas("ccc", 820, 1068);
	DigitalizarLote applet = arrancar();
	// mkdir creates only mios, so this relies on the applet having created the temporary folder at
	// startup; the file checks that cleanup spares content the applet did not make.
	File ajeno = new File(temp, "mios/notas.txt");
	ajeno.getParentFile().mkdir();
	ajeno.createNewFile();
	escanear(applet);
	// Three text pages with default settings arrive as one three-page PDF.
	assertArrayEquals(new int[] { 3 }, subidas());
	assertTrue(consola.toString().contains("javascript:success()"));
	assertTrue(boton(applet, Button.class).isEnabled());
	// en C:/temp queda lo ajeno y el ultimo PDF, para visualizarlo
	String[] quedan = temp.list();
	Arrays.sort(quedan);
	assertArrayEquals(new String[] { subida(0).getName(), "mios" }, quedan);
	assertTrue(ajeno.exists());
    }

    @Test
    public void separaLosDocumentosSegunElParametro() throws Exception {
	// Each case pairs a separar value with page types (b blank, c text), and the matching row of
	// esperados lists the pages of each uploaded PDF; for example separar=3 over ccc gives one
	// two-page and one one-page document.
	String[][] casos = { { "2", "ccc" }, { "3", "ccc" }, { "4", "bccbc" } };
	int[][] esperados = { { 1, 1, 1 }, { 2, 1 }, { 2, 1 } };
	for (int i = 0; i < casos.length; i++) {
	    // limpiar and cerrar are called by hand because the JUnit hooks run only once around the
	    // whole method.
	    limpiar();
	    paginas(casos[i][1], 820, 1068);
	    escanear(arrancar("separar", casos[i][0]));
	    assertArrayEquals("separar=" + casos[i][0], esperados[i], subidas());
	    cerrar();
	}
    }

    @Test
    public void eliminaLasHojasEnBlanco() throws Exception {
	// With pagina=1 the two blank pages of cbcb are dropped and the two text pages go up as one
	// PDF.
	paginas("cbcb", 820, 1068);
	escanear(arrancar("pagina", "1"));
	assertArrayEquals(new int[] { 2 }, subidas());
	// separando por hoja en blanco, dos seguidas no suben dos veces el documento
	cerrar();
	limpiar();
	paginas("cbbc", 820, 1068);
	escanear(arrancar("pagina", "1", "separar", "4"));
	assertArrayEquals(new int[] { 1, 1 }, subidas());
	// A repeated upload under the same name would just overwrite the file, so counting Recibido
	// lines checks there were exactly two; split yields one more piece than there are matches.
	assertEquals(2, consola.toString().split("Recibido ").length - 1);
    }

    @Test
    public void escalaLasPaginasSobre100ppp() throws Exception {
	// At ppp=200 the page is expected to be doubled, from 410x534 to 820x1068, matching a scale of
	// 200/100.
	paginas("c", 410, 534);
	escanear(arrancar("ppp", "200"));
	PdfReader reader = new PdfReader(subida(0).getPath());
	// The first XObject of page 1 is taken as its image; getPdfObject resolves the indirect
	// reference to the image's dictionary.
	PdfDictionary imagenes = reader.getPageN(1)
		.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
	PdfDictionary imagen = (PdfDictionary) PdfReader.getPdfObject(
		imagenes.get((PdfName) imagenes.getKeys().iterator().next()));
	assertEquals("820x1068", imagen.get(PdfName.WIDTH) + "x" + imagen.get(PdfName.HEIGHT));
    }

    @Test
    public void subeEnTrozosUnArchivoGrande() throws Exception {
	// Random-colour pixels barely compress, so two full-size noisy pages with modo=2 give a file
	// larger than one chunk, forcing a multi-chunk upload.
	paginas("rr", 820, 1068);
	escanear(arrancar("modo", "2"));
	assertArrayEquals(new int[] { 2 }, subidas());
	assertTrue(subida(0).length() > DigitalizarLote.MAX_CHUNK_SIZE);
    }

    @Test
    public void dispositivoAntesDeEscanearNoDuplicaPaginas() throws Exception {
	paginas("cc", 820, 1068);
	DigitalizarLote applet = arrancar();
	// Selecting the device before scanning must still yield two pages, not four.
	pulsarDispositivo(applet);
	escanear(applet);
	assertArrayEquals(new int[] { 2 }, subidas());
    }

    @Test
    public void avisaDelFalloSiElServidorNoGuarda() throws Exception {
	paginas("c", 820, 1068);
	DigitalizarLote applet = arrancar();
	// With the folder gone the server cannot store the upload, so the applet must report failure.
	SUBIDAS.delete();
	escanear(applet);
	assertTrue(consola.toString().contains("javascript:failure()"));
    }

    @Test
    public void enviaUnArchivo() throws Exception {
	File archivo = temporal.newFile("documento.pdf");
	byte[] datos = "contenido del documento".getBytes();
	Files.write(archivo.toPath(), datos);
	// enviarArchivo is called directly, without scanning; the server must keep the exact bytes
	// that were sent.
	assertTrue(arrancar().enviarArchivo(archivo));
	assertArrayEquals(datos, Files.readAllBytes(subida(0).toPath()));
	assertTrue(consola.toString().contains("javascript:success()"));
    }

    /**
     * Arguments are name-value pairs set as system properties before AppletTest.main opens a
     * window; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private DigitalizarLote arrancar(String... parametros) {
	for (int i = 0; i < parametros.length; i += 2) {
	    System.setProperty(parametros[i], parametros[i + 1]);
	}
	AppletTest.main(new String[0]);
	for (Frame f : Frame.getFrames()) {
	    // Disposed windows no longer show, so only the new AppletTest qualifies; the applet is
	    // taken as the first child of its content pane.
	    if (f instanceof AppletTest && f.isShowing()) {
		return (DigitalizarLote) ((AppletTest) f).getContentPane().getComponent(0);
	    }
	}
	throw new AssertionError("No hay ventana con el applet");
    }

    private <T extends Component> T boton(DigitalizarLote applet, Class<T> tipo) {
	// Returns the first direct child of the requested type.
	for (Component c : applet.getComponents()) {
	    if (tipo.isInstance(c)) {
		return tipo.cast(c);
	    }
	}
	throw new AssertionError("No hay " + tipo.getName());
    }

    private void pulsarDispositivo(DigitalizarLote applet) {
	Button select = boton(applet, Button.class);
	// dispatchEvent delivers the ActionEvent to the button's listeners on the calling thread,
	// without a real click.
	select.dispatchEvent(new ActionEvent(select, ActionEvent.ACTION_PERFORMED, ""));
    }

    /**
     * Pulsa el boton de escanear y espera a que el lote se haya subido y el
     * hilo del escaner haya terminado.
     */
    private void escanear(DigitalizarLote applet) throws InterruptedException {
	ImageButton acquire = boton(applet, ImageButton.class);
	// A MOUSE_CLICKED event reaches ImageButton.processMouseEvent, which fires the scan action
	// only while the button is enabled.
	acquire.dispatchEvent(new MouseEvent(acquire, MouseEvent.MOUSE_CLICKED,
		System.currentTimeMillis(), 0, 10, 10, 1, false));
	// Polls every 100 ms, up to 600 times (about a minute), until the button is enabled again and
	// no thread is running Scanner code.
	for (int i = 0; i < 600 && !(acquire.isEnabled() && !escaneando()); i++) {
	    Thread.sleep(100);
	}
	assertTrue("El lote no termino", acquire.isEnabled() && !escaneando());
    }

    private boolean escaneando() {
	// A thread counts as scanning while any frame of its stack belongs to the Scanner class, such
	// as the lambda that acquire runs on its own thread.
	for (StackTraceElement[] pila : Thread.getAllStackTraces().values()) {
	    for (StackTraceElement llamada : pila) {
		if (llamada.getClassName().equals(Scanner.class.getName())) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Crea una imagen por pagina: b en blanco, c con texto, r con ruido de
     * colores.
     */
    private void paginas(String tipos, int ancho, int alto) throws Exception {
	File carpeta = temporal.newFolder();
	// Seeded with the page count, so the same tipos string always yields the same noise.
	Random random = new Random(tipos.length());
	for (int i = 0; i < tipos.length(); i++) {
	    BufferedImage image = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g = image.createGraphics();
	    g.setColor(Color.WHITE);
	    g.fillRect(0, 0, ancho, alto);
	    g.setColor(Color.BLACK);
	    // Only c pages get text, one line every 40 pixels; b pages stay plain white.
	    for (int y = 40; tipos.charAt(i) == 'c' && y < alto; y += 40) {
		g.drawString("Pagina " + i + ", linea " + y, 30, y);
	    }
	    // r pages get a random colour on every pixel, overwriting the white fill.
	    for (int x = 0; tipos.charAt(i) == 'r' && x < ancho; x++) {
		for (int y = 0; y < alto; y++) {
		    image.setRGB(x, y, random.nextInt());
		}
	    }
	    g.dispose();
	    ImageIO.write(image, "png", new File(carpeta, "pagina" + i + ".png"));
	}
	// Tells the scanning device which folder to read the pages from.
	System.setProperty("scanner.dir", carpeta.getPath());
    }

    /**
     * @return las paginas de cada PDF recibido por el servidor, en orden
     */
    private int[] subidas() throws Exception {
	File[] archivos = SUBIDAS.listFiles();
	// Files are ordered by the number formed from all the digits in their names, so a name holding
	// 12 sorts after one holding 9; a name with no digits throws NumberFormatException.
	Arrays.sort(archivos, Comparator.comparingLong(f -> Long.parseLong(f.getName().replaceAll("\\D", ""))));
	int[] paginas = new int[archivos.length];
	for (int i = 0; i < archivos.length; i++) {
	    paginas[i] = new PdfReader(archivos[i].getPath()).getNumberOfPages();
	}
	return paginas;
    }

    private File subida(int i) {
	// listFiles guarantees no order, so this is only used where exactly one upload is expected.
	return SUBIDAS.listFiles()[i];
    }

}
