/*
 * Reduced catalog view copying just the ID, group and name from a full Catalog DTO.
 */
package telvabex.catdv.server.restapi.dto.assets;

public class CatalogInfo
{
	public Integer ID;
	public Integer groupID;
	public String groupName;
	public String name;

	public CatalogInfo(final Catalog catalog)
	{
		this.ID = catalog.ID;
		this.groupID = catalog.groupID;
		this.groupName = catalog.groupName;
		this.name = catalog.name;
	}
}
