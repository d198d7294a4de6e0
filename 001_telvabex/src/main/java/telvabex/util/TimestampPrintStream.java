/*
 * Prefixes each output line with "[yyyy-MM-dd HH:mm:ss] " by tracking whether the next byte starts
 * a line. The prefix is written lazily, just before a line's first byte, so a final newline adds
 * no stamp until more text arrives.
 */
package telvabex.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that starts every line with the current date and time, for log files.
 */
public class TimestampPrintStream extends PrintStream {

	private boolean atLineStart = true;

	public TimestampPrintStream(OutputStream out, boolean autoFlush) {
		super(out, autoFlush);
	}

	@Override
	public synchronized void write(int b) {
		stamp();
		super.write(b);
		atLineStart = b == '\n';
	}

	@Override
	public synchronized void write(byte[] buf, int off, int len) {
		int start = off;
		for (int i = off; i < off + len; i++) {
			if (buf[i] == '\n') {
				// Each newline-ended chunk goes out with its own stamp; e.g. "a\nb" writes "[t]
				// a\n" then "[t] b" and leaves atLineStart false.
				stamp();
				super.write(buf, start, i + 1 - start);
				atLineStart = true;
				start = i + 1;
			}
		}
		if (start < off + len) {
			stamp();
			super.write(buf, start, off + len - start);
		}
	}

	private void stamp() {
		if (atLineStart) {
			atLineStart = false;
			byte[] prefix = ("[" + Timestamp.now().toSimpleString() + "] ").getBytes();
			// Goes to PrintStream's own write, not the override, so the prefix is never scanned or
			// stamped again.
			super.write(prefix, 0, prefix.length);
		}
	}
}
