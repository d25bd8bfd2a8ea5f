/*
 * Stand-in for the HTML filter framework that hosts this filter; no registry serves it. Only the
 * members that this project calls.
 */
package com.ibm.trl.acf.api.html;

import java.util.List;
import java.util.Map;

/**
 * A target of a filter rule: a scope and its rules, each a map such as tag=form, attribute=action.
 */
public class Target {
	private final String scope;
	private final List<Map<String, String>> rules;

	/**
	 * @param scope The scope of the target
	 * @param rules The rules of the target
	 */
	public Target(String scope, List<Map<String, String>> rules) {
		this.scope = scope;
		this.rules = rules;
	}

	/**
	 * @return The scope of the target
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * @return The rules of the target
	 */
	public List<Map<String, String>> getRules() {
		return rules;
	}
}
