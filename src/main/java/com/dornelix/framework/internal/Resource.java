package com.dornelix.framework.internal;

import com.dornelix.framework.scope.IScope;

import java.net.URL;

/** A resource found in a scope, ordered by its bundle's priority, lowest first. */
public class Resource implements Comparable<Resource> {
	private final URL url;
	private final IScope scope;
	private final int priority;

	public Resource(URL url, IScope scope, int priority) {
		this.url = url;
		this.scope = scope;
		this.priority = priority;
	}

	public URL getUrl() {
		return url;
	}

	public IScope getScope() {
		return scope;
	}

	/**
	 * Equal priorities compare as 0, so a stable sort keeps their found order.
	 */
	@Override
	public int compareTo(Resource other) {
		return Integer.compare(priority, other.priority);
	}
}
