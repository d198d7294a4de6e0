/*
 * Gives commands a base that keeps the name, menu and clip mode passed to its constructor and
 * answers null for arguments, argument form, shortcut and form events, so a subclass need only
 * write the typed execute. The general execute casts its context and parameters to the version 3
 * types and forwards them, so it throws ClassCastException if handed other types.
 */
package telvabex.catdv.plugin;

import java.util.Map;

public abstract class AbstractCommand3 implements Command3 {

    private String name;
    private int menu;
    private int clipMode;

    public AbstractCommand3(String name, int menu, int clipMode) {
        this.name = name;
        this.menu = menu;
        this.clipMode = clipMode;
    }

    public AbstractCommand3(String name) {
        this.name = name;
        // With only a name, the command sits in no menu (MENU_NONE) and takes no clips.
        this.menu = Command.MENU_NONE;
        this.clipMode = Command.CLIPMODE_NO_CLIPS;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMenu() {
        return menu;
    }

    @Override
    public int getClipMode() {
        return clipMode;
    }

    @Override
    public CommandArgument[] getArguments() {
        return null;
    }

    @Override
    public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception {
        return null;
    }

    @Override
    public String getShortcut() {
        return null;
    }

    @Override
    public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String,String> params) throws Exception {
        return null;
    }
    
    @Override
    public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
        return execute((ClientContext3)context, (CommandParameters3)params); 
    }

    public abstract CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception;

}
