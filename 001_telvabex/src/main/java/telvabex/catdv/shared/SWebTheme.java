package telvabex.catdv.shared;

import java.io.Serializable;

public class SWebTheme implements Serializable {
	private static final long serialVersionUID = 1L;
}
