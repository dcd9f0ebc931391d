/*
 * Stand-in of the host modelling tool's pattern framework, which no registry serves: only what the
 * plug-in and the host's part (the example, the tests) call.
 */
package com.ibm.xtools.patterns.framework.uml2;

import com.ibm.xtools.patterns.framework.AbstractPatternDependency;
import com.ibm.xtools.patterns.framework.PatternParameterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.Usage;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * An application of a pattern definition to a model: it keeps the values bound to each parameter,
 * runs the parameters' expansions and dependencies' updates, and offers the model edits they use.
 */
public abstract class AbstractPatternInstance {

	private final AbstractPatternDefinition definition;
	private final Object boundElement;
	private final Map<AbstractPatternParameter, List<Object>> values = new HashMap<AbstractPatternParameter, List<Object>>();

	protected AbstractPatternInstance(AbstractPatternDefinition definition, Object boundElement) {
		this.definition = definition;
		this.boundElement = boundElement;
	}

	public Object getBoundElement() {
		return boundElement;
	}

	/**
	 * Binds a value to the parameter of that id: the parameter expands it, then each dependency
	 * between that parameter and another one updates every pair of their values.
	 */
	public boolean bind(String parameterId, Object value) {
		AbstractPatternParameter parameter = getParameter(parameterId);
		valuesOf(parameter).add(value);
		PatternParameterValue bound = new PatternParameterValue(this, value);
		boolean done = parameter.expand(bound);
		for (AbstractPatternDependency d : definition.getDependencies()) {
			if (d.getOwner() == parameter)
				for (Object other : valuesOf(d.getDependency()))
					done &= d.update(bound, new PatternParameterValue(this, other));
			else if (d.getDependency() == parameter)
				for (Object other : valuesOf(d.getOwner()))
					done &= d.update(new PatternParameterValue(this, other), bound);
		}
		return done;
	}

	/**
	 * Removes a value from the parameter of that id: the parameter expands the removal, then each
	 * dependency between that parameter and another one updates with the other side's values.
	 */
	public boolean remove(String parameterId, Object value) {
		AbstractPatternParameter parameter = getParameter(parameterId);
		valuesOf(parameter).remove(value);
		PatternParameterValue.Removed removed = new PatternParameterValue.Removed(this, value);
		boolean done = parameter.expand(removed);
		for (AbstractPatternDependency d : definition.getDependencies()) {
			if (d.getOwner() == parameter)
				for (Object other : valuesOf(d.getDependency()))
					done &= d.update(removed, new PatternParameterValue.Maintained(this, other));
			else if (d.getDependency() == parameter)
				for (Object other : valuesOf(d.getOwner()))
					done &= d.update(new PatternParameterValue.Maintained(this, other), removed);
		}
		return done;
	}

	private AbstractPatternParameter getParameter(String parameterId) {
		return definition.getParameters().stream()
				.filter(p -> p.getIdentity().getId().equals(parameterId)).findFirst().orElseThrow();
	}

	private List<Object> valuesOf(AbstractPatternParameter parameter) {
		return values.computeIfAbsent(parameter, p -> new ArrayList<Object>());
	}

	/** Returns the usage from client to supplier, created when there is none. */
	public Usage ensureUsageRelationship(NamedElement client, NamedElement supplier) {
		for (Dependency d : client.getClientDependencies())
			if (d instanceof Usage && d.getSuppliers().contains(supplier))
				return (Usage) d;
		return client.createUsage(supplier);
	}

	/** Returns the class's operation of that name, created when there is none. */
	public Operation ensureOperation(Class owner, String name) {
		Operation op = owner.getOwnedOperation(name, null, null);
		return op != null ? op : owner.createOwnedOperation(name, null, null);
	}

	/** As ensureOperation(owner, name), then sets its visibility and whether it is abstract. */
	public Operation ensureOperation(Class owner, String name, VisibilityKind visibility, boolean isAbstract) {
		Operation op = ensureOperation(owner, name);
		op.setVisibility(visibility);
		op.setIsAbstract(isAbstract);
		return op;
	}

	/** Returns the operation's unnamed parameter of that direction, e.g. its return, typed by type. */
	public Parameter ensureParameter(Operation op, Type type, ParameterDirectionKind direction) {
		return ensureParameter(op, null, type, direction);
	}

	/** Returns the operation's parameter of that name and direction, created when there is none, typed by type. */
	public Parameter ensureParameter(Operation op, String name, Type type, ParameterDirectionKind direction) {
		for (Parameter p : op.getOwnedParameters())
			if (Objects.equals(p.getName(), name) && p.getDirection() == direction) {
				p.setType(type);
				return p;
			}
		Parameter p = op.createOwnedParameter(name, type);
		p.setDirection(direction);
		return p;
	}

	/**
	 * Returns the association navigable from source to target through the end endName, typed by
	 * target and carrying the aggregation and multiplicity given; created when there is none.
	 */
	public Association ensureDirectedAssociation(Type source, Type target, String endName,
			AggregationKind aggregation, int lower, int upper) {
		Association association = findAssociation(source, endName, target);
		return association != null ? association : source.createAssociation(true, aggregation, endName,
				lower, upper, target, false, AggregationKind.NONE_LITERAL, null, 1, 1);
	}

	/**
	 * Returns the association between whole and part, created when there is none. As UML has it,
	 * the end typed by the part carries the shared aggregation.
	 */
	public Association ensureSharedAggregateAssociation(Type whole, String wholeEndName, Type part,
			String partEndName) {
		Association association = findAssociation(whole, partEndName, part);
		return association != null ? association : whole.createAssociation(true,
				AggregationKind.SHARED_LITERAL, partEndName, 1, 1, part, true, AggregationKind.NONE_LITERAL,
				wholeEndName, 1, 1);
	}

	private Association findAssociation(Type from, String endName, Type endType) {
		for (Association a : from.getAssociations())
			if (a.getMemberEnd(endName, endType) != null)
				return a;
		return null;
	}
}
