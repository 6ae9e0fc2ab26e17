// Stand-in for the host IDE's debug plug-in: finds the build configuration of the project a launch names.
package com.st.stm32cube.ide.mcu.debug;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MCUDebugPlugin {
	/** The project's build configuration, or null when the launch names no project. */
	public static IConfiguration getConfigFromDebugLaunch(ILaunchConfiguration configuration) {
		try {
			if (!configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "").isEmpty()) {
				return new IConfiguration() {};
			}
		} catch (CoreException e) {
		}
		return null;
	}
}
