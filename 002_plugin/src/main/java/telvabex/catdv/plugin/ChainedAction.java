/*
 * Base for follow-on commands: it keeps the name it is given, returns MENU_NONE for the menu and
 * null for the shortcut, so subclasses supply only the remaining Command methods.
 */
package telvabex.catdv.plugin;

/**
 * A command returned by another command's response, run next for the same session; it is on no menu.
 */
public abstract class ChainedAction implements Command {

	private String name;

	public ChainedAction(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getMenu() {
		return MENU_NONE;
	}

	@Override
	public String getShortcut() {
		return null;
	}

}
