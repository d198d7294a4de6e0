/*
 * Keeps user-facing message templates as constants, with $1 marking where a value is put in.
 */
package telvabex.catdv.server.model;

/**
 * Messages of the model, formatted with I18N.format.
 */
public class ModelMessages {

	public static final String MSG_$1_IS_READ_ONLY = "$1 is read-only";
}
