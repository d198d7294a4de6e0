/*
 * getArgumentForm builds the form that is shown before the command runs, and processEvent answers
 * each event from it, as TestProgress does for its timed refresh.
 */
package telvabex.catdv.plugin;

import java.util.Map;

/**
 * A command with an argument form. Events from the form's controls come to processEvent with the
 * current values by item name; the updates returned change the form.
 */
public interface Command3 extends Command {

	public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception;

	public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String,String> params) throws Exception;

}
