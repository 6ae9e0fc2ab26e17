// Stand-in for the host IDE's logger plug-in: writes each entry as one line on standard error.
package com.st.stm32cube.common.logger;

public class MCULoggerPlugin {
	public static void logErrorMessage(String pluginId, String message) {
		System.err.println("[" + pluginId + "] " + message);
	}

	public static void logException(String pluginId, Throwable exception, String message) {
		System.err.println("[" + pluginId + "] " + message + " " + exception);
	}
}
