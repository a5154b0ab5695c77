package com.dornelix.framework.internal;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class PropertiesUtilities {
	public static Properties loadProperties(URL props) {
		if (props == null) {
			return null;
		}
		try {
			Properties p = new Properties();
			// The stream is not closed here. Any read failure gives null, the same as a missing
			// URL.
			p.load(props.openStream());
			return p;
		} catch (IOException e) {
			return null;
		}
	}
}
