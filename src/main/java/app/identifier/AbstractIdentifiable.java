/*
 * Makes getIdentifier return whatever canonical identifier the subclass supplies.
 */
package app.identifier;

public abstract class AbstractIdentifiable implements Identifiable {

	@Override
	public CanonicalIdentifier getIdentifier() {
		return getCanonical();
	}

	public abstract CanonicalIdentifier getCanonical();
}
