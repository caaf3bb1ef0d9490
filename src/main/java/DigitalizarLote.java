/*
 * Scans pages through a TWAIN scanner, collects them into PDF files in a temporary folder with
 * iText, and uploads each finished PDF to the server in chunked HTTP POST requests. init reads the
 * parameters and clears leftover files. The acquire button starts a scan, and the scanner then
 * calls update for each event. NEGOTIATE pushes the settings to the source, and ACQUIRED adds one
 * page to the current document, possibly closing it and queueing its path in lista. A finished
 * STATECHANGE closes any open document, uploads every queued file, re-enables the buttons and
 * clears the folder. document, cont, nameFile, archivoLocal and lista carry this state between
 * callbacks.
 */
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;
import uk.co.mmscomputing.device.twain.TwainIOMetadata;
import uk.co.mmscomputing.device.twain.TwainSource;

/**
 * Clase encargada de la digitalizacion de multiples documentos utilizando el escaner.
 */
public class DigitalizarLote extends Applet implements ActionListener,
	ScannerListener {

    /**
     * Size of the read buffer used to copy a file into each request.
     */
    public static final int BUFFER_SIZE = 4096;

    /**
     * Upper bound on the bytes sent in one POST. It equals exactly 1000 buffers of BUFFER_SIZE.
     */
    public static final int MAX_CHUNK_SIZE = 4096000;

    /**
     * The header names below are set on every chunk request in transferFile.
     */
    public static final String FILE_NAME_HEADER = "Transfer-File-Name";

    public static final String CLIENT_ID_HEADER = "Transfer-Client-ID";

    public static final String FILE_CHUNK_HEADER = "Transfer-File-Chunk";

    public static final String USER_ID_HEADER = "User-id-Chunk";

    public static final String FILE_CHUNK_COUNT_HEADER = "Transfer-File-Chunk-Count";

    /**
     * init points user.dir here, so every PDF path built in update lands in this folder, and
     * deleteFilesInDirectory clears it.
     */
    public static final String CARPETA_TEMPORAL = "C:/temp";

    public static final String PREFIJO_ARCHIVO = "file_scanner";

    /**
     * Numbers the PDF files file_scanner0.pdf, file_scanner1.pdf and so on, increasing once for
     * each document opened. Because it is static, all instances in one JVM share it.
     */
    public static int correlativo = 0;

    /**
     * Bound to the current document when a new file is opened, and replaced with each new file.
     */
    private PdfWriter writer = null;

    private Image bgImage = null;

    private Choice imp = new Choice();

    private Label num = new Label();

    private String[] items = null;

    private Button select = new Button();

    /**
     * Created in init only when the icon URL resolves.
     */
    private ImageButton acquire = null;

    /**
     * Disabled while scanning; enabled when an upload run finishes so the last PDF can be opened.
     */
    private Button preview = new Button();

    /**
     * The PDF being built. When it is null or closed, the next accepted page starts a new file.
     */
    private Document document;

    private Scanner scanner;

    /**
     * Pages added to the current document. It is reset to 0 when a document opens or is closed;
     * when blank pages are removed with separar 4, it also counts the skipped blank pages.
     */
    private int cont = 0;

    private Image scan = null;

    /**
     * The last PDF file opened. deleteFilesInDirectory spares it so that preview can still open
     * it.
     */
    private File archivoLocal = null;

    /**
     * Full path of the current PDF; it is added to lista when that document closes.
     */
    private StringBuffer nameFile = new StringBuffer();

    /**
     * Colour mode: 1 selects grey, 2 selects RGB, and any other value selects black and white,
     * both for the TWAIN pixel type and for tipoColorImagen.
     */
    private int modo = 0;

    // 0 = una cara, 1 = doble cara
    private int lado = 0;

    /**
     * Scan resolution sent to the source. Above 100, each page is rescaled to the PDF page size.
     */
    private int ppp = 0;

    /**
     * 1 shows the scanner's own dialog; any other value hides it.
     */
    private int panel = 0;

    // 2 = un documento por pagina, 3 = cada 2 paginas, 4 = por hoja en blanco
    private int separar = 0;

    // 1 = eliminar las hojas en blanco
    private int pagina = 0;

    /**
     * PNG size threshold in bytes: a page that encodes to at most this many bytes is treated as
     * blank.
     */
    private int minimo = 0;

    /**
     * Sent in USER_ID_HEADER with every chunk; it is -1 when no user parameter is given.
     */
    private int userId = -1;

    private int tipoColorImagen = 0;

    /**
     * Paths of closed PDFs waiting for upload. It is cleared after each finished scan and when
     * another device is selected.
     */
    private ArrayList lista = new ArrayList();

    /**
     * Builds the buttons, registers this object as the scanner listener, reads the parameters and
     * prepares the temporary folder.
     */
    public void init() {

	setLayout(new BorderLayout());

	select.setLabel("Dispositivo");
	select.setBounds(0, 0, 70, 20);

	add(select, BorderLayout.SOUTH);

	try {
	    // The button icon is resolved against the code base.
	    scan = getImage(new URL(this.getCodeBase(), "digitalizarBig.gif"));
	    acquire = new ImageButton(scan, "acquire");
	    add(acquire, BorderLayout.CENTER);
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}

	preview.setLabel("Visualizar");
	preview.setBounds(160, 0, 70, 20);
	preview.setEnabled(false);

	select.addActionListener(this);
	acquire.addActionListener(this);
	preview.addActionListener(this);

	// From here on, scanner events arrive in update.
	scanner = Scanner.getDevice();
	scanner.addListener(this);

	// Each parameter is parsed as an int, and a non-numeric value throws NumberFormatException out
	// of init. The defaults are separar 1, which matches no case in the switch in update, so all
	// pages stay in one document until the scan ends; ppp 100, so no rescaling; and minimo 760.
	modo = getParameter("modo") != null ? Integer.parseInt(getParameter("modo")) : 0;
	lado = getParameter("lado") != null ? Integer.parseInt(getParameter("lado")) : 0;
	ppp = getParameter("ppp") != null ? Integer.parseInt(getParameter("ppp")) : 100;
	panel = getParameter("panel") != null ? Integer.parseInt(getParameter("panel")) : 0;
	separar = getParameter("separar") != null ? Integer.parseInt(getParameter("separar")) : 1;
	pagina = getParameter("pagina") != null ? Integer.parseInt(getParameter("pagina")) : 0;
	minimo = getParameter("minimo") != null ? Integer.parseInt(getParameter("minimo")) : 760;
	userId = getParameter("user") != null ? Integer.parseInt(getParameter("user")) : -1;

	System.out.println("modo  -> " + modo);
	System.out.println("lado  -> " + lado);
	System.out.println("ppp   -> " + ppp);
	System.out.println("panel -> " + panel);
	System.out.println("separa-> " + separar);
	System.out.println("pagina-> " + pagina);
	System.out.println("minimo-> " + minimo);
	System.out.println("userId-> " + userId);

	if (this.getModo() == 1)
	    tipoColorImagen = BufferedImage.TYPE_BYTE_GRAY;
	else if (this.getModo() == 2)
	    tipoColorImagen = BufferedImage.TYPE_INT_ARGB;
	else
	    tipoColorImagen = BufferedImage.TYPE_BYTE_BINARY;

	// Old file_scanner files left in the folder by earlier runs are removed before any scan
	// starts.
	System.setProperty("user.dir", CARPETA_TEMPORAL);
	new File(CARPETA_TEMPORAL).mkdirs();
	try {
	    deleteFilesInDirectory(new File(CARPETA_TEMPORAL));
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    /**
     * The filter keeps names that start with PREFIJO_ARCHIVO, except the file in archivoLocal.
     * Recursion applies the same filter, so inside a matching folder only prefixed entries are
     * deleted before the folder itself.
     */
    public void deleteFilesInDirectory(File directory) {
	// solo los PDF de este applet, salvo el ultimo, que se puede visualizar
	File[] files = directory.listFiles(new FilenameFilter() {
	    public boolean accept(File dir, String name) {
		return name.startsWith(PREFIJO_ARCHIVO)
			&& !((archivoLocal != null) && name.equals(archivoLocal.getName()));
	    }
	});
	ConsoleLog.logToConsole(directory.getAbsolutePath() + " tiene "
		+ files.length + " archivo(s)");
	for (int i = 0; i < files.length; i++) {
	    if (files[i].isDirectory()) {
		deleteFilesInDirectory(files[i]);
		files[i].delete();
		ConsoleLog.logToConsole("Eliminado "
			+ files[i].getAbsolutePath());
	    } else {
		files[i].delete();
		ConsoleLog.logToConsole("Eliminado "
			+ files[i].getAbsolutePath());
	    }
	}
    }

    /**
     * Calls paint directly instead of the default update, which clears the background first.
     */
    public void update(Graphics g) {
	paint(g);
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
	ImageButton iBoton = null;
	Button boton = null;
	// An ImageButton source is tested first, so only other sources are cast to Button.
	if (e.getSource() instanceof ImageButton)
	    iBoton = (ImageButton) e.getSource();
	else
	    boton = (Button) e.getSource();

	if ((boton != null) && (boton == select)) {
	    try {
		// Gets the device again and shows its selection dialog. lista is reset so that files from
		// an earlier selection are not uploaded.
		scanner = Scanner.getDevice();
		scanner.addListener(this);
		scanner.select();
		lista = new ArrayList();
	    } catch (ScannerIOException se) {
		se.printStackTrace();
	    }
	} else if (iBoton != null) {

	    // All three buttons stay disabled until a finished STATECHANGE re-enables them.
	    select.setEnabled(false);
	    acquire.setEnabled(false);
	    preview.setEnabled(false);

	    try {
		scanner.acquire();
	    } catch (ScannerIOException se) {
		se.printStackTrace();
	    }

	} else if (boton == preview) {
	    // Opens the last PDF with the system's default application. A missing file or a failed
	    // open disables the button.
	    if ((archivoLocal != null) && archivoLocal.exists()) {
		try {
		    Desktop.getDesktop().open(archivoLocal);
		} catch (IOException e1) {
		    preview.setEnabled(false);
		    e1.printStackTrace();
		}
	    } else {
		preview.setEnabled(false);
	    }
	}

    }

    /**
     * Before handling the event, makes sure a TWAIN source is chosen. With no products installed,
     * the exception is only printed. A source with an empty product name gets the first installed
     * product.
     */
    public void update(ScannerIOMetadata.Type t, ScannerIOMetadata metadata) {
	TwainSource source = ((TwainIOMetadata) metadata).getSource();
	try {
	    if (TwainSource.getProductNames().length == 0) {
		throw new Exception(
			"No hay dispositivos para realizar la operacion");
	    }
	    if (source.getProductName().equals("")) {
		source.select(TwainSource.getProductNames()[0]);
	    }
	} catch (ScannerIOException se) {
	    se.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	if (t.equals(ScannerIOMetadata.ACQUIRED)) {
	    BufferedImage image = metadata.getImage();
	    BufferedImage buffer = null;
	    Graphics2D g = null;
	    try {

		// A new document gets a page of 820 by 1068.5 points (8.20 and 10.685 times 100) with a
		// light grey background. It gets no writer yet, so a page dropped as blank creates no
		// file.
		if (document == null || !document.isOpen()) {

		    int porcentaje = 100;
		    Rectangle r = new Rectangle((float) (8.20 * porcentaje),
			    (float) (10.685 * porcentaje));

		    r.setBackgroundColor(Color.LIGHT_GRAY);

		    document = new Document(r);

		    preview.setEnabled(false);
		}

		// Asignamos las dimensiones de la nueva imagen que queremos
		// optener
		int w = (int) document.getPageSize().getWidth();
		// Casting truncates the page size to 820 by 1068.
		int h = (int) document.getPageSize().getHeight();

		// asi se escala la imagen
		if (getPpp() > 100) {
		    ConsoleLog.logToConsole("Escalando la imagen");
		    // Creamos una nueva imagen, con las nuevas dimensiones
		    buffer = new BufferedImage(w, h,
			    BufferedImage.TYPE_INT_ARGB);
		    // Creamos un contexto, donde dibujaremos la nueva imagen
		    g = buffer.createGraphics();
		    // Creamos una transformacion para el Contexto, donde
		    // indicaremos el filtro a aplicar para reescalar la imagen.
		    // Contamos con diferentes filtros: RenderingHints.VALUE_INTERPOLATION_BICUBIC,
		    // RenderingHints.VALUE_INTERPOLATION_BILINEAR,
		    // RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
		    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			    RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		    // Dibujamos la imagen en su nueva dimension
		    g.drawImage(image, 0, 0, w, h, null);
		    g.dispose();
		    image = buffer;
		    ConsoleLog.logToConsole("Imagen escalada correctamente");
		}

		// Blank detection encodes the page as PNG and compares its byte count with minimo. With
		// the default of 760, a page of 700 bytes counts as blank and a page of 5000 bytes does
		// not.
		if ((pagina == 1)
			|| (separar == 4)) {
		    ByteArrayOutputStream bas = new ByteArrayOutputStream();
		    bas.flush();
		    ImageIO.write(image, "png", bas);
		    byte[] data = bas.toByteArray();

		    ConsoleLog.logToConsole("Tamaño de la ultima pagina = "
			    + data.length + ", el minimo es: " + minimo);
		    // The select button shows the last page size during the scan; it is set back to
		    // "Dispositivo" once the scan finishes.
		    select.setLabel("Tamaño de la ultima pagina = "
			    + data.length);
		    if (data.length <= minimo) {
			ConsoleLog.logToConsole("Esta pagina representa una pagina en blanco, debemos ver si se separa o no");
			if (separar == 4) {
			    ConsoleLog.logToConsole("Se desea separar por hoja en blanco y cont="
				    + cont);
			    // A blank page before any page of the current document is dropped and opens no
			    // file.
			    if (cont == 0) {
				return; // es el primer documento en blanco
				// y debe eliminarse
			    }

			    if (cont > 0) {// no es el primer documento, debemos ver
				// si hay documentos insertados previamente
				if (document.isOpen() && ((lado == 0)
					|| ((lado == 1) && ((cont % 2) == 0)))) {
				    ConsoleLog.logToConsole("Separado documento");
				    cont = 0;
				    document.close();
				    lista.add(nameFile.toString());
				}
			    }

			    // The blank page is counted but not added, which keeps the duplex parity. When
			    // pagina is 0, execution falls through instead, and the blank page is added,
			    // opening the next document if the current one was just closed.
			    if (pagina == 1) {// si tambien se requiere eliminar
				// una hoja en blanco, entra a esto.
				cont++;
				return;
			    }

			} else if (pagina == 1) {
			    ConsoleLog.logToConsole("Se desea eliminar la hoja en blanco y cont="
				    + cont);
			    return; // debemos eliminar esta hoja porque es una
			    // en blanco
			}
		    }
		}

		// agregamos la imagen
		if (!document.isOpen()) {
		    // Builds the next path under user.dir; for example, correlativo 3 gives
		    // file_scanner3.pdf and correlativo becomes 4.
		    nameFile.setLength(0);
		    nameFile.append(System.getProperty("user.dir")).append(
			    System.getProperty("file.separator"));
		    nameFile.append(PREFIJO_ARCHIVO).append(correlativo++)
			    .append(".pdf");

		    archivoLocal = new File(nameFile.toString());

		    if (archivoLocal.exists()) {
			System.gc();
			archivoLocal.delete();
		    }
		    // The writer has to be bound to the document before document.open, and it creates the
		    // file on disk.
		    writer = PdfWriter.getInstance(document,
			    new FileOutputStream(nameFile.toString()));
		    document.open();
		    cont = 0;
		}
		com.lowagie.text.Image img = com.lowagie.text.Image
			.getInstance(image, null);

		// Places the image's bottom-left corner at the page origin. newPage is called only from
		// the second page on, so the first page is not left empty.
		img.setAbsolutePosition(0, 0);
		if (!(cont == 0))
		    document.newPage();
		document.add(img);

		cont++;

		// separar 2 closes the document after each page, and separar 3 after every two pages. Any
		// other value leaves it open until a blank page or the end of the scan. Closing finishes
		// the PDF, and the path is then queued.
		switch (separar) {
		case 2:// un documento por cada pagina
		    if (document.isOpen()) {
			cont = 0;
			document.close();
			try {
			    lista.add(nameFile.toString());
			} catch (Exception ex) {
			    ex.printStackTrace();
			}

		    }
		    break;
		case 3:// un documento por cada 2 paginas
		    if (cont == 2) {
			cont = 0;
			document.close();
			try {
			    lista.add(nameFile.toString());
			} catch (Exception ex) {
			    ConsoleLog.logToConsole(ex.getMessage());
			    ex.printStackTrace();
			}

		    }
		    break;
		}

	    } catch (Exception e) {
		// A failure while handling a page is only printed; the page is lost and the document keeps
		// its current state.
		e.printStackTrace();
	    }

	} else if (t.equals(ScannerIOMetadata.NEGOTIATE)) {

	    // Pushes the settings to the source before scanning: pixel type from modo, resolution from
	    // ppp, dialog visibility from panel and duplex from lado. Errors are printed, and the scan
	    // goes on with whatever settings were applied.
	    ScannerDevice device = metadata.getDevice();

	    try {
		// 257 = ICAP_PIXELTYPE (0 = B/N, 1 = gris, 2 = RGB)
		if (this.getModo() == 1)
		    source.setCapability(257, 1);
		else if (this.getModo() == 2)
		    source.setCapability(257, 2);
		else
		    source.setCapability(257, 0);
		source.setResolution(this.getPpp());
		source.setShowUserInterface((this.getPanel() == 1));
		source.setCancel(false);
		// 4115 = CAP_DUPLEXENABLED
		source.setCapability(4115,
			this.getLado() == 1);

		device.setShowUserInterface((this.getPanel() == 1));
		device.setShowProgressBar(false);
		device.setCancel(false);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	} else if (t.equals(ScannerIOMetadata.STATECHANGE)) {

	    System.err.println(metadata.getStateStr());

	    // The end of the scan closes and queues any document still open, then uploads each queued
	    // file in order.
	    if (metadata.isFinished()) {
		if ((document != null) && document.isOpen()) {
		    document.close();
		    try {
			lista.add(nameFile.toString());
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }
		}
		try {
		    ConsoleLog
			    .logToConsole("Archivos por enviar al servidor = "
				    + lista.size());
		    String nameFile;
		    int intentos = 0;

		    for (int i = 0; i < lista.size(); i++) {
			nameFile = (String) lista.get(i);
			File arc = new File(nameFile);
			intentos = 0;

			ConsoleLog.logToConsole("Enviando -> " + nameFile
				+ " .. se puede leer ="
				+ arc.canRead());
			// Waits at most 20 tries of 30 ms each for the file to become readable. A file that is
			// still unreadable is logged and skipped.
			while (!arc.canRead()) {
			    ConsoleLog.logToConsole("...intento de lectura -> "
				    + intentos);
			    intentos++;
			    Thread.sleep(30);
			    if (intentos >= 20) {
				break;
			    }
			}
			if (arc.canRead()) {
			    transferFile(nameFile);
			} else {
			    ConsoleLog.logToConsole("No se puede leer el archivo -> "
				    + nameFile);
			}
		    }

		} catch (Exception ex) {
		    ex.printStackTrace();
		} finally {
		    // The finally block enables preview and empties lista even when the upload loop
		    // throws, so the next scan starts with no queued files.
		    preview.setEnabled(true);
		    ConsoleLog.logToConsole("Limpiamos la lista de archivos subidos");
		    lista.clear();
		}

		select.setEnabled(true);
		select.setLabel("Dispositivo");
		acquire.setEnabled(true);

		try {
		    // Clears the folder again, but the last PDF survives so preview can open it.
		    deleteFilesInDirectory(new File(CARPETA_TEMPORAL));
		} catch (Exception e) {
		    e.printStackTrace();
		}

	    }

	} else if (t.equals(ScannerIOMetadata.EXCEPTION)) {
	    metadata.getException().printStackTrace();
	}

    }

    /**
     * Resolves filename against the code base, returning null instead of throwing when the result
     * is malformed.
     */
    protected URL getURL(String filename) {
	URL codeBase = this.getCodeBase();
	URL url = null;
	try {
	    url = new URL(codeBase, filename);
	} catch (MalformedURLException e) {
	    return null;
	}
	return url;
    }

    public void transferFile(String fileName) {
	HttpURLConnection conn = null;
	FileInputStream in = null;

	try {

	    // The target is loadFileDigitalLote.do under the code base path, on the same host and
	    // port, always over http. A port of -1 makes the URL use the protocol's default port.
	    String serv = getCodeBase().getPath().concat("loadFileDigitalLote.do");
	    String host = getCodeBase().getHost();
	    int port = getCodeBase().getPort();
	    URL url = new URL("http", host, port, serv);

	    if (url == null) {
		return;
	    }
	    ConsoleLog.logToConsole("Transfiriendo archivo ->" + fileName);

	    File file = new File(fileName);
	    long fileSize = file.length();
	    in = new FileInputStream(file);
	    // The chunk count is the size divided by MAX_CHUNK_SIZE, rounded up. For example,
	    // 10,000,000 bytes gives 2 with a remainder of 1,808,000, so 3 requests.
	    int nChunks = (int) (fileSize / MAX_CHUNK_SIZE);
	    if ((fileSize % MAX_CHUNK_SIZE) > 0) {
		nChunks++;
	    }
	    byte[] buf = new byte[BUFFER_SIZE];
	    long bytesRemaining = fileSize;

	    // making Client ID
	    String clientID = String.valueOf((long) (Long.MIN_VALUE * Math.random()));

	    // Sends one POST per chunk, each on a new connection. All of them read from the same
	    // stream, so each chunk continues where the previous one stopped.
	    for (int i = 0; i < nChunks; i++) {

		ConsoleLog.logToConsole("Intentando conectar a: " + url.toString());
		conn = (HttpURLConnection) url.openConnection();
		ConsoleLog.logToConsole("Conectado a: " + url.toString());

		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);

		// Sends a full chunk or whatever remains; in the example above, the last chunk is
		// 1,808,000 bytes.
		int chunkSize = (int) ((bytesRemaining > MAX_CHUNK_SIZE) ? MAX_CHUNK_SIZE
			: bytesRemaining);
		bytesRemaining -= chunkSize;

		// setting headers
		conn.setRequestProperty("Content-Type",
			"application/octet-stream");

		conn.setRequestProperty("Content-Length",
			String.valueOf(chunkSize));
		conn.setRequestProperty(CLIENT_ID_HEADER, clientID);
		// The header carries the full local path, not just the file name.
		conn.setRequestProperty(FILE_NAME_HEADER, fileName);
		conn.setRequestProperty(FILE_CHUNK_COUNT_HEADER,
			String.valueOf(nChunks));
		conn.setRequestProperty(FILE_CHUNK_HEADER, String.valueOf(i));
		conn.setRequestProperty(USER_ID_HEADER, String.valueOf(userId));

		OutputStream out = conn.getOutputStream();
		int bytesRead = 0;
		// Copies the buffer until the chunk is full or the file ends. When every read fills the
		// buffer, a chunk ends exactly on a buffer boundary.
		while (bytesRead < chunkSize) {
		    int read = in.read(buf);
		    if (read == -1) { // EOF
			break;
		    }
		    if (read > 0) {
			bytesRead += read;
			out.write(buf, 0, read);
		    }
		}
		out.flush();
		out.close();

		ConsoleLog.logToConsole("Escrito archivo digitalizado "+ fileName +" en el OutputStream de la conexion al servidor.");

		// Reading the response code completes the request. For each chunk, a non-200 answer calls
		// the page's failure() script and disables preview, and a 200 calls success(). Under
		// AppletTest, both calls are only logged.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
		    System.err.println(conn.getResponseMessage());
		    if (getAppletContext() != null) {
			getAppletContext().showDocument(new URL("javascript:failure()"));
		    }
		    preview.setEnabled(false);
		} else {
		    if (getAppletContext() != null) {
			getAppletContext().showDocument(new URL("javascript:success()"));
		    }
		}
	    }

	} catch (IOException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    // Closes the last connection and the file stream whether or not the upload succeeded.
	    if (conn != null) {
		try {
		    conn.disconnect();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException ex) {
		    ex.printStackTrace();
		}
	    }
	    System.gc();
	}

    }

    /**
     * Toma el {@link File} y lo convierte a un arreglo de bytes para ser enviado al servlet donde luego se reconstruye
     * el archivo recibido y se guarda.
     *
     * @param archivo el archivo a enviar
     * @return 'true' si fue exitoso mientras que 'false' no lo fue el envio
     * @throws IOException
     *             Si no se puede concatenar con el servlet
     * @throws ClassNotFoundException
     */
    public boolean enviarArchivo(File archivo) throws IOException,
	    ClassNotFoundException {

	// Sends the whole file as one serialized byte array by PUT to loadFileDigital.do. It then
	// reads a Boolean reply, which picks the success or failure script. It returns true whenever a
	// reply was read, whatever its value.
	String serv = getCodeBase().getPath().concat("loadFileDigital.do");
	String host = getCodeBase().getHost();
	int port = getCodeBase().getPort();
	URL url = new URL("http", host, port, serv);

	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	connection.setRequestMethod("PUT");

	connection.setDoInput(true);
	connection.setDoOutput(true);
	connection.setUseCaches(false);

	// Use a binary content-type for input since we are serializing an
	// object.
	connection.setRequestProperty("Content-Type",
		"application/x-java-serialized-object");

	// Write the serialized object to the servlet.
	ObjectOutputStream output = new ObjectOutputStream(connection.getOutputStream());

	byte[] b = getBytes(archivo);
	output.writeObject(b);
	output.flush();
	output.close();
	ObjectInputStream input = null;
	int i = 0;
	// Opens the response stream up to 5 times, 3 seconds apart. An interrupted sleep falls through
	// to the break and ends the retries.
	while (i < 5) {
	    try {
		input = new ObjectInputStream(connection.getInputStream()) {
		    protected Class<?> resolveClass(ObjectStreamClass desc)
			    throws IOException, ClassNotFoundException {
			// Only java.lang.Boolean may be deserialized from the reply; any other class is
			// rejected with InvalidClassException.
			if (!Boolean.class.getName().equals(desc.getName())) {
			    throw new InvalidClassException(desc.getName(),
				    "Tipo no esperado en la respuesta");
			}
			return super.resolveClass(desc);
		    }
		};
	    } catch (IOException ex) { // could not connect
		try {
		    Thread.sleep(3000);
		    i++;
		    continue;
		} catch (InterruptedException e) {
		}
	    }
	    break;
	}
	boolean response = false;
	if (input != null) {
	    Boolean resp = (Boolean) input.readObject();
	    try {
		if (resp) {
		    getAppletContext().showDocument(new URL("javascript:success()"));
		} else {
		    getAppletContext().showDocument(new URL("javascript:failure()"));
		}
	    } catch (MalformedURLException e) {
	    }
	    response = true;
	}

	return response;

    }

    /**
     * Código para poder obtener los archivos y poder enviarlos al servlet.
     *
     * @param file
     *            el archivo del cual se desea generar su arreglo de byte
     *            para enviarlo.
     * @return arreglo de byte con el contenido del archivo
     * @throws IOException
     *             si no se puede leer el archivo o el FileNotFoundException
     */
    public static byte[] getBytes(File file) throws IOException {
	FileInputStream fis = new FileInputStream(file);
	int bytes = fis.available();
	// The array is sized from available(), which for a newly opened file is its remaining length,
	// and it is filled by a single read.
	byte[] bytearray = new byte[bytes];
	fis.read(bytearray);
	fis.close();
	return bytearray;
    }

    /**
     * @return Returns the lado.
     */
    public int getLado() {
	return this.lado;
    }

    /**
     * @param lado
     *            The lado to set.
     */
    public void setLado(int lado) {
	this.lado = lado;
    }

    /**
     * @return Returns the modo.
     */
    public int getModo() {
	return this.modo;
    }

    /**
     * @param modo
     *            The modo to set.
     */
    public void setModo(int modo) {
	// Getters are read again at each NEGOTIATE and, for ppp, for each acquired page, so setters
	// called after init apply to the next scan.
	this.modo = modo;
    }

    /**
     * @return Returns the panel.
     */
    public int getPanel() {
	return this.panel;
    }

    /**
     * @param panel
     *            The panel to set.
     */
    public void setPanel(int panel) {
	this.panel = panel;
    }

    /**
     * @return Returns the ppp.
     */
    public int getPpp() {
	return this.ppp;
    }

    /**
     * @param ppp
     *            The ppp to set.
     */
    public void setPpp(int ppp) {
	this.ppp = ppp;
    }

}
