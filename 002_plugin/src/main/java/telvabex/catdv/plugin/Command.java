/*
 * Defines a plugin command: its name, where it appears in menus, which clips it needs, an optional
 * shortcut and arguments, and execute, which runs it.
 */
package telvabex.catdv.plugin;

public interface Command {

	public static final int MENU_NONE = 0x00;

	public static final int MENU_FILE = 0x01;

	public static final int MENU_EDIT = 0x02;

	public static final int MENU_VIEW = 0x03;

	public static final int MENU_LOGGING = 0x04;

	public static final int MENU_MEDIA = 0x05;

	public static final int MENU_TOOLS = 0x06;

	public static final int MENU_SERVER = 0x07;

	public static final int MENU_HELP = 0x08;

	/**
	 * Values from here up are bit flags that can be ORed with one of the numbered menus 1 to 8
	 * above, which fit in the low byte.
	 */
	public static final int MENU_POPUP = 0x0100;

	public static final int MENU_WEBCLIENT = 0x0200;

	public static final int MENU_BASKET_ACTION = 0x0400;

	public static final int MENU_SEARCH = 0x0800;

	/**
	 * For DEFAULT_MENU, 0x0306 & 0x01FF gives 0x0106, Tools plus popup, while WEB_COMMAND_MASK
	 * keeps its 0x0200 bit.
	 */
	public static final int CLIENT_COMMAND_MASK = 0x01FF;

	public static final int WEB_COMMAND_MASK = (MENU_WEBCLIENT|MENU_BASKET_ACTION|MENU_SEARCH);

	public static final int DEFAULT_MENU = (MENU_TOOLS | MENU_POPUP | MENU_WEBCLIENT);

	public static final int CLIPMODE_NO_CLIPS = 0;

	public static final int CLIPMODE_IN_MEMORY_ANY = 1;

	public static final int CLIPMODE_IN_MEMORY_SINGLE = 2;

	public static final int CLIPMODE_IN_MEMORY_MULTIPLE = 3;

	public static final int CLIPMODE_ON_SERVER_ANY = 4;

	public static final int CLIPMODE_ON_SERVER_SINGLE = 5;

	public static final int CLIPMODE_ON_SERVER_MULTIPLE = 6;

	public String getName();
	
	public int getMenu();
	
	public int getClipMode();

	public String getShortcut();

	public CommandArgument[] getArguments();

	public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception;

}
