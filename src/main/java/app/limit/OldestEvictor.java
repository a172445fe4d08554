/*
 * Declares an eviction method that takes an item limit and a d_2 item, plus a singleton whose
 * getter returns the fixed notification limit 49.
 */
package app.limit;

import Se.d_2;

public interface OldestEvictor {

	Object clearOldestOverLimit(int maxItems, d_2 item);

	final class Limits {

		public static final Limits INSTANCE = new Limits();
		private static final int maxNumberOfNotifications = 49;

		private Limits() {
		}

		/**
		 * @return the maximum number of notifications
		 */
		public final int getMaxNumberOfNotifications() {
			return maxNumberOfNotifications;
		}
	}
}
