/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework;

import com.ibm.xtools.patterns.framework.uml2.AbstractPatternInstance;

/**
 * A value bound to a parameter of a pattern instance.
 */
public class PatternParameterValue {

	private final AbstractPatternInstance owningInstance;
	private final Object value;

	public PatternParameterValue(AbstractPatternInstance owningInstance, Object value) {
		this.owningInstance = owningInstance;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public AbstractPatternInstance getOwningInstance() {
		return owningInstance;
	}

	/**
	 * A value that is being removed from its parameter.
	 */
	public static class Removed extends PatternParameterValue {
		public Removed(AbstractPatternInstance owningInstance, Object value) {
			super(owningInstance, value);
		}
	}

	/**
	 * A value that stays bound while a value of another parameter is removed.
	 */
	public static class Maintained extends PatternParameterValue {
		public Maintained(AbstractPatternInstance owningInstance, Object value) {
			super(owningInstance, value);
		}
	}
}
