/*
 * Exposes one public static string that any code can read or reassign at runtime.
 */
package zone.mattjones.common;

public class Version {
	public static String VERSION_HASH = "0";
}
