/*
 * Runs the DigitalizarLote applet as a desktop program, with this JFrame acting as its stub.
 * Applet parameters come from JVM system properties, and both the code base and the document base
 * are one fixed http URL. The inner Context logs status text and showDocument requests to the
 * console and supplies no audio, other applets or streams. main sets the stub, adds the applet,
 * calls init and then start, and finally packs and shows the frame.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;

public class AppletTest extends JFrame implements AppletStub {

	// Como el navegador, reconocemos las URL javascript: que el applet pasa a showDocument
	static {
		// Returning null for every other protocol leaves the JVM's built-in handlers in place.
		// This handler exists only so that new URL("javascript:...") parses; opening such a URL
		// throws IOException.
		URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null
				: new URLStreamHandler() {
					protected URLConnection openConnection(URL u) throws IOException {
						throw new IOException("Sin conexion para " + u);
					}
				});
	}

	private JButton boton1 = new JButton("Scan");
	private JButton boton2 = new JButton("Dispositivo");
	
	
	public AppletTest(){
		getContentPane().setLayout(new FlowLayout());
	}
	
	/**
	 * DigitalizarLote resolves its icon and both upload targets against this base, so the host,
	 * port and path of every request come from here.
	 */
	public URL getCodeBase() {
		URL url = null;
		try {
			url = new URL("http://localhost:8085/qwebds4/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}
	
	/**
	 * The document base is simply the code base.
	 */
	public URL getDocumentBase() {
		return getCodeBase();
	}

	public void appletResize(int width, int height) {
	}

	class Context implements AppletContext {
		public Context(){
		}

		public void showDocument(URL url){
			ConsoleLog.logToConsole("showDocument -> " + url);
		}

		public void showDocument(URL url, String target){
			showDocument(url);
		}

		public Image getImage(URL url) {
			return AppletTest.this.getImage(url);
		}

		public AudioClip getAudioClip(URL url) {
			return null;
		}

		public Applet getApplet(String name) {
			return null;
		}

		public Enumeration<Applet> getApplets() {
			return Collections.emptyEnumeration();
		}

		public void showStatus(String status) {
			ConsoleLog.logToConsole(status);
		}

		public void setStream(String key, InputStream stream) {
		}

		public InputStream getStream(String key) {
			return null;
		}

		public Iterator<String> getStreamKeys() {
			return Collections.emptyIterator();
		}
	}
	
	/**
	 * Parameters are read from system properties, so -Dppp=200 makes getParameter("ppp") return
	 * "200". An unset property yields null, which DigitalizarLote.init treats as "use the
	 * default".
	 */
	public String getParameter(String name){
		return System.getProperty(name);
	}
	
	/**
	 * Context keeps no state, so every call gets an equivalent new instance.
	 */
	public Context getAppletContext(){
		return new Context();
	}

	public static void main(String[] args) {
		AppletTest ventana = new AppletTest();
		DigitalizarLote applet = new DigitalizarLote();
		// The stub must be set before init, because init calls getCodeBase and getParameter, which
		// Applet forwards to the stub.
		applet.setStub(ventana);
		// el tamaño que daria al applet la etiqueta <applet> de la pagina
		applet.setPreferredSize(new Dimension(300, 200));
		ventana.getContentPane().add(applet);
		applet.init();
		applet.start();
		// Closing the window ends the JVM.
		ventana.setDefaultCloseOperation(EXIT_ON_CLOSE);
		ventana.pack();
		ventana.setVisible(true);
	}

}
