package com.dornelix.framework;

import java.util.List;

/**
* Launchable application.
* 
* Simple element for extension point:  com.dornelix.framework.Application
* 
*/
public interface IApplication {
    /**
    * Run the application.
    * 
    * @param arguments the arguments passed to the application
    * @throws Exception for any application running issue
    */
    public abstract void run(List<String> arguments) throws Exception;

    /**
    * Adapter helper
    */
    public abstract class Adapter implements IApplication {
    }
}
