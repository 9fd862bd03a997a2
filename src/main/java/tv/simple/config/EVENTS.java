package tv.simple.config;

/**
 * Names and states of the XML action events of the pub/sub channels
 */
public class EVENTS {

	public enum ACTIONS {
		TUNE("Tune"),
		SCHEDULE_DELETEGROUP("Schedule.DeleteGroup");

		private final String mKey;

		private ACTIONS(String keyIn) {
			mKey = keyIn;
		}

		public String toString() {
			return mKey;
		}

		/**
		 * @return the action, null if unknown
		 */
		public static ACTIONS fromString(String text) {
			for (ACTIONS action : ACTIONS.values()) {
				// Case-insensitive. A null or unknown name gives null, so callers must handle
				// actions they do not know.
				if (action.mKey.equalsIgnoreCase(text)) {
					return action;
				}
			}
			return null;
		}
	}

	public enum STATES {
		PENDING("Pending"),
		COMPLETED("Completed"),
		FAILED("Failed");

		private final String mKey;

		private STATES(String keyIn) {
			mKey = keyIn;
		}

		public String toString() {
			return mKey;
		}

		/**
		 * @return the state, null if unknown
		 */
		public static STATES fromString(String text) {
			for (STATES state : STATES.values()) {
				// As with ACTIONS, a null or unknown state gives null.
				if (state.mKey.equalsIgnoreCase(text)) {
					return state;
				}
			}
			return null;
		}
	}
}
