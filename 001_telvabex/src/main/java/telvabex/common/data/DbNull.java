/*
 * Holds sentinel objects for binding SQL NULL; DbTableColumn.setStatementParameterToValue tests
 * values against DbNull.Integer with ==.
 */
package telvabex.common.data;

/**
 * Sentinel values that ask for SQL NULL where a null reference already means "not given". They
 * are compared by identity (==), so each is a distinct object that no boxing ever returns.
 */
public class DbNull {

	@SuppressWarnings("removal")
	public static final java.lang.Integer Integer = new java.lang.Integer(java.lang.Integer.MIN_VALUE);

	private DbNull() {
	}
}
