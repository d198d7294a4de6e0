/*
 * Both methods write the object through an ObjectOutputStream into a GZIPOutputStream over a byte
 * buffer. They differ only in the Deflater level set on the gzip stream's inherited deflater.
 */
package telvabex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * Turns a Serializable object into bytes for RMI replies: zip gives gzip-compressed Java
 * serialization, pack the same with the fastest compression, for large results where time matters
 * more than size. Both are read back with a GZIPInputStream and an ObjectInputStream.
 */
public class ObjectZipper {

	public static byte[] zip(Object obj) throws IOException {
		return serialize(obj, Deflater.DEFAULT_COMPRESSION);
	}

	public static byte[] pack(Object obj) throws IOException {
		return serialize(obj, Deflater.BEST_SPEED);
	}

	private static byte[] serialize(Object obj, int level) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// GZIPOutputStream takes no level argument, so an anonymous subclass sets one on its
		// protected def field in an instance initializer, before any data is written.
		OutputStream gz = new GZIPOutputStream(bytes) {
			{
				def.setLevel(level);
			}
		};
		// Closing the object stream also closes the gzip stream, which writes the gzip trailer;
		// the buffer is complete only after that.
		try (ObjectOutputStream out = new ObjectOutputStream(gz)) {
			out.writeObject(obj);
		}
		return bytes.toByteArray();
	}
}
