/*
 * Static helpers that pass event queries and inserts through to the data context's SQL repository.
 * insertEvent assigns a new ID from the repository when the event's ID is negative and sets it on
 * the event itself, so the caller sees the assigned ID afterwards.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.SEvent;

public class EventData
{
	public static List<SEvent> findEvents(DataContext dataContext, EventQuery query)
	{
		return dataContext.getRepository().findEvents(query);
	}

	/**
	 * An ID below zero marks a new event, which is given a fresh ID before the insert.
	 */
	public static void insertEvent(DataContext dataContext, SEvent event)
	{
		SQLRepository repository = dataContext.getRepository();
		if (event.ID < 0)
			event.ID = repository.getNextID();
		repository.insertEvent(event);
	}
}
