/*
 * Stand-in for the HTML filter framework that hosts this filter; no registry serves it. Only the
 * members that this project calls.
 */
package com.ibm.trl.acf.api;

/**
 * Thrown when a filter cannot be created.
 */
public class ActiveContentException extends Exception {
	private static final long serialVersionUID = 1L;
}
