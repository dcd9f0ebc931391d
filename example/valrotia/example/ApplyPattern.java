package valrotia.example;

import com.ibm.xtools.patterns.framework.uml2.AbstractPatternDefinition;
import com.ibm.xtools.patterns.framework.uml2.AbstractPatternInstance;
import com.ibm.xtools.patterns.framework.uml2.AbstractPatternParameter;

import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

import valrotia.Activator;
import valrotia.lib.PatternLibrary;

/**
 * Does the host's part on a model file: loads the plug-in, applies its pattern to the model's root
 * package, binds or removes classes on the pattern's parameters, and saves the changed model.
 * Usage: ApplyPattern model.uml out.uml [-]Parameter=ClassName...
 */
public final class ApplyPattern {

	public static void main(String[] args) throws Exception {
		Resource resource = load(args[0]);
		org.eclipse.uml2.uml.Package root = (org.eclipse.uml2.uml.Package) resource.getContents().get(0);

		// The host creates the plug-in's activator, then its library.
		new Activator();
		AbstractPatternDefinition definition =
			(AbstractPatternDefinition) new PatternLibrary().getPatternDefinitions()[0];
		System.out.print("Pattern " + definition.getIdentity().getId() + " "
				+ definition.getIdentity().getVersion() + ", parameters:");
		for (AbstractPatternParameter parameter : definition.getParameters())
			System.out.print(" " + parameter.getIdentity().getId());
		System.out.println();

		AbstractPatternInstance instance = definition.apply(root);
		for (int i = 2; i < args.length; i++) {
			boolean remove = args[i].startsWith("-");
			String[] binding = args[i].substring(remove ? 1 : 0).split("=", 2);
			NamedElement value = findClass(root, binding[1]);
			if (value == null) {
				System.err.println("No class named " + binding[1] + " in " + args[0]);
				System.exit(1);
			}
			if (remove) {
				instance.remove(binding[0], value);
				System.out.println("Removed " + binding[1] + " from " + binding[0]);
			} else {
				instance.bind(binding[0], value);
				System.out.println("Bound " + binding[1] + " to " + binding[0]);
			}
		}
		resource.setURI(URI.createFileURI(args[1]));
		resource.save(null);
		System.out.println("Saved " + args[1]);
	}

	/**
	 * Loads a UML model file into a plain resource set with UML2's package and resource factory.
	 */
	public static Resource load(String path) {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getPackageRegistry().put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
				.put(UMLResource.FILE_EXTENSION, UMLResource.Factory.INSTANCE);
		return resourceSet.getResource(URI.createFileURI(path), true);
	}

	private static NamedElement findClass(org.eclipse.uml2.uml.Package root, String name) {
		for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
			EObject element = it.next();
			if (element instanceof org.eclipse.uml2.uml.Class && name.equals(((NamedElement) element).getName()))
				return (NamedElement) element;
		}
		return null;
	}
}
