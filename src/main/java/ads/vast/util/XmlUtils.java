package ads.vast.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class XmlUtils {
	private XmlUtils() {
	}

	/**
	 * Parses XML text. Namespaces are not resolved, so elements keep their prefixed names, such
	 * as "vmap:AdBreak".
	 */
	public static Document parseDocument(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid ad XML", e);
		}
	}

	/**
	 * Returns the value of the node's attribute, or null when it has none.
	 */
	public static String getAttribute(Node node, String name) {
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}
}
