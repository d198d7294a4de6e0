package telvabex.catdv.plugin;

/**
 * Version 3 of the Plugin API: its commands may implement Command3 (argument forms and events).
 */
public interface Plugin3 extends Plugin2 {

}
