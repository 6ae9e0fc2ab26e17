// Stand-in for the host IDE's toolchain helper: the toolchain folder is the system property toolchain.location.
package com.st.stm32cube.ide.mcu.toolchain;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class ToolChainHelper {
	/** The folder of the configuration's toolchain; throws when none is set. */
	public static String getToolChainLocation(IConfiguration configuration) {
		String location = System.getProperty("toolchain.location");
		if (location == null) {
			throw new IllegalStateException("No toolchain location set");
		}
		return location;
	}
}
