/*
 * A canonical identifier is its own canonical form, so getCanonical returns itself.
 */
package app.identifier;

public abstract class CanonicalIdentifier extends AbstractIdentifiable {
	@Override
	public CanonicalIdentifier getCanonical() {
		return this;
	}
}
