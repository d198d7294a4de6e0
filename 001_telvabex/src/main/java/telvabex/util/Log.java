/*
 * Prints timestamped lines to standard output. debug and info are filtered by the calling thread's
 * level, which setThreadLogLevel can change around a piece of work and later restore with the
 * value it returned.
 */
package telvabex.util;

/**
 * Console logging with a level per thread: 1 normal (info and errors), 3 debug as well. The
 * default level is 3 when the system property catdv.debug is true, else 1.
 */
public class Log {

	private static final ThreadLocal<Integer> threadLevel = new ThreadLocal<Integer>();

	private static int getLevel() {
		Integer level = threadLevel.get();
		// A thread that never set a level reads the system property on every call, so changing the
		// property at run time takes effect at once.
		return level != null ? level : Boolean.getBoolean("catdv.debug") ? 3 : 1;
	}

	/**
	 * Sets the level for the current thread.
	 *
	 * @return the previous level, to be restored afterwards
	 */
	public static int setThreadLogLevel(int level) {
		int previous = getLevel();
		threadLevel.set(level);
		return previous;
	}

	public static void debug(String msg) {
		if (getLevel() >= 3)
			System.out.println(Timestamp.now().toSimpleString() + " DEBUG " + msg);
	}

	public static void info(String msg) {
		// A level of 0 or below hides info as well; errors are never filtered.
		if (getLevel() >= 1)
			System.out.println(Timestamp.now().toSimpleString() + " INFO " + msg);
	}

	/** Always printed. */
	public static void out(String msg) {
		System.out.println(msg);
	}

	public static void error(String msg) {
		System.out.println(Timestamp.now().toSimpleString() + " ERROR " + msg);
	}

	public static void error(Throwable t) {
		error(t.toString());
		t.printStackTrace(System.out);
	}
}
