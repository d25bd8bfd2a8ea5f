/*
 * Stand-in for the HTML filter framework that hosts this filter; no registry serves it. Only the
 * members that this project calls.
 */
package com.ibm.trl.acf.api.html;

import com.ibm.trl.acf.api.ActiveContentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A filter of the chain: hands each event to startElement2 / endElement2 while it needs to be
 * filtered, and straight to the next filter otherwise.
 */
public abstract class Filter extends AbstractFilter {
	/**
	 * The next filter down the filter chain
	 */
	protected AbstractFilter next;
	private final FilterRule filterRule;
	private final Boolean isProcess;

	/**
	 * @param next The next filter down the filter chain
	 * @param filterRule The filter rule of this filter
	 * @param isProcess Whether this filter processes the content
	 * @param encoding The character encoding of the content
	 * @throws ActiveContentException In case the filter cannot be created
	 */
	public Filter(AbstractFilter next, FilterRule filterRule, Boolean isProcess, String encoding)
			throws ActiveContentException {
		this.next = next;
		this.filterRule = filterRule;
		this.isProcess = isProcess;
	}

	/**
	 * @return Whether the events go through startElement2 / endElement2
	 */
	public boolean needsToBeFiltered() {
		return Boolean.TRUE.equals(isProcess);
	}

	/**
	 * Filters the start of an element, with the rules whose tag is the element's.
	 */
	public abstract void startElement2(String uri, String localName, String qName, Attributes attrs,
			List applicableRules) throws SAXException;

	/**
	 * Filters the end of an element.
	 */
	public abstract void endElement2(String uri, String localName, String qName) throws SAXException;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		if (!needsToBeFiltered()) {
			next.startElement(uri, localName, qName, attrs);
			return;
		}
		List<Map<String, String>> applicableRules = new ArrayList<Map<String, String>>();
		for (Target target : filterRule.getTarget())
			for (Map<String, String> rule : target.getRules())
				if (localName.equalsIgnoreCase(rule.get("tag")))
					applicableRules.add(rule);
		startElement2(uri, localName, qName, attrs, applicableRules);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (needsToBeFiltered())
			endElement2(uri, localName, qName);
		else
			next.endElement(uri, localName, qName);
	}
}
