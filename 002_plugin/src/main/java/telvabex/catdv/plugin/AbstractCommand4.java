/*
 * Works like the version 3 base but narrows each typed hook to version 4. getArgumentForm,
 * processEvent and execute receive the version 3 or base arguments, cast them to ClientContext4
 * and CommandParameters4, and forward them to overloads that a subclass overrides. Only execute is
 * abstract; the form and event overloads answer null unless a subclass overrides them. A subclass
 * that overrides the ClientContext3 overloads instead replaces the cast and forward step.
 */
package telvabex.catdv.plugin;

import java.util.Map;

public abstract class AbstractCommand4 implements Command3 {

    private String name;
    private int menu;
    private int clipMode;

    public AbstractCommand4(String name, int menu, int clipMode) {
        this.name = name;
        this.menu = menu;
        this.clipMode = clipMode;
    }

    public AbstractCommand4(String name) {
        this.name = name;
        // Defaults to no menu and no clips, as in the version 3 base.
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
        // The cast throws ClassCastException when the host passes a context that is not a
        // ClientContext4.
        return getArgumentForm((ClientContext4)context);
    }

    public ArgumentForm getArgumentForm(ClientContext4 context) throws Exception {
        return null;
    }

    @Override
    public String getShortcut() {
        return null;
    }

    @Override
    public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String,String> params) throws Exception {
        return processEvent((ClientContext4)context, event, params);
    }

    public ArgumentFormItemUpdate[] processEvent(ClientContext4 context, String event, Map<String,String> params) throws Exception {
        return null;
    }

    @Override
    public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
        return execute((ClientContext4)context, (CommandParameters4)params); 
    }

    public abstract CommandResponse execute(ClientContext4 context, CommandParameters4 params) throws Exception;

}
