/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework;

/**
 * Identifies a pattern definition by its id and version within its library.
 */
public class PatternIdentity {

	private final String id;
	private final String version;

	public PatternIdentity(AbstractPatternLibrary library, String id, String version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}
}
