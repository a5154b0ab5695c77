/*
 * Source of resources and classes: resolves resource URLs by path and loads classes by name.
 */
package com.dornelix.framework.scope;

import java.io.IOException;
import java.net.URL;
import java.util.List;

public interface IScope {

    URL getResource(String path);
    List<URL> getResources(String path) throws IOException;

    Class<?> loadClass(String className) throws ClassNotFoundException;

}
