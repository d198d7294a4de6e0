/*
 * Lets a value supply its own text for XMLString to write.
 */
package telvabex.util;

/**
 * An object that XMLString writes as the text this returns (null writes nothing).
 */
public interface XMLSerializable {

	public String toXMLValue();
}
