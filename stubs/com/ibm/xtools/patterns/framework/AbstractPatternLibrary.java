/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework;

import org.eclipse.core.runtime.Plugin;

/**
 * A library of pattern definitions, owned by the plug-in that offers it.
 */
public abstract class AbstractPatternLibrary {

	private final Plugin owner;

	protected AbstractPatternLibrary(Plugin owner) {
		this.owner = owner;
	}

	public Plugin getOwner() {
		return owner;
	}

	/**
	 * Lists the definitions this library offers, as the host asks for them.
	 */
	public AbstractPatternDefinition[] getPatternDefinitions() {
		return getAvailablePatternDefinitions();
	}

	protected abstract AbstractPatternDefinition[] getAvailablePatternDefinitions();
}
