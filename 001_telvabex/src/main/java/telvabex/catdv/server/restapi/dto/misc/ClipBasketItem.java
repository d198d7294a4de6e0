/*
 * Holds one basket entry's clip ID, name, poster ID and position, as given by the caller.
 */
package telvabex.catdv.server.restapi.dto.misc;

/**
 * A clip in the session's clip basket, in position order.
 */
public class ClipBasketItem
{
	public int clipID;
	public String name;
	public int posterID;
	public int pos;

	public ClipBasketItem(int clipID, String name, int posterID, int pos)
	{
		this.clipID = clipID;
		this.name = name;
		this.posterID = posterID;
		this.pos = pos;
	}
}
