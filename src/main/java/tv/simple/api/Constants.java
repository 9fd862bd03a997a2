/*
 * Groups the fixed strings and enum keys the API layer shares: header names, special group ids,
 * service codes, directory endpoints and the keys of the AppData maps. Most enums hand back their
 * stored string through toString, and API_CODES and ENDPOINTS map text back to a constant.
 */
package tv.simple.api;

public class Constants {

    public static final String X_RSSINC_ACCESS_TYPE_HEADER = "X-RSSINC-ACCESS-TYPE";
    public enum ACCESS_TYPE {
        UNKNOWN("Unknown"),
        LOCAL("Local"),
        RELAY("Relay"),
        PORT_FORWARDING("PortForwarding"),
        CLOUD_SERVER("CloudServer");

        private final String mVal;

        ACCESS_TYPE(String val) {
            mVal = val;
        }

        /**
         * Gives the stored text, not the constant name, e.g. PORT_FORWARDING prints as
         * PortForwarding.
         */
        public String toString() {
            return mVal;
        }

    };

	public enum MY_SHOWS {
		NAME("My Shows"),
		ID("-1"),
		TOTAL_GROUPS("-1");

		private String mKey;

		private MY_SHOWS(String keyIn) {
			mKey = keyIn;
		}

		public String toString(){
			return mKey;
		}

		/**
		 * Only ID and TOTAL_GROUPS hold numbers; on NAME, Integer.parseInt throws
		 * NumberFormatException.
		 */
		public int toInteger() {
			return Integer.parseInt(mKey);
		}
	}

	public enum LIVE_TV {
		NAME("Live TV"),
		ID("0"),
		TOTAL_GROUPS("0");

		private String mKey;

		private LIVE_TV(String keyIn) {
			mKey = keyIn;
		}
		
		public String toString(){
			return mKey;
		}
		
		public int toInteger() {
			return Integer.parseInt(mKey);
		}
	}

	public enum RESPONSE_HEADERS{

		CLIENTID("x-clientid"),
		U("u");

		private String mKey;

		private RESPONSE_HEADERS(String keyIn){
			mKey = keyIn;
		}

		public String toString(){
			return mKey;
		}

	}


	public enum REQUEST_HEADERS{

		AUTHORIZATION("Authorization"),
		CLIENTTYPE("X-RSSINC-CLIENTTYPE"),
		PLAYERVERSION("X-RSSINC-PLAYERVERSION"),
		PLAYERCLIENTID("X-RSSINC-PLAYERCLIENTID"),
		METHODOVERRIDE("X-RSSINC-HTTP-METHOD-OVERRIDE"),
		A("a");

		private String mKey;

		private REQUEST_HEADERS(String keyIn){
			mKey = keyIn;
		}

		public String toString(){
			return mKey;
		}

	}


	public enum API_CODES {
		AUTH("1000"),
		SYSTEM("1007"),
		CONTENT("1008"),
		TUNE("1010"),
		STATUS("1011"),
		EVENT("1012"),
		RESCUE("1015"),
		SCHEDULE("1016");

		private String mKey;

		private API_CODES(String keyIn) {
			mKey = keyIn;
		}

		public String toString(){
			return mKey;
		}

		/**
		 * Matches the service code text ignoring case, e.g. "1007" gives SYSTEM; null or an
		 * unknown code gives null.
		 */
		public static API_CODES fromString(String text) {
			if (text != null) {
				for (API_CODES code : API_CODES.values()) {
					if (text.equalsIgnoreCase(code.mKey)) {
						return code;
					}
				}
			}
			return null;
		}

	}

	public enum ENDPOINTS {
		DEV("dev", "http://dev.directory.example/dir/player/1_0/servicedirectory.xml"),
		STAGE("stage", "http://stage.directory.example/dir/player/1_0/servicedirectory.xml"),
		PROD("prod", "http://directory.example/dir/player/1_0/servicedirectory.xml"),
		GRACE_NOTE("grace","http://grace-stage.directory.example/dir/player/1_0/servicedirectory.xml");

		private String mKey;
		private String mDirectory;
		
		/**
		 * Takes the key first and the directory URL second; fewer than two strings throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private ENDPOINTS(String... keyIn) {
			mKey = keyIn[0];
			mDirectory = keyIn[1];
		}

		public String toString(){
			return mKey;
		}
		
		public String directoryUrl() {
			return mDirectory;
		}

		/**
		 * Looks up by key, not by URL, ignoring case: "Stage" gives STAGE; null or no match gives
		 * null.
		 */
		public static ENDPOINTS fromString(String text) {
			if (text != null) {
				for (ENDPOINTS endpoint : ENDPOINTS.values()) {
					if (text.equalsIgnoreCase(endpoint.mKey)) {
						return endpoint;
					}
				}
			}
			return null;
		}

	}

	/**
	 * Keys for AppData's shared maps: Initialize fills END_POINTS and System fills DEVICE_DATA.
	 */
	public enum MAPS {
		END_POINTS,
		DEVICE_DATA,
		APP_DATA;
	}

	public enum DEVICE_DATA {
		SYSTEM_INFO;
	}

	public enum APP_DATA{
		AUTHORIZATION,
		SELECTED_MEDIA_SERVER,
		PLAYERVERSION,
		CLIENTTYPE,
		PLAYERCLIENTID;
	}

	
}
