package com.dornelix.framework;

/**
 * A plugin for the sub x plugin framework.
 * 
 *
 */
public interface IPlugin {

    /**
     * Warmup the plugin.
     * 
     * @throws Exception on problem
     */
    public void start() throws Exception;

    /**
     * Cooloff the plugin.
     * 
     * @throws Exception on problem
     */
    public void stop() throws Exception;

    /**
     * The id of the plugin.  This must match the plugin id from the manifest.
     * 
     * @return unique id for the plugin
     */
    public String getId();

    /**
     * Adapter helper class
     */
    public static abstract class Adapter implements IPlugin {
        /**
         * Empty defaults, so a subclass only needs to provide getId.
         */
        public void start() throws Exception {
        }

        public void stop() throws Exception {
        }
    }
}
