import java.util.Calendar;

public final class ConsoleLog {

    private ConsoleLog() {

    }

    /**
     * Imprimimos por consola el mensaje con la fecha con el formato por defecto.
     *
     * @param message el mensaje a imprimir por consola
     */
    public static void logToConsole(String message) {
	// Prefixes each message with the current time in Date.toString format.
	System.out.println(Calendar.getInstance().getTime() + " " + message);
    }

}
