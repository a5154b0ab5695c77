/*
 * Supplies scopes; the nested Registry finds provider implementations via ServiceLoader.
 */
package com.dornelix.framework.scope;

import java.util.Collection;
import java.util.ServiceLoader;

public interface IScopeProvider {

    Collection<IScope> getScopes();

    static class Registry {
        public static Iterable<IScopeProvider> getScopeProviders() {
            // ServiceLoader creates providers lazily, as the returned Iterable is iterated.
            return ServiceLoader.load(IScopeProvider.class, IScopeProvider.class.getClassLoader());
        }
    }

}
