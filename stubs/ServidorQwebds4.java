/*
 * Sustituto (stand-in) de la aplicacion web qwebds4, que no es parte del
 * proyecto: escucha en localhost:8085/qwebds4/, sirve los archivos del applet
 * y guarda lo que el applet le sube en la carpeta que recibe como argumento.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorQwebds4 {

    private static File carpeta;

    public static void main(String[] args) throws IOException {
	carpeta = new File(args[0]);
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8085), 0);
	server.createContext("/qwebds4/", ServidorQwebds4::atender);
	server.start();
	System.out.println("qwebds4 escuchando en http://localhost:8085/qwebds4/, subidas en "
		+ carpeta.getAbsolutePath());
    }

    private static void atender(HttpExchange exchange) throws IOException {
	String nombre = exchange.getRequestURI().getPath().substring("/qwebds4/".length());
	String metodo = exchange.getRequestMethod();
	URL recurso = ServidorQwebds4.class.getResource("/" + nombre);
	try (InputStream in = exchange.getRequestBody()) {
	    if (metodo.equals("POST") && nombre.equals("loadFileDigitalLote.do")) {
		recibirTrozo(exchange, in);
	    } else if (metodo.equals("PUT") && nombre.equals("loadFileDigital.do")) {
		recibirArchivo(exchange, in);
	    } else if (metodo.equals("GET") && recurso != null) {
		try (InputStream archivo = recurso.openStream()) {
		    byte[] datos = archivo.readAllBytes();
		    exchange.sendResponseHeaders(200, datos.length);
		    exchange.getResponseBody().write(datos);
		}
	    } else {
		exchange.sendResponseHeaders(404, -1);
	    }
	}
	exchange.close();
    }

    /**
     * DigitalizarLote.transferFile: un trozo del archivo en cada peticion.
     */
    private static void recibirTrozo(HttpExchange exchange, InputStream in) throws IOException {
	Headers h = exchange.getRequestHeaders();
	String base = new File(h.getFirst("Transfer-File-Name")).getName();
	int trozo = Integer.parseInt(h.getFirst("Transfer-File-Chunk"));
	int trozos = Integer.parseInt(h.getFirst("Transfer-File-Chunk-Count"));
	File parcial = new File(carpeta, base + "." + h.getFirst("Transfer-Client-ID") + ".part");
	int estado = 200;
	try (OutputStream out = new FileOutputStream(parcial, trozo > 0)) {
	    in.transferTo(out);
	} catch (IOException e) {
	    System.err.println("No se puede guardar el trozo " + trozo + " de " + base + ": " + e);
	    estado = 500;
	}
	if (estado == 200 && trozo == trozos - 1) {
	    File archivo = new File(carpeta, base);
	    archivo.delete();
	    parcial.renameTo(archivo);
	    System.out.println("Recibido " + archivo + " (" + archivo.length()
		    + " bytes) del usuario " + h.getFirst("User-id-Chunk"));
	}
	exchange.sendResponseHeaders(estado, -1);
    }

    /**
     * DigitalizarLote.enviarArchivo: el cuerpo es un byte[] serializado, la
     * respuesta un Boolean serializado.
     */
    private static void recibirArchivo(HttpExchange exchange, InputStream in) throws IOException {
	Boolean guardado = Boolean.FALSE;
	try {
	    byte[] datos = (byte[]) new ObjectInputStream(in).readObject();
	    File archivo = File.createTempFile("archivoDigital", ".pdf", carpeta);
	    try (OutputStream out = new FileOutputStream(archivo)) {
		out.write(datos);
	    }
	    System.out.println("Recibido " + archivo + " (" + datos.length + " bytes)");
	    guardado = Boolean.TRUE;
	} catch (IOException | ClassNotFoundException e) {
	    System.err.println("No se puede guardar el archivo: " + e);
	}
	exchange.sendResponseHeaders(200, 0);
	ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
	out.writeObject(guardado);
	out.flush();
    }

}
