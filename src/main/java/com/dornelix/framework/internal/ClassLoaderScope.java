/*
 * Adapts one ClassLoader to IScope by passing every resource and class lookup straight to it, so
 * the class path and any other loader can be searched the same way as plugin scopes.
 */
package com.dornelix.framework.internal;

import com.dornelix.framework.scope.IScope;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/** Scope using a class loader, such as the class path's. */
public class ClassLoaderScope implements IScope {

	private final ClassLoader loader;

	public ClassLoaderScope(ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	public URL getResource(String name) {
		return loader.getResource(name);
	}

	@Override
	public List<URL> getResources(String name) throws IOException {
		// Collections.list drains the loader's enumeration into a new list in the order the loader
		// returns, so callers can index or iterate it more than once.
		return Collections.list(loader.getResources(name));
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return loader.loadClass(name);
	}
}
