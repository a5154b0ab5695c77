/*
 * Gathers matching resources from an ordered list of scopes and sorts them by a priority for each
 * bundle. The default finder takes its scopes from every registered scope provider, in registry
 * order. Priorities are read once, on first use, from META-INF/subx.priority in each scope, keyed
 * by the URL prefix before that path. getResources looks up each match's prefix the same way.
 */
package com.dornelix.framework.internal;

import com.dornelix.framework.Log;
import com.dornelix.framework.scope.IScope;
import com.dornelix.framework.scope.IScopeProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ResourceFinder {
	private static Log log = Log.of(ResourceFinder.class);
	/**
	 * The caller's list is kept as given, not copied.
	 */
	private final List<? extends IScope> scopes;

	public static ResourceFinder createDefaultResourceFinder() {
		List<IScope> scopes = new ArrayList<>();
		for (IScopeProvider provider : IScopeProvider.Registry.getScopeProviders()) {
			log.debug("Loading scopes from {0}.", provider);
			scopes.addAll(provider.getScopes());
		}

		return new ResourceFinder(scopes);
	}

	public ResourceFinder(List<? extends IScope> scopes) {
		this.scopes = scopes;
	}

	/**
	 * @param resource
	 * @return all resource URLs found for the given resource
	 */
	public List<URL> getResourceURLs(String resource) {
		return getResources(resource).stream()
			.map(r -> r.getUrl()).collect(Collectors.toList());
	}

	private Map<String, Integer> priorities = null;

	private String getBundleUrl(URL resourceUrl, String resource) {
		String url = resourceUrl.toExternalForm();
		// This drops the resource path from the end of the URL:
		// "jar:file:/p/a.jar!/META-INF/subx.priority" becomes "jar:file:/p/a.jar!/", the key
		// shared by every resource in that jar.
		return url.substring(0, url.length() - resource.length());
	}

	private synchronized Map<String, Integer> getPriorities() {
		if (priorities == null) {
			priorities = new HashMap<>();
			for (IScope scope : scopes) {
				try {
					String priorityResource = "META-INF/subx.priority";
					for (URL url : scope.getResources(priorityResource)) {
						try (BufferedReader reader = new BufferedReader(
								new InputStreamReader(url.openStream()));) {
							String bundleUrl = getBundleUrl(url, priorityResource);
							// Only the first line is read, trimmed and parsed. An empty file (null
							// line) or text that is not a number is caught and logged, and that
							// bundle gets no entry.
							int priority = Integer.parseInt(reader.readLine().trim());
							log.debug("{0} @ {1}", bundleUrl, priority);
							// If two priority files share a bundle URL, the later scope's value
							// replaces the earlier one.
							priorities.put(bundleUrl, priority);
						} catch (Exception e) {
							log.error("While reading priority from url: {0}", url, e);
						}
					}
				} catch (IOException e) {
					log.error("While loading priorities from : {0}", scope, e);
				}
			}
		}
		return priorities;
	}

	private int getPriority(URL url, String resource) {
		Integer priority = getPriorities().get(getBundleUrl(url, resource));
		if (priority != null) {
			return priority;
		}
		// A bundle with no priority file gets the largest int value.
		return Integer.MAX_VALUE;
	}

	/**
	 * @param resource
	 * @return all resources found for the given resource, sorted
	 */
	public List<Resource> getResources(String resource) {
		List<Resource> resources = new ArrayList<>();
		for (IScope scope : scopes) {
			try {
				for (URL url : scope.getResources(resource)) {
					resources.add(new Resource(url, scope, getPriority(url, resource)));
				}
			} catch (IOException e) {
				// A scope that fails is logged and skipped; matches from the other scopes are
				// still returned.
				log.error("While loading resources from: {0}", scope, e);
			}
		}
		// Collections.sort uses Resource's natural order and is stable, so equal resources keep
		// their scope order.
		Collections.sort(resources);
		return resources;
	}

	/**
	 * @return an unmodifiable view of the scopes used by this finder
	 */
	public List<IScope> getScopes() {
		// The view follows later changes to the list passed to the constructor but cannot be
		// modified through it.
		return Collections.unmodifiableList(scopes);
	}

}
