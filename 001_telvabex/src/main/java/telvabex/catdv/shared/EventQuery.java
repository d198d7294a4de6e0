package telvabex.catdv.shared;

import java.io.Serializable;

public class EventQuery implements Serializable {
	private static final long serialVersionUID = 1L;
}
