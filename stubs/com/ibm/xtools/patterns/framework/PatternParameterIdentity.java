/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework;

/**
 * Identifies a parameter within its pattern definition.
 */
public class PatternParameterIdentity {

	private final String id;

	public PatternParameterIdentity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
