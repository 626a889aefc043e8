/*
 * Turns a posted XML document into Request objects, one for each child element of the root, in
 * order. parseItem switches on the element name to build the matching subtype and fills in its own
 * fields. For every item except Execute and Transaction, it then reads the shared target, clause
 * and crs attributes and the Column and Setter children. A Transaction recurses into its children
 * and passes its node down. Any malformed number or unknown element name throws, so a bad document
 * yields no requests at all.
 */
package calnovan.io;

import calnovan.geom.Envelope;
import calnovan.utils.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Reads a request document, whose child elements are the items, each named after its handler.
 * README gives the elements and attributes.
 */
public class RequestParser {

	public Request[] parse(InputStream in) throws Exception {
		// Each child element becomes one request, kept in document order; a name outside the
		// switch makes parse throw.
		Element[] items = XMLUtil.getChildElements(XMLUtil.parseDOM(in), null);
		Request[] requests = new Request[items.length];
		for(int i = 0; i < items.length; i++){
			requests[i] = parseItem(items[i], null);
		}
		return requests;
	}

	/**
	 * @param node the transaction's node for its sub-requests, else null
	 */
	private Request parseItem(Element e, String node) {
		NamedNodeMap attr = e.getAttributes();
		String name = e.getNodeName();
		// Sub-requests of a transaction take its node and ignore any node attribute of their own;
		// top-level items read their own.
		if(node == null) node = XMLUtil.getString(attr, "node");
		Request req;
		switch(name){
			case "Extent":
			case "ExtentClip":
				ReqExtent extent = new ReqExtent(name, node);
				// A bound that is not a number makes parseDouble throw, which fails the whole
				// document.
				extent.minX = Double.parseDouble(XMLUtil.getString(attr, "minx"));
				extent.minY = Double.parseDouble(XMLUtil.getString(attr, "miny"));
				extent.maxX = Double.parseDouble(XMLUtil.getString(attr, "maxx"));
				extent.maxY = Double.parseDouble(XMLUtil.getString(attr, "maxy"));
				extent.pkey = XMLUtil.getString(attr, "pkey");
				extent.exceptedKey = XMLUtil.getString(attr, "excepted");
				// The optional Disjoint child gives a second MBR. Envelope sorts each pair of
				// corners, so minx 5 with maxx 2 still gives the box 2..5.
				Element d = XMLUtil.getElementByName(e, "Disjoint");
				if(d != null){
					NamedNodeMap da = d.getAttributes();
					extent.disjoint = new Envelope(Double.parseDouble(XMLUtil.getString(da, "minx")), Double.parseDouble(XMLUtil.getString(da, "miny")),
							Double.parseDouble(XMLUtil.getString(da, "maxx")), Double.parseDouble(XMLUtil.getString(da, "maxy")));
				}
				req = extent;
				break;
			case "Select":
				req = new ReqSelect(name, node);
				break;
			case "Update":
				ReqUpdate update = new ReqUpdate(name, node);
				update.values = columns(e, "Value");
				req = update;
				break;
			case "Insert":
				ReqInsert insert = new ReqInsert(name, node);
				// Each Record's Value texts are kept in element order as one String array; records
				// may hold different numbers of values.
				for(Element record : XMLUtil.getChildElements(e, "Record")){
					Element[] values = XMLUtil.getChildElements(record, "Value");
					String[] texts = new String[values.length];
					for(int i = 0; i < values.length; i++){
						texts[i] = values[i].getTextContent();
					}
					insert.records.add(texts);
				}
				req = insert;
				break;
			case "Delete":
				req = new ReqDelete(name, node);
				break;
			case "Execute":
				ReqExecute execute = new ReqExecute(node);
				// Returns early, so target, clause, crs, columns and setters stay unset for
				// Execute.
				execute.setSQL(e.getTextContent().trim());
				return execute;
			case "Transaction":
				ReqTransaction transaction = new ReqTransaction(name, node);
				for(Element sub : XMLUtil.getChildElements(e, null)){
					// Sub-items go through the same switch, so a nested Transaction is parsed too.
					transaction.requests.add(parseItem(sub, node));
				}
				return transaction;
			// Rejects any element name other than Extent, ExtentClip, Select, Update, Insert,
			// Delete, Execute and Transaction.
			default:
				throw new IllegalArgumentException("Unknown request item: " + name);
		}
		// These shared parts are read only for the items that broke out of the switch.
		req.targetName = XMLUtil.getString(attr, "target");
		req.clause = XMLUtil.getString(attr, "clause");
		req.crs = XMLUtil.getString(attr, "crs");
		req.columns = columns(e, "Column");
		req.setters = columns(e, "Setter");
		return req;
	}

	/**
	 * Child elements as columns: attributes name, type and prefix; the text is the value.
	 */
	private static ArrayList<XColumn> columns(Element e, String tag) {
		ArrayList<XColumn> list = new ArrayList<XColumn>();
		for(Element c : XMLUtil.getChildElements(e, tag)){
			NamedNodeMap a = c.getAttributes();
			// The type attribute must be an integer code; text that is not a number makes parseInt
			// throw.
			list.add(new XColumn(XMLUtil.getString(a, "name"), Integer.parseInt(XMLUtil.getString(a, "type")),
					c.getTextContent(), XMLUtil.getString(a, "prefix")));
		}
		return list;
	}
}
