package version;

/**
 * A simple class to hold the version of IsimInterface that serves as its unique identifier.
 */
public class IsimInterfaceVersion {
	
	/**
	 * String representing the version of IsimInterface
	 */
	public static final String VERSION = "1.3.283M";
}
