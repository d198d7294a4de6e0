package telvabex.catdv.shared;

import java.io.Serializable;

public class SChatMessage implements Serializable {
	private static final long serialVersionUID = 1L;
}
