package com.dornelix.framework;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Makes XML parser factories that never read external entities or DTDs.
 */
public class SecureXMLParserFactory {
	/**
	 * Create a document builder factory that leaves external entities, external
	 * DTDs and XInclude unread.
	 * 
	 * @return the factory
	 */
	public static DocumentBuilderFactory createSecureDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// A feature the JAXP implementation does not know throws a checked exception; it is
			// wrapped so callers need no throws clause.
			throw new RuntimeException(e);
		}
		dbf.setXIncludeAware(false);
		// Entity references stay as nodes instead of being replaced by their text.
		dbf.setExpandEntityReferences(false);
		return dbf;
	}
}
