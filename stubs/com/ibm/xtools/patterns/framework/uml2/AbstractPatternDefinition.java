/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework.uml2;

import com.ibm.xtools.patterns.framework.AbstractPatternDependency;
import com.ibm.xtools.patterns.framework.PatternIdentity;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * A pattern definition over UML models: it holds the parameters and dependencies that register
 * with it, and is applied to a package.
 */
public abstract class AbstractPatternDefinition
		extends com.ibm.xtools.patterns.framework.AbstractPatternDefinition {

	private final List<AbstractPatternParameter> parameters = new ArrayList<AbstractPatternParameter>();
	private final List<AbstractPatternDependency> dependencies = new ArrayList<AbstractPatternDependency>();

	protected AbstractPatternDefinition(PatternIdentity identity) {
		super(identity);
	}

	public List<AbstractPatternParameter> getParameters() {
		return parameters;
	}

	public List<AbstractPatternDependency> getDependencies() {
		return dependencies;
	}

	/**
	 * Applies this pattern to a package: the new instance is bound to a Collaboration created in
	 * that package and named after the pattern.
	 */
	public AbstractPatternInstance apply(Package pkg) {
		String id = getIdentity().getId();
		Collaboration boundElement = (Collaboration) pkg.createPackagedElement(
				id.substring(id.lastIndexOf('.') + 1), UMLPackage.eINSTANCE.getCollaboration());
		return new AbstractPatternInstance(this, boundElement) {
		};
	}
}
