/*
 * Fixes equality: an object equals this identifier when it is the same instance, or when it is an
 * Identifiable whose identifier matchesIdentifier accepts; anything else is unequal.
 */
package app.identifier;

public abstract class IdentifierEquality extends CanonicalIdentifier {
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Identifiable)) {
			return false;
		}

		Identifiable identifiable = (Identifiable) obj;

		return matchesIdentifier(identifiable.getIdentifier());
	}

	public abstract boolean matchesIdentifier(CanonicalIdentifier identifier);
}
