/*
 * Wraps one parsed DOM element and gives read-only access to its tag, attributes, text and child
 * elements. parse sets up a namespace-aware builder that skips comments, merges CDATA into text
 * and drops ignorable whitespace, then wraps the document's root element. The other methods read
 * the wrapped element, wrapping child elements in new XML objects as they are asked for. navigate
 * walks down the tree, matching one tag per level and starting with this element's own tag.
 */
package com.dornelix.framework;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XML {
	public static XML parse(InputStream is) throws IOException {
		DocumentBuilderFactory dbf = SecureXMLParserFactory.createSecureDocumentBuilderFactory();
		dbf.setValidating(false);
		dbf.setIgnoringComments(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setNamespaceAware(true);
		dbf.setCoalescing(true);

		DocumentBuilder db = null;
		try {
			// If the factory does not support this feature, it throws ParserConfigurationException
			// before any parsing, and that becomes a RuntimeException.
			dbf.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		try {
			return new XML(db.parse(is).getDocumentElement());
		} catch (SAXException e) {
			// Parse errors come out as IOException, so callers handle one checked exception type
			// for both read and syntax failures.
			throw new IOException(e);
		}
	}

	private final org.w3c.dom.Element element;

	private XML(org.w3c.dom.Element node) {
		this.element = node;
	}

	public String getTag() {
		return element.getNodeName();
	}

	public String getAttribute(String key) {
		return element.getAttribute(key);
	}

	public List<String> getAttributes() {
		NamedNodeMap map = element.getAttributes();
		List<String> attributes = new ArrayList<>();
		for (int ct = 0; ct < map.getLength(); ct++) {
			// Only attribute names are collected; their values come from getAttribute.
			attributes.add(map.item(ct).getNodeName());
		}
		return attributes;
	}

	public String getValue() {
		// An element's own node value is always null, so its direct text children make the value.
		StringBuilder value = new StringBuilder();
		NodeList nodes = element.getChildNodes();
		for (int ct = 0; ct < nodes.getLength(); ct++) {
			if (nodes.item(ct).getNodeType() == Node.TEXT_NODE) {
				value.append(nodes.item(ct).getNodeValue());
			}
		}
		// Only direct text children count, so <a>x<b>y</b>z</a> gives "xz" where getTextContent
		// gives "xyz". No direct text gives null, not an empty string.
		return value.length() == 0 ? null : value.toString();
	}

	public String getTextContent() {
		return element.getTextContent();
	}

	public List<XML> getChildren() {
		NodeList nodes = element.getChildNodes();
		List<XML> children = new ArrayList<>();
		for (int ct = 0; ct < nodes.getLength(); ct++) {
			Node node = nodes.item(ct);
			if (node instanceof org.w3c.dom.Element) {
				children.add(new XML((org.w3c.dom.Element) node));
			}
		}
		return children;
	}
	
	public List<XML> getChildren(String tag) {
		// This element's own tag is the first path step, so this matches only direct children
		// named tag.
		return navigate(getTag(), tag);
	}

	public List<XML> navigate(String... tags) {
		return navigate(tags, 0, new ArrayList<XML>());
	}
	
	private List<XML> navigate(String []tags, int index, List<XML> result) { 
		// tags must hold at least one entry. For navigate("root","item","name") on <root>, every
		// <name> under every <item> child is added; if this tag is not "root", the list stays
		// empty.
		if (getTag().equals(tags[index])) {
			if (index == tags.length - 1) {
				result.add(this);
			} else {
				for (XML child : getChildren()) {
					child.navigate(tags, index + 1, result);
				}
			}
		}
		return result;
	}
}
