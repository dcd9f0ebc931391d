package valrotia;

import org.eclipse.core.runtime.Plugin;

/**
 * The activator of the JDBC pattern plug-in. The host creates it once when it loads the
 * plug-in, and it owns the plug-in's pattern library.
 *
 */
public class Activator extends Plugin {

	// The shared instance
	private static Activator plugin;

	/**
	 * Constructor: keeps this instance as the shared one.
	 */
	public Activator() {
		plugin = this;
	}

	/**
	 * Returns the shared instance.
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
