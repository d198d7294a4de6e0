/*
 * Gives DTOs a public ID field, either copied from a ServerObject or left null.
 */
package telvabex.catdv.server.restapi.dto;

import telvabex.catdv.shared.ServerObject;

// Base class for DTOs carrying an ID

public class BaseDTO
{
	public Integer ID;

	/**
	 * Leaves ID null, for DTOs such as CustomObject that set it themselves.
	 */
	public BaseDTO() {
	}

	public BaseDTO(final ServerObject obj) {
		this.ID = obj.ID;
	}
}
