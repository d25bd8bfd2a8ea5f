/*
 * Stand-in for the HTML filter framework that hosts this filter; no registry serves it. Only the
 * members that this project calls.
 */
package com.ibm.trl.acf.api.html;

import java.util.List;

/**
 * The rule a filter is configured with: its targets.
 */
public class FilterRule {
	private final List<Target> targets;

	/**
	 * @param targets The targets of the rule
	 */
	public FilterRule(List<Target> targets) {
		this.targets = targets;
	}

	/**
	 * @return The targets of the rule
	 */
	public List<Target> getTarget() {
		return targets;
	}
}
