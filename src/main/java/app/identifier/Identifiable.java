package app.identifier;

/**
 * an object that can provide a canonical identifier
 */
public interface Identifiable {

	/**
	 * @return a canonical identifier for this object
	 */
	CanonicalIdentifier getIdentifier();
}
