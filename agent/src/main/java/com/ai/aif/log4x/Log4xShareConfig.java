package com.ai.aif.log4x;

/**
 * Holds process-wide agent settings in static volatile fields, so every thread sees the latest
 * assignment.
 */
public class Log4xShareConfig {

	/**
	 * Shared application settings used by the agent.
	 * 
	 */
	public static class Agent {

		/**
		 * application id.
		 * 
		 */
		public static volatile String APP_ID = "";

		/**
		 * application name.
		 * 
		 */
		public static volatile String APP_NAME = "";

		/**
		 * application name.
		 * 
		 */
		public static volatile String APPLICATION_NAME = "";

		/**
		 * application type.
		 * 
		 */
		public static volatile String APPLICATION_TYPE = "";
	}

}
