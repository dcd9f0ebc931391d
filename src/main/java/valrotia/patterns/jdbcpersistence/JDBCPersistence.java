package valrotia.patterns.jdbcpersistence;

import com.ibm.xtools.patterns.framework.AbstractPatternDependency;
import com.ibm.xtools.patterns.framework.AbstractPatternLibrary;
import com.ibm.xtools.patterns.framework.PatternIdentity;
import com.ibm.xtools.patterns.framework.PatternParameterIdentity;
import com.ibm.xtools.patterns.framework.PatternParameterValue;
import com.ibm.xtools.patterns.framework.uml2.AbstractPatternDefinition;
import com.ibm.xtools.patterns.framework.uml2.AbstractPatternInstance;
import com.ibm.xtools.patterns.framework.uml2.AbstractPatternParameter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Abstraction;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Relationship;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Usage;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * Defines the JDBC Persistence pattern.
 *
 */
public class JDBCPersistence extends AbstractPatternDefinition {

	private static final String PATTERN_ID = "valrotia.patterns.jdbcpersistence.JDBCPersistence"; //$NON-NLS-1$
	private static final String PATTERN_VER = "1.0.0"; //$NON-NLS-1$

	/**
	 * Declaration order matters. Field initializers run after the super call, from top to bottom,
	 * and PersistentClassList needs persistentClass already built so it can attach its dependency.
	 */
	private final PersistentClass persistentClass = new PersistentClass();
	private final PersistentClassList persistentClassList
		= new PersistentClassList(persistentClass);

	/**
	 * Constructor.
	 * @param owningPatternLibrary the library that owns this pattern
	 */
	public JDBCPersistence(AbstractPatternLibrary owningPatternLibrary) {
		super(new PatternIdentity(owningPatternLibrary, PATTERN_ID, PATTERN_VER));
	}

	/**
	 * Collects, depth first, every package reachable from startPkg through nested packages and
	 * package imports whose qualified name ends with fullQualifiedName. Matching is by suffix, so
	 * "java::sql" also matches "lib::java::sql". visited holds the packages already walked, so a
	 * package that imports or contains its importer is not walked again.
	 */
	private Set<org.eclipse.uml2.uml.Package> getPackages(org.eclipse.uml2.uml.Package startPkg,
			String fullQualifiedName, Set<org.eclipse.uml2.uml.Package> visited) {
		
		// This is a set, so a package reached both as a nested package and through an import is
		// returned once.
		Set<org.eclipse.uml2.uml.Package> packages = new HashSet<org.eclipse.uml2.uml.Package>();
		if (!visited.add(startPkg))
			return packages;
		// add the package if its qualified name ends with the given name
		if (startPkg.getQualifiedName().endsWith(fullQualifiedName))
			packages.add(startPkg);

		EList pkgList = startPkg.getNestedPackages();
				
		Iterator it= pkgList.iterator();
		while (it.hasNext()) {
			org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package) it.next();
			packages.addAll(getPackages(pack, fullQualifiedName, visited));
		}
		// check the imported packages
		EList impList = startPkg.getPackageImports();
		Iterator it2= impList.iterator();
		while (it2.hasNext()) {
			PackageImport imp = (PackageImport) it2.next();
			packages.addAll(getPackages(imp.getImportedPackage(), fullQualifiedName, visited));
		}
		return packages;

	}
	/**
	 * Represents a persistent class in the JDBCPersistence pattern.
	 * The class is given <<PersistentClass>> and a DB class with
	 * "create", "update" and "delete" operations to persist the instance
     * using JDBC.
	 *
	 */
	private class PersistentClass extends AbstractPatternParameter {

		private static final String PARAMETER_ID = "PersistentClass"; //$NON-NLS-1$

		PersistentClass() {
			super(JDBCPersistence.this, new PatternParameterIdentity(PARAMETER_ID));
		}

		@Override
		public boolean expand(PatternParameterValue value) {
			// The bound value must be a UML Class; any other element fails this cast.
			org.eclipse.uml2.uml.Class persistentClass =
				(org.eclipse.uml2.uml.Class)value.getValue();
			
			persistentClass.addKeyword("PersistentClass");
			org.eclipse.uml2.uml.Package myPackage = persistentClass.getPackage();
			// For a class named "Customer" the helper class is "DBCustomer", placed in the same
			// package.
			String dbClassName = "DB" + persistentClass.getName();
			NamedElement existingDBClass = myPackage.getOwnedMember(dbClassName);
			org.eclipse.uml2.uml.Class dbClass;
			// An owned member with that name is reused only if it is a Class; otherwise a new
			// Class with the same name is created.
			if (existingDBClass != null && existingDBClass instanceof org.eclipse.uml2.uml.Class) { 
				// reuse an existing class called DBXXX, otherwise create it
				dbClass = (org.eclipse.uml2.uml.Class) existingDBClass;
			}  else {
				dbClass = (org.eclipse.uml2.uml.Class) myPackage.createPackagedElement(dbClassName, 
					UMLPackage.eINSTANCE.getClass_());
				// marks the class as made by this pattern, so that removal destroys it and no class
				// the user already had
				dbClass.createEAnnotation(PATTERN_ID);
			}

			// The usage runs from the DB class to the persistent class. The removal code and the
			// list dependency both find the DB class as the client of this usage, by name.
			AbstractPatternInstance patternInstance =
				(AbstractPatternInstance) value.getOwningInstance();
			
			// add a used relation to the DB class
			patternInstance.ensureUsageRelationship(dbClass, persistentClass);
			Object boundElement = patternInstance.getBoundElement();
			// create an abstraction from the existing class to the boundElement
			Abstraction abstraction = (Abstraction)myPackage.createPackagedElement(null, 
							UMLPackage.eINSTANCE.getAbstraction());
			// The persistent class is the client and the bound element the supplier. Removal
			// searches the persistent class's outgoing abstractions for that supplier, so this
			// direction must stay.
			abstraction.getClients().add(persistentClass);
			abstraction.getSuppliers().add((NamedElement) boundElement);
			
			// add class operations
			// create:
			Operation op = patternInstance.ensureOperation(dbClass, "create");
			// returns the value of the persistent class
			patternInstance.ensureParameter(op, persistentClass, ParameterDirectionKind.RETURN_LITERAL);
			
			// update:
			op = patternInstance.ensureOperation(dbClass, "update");
			// has an in parameter of the value of persistent class
			patternInstance.ensureParameter(op, "toUpdate", persistentClass, ParameterDirectionKind.IN_LITERAL);

			// delete:
			op = patternInstance.ensureOperation(dbClass, "delete");
			// has an in parameter of the value of persistent class
			patternInstance.ensureParameter(op, "toDelete",  persistentClass, ParameterDirectionKind.IN_LITERAL);
			
			// add association from DB to the Connection to manage the connection to the database
			// get all the possible packages that correspond to java::sql
			Set<org.eclipse.uml2.uml.Package> sqlPackages = getPackages(myPackage.getModel(), "java::sql",
				new HashSet<org.eclipse.uml2.uml.Package>());
			
			// There is one pass per matching java::sql package. With none found, the DB class gets
			// only create, update and delete.
			Iterator<org.eclipse.uml2.uml.Package> iter = sqlPackages.iterator();
			while (iter.hasNext()) {
				// Each java.sql type is looked up by exact name and metatype. One that is absent
				// or of another kind yields null and is skipped.
				org.eclipse.uml2.uml.Package sqlPackage = iter.next();
				// add Usage relationship to the driverManager
				org.eclipse.uml2.uml.Class driverManager = (org.eclipse.uml2.uml.Class) sqlPackage.getOwnedMember("DriverManager", false, 
						UMLPackage.eINSTANCE.getClass_());
				// add the using relation to the driver manager from the dbClass
				if (driverManager != null)
					patternInstance.ensureUsageRelationship(dbClass, driverManager);
				
				// add the using to the result set
				Interface sqlInterface = (Interface) sqlPackage.getOwnedMember("ResultSet", false, 
						UMLPackage.eINSTANCE.getInterface());
				if (sqlInterface != null)
					patternInstance.ensureUsageRelationship(dbClass, sqlInterface);
				
				// add the using to the statement
				sqlInterface = (Interface) sqlPackage.getOwnedMember("Statement", false, 
						UMLPackage.eINSTANCE.getInterface());
				if (sqlInterface != null)
					patternInstance.ensureUsageRelationship(dbClass, sqlInterface);
				
				// add a directed association to the connection
				sqlInterface = (Interface) sqlPackage.getOwnedMember("Connection", false, 
						UMLPackage.eINSTANCE.getInterface());
				// Directed association from the DB class with end "connection", no aggregation and
				// multiplicity 0..1.
				if (sqlInterface != null)
					patternInstance.ensureDirectedAssociation(dbClass, sqlInterface, "connection", AggregationKind.NONE_LITERAL,
							0, 1);
				
			}
			
			return true;
		}
		
		/**
		 * Undoes expand by dropping the keyword, the abstraction to the bound element, and the DB
		 * class that expand made, together with its relationships.
		 */
		@Override
		public boolean expand(PatternParameterValue.Removed value) {
			
			org.eclipse.uml2.uml.Class persistentClass =
				(org.eclipse.uml2.uml.Class)value.getValue();
			
			// remove the keyword
			persistentClass.removeKeyword("PersistentClass");
			
			// remove the ownership to the abstraction that defines the
			// link to the original class from which the abstraction came
			Object boundElement = value.getOwningInstance().getBoundElement();
			EList dependencies =
				persistentClass.getSourceDirectedRelationships(UMLPackage.eINSTANCE.getAbstraction());
	
			for (Iterator iter = dependencies.iterator(); iter.hasNext();) {
				Abstraction d = (Abstraction)iter.next();
				
				// Only the first abstraction whose supplier is the bound element, compared by
				// identity, is destroyed.
				if (d.getSupplier(null) == boundElement) {
					d.destroy();
					break;
				}
			}
			
			// removed the hidden class
			org.eclipse.uml2.uml.Class dbClass = null;
			EList usages =
				persistentClass.getTargetDirectedRelationships(UMLPackage.eINSTANCE.getUsage());
			for (Iterator iter = usages.iterator(); iter.hasNext();) {
				Dependency d = (Dependency)iter.next();
				// The DB class is matched by the persistent class's current name, in exact case,
				// as client of a usage that targets it. A class renamed since expansion no longer
				// matches.
				dbClass = (org.eclipse.uml2.uml.Class) d.getClient("DB" + persistentClass.getName(), 
						false, UMLPackage.eINSTANCE.getClass_());
				
				// A reused class, which carries no mark of this pattern, stays with its relationships.
				if (dbClass != null && dbClass.getEAnnotation(PATTERN_ID) != null) {
					// remove the relations
					Iterator iter2 = dbClass.getRelationships().iterator();
					// The relationships are destroyed before the class so that none is left
					// pointing at it. Only the first marked DB class is removed.
					while (iter2.hasNext()) {
						Relationship r = (Relationship) iter2.next();
						r.destroy();
					}
					dbClass.destroy();
					break;
					}
				
			}
			
			return true;
		}
	}

	/**
	 * Represents the persistent class list in the JDBCPersistence pattern.
	 * The class is given <<PersistentClassList>> and is shared-aggregate associated
	 * with the persistent class.  In addition it has a private add operation 
     * that takes the persistent class as a parameter.  The persistent class must have a 
     * dependency from the hidden DB class.  In this case, the 
     * operations to perform DB look-up of new instances are 
     * added to the "used" hidden class.
	 *
	 */
	private class PersistentClassList extends AbstractPatternParameter {

		private static final String PARAMETER_ID = "PersistentClassList"; //$NON-NLS-1$

		PersistentClassList(PersistentClass persistentClass) {
			super(JDBCPersistence.this, new PatternParameterIdentity(PARAMETER_ID));

			// The dependency object is not kept; its constructor passes this parameter and
			// persistentClass to the AbstractPatternDependency base class.
			new PersistentClassList_PersistentClassDependency(persistentClass);
		}

		@Override
		public boolean expand(PatternParameterValue value) {
			org.eclipse.uml2.uml.Class persistentClassList =
				(org.eclipse.uml2.uml.Class)value.getValue();
			
			persistentClassList.addKeyword("PersistentClassList");
			
			// add a bindElement for the PersistentClassList class
			// create an abstraction from the existing class to the boundElement
			Object boundElement = value.getOwningInstance().getBoundElement();
			Abstraction abstraction = 
				(Abstraction) persistentClassList.getPackage().createPackagedElement(null, 
					UMLPackage.eINSTANCE.getAbstraction());
			// This uses the same client and supplier direction as in PersistentClass, because the
			// removal below relies on it.
			abstraction.getClients().add(persistentClassList);
			abstraction.getSuppliers().add((NamedElement) boundElement);
			
			return true;
		}
		
		
		@Override
		public boolean expand(PatternParameterValue.Removed value) {
			
			org.eclipse.uml2.uml.Class persistentClassList =
				(org.eclipse.uml2.uml.Class)value.getValue();
			
			// remove the keyword
			persistentClassList.removeKeyword("PersistentClassList");
			
			// remove the ownership to the abstraction that defines the
			// link to the original class from which the abstraction came
			
			Object boundElement = value.getOwningInstance().getBoundElement();
			EList dependencies =
				persistentClassList.getSourceDirectedRelationships(UMLPackage.eINSTANCE.getAbstraction());
	
			for (Iterator iter = dependencies.iterator(); iter.hasNext();) {
				Abstraction d = (Abstraction)iter.next();
				
				if (d.getSupplier(null) == boundElement) {
					d.destroy();
					break;
				}
			}
			
			return true;
		}
		
		/**
		 * Defines the hidden dependency between the persistent
		 * class and the persistent class list.
		 *
		 */
		private class PersistentClassList_PersistentClassDependency
			extends AbstractPatternDependency {

			private PersistentClassList_PersistentClassDependency(AbstractPatternParameter dependency) {
				super(PersistentClassList.this, dependency);
			}

			/**
			 * Runs with both values bound. It builds the list side and, when the DB class already
			 * exists, adds the read lookup to it.
			 */
			@Override
			public boolean update(PatternParameterValue value,
					PatternParameterValue dependencyValue) {
				org.eclipse.uml2.uml.Class persistentClassList =
					(org.eclipse.uml2.uml.Class)value.getValue();

				org.eclipse.uml2.uml.Class persistentClass =
					(org.eclipse.uml2.uml.Class)dependencyValue.getValue();
				
				// create a shared aggregate relationship with the persistent class
				AbstractPatternInstance patternInstance =
					 (AbstractPatternInstance) value.getOwningInstance();
				// The list aggregates the persistent class. The end on the list side is unnamed
				// and the other end is named after the persistent class, e.g. "Customer".
				Association association = patternInstance.ensureSharedAggregateAssociation(persistentClassList, "", persistentClass, persistentClass.getName());
				// make the relation one-to-many
				// change the user of the persistent class to unnavigable
				Property memberEnd = association.getMemberEnd(null, persistentClassList);
				// Navigation runs only from the list to the persistent class.
				memberEnd.setIsNavigable(false);
				// change the multiplicity of the persistent class to be 0..*
				Property persistentClassEnd = association.getMemberEnd(null, persistentClass);
				persistentClassEnd.setLower(0);
				persistentClassEnd.setUpper(LiteralUnlimitedNatural.UNLIMITED);
				
				// add a private add(PersistentClass) operation
				Operation op = patternInstance.ensureOperation(persistentClassList, "add",
						VisibilityKind.PRIVATE_LITERAL, false);
				// The parameter name is the whole class name lowercased in the default locale,
				// e.g. "OrderItem" gives "orderitem".
				patternInstance.ensureParameter(op, persistentClass.getName().toLowerCase(), 
						persistentClass, ParameterDirectionKind.IN_LITERAL);
				
				org.eclipse.uml2.uml.Class dbClass = null;
				EList dependencies =
					persistentClass.getTargetDirectedRelationships(UMLPackage.eINSTANCE.getDependency());
				// Only a usage whose client is a Class named "DB" plus the persistent class name
				// counts. If PersistentClass has not yet created it, no read operation is added.
				// Every such usage is handled, not just the first.
				for (Iterator iter = dependencies.iterator(); iter.hasNext();) {
					Dependency d = (Dependency)iter.next();
					if (d instanceof Usage) {
						dbClass = (org.eclipse.uml2.uml.Class) d.getClient("DB" + persistentClass.getName(), 
								false, UMLPackage.eINSTANCE.getClass_());
						if (dbClass != null) {
							// add a use dependency between the DB class and the PersistentClassList
							patternInstance.ensureUsageRelationship(dbClass, persistentClassList);
							// add the read operation, for the specified persistent list class
							op = patternInstance.ensureOperation(dbClass, "read");
							patternInstance.ensureParameter(op, persistentClassList, ParameterDirectionKind.RETURN_LITERAL);
							// String is looked up among the model's imported members as a
							// primitive type.
							PrimitiveType string = (PrimitiveType) dbClass.getModel().getImportedMember("String", false, 
									UMLPackage.eINSTANCE.getPrimitiveType());
							// the selection criteria for the read, e.g. a where clause
							patternInstance.ensureParameter(op, "criteria", string, ParameterDirectionKind.IN_LITERAL);

						}
					}
				}
				
				
				return true;
			}

			/**
			 * Removing the persistent class alone leaves the list unchanged here.
			 */
			@Override
			public boolean update(PatternParameterValue.Maintained value,
				PatternParameterValue.Removed dependencyValue) {
				// No action needed
				return true;
			}

			@Override
			public boolean update(PatternParameterValue.Removed value,
					PatternParameterValue.Maintained dependencyValue) {
				org.eclipse.uml2.uml.Class persistentClassList =
					(org.eclipse.uml2.uml.Class)value.getValue();
				
				org.eclipse.uml2.uml.Class persistentClass =
					(org.eclipse.uml2.uml.Class)dependencyValue.getValue();
				
				// remove the dependency between the dbClass and the PersistentClassList
				EList dependencies =
					persistentClassList.getTargetDirectedRelationships(UMLPackage.eINSTANCE.getUsage());
				// Destroys only the first usage into the list whose client is named "DB" plus the
				// persistent class name.
				for (Iterator iter = dependencies.iterator(); iter.hasNext();) {
					Dependency d = (Dependency)iter.next();
					if (d.getClient("DB" + persistentClass.getName()) != null) {
						// remove the relation
						d.destroy();
						break;
					}
					
				}
					
				
				return true;
			}
		}
	}
}
