/*
 * A single-method interface; each call returns a new ID to use for an object.
 */
package telvabex.catdv.server.data;

/**
 * Hands out new object IDs, unique across every table of the database.
 */
public interface IDGenerator {
	public int getNextID();
}
