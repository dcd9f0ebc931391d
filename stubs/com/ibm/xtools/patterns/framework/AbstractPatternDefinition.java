/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework;

/**
 * A pattern definition, known by its identity.
 */
public abstract class AbstractPatternDefinition {

	private final PatternIdentity identity;

	protected AbstractPatternDefinition(PatternIdentity identity) {
		this.identity = identity;
	}

	public PatternIdentity getIdentity() {
		return identity;
	}
}
