package app.identifier;

public class ObjectIdentifier extends IdentifierEquality {

	@Override
	public boolean matchesIdentifier(CanonicalIdentifier identifier) {
		if (!(identifier instanceof ObjectIdentifier)) {
			return false;
		}
		ObjectIdentifier oidIdentifier = (ObjectIdentifier) identifier;
		// Equal only to another ObjectIdentifier holding an equal value string, which keeps this
		// consistent with hashCode.
		return value.equals(oidIdentifier.value);
	}

	public String value;

	/**
	 * @param oid an OID that is validated
	 */
	public ObjectIdentifier(String oid) {
		// A null oid throws NullPointerException from isValid, before the message can be built.
		if (!isValid(oid)) {
			throw new IllegalArgumentException("string " + oid + " not an OID");
		}

		this.value = oid; // already checked
	}

	/**
	 * Accepts "0.", "1." or "2." followed by dot-separated digit runs. For example, "1.2.840"
	 * passes, while "1.", "3.1", "1..2" and "1.2." fail.
	 */
	public static boolean isValid(String oid) {
		if (oid.length() < 3                    // 0.0 is as small as it gets
				|| oid.charAt(1) != '.') {     // second character must be a dot
			return false;
		}
		switch (oid.charAt(0)) {    // check valid first number
			case '0':   // fall through
			case '1':   // fall through
			case '2':
				break;
			default:
				return false;
		}

		boolean digitSeen = false;
		// Scans right to left down to index 2. Each dot must have digits to its right, and digits
		// must follow the first dot.
		for (int i = oid.length() - 1; i >= 2; i--) {
			char ch = oid.charAt(i);
			if ('0' <= ch && ch <= '9') {
				digitSeen = true;
				continue;
			}
			if (ch == '.') {
				if (!digitSeen) {
					return false;
				}
				digitSeen = false;
				continue;
			}
			return false;
		}

		return digitSeen;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return getValue();
	}
}
