package DITW;

/** The pending error report that the game's paint shows on screen and then clears. */
public class ErrorLog {
	public static String message;
	public static Throwable exception;

	public static void report(Throwable e, String msg) {
		exception = e;
		message = msg;
	}
}
