/*
 * Plain serializable holder of three strings that describe a login option, with no behaviour.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** An external login provider offered to clients. */
public class SAuthProvider implements Serializable {
	private static final long serialVersionUID = 1L;

	public String providerName;
	public String loginButtonText;
	public String authURL;
}
