/*
 * Holds one user row with the role name and field values, and derives initials from it.
 * SYSTEM_USER is a single shared instance built through the private name constructor.
 */
package telvabex.catdv.shared;

/** A row of the c_user table, with the role name and user fields. */
public class SUser extends ServerObject {
	private static final long serialVersionUID = 1L;

	/** The built-in user with ID 0, used for work the server does on its own account. */
	public static final SUser SYSTEM_USER = new SUser(0, "System");

	public String name;
	public String notes;
	/** Hash of the password, 0 for none. */
	public int password;
	public int roleID = -1;
	public String realname;
	public String email;
	public boolean inactive;

	public String roleName;
	public SField[] fields;

	public SUser(int ID) {
		super(ID);
	}

	private SUser(int ID, String name) {
		super(ID);
		this.name = name;
	}

	/** Upper-case initials of the real name (else the login name): "John Smith" gives "JS". */
	public String getInitials() {
		String s = (realname != null && realname.trim().length() > 0) ? realname.trim() : name;
		// If the real name is blank, the login name is used, and a null or blank login name gives
		// "".
		if (s == null || s.trim().length() == 0) return "";
		// Trimming before the split keeps words[0] non-empty, so substring(0, 1) cannot fail. Only
		// the first and last words count: " ann marie lee " gives "AL", and "cher" gives "C".
		String[] words = s.trim().split("\\s+");
		String initials = words[0].substring(0, 1);
		if (words.length > 1) initials += words[words.length - 1].substring(0, 1);
		return initials.toUpperCase();
	}

	@Override
	public String toString() {
		return name;
	}
}
