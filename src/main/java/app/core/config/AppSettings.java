/*
 * Global switches kept in mutable static fields, shared across the process.
 */
package app.core.config;

public class AppSettings {

	public static class Login {
		/** Switch for the built-in guest login reply; off. */
		public static boolean guestMode = false;
	}
}
