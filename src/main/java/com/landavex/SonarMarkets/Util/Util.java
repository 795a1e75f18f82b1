/*
 * Static helpers for DOM documents: dumping a node tree to standard output and selecting child
 * elements by a slash-separated path of tag names. Path lookups walk down one level per segment,
 * following only the first child element whose name matches each intermediate segment. At the
 * final segment they collect either every matching child or just the first. The Document overloads
 * start from the root element, so the first segment names a child of the root, not the root
 * itself.
 */
package com.landavex.SonarMarkets.Util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {

	/**
	 * Starts at indent 1, so even top-level nodes are indented one step.
	 */
	public static void printXmlDoc(Document doc) {

		NodeList nodes = doc.getChildNodes();
		for (int j=0; j<nodes.getLength(); j++) {
			printXmlNode(nodes.item(j), 1);
		}
	}

	public static void printXmlNode(Node n, int indent) {

		for (int j=0; j<indent; j++) 
			System.out.print("   ");

		String name = n.getNodeName();
		if (name == null) {
			Log.e("printXmlNode", "no node name");
			name = "";
		}

		// Nodes carrying a non-empty value, such as text, comments and attributes, print only that
		// value; others print an opening tag listing attributes as name:value pairs, with no
		// closing tag.
		String value = n.getNodeValue();
		if (value != null && value.length() > 0) {
			System.out.print(value + "\n");
		} else {
			System.out.print("<" + name);

			NamedNodeMap attributes = n.getAttributes();
			if (attributes != null) {
				for (int j=0; j<attributes.getLength(); j++) {
					Node a = attributes.item(j);
					String n_name = a.getNodeName(); if (n_name == null) n_name = "";
					String n_value = a.getNodeValue(); if (n_value == null) n_value = "";
					System.out.print(" " + n_name + ":" + n_value);
				}
			}
			System.out.println(">");
		}

		NodeList nodes = n.getChildNodes();
		for (int j=0; j<nodes.getLength(); j++) {
			Node child = nodes.item(j);
			// A failure in one child subtree is logged and skipped, so its siblings still print.
			try {
				printXmlNode(child, indent+1);
			} catch (Exception e) {
				Log.e("printXmlNode", e.toString());
				e.printStackTrace();
			}
		}
	}

	
	public static List<Element> getElementsAtPath(Document doc, String path) {
		return getElementsAtPath(doc.getDocumentElement(), path);
	}
	
	public static List<Element> getElementsAtPath(Element el, String path) {
		
		if (el == null)
			return new ArrayList<Element>();
		
		// Split drops trailing empty segments, so "a/" behaves like "a", and a path made only of
		// slashes yields no segments and falls to the final branch.
		String[] segs = path.split("/");
		if (segs.length == 1) {
			// we are at the last part of the path, so get all the elements that match this tag
			String tag_name = segs[0];
			List<Element> ret = new ArrayList<Element>();
			NodeList children = el.getChildNodes();
			for (int j=0; j<children.getLength(); j++) {
				if (children.item(j) instanceof Element) {
					Element c = (Element)children.item(j);
					
					if (tag_name.equals("*")) {
						// we special case the * path item as all items
						ret.add(c);
					} else if (c.getNodeName().equals(tag_name)) {
						ret.add(c);
					}
				}
			}
			return ret;
			
		} else if (segs.length > 1) {
			// find the first element in the path and recurse
			String tag_name = segs[0];
			// For "a/b/c" this matches children named a and recurses with "b/c"; only the first
			// such child is followed, and "*" acts as a wildcard only in the last segment.
			String new_path = path.substring(path.indexOf('/')+1);
			
			NodeList children = el.getChildNodes();
			for (int j=0; j<children.getLength(); j++) {
				if (children.item(j) instanceof Element) {
					Element c = (Element)children.item(j);
					if (c.getNodeName().equals(tag_name)) {
						return getElementsAtPath(c, new_path);
					}
				}
			}
			
			// found nothing
			return new ArrayList<Element>();
			
		} else {
			Log.w("Util - getChildElementsAtPath - ", " - hmm...");
			return new ArrayList<Element>();
		}
	}

	public static Element getFirstElementAtPath(Document doc, String path) {
		if (doc == null) 
			return null;
		
		return getFirstElementAtPath(doc.getDocumentElement(), path);
	}
	
	/**
	 * Candidates come from getElementsAtPath, so they all sit under the first branch matching each
	 * intermediate segment; the first whose attribute equals att_value is returned, else null.
	 */
	public static Element getFirstElementAtPath(Element el, String path, String att_name, String att_value) {
		
		List<Element> list = getElementsAtPath(el, path);
		for (Element e : list) {
			if (e.getAttribute(att_name).equals(att_value)) {
				return e;
			}
		}
		
		return null;
	}
	
	public static Element getFirstElementAtPath(Element el, String path) {
		
		if (el == null || path == null)
			return null;
		
		String[] segs = path.split("/");
		if (segs.length == 1) {
			// we are at the last part of the path, so return the first element that matches this tag
			String tag_name = segs[0];
			NodeList children = el.getChildNodes();
			for (int j=0; j<children.getLength(); j++) {
				
				if (children.item(j) instanceof Element) {
					Element c = (Element)children.item(j);
					// Unlike getElementsAtPath, "*" matches any element in every segment here,
					// intermediate ones included.
					if (c.getNodeName().equals(tag_name) || tag_name.equals("*")) {
						return c;
					}
				}
					
			}
			return null;
			
		} else if (segs.length > 1) {
			// find the first element in the path and recurse
			String tag_name = segs[0];
			String new_path = path.substring(path.indexOf('/')+1);
			
			NodeList children = el.getChildNodes();
			for (int j=0; j<children.getLength(); j++) {
				
				if (children.item(j) instanceof Element) {
					Element c = (Element)children.item(j);
					if (c.getNodeName().equals(tag_name) || tag_name.equals("*")) {						
						return getFirstElementAtPath(c, new_path);
					}
				}					
			}
			
			// found nothing
			return null;
			
		} else {
			Log.w("Util - getChildElementsAtPath - ", " - hmm...");
			return null;
		}
	}

}
