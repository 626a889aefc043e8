package calnovan.utils;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads configuration and request documents.
 */
public class XMLUtil {

	/**
	 * @return the document's root element
	 */
	public static Element parseDOM(InputStream in) throws Exception {
		// Uses a default factory, which is not namespace-aware. getNodeName below therefore
		// matches the name as written, prefix included.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	/**
	 * @return the first child element with the given name, or null
	 */
	public static Element getElementByName(Element parent, String name) {
		Element[] found = getChildElements(parent, name);
		return found.length > 0 ? found[0] : null;
	}

	/**
	 * @return the child elements with the given name, or every child element when name is null
	 */
	public static Element[] getChildElements(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		// Only direct children are searched. Text, comment and other non-element nodes are
		// skipped.
		for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()){
			if(n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))){
				list.add((Element)n);
			}
		}
		return list.toArray(new Element[list.size()]);
	}

	/**
	 * @return the trimmed text of the named child element, or null when there is none
	 */
	public static String getString(Element parent, String name) {
		Element e = getElementByName(parent, name);
		// getTextContent joins the text of all descendants before trimming.
		return e == null ? null : e.getTextContent().trim();
	}

	public static int getInt(Element parent, String name) {
		// A missing element gives null, and parseInt rejects it with NumberFormatException, just
		// as it rejects non-integer text.
		return Integer.parseInt(getString(parent, name));
	}

	/**
	 * @return the attribute's value, or null when it is not there
	 */
	public static String getAttrValue(NamedNodeMap attrs, String name) {
		Node n = attrs.getNamedItem(name);
		return n == null ? null : n.getNodeValue();
	}

	public static String getString(NamedNodeMap attrs, String name) {
		return getAttrValue(attrs, name);
	}

	public static boolean getBoolean(NamedNodeMap attrs, String name) {
		// A missing attribute gives false, and so does any value other than "true" (case ignored).
		return Boolean.parseBoolean(getAttrValue(attrs, name));
	}
}
