/*
 * Input to a command's execute: the argument values, the selected clips, and optional fcp7xml and
 * upload directory.
 */
package telvabex.catdv.plugin;

import java.io.File;

public class CommandParameters {

	/**
	 * Values of the command's arguments, in their order.
	 */
	public String[] arguments;

	public Clip[] clips;

	public String fcp7xml;

	/**
	 * Files the client uploaded after a resultMode 9 response; deleted once the command has run.
	 */
	public File uploadDir;

}
