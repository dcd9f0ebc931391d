package valrotia.lib;

import com.ibm.xtools.patterns.framework.AbstractPatternDefinition;
import com.ibm.xtools.patterns.framework.AbstractPatternLibrary;

import valrotia.Activator;
import valrotia.patterns.jdbcpersistence.JDBCPersistence;

/**
 * This is the pattern library class for the JDBC pattern plugin.
 *
 */
public final class PatternLibrary extends AbstractPatternLibrary {

	/**
	 * Default constructor.
	 */
	public PatternLibrary()  {
		// The plug-in's activator is passed to the library base class as the owner of this
		// library.
		super(Activator.getDefault());
	}

	/**
	 * Assembles the list of valid pattern definitions.
	 * @return the list of valid pattern definitions
	 */
	@Override
	protected AbstractPatternDefinition[] getAvailablePatternDefinitions() {
		// JDBCPersistence is the only pattern this library offers, and each call builds a new
		// definition owned by this library.
		return new AbstractPatternDefinition[] {
				new JDBCPersistence(this),
				};
	}

}
