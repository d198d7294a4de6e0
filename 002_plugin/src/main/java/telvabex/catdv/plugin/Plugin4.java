package telvabex.catdv.plugin;

/**
 * Version 4 of the Plugin API
 */

public interface Plugin4 extends Plugin3 {
    
}
