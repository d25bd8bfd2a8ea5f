/*
 * Stand-in for the HTML filter framework that hosts this filter; no registry serves it. Only the
 * members that this project calls.
 */
package com.ibm.trl.acf.api.html;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * One stage of a filter chain, fed the element events of a page.
 */
public abstract class AbstractFilter {
	/**
	 * Receives the start of an element.
	 */
	public abstract void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException;

	/**
	 * Receives the end of an element.
	 */
	public abstract void endElement(String uri, String localName, String qName) throws SAXException;
}
