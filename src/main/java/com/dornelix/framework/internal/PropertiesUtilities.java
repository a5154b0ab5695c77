package com.dornelix.framework.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class PropertiesUtilities {
	public static Properties loadProperties(URL props) {
		if (props == null) {
			return null;
		}
		try (InputStream is = props.openStream()) {
			Properties p = new Properties();
			// Any read failure gives null, the same as a missing URL.
			p.load(is);
			return p;
		} catch (IOException e) {
			return null;
		}
	}
}
