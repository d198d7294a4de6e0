/*
 * Immutable timecode holding the frame count, format code, display text and seconds; toString
 * returns the text unchanged.
 */
package telvabex.catdv.plugin;

public class Timecode {

	public final int frames;
	public final short format;
	public final String text;
	public final double seconds;

	public Timecode(int frames, short format, String text, double seconds) {
		this.frames = frames;
		this.format = format;
		this.text = text;
		this.seconds = seconds;
	}

	@Override
	public String toString() {
		return text;
	}

}
