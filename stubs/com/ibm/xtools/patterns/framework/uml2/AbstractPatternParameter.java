/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework.uml2;

import com.ibm.xtools.patterns.framework.PatternParameterIdentity;
import com.ibm.xtools.patterns.framework.PatternParameterValue;

/**
 * A parameter of a pattern definition; it registers with its definition when constructed.
 */
public abstract class AbstractPatternParameter {

	private final AbstractPatternDefinition definition;
	private final PatternParameterIdentity identity;

	protected AbstractPatternParameter(AbstractPatternDefinition definition, PatternParameterIdentity identity) {
		this.definition = definition;
		this.identity = identity;
		definition.getParameters().add(this);
	}

	public AbstractPatternDefinition getDefinition() {
		return definition;
	}

	public PatternParameterIdentity getIdentity() {
		return identity;
	}

	/** Runs when a value is bound to this parameter. */
	public abstract boolean expand(PatternParameterValue value);

	/** Runs when a value is removed from this parameter. */
	public abstract boolean expand(PatternParameterValue.Removed value);
}
