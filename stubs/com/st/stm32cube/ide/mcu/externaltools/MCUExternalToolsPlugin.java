// Stand-in for the host IDE's external-tools plug-in, which knows where its bundled tools are installed.
// Here the path of a tool's executable is the Java system property named by the tool id.
package com.st.stm32cube.ide.mcu.externaltools;

import java.io.File;

public class MCUExternalToolsPlugin {
	/** The absolute folder of the tool's executable; throws when the tool is not installed. */
	public static String getGdbServerLocation(String toolId) {
		String executable = System.getProperty(toolId);
		if (executable == null) {
			throw new IllegalStateException("Tool not installed: " + toolId);
		}
		return new File(executable).getAbsoluteFile().getParent();
	}

	/** The file name of the tool's executable, or null when the tool is not installed. */
	public static String getBinaryName(String toolId) {
		String executable = System.getProperty(toolId);
		return executable != null ? new File(executable).getName() : null;
	}
}
