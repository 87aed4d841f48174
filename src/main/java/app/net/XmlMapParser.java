package app.net;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlMapParser {
	private HashMap parsedMap;
	private ArrayList tempList;
	/**
	 * Converts a list of DOM nodes into nested HashMaps, ArrayLists and text values.
	 *
	 * @param nl,
	 *            the nodes to be converted.
	 * @return the converted value, or null
	 */
	private Object parseNodes(NodeList nl) {

		Object retObj = null;
		if (nl != null) {
			try {
				int nodeCount = nl.getLength();
				for (int i = 0; i < nodeCount; i++) {
					Object d = null;
					Node nd = nl.item(i);
					if( nd != null ){
						short ndtype = nd.getNodeType();
						String ndname= nd.getNodeName();
						String ndval = nd.getNodeValue();
	
						switch(ndtype) {
						case Node.ELEMENT_NODE: // found <X> </X>
							if (nd.hasChildNodes()) d = parseNodes(nd.getChildNodes());
							retObj = addValue(retObj, ndname, d);
							break;
						case Node.TEXT_NODE: // found <abc>XXX</abc> -> XXX
							retObj = ndval;
							break;
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return retObj;
	}

	private Object addValue(Object d, String name, Object v) {
		Object retStr = d;
		try {
			
			if (d == null) {
				HashMap t = new HashMap();
				t.put(name, v);
				retStr = t;
			} else {
				if (HashMap.class.isInstance(d)) { // it was something like <X1>
					// <X2> ....</X2> </X1>
					HashMap t = (HashMap) d;
					Object originalComponentValue = t.get(name);
	
					if (originalComponentValue == null) {
						t.put(name, v);
						retStr = t;
					} else {
						ArrayList tl = new ArrayList();
						HashMap tlh = new HashMap();
						tlh.put(name, originalComponentValue);
						tl.add(tlh);
						HashMap tlh2 = new HashMap();
						tlh2.put(name, v);
						tl.add(tlh2);
						retStr = tl;
					}
				} else if (ArrayList.class.isInstance(d)) {
					ArrayList t = (ArrayList) d;
					HashMap tlh2 = new HashMap();
					tlh2.put(name, v);
					t.add(tlh2);
					retStr = t;
				}
			}
		} catch(Exception e){
			
		}
		return retStr;
	}

	/**
	 * Parses an XML string into a HashMap keyed by the root tag.
	 *
	 * @param xmlString,
	 *            the resource to be parsed.
	 * @return HashMap
	 */
	public HashMap parseXml(String xmlString) {
		try {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    try {
		        // do not resolve external entities
		        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    } catch (ParserConfigurationException e) {
		        // feature not supported by this parser
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource(new StringReader(xmlString));
		    Document doc = db.parse(is);

		    Element elm = doc.getDocumentElement();
		    
			if (elm != null && elm.hasChildNodes()){
				String rootTag = elm.getTagName();
				tempList = new ArrayList();
				parsedMap = new HashMap();
				
	            Object ret = parseNodes(elm.getChildNodes());
	            parsedMap.put(rootTag, ret);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return parsedMap;
	}
}
