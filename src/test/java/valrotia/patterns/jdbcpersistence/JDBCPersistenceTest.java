/*
 * Checks what the single pattern definition does to the example shop model. Each test starts from
 * a freshly loaded model, applies the pattern the way ApplyPattern does, binds or removes Customer
 * and CustomerList on the two parameters, and then reads the model back. It looks for keywords,
 * abstractions to the pattern's collaboration, the generated DBCustomer class, usages of java.sql
 * members, and the aggregation between the list and the class. The helpers find these elements and
 * test dependencies by kind and supplier.
 */
package valrotia.patterns.jdbcpersistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.patterns.framework.uml2.AbstractPatternDefinition;
import com.ibm.xtools.patterns.framework.uml2.AbstractPatternInstance;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.VisibilityKind;
import org.junit.Before;
import org.junit.Test;

import valrotia.Activator;
import valrotia.example.ApplyPattern;
import valrotia.lib.PatternLibrary;

/**
 * Applies the pattern to the example model as the host does, and reads the model afterwards.
 */
public class JDBCPersistenceTest {

	/**
	 * Reloaded from the file before each test by loadModel, so edits made by one test never reach
	 * another.
	 */
	private Model model;
	private Class customer;
	private Class customerList;

	@Before
	public void loadModel() {
		// The model root is the first content of the resource, as in ApplyPattern.main.
		model = (Model) ApplyPattern.load("example/shop.uml").getContents().get(0);
		customer = (Class) model.getOwnedType("Customer");
		customerList = (Class) model.getOwnedType("CustomerList");
	}

	/**
	 * An Activator is created before the library, because libraryOffersThePattern expects the
	 * library's owner to be the activator made just before it. Applying the pattern adds a
	 * Collaboration to the model, named from the id after its last dot:
	 * "valrotia.patterns.jdbcpersistence.JDBCPersistence" gives "JDBCPersistence".
	 */
	private AbstractPatternInstance apply() {
		new Activator();
		return ((AbstractPatternDefinition) new PatternLibrary().getPatternDefinitions()[0]).apply(model);
	}

	/**
	 * Binds the class before the list, so the dependency update run for the list already sees
	 * Customer bound. listBoundBeforeClassIsCompletedWhenTheClassIsBound covers the reverse order.
	 */
	private AbstractPatternInstance bindBoth() {
		AbstractPatternInstance instance = apply();
		instance.bind("PersistentClass", customer);
		instance.bind("PersistentClassList", customerList);
		return instance;
	}

	/**
	 * Looks the name up as a Class only, so an interface of the same name is not returned.
	 */
	private Class dbClass() {
		return (Class) model.getOwnedMember("DBCustomer", false, UMLPackage.eINSTANCE.getClass_());
	}

	/**
	 * Walks the nested packages java then sql, so it is only called while the model still holds
	 * them.
	 */
	private NamedElement sql(String name) {
		return model.getNestedPackage("java").getNestedPackage("sql").getOwnedMember(name);
	}

	private static boolean hasAbstraction(Class client, Object supplier) {
		return dependsOn(client, supplier, UMLPackage.eINSTANCE.getAbstraction());
	}

	private static boolean uses(Class client, Object supplier) {
		return dependsOn(client, supplier, UMLPackage.eINSTANCE.getUsage());
	}

	/**
	 * EClass.isInstance tells Abstraction from Usage, so a usage never satisfies hasAbstraction.
	 * The supplier is an Object because getBoundElement returns one.
	 */
	private static boolean dependsOn(Class client, Object supplier, EClass kind) {
		for (Dependency d : client.getClientDependencies())
			if (kind.isInstance(d) && d.getSuppliers().contains(supplier))
				return true;
		return false;
	}

	/**
	 * Checks the type and direction of the parameter that the name lookup returns; return
	 * parameters are looked up with a null name.
	 */
	private static void assertParameter(Operation op, String name, Object type, ParameterDirectionKind direction) {
		Parameter p = op.getOwnedParameter(name, null);
		assertEquals(type, p.getType());
		assertEquals(direction, p.getDirection());
	}

	@Test
	public void libraryOffersThePattern() {
		Activator activator = new Activator();
		PatternLibrary library = new PatternLibrary();
		assertSame(activator, library.getOwner());
		assertEquals(1, library.getPatternDefinitions().length);
		AbstractPatternDefinition definition = (AbstractPatternDefinition) library.getPatternDefinitions()[0];
		assertEquals("valrotia.patterns.jdbcpersistence.JDBCPersistence", definition.getIdentity().getId());
		assertEquals("1.0.0", definition.getIdentity().getVersion());
		// Parameter order matters: index 0 is PersistentClass and index 1 is PersistentClassList,
		// as ApplyPattern prints them.
		assertEquals(2, definition.getParameters().size());
		assertEquals("PersistentClass", definition.getParameters().get(0).getIdentity().getId());
		assertEquals("PersistentClassList", definition.getParameters().get(1).getIdentity().getId());
	}

	/**
	 * Binding only the class is enough to create DBCustomer with its create, update and delete
	 * operations typed by Customer, its usages of java.sql, and a 0..1 connection typed by
	 * Connection.
	 */
	@Test
	public void bindPersistentClass() {
		AbstractPatternInstance instance = apply();
		instance.bind("PersistentClass", customer);

		assertTrue(customer.hasKeyword("PersistentClass"));
		assertTrue(hasAbstraction(customer, instance.getBoundElement()));
		Class db = dbClass();
		assertTrue(uses(db, customer));
		assertParameter(db.getOwnedOperation("create", null, null), null, customer, ParameterDirectionKind.RETURN_LITERAL);
		assertParameter(db.getOwnedOperation("update", null, null), "toUpdate", customer, ParameterDirectionKind.IN_LITERAL);
		assertParameter(db.getOwnedOperation("delete", null, null), "toDelete", customer, ParameterDirectionKind.IN_LITERAL);
		assertTrue(uses(db, sql("DriverManager")));
		assertTrue(uses(db, sql("ResultSet")));
		assertTrue(uses(db, sql("Statement")));
		Property connection = db.getOwnedAttribute("connection", (Interface) sql("Connection"));
		assertTrue(connection.isNavigable());
		assertEquals(0, connection.getLower());
		assertEquals(1, connection.getUpper());
	}

	@Test
	public void removePersistentClass() {
		AbstractPatternInstance instance = bindBoth();
		// Removal undoes everything made for the class: DBCustomer is gone, no usage points at
		// Customer, and Connection has no relationships left.
		instance.remove("PersistentClass", customer);

		assertFalse(customer.hasKeyword("PersistentClass"));
		assertFalse(hasAbstraction(customer, instance.getBoundElement()));
		assertNull(model.getOwnedMember("DBCustomer"));
		assertTrue(customer.getTargetDirectedRelationships(UMLPackage.eINSTANCE.getUsage()).isEmpty());
		assertTrue(sql("Connection").getRelationships().isEmpty());
		// the list stays as it is
		assertTrue(customerList.hasKeyword("PersistentClassList"));
		assertNotNull(customerList.getOwnedOperation("add", null, null));
	}

	@Test
	public void bindPersistentClassList() {
		assertListBound(bindBoth());
	}

	/**
	 * The aggregation is the first association of the list. The list's end is unnamed and not
	 * navigable. The Customer end carries the shared aggregation with multiplicity 0..*. The list
	 * gets a private add(customer), and DBCustomer gets read(criteria: String) returning the list.
	 */
	private void assertListBound(AbstractPatternInstance instance) {
		assertTrue(customerList.hasKeyword("PersistentClassList"));
		assertTrue(hasAbstraction(customerList, instance.getBoundElement()));
		Association aggregation = customerList.getAssociations().get(0);
		Property listEnd = aggregation.getMemberEnd(null, customerList);
		assertEquals("", listEnd.getName());
		assertFalse(listEnd.isNavigable());
		Property customerEnd = aggregation.getMemberEnd("Customer", customer);
		assertEquals(AggregationKind.SHARED_LITERAL, customerEnd.getAggregation());
		assertEquals(0, customerEnd.getLower());
		// LiteralUnlimitedNatural.UNLIMITED is the "*" upper bound.
		assertEquals(LiteralUnlimitedNatural.UNLIMITED, customerEnd.getUpper());
		Operation add = customerList.getOwnedOperation("add", null, null);
		assertEquals(VisibilityKind.PRIVATE_LITERAL, add.getVisibility());
		assertParameter(add, "customer", customer, ParameterDirectionKind.IN_LITERAL);
		Class db = dbClass();
		assertTrue(uses(db, customerList));
		Operation read = db.getOwnedOperation("read", null, null);
		assertParameter(read, null, customerList, ParameterDirectionKind.RETURN_LITERAL);
		// String is not owned by the model, so its type is found among the model's imported
		// members.
		assertParameter(read, "criteria", model.getImportedMember("String"), ParameterDirectionKind.IN_LITERAL);
	}

	@Test
	public void removePersistentClassList() {
		AbstractPatternInstance instance = bindBoth();
		// Only the list's side is undone: DBCustomer stops using the list but keeps using
		// Customer.
		instance.remove("PersistentClassList", customerList);

		assertFalse(customerList.hasKeyword("PersistentClassList"));
		assertFalse(hasAbstraction(customerList, instance.getBoundElement()));
		assertFalse(uses(dbClass(), customerList));
		assertTrue(uses(dbClass(), customer));
	}

	@Test
	public void listBoundBeforeClassIsCompletedWhenTheClassIsBound() {
		// With no class bound yet, binding the list leaves it without associations or operations.
		AbstractPatternInstance instance = apply();
		instance.bind("PersistentClassList", customerList);
		assertTrue(customerList.getAssociations().isEmpty());
		assertTrue(customerList.getOwnedOperations().isEmpty());

		// Binding the class runs the dependency update with the list that is already bound, which
		// completes the list.
		instance.bind("PersistentClass", customer);
		assertListBound(instance);
	}

	@Test
	public void withoutSqlPackageTheDBClassGetsOnlyCrud() {
		// With java destroyed, nothing from java.sql can be added. The counts are three CRUD
		// operations, one client dependency (the usage of Customer) and no association for a
		// connection.
		model.getNestedPackage("java").destroy();
		apply().bind("PersistentClass", customer);
		assertEquals(3, dbClass().getOwnedOperations().size());
		assertEquals(1, dbClass().getClientDependencies().size());
		assertTrue(dbClass().getAssociations().isEmpty());
	}

	@Test
	public void sqlPackageIsFoundThroughAnImportedPackage() {
		org.eclipse.uml2.uml.Package java = model.getNestedPackage("java");
		// Moves java into a separate model, lib, in the same resource and imports lib into the
		// model, so java.sql is only reachable through the import.
		Model lib = UMLFactory.eINSTANCE.createModel();
		lib.setName("lib");
		lib.getPackagedElements().add(java);
		model.eResource().getContents().add(lib);
		model.createPackageImport(lib);
		// lib imports the model back; the walk must still end
		lib.createPackageImport(model);

		apply().bind("PersistentClass", customer);
		assertTrue(uses(dbClass(), java.getNestedPackage("sql").getOwnedMember("DriverManager")));
	}

	@Test
	public void existingDBClassIsReusedAndAnotherKindIsNot() {
		// A class named DBCustomer that already exists is reused and only receives the three
		// operations. The interface DBOrder is not reused, so a new Class of that name is created
		// beside it.
		Class existing = model.createOwnedClass("DBCustomer", false);
		Interface other = model.createOwnedInterface("DBOrder");
		Class order = model.createOwnedClass("Order", false);
		AbstractPatternInstance instance = apply();
		instance.bind("PersistentClass", customer);
		instance.bind("PersistentClass", order);

		assertSame(existing, dbClass());
		assertEquals(3, existing.getOwnedOperations().size());
		Class dbOrder = (Class) model.getOwnedMember("DBOrder", false, UMLPackage.eINSTANCE.getClass_());
		assertNotSame(other, dbOrder);
		assertTrue(uses(dbOrder, order));

		// the user's own class outlives the removal, the one made for Order does not
		instance.remove("PersistentClass", customer);
		// Removing Order deletes the DBOrder class that binding made, while the class the user
		// created stays.
		instance.remove("PersistentClass", order);
		assertSame(existing, dbClass());
		assertNull(model.getOwnedMember("DBOrder", false, UMLPackage.eINSTANCE.getClass_()));
	}
}
