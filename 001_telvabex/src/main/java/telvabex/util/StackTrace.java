/*
 * Creates an exception at the warning point only for its captured stack, drops the top frame and
 * prints the result to standard output.
 */
package telvabex.util;

/**
 * Reports a warning together with where it was raised from.
 */
public class StackTrace {

	/** Prints the message and the caller's stack, less this method's frame. */
	public static void printWarning(String msg) {
		Exception e = new Exception("Warning: " + msg);
		StackTraceElement[] trace = e.getStackTrace();
		// Frame 0 is printWarning itself, so the first printed frame is its caller.
		e.setStackTrace(java.util.Arrays.copyOfRange(trace, 1, trace.length));
		e.printStackTrace(System.out);
	}
}
