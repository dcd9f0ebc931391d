/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework;

import com.ibm.xtools.patterns.framework.uml2.AbstractPatternParameter;

/**
 * A dependency of one parameter (the owner) on another. Constructing it registers it with the
 * owner's definition, whose instances call its updates when either side's values change.
 */
public abstract class AbstractPatternDependency {

	private final AbstractPatternParameter owner;
	private final AbstractPatternParameter dependency;

	protected AbstractPatternDependency(AbstractPatternParameter owner, AbstractPatternParameter dependency) {
		this.owner = owner;
		this.dependency = dependency;
		owner.getDefinition().getDependencies().add(this);
	}

	public AbstractPatternParameter getOwner() {
		return owner;
	}

	public AbstractPatternParameter getDependency() {
		return dependency;
	}

	/** Runs for each pair of bound values, whichever side was bound last. */
	public abstract boolean update(PatternParameterValue value, PatternParameterValue dependencyValue);

	/** Runs when a value of the dependency parameter is removed. */
	public abstract boolean update(PatternParameterValue.Maintained value, PatternParameterValue.Removed dependencyValue);

	/** Runs when a value of the owner parameter is removed. */
	public abstract boolean update(PatternParameterValue.Removed value, PatternParameterValue.Maintained dependencyValue);
}
