/*
 * Wraps an SEvent row. Each getMetaData call builds a new MetaData from the packed text, so
 * changes to the result do not reach the row.
 */
package telvabex.catdv.server.model;

import telvabex.catdv.shared.SEvent;

/**
 * The event (a shoot or session) that a clip belongs to.
 */
public class EventDescription {

	private final SEvent event;

	public EventDescription(SEvent event) {
		this.event = event;
	}

	public String getName() {
		return event.name;
	}

	/** The event's metadata, stored packed as "key = value" lines. */
	public MetaData getMetaData() {
		return new MetaData(event.metadata);
	}
}
