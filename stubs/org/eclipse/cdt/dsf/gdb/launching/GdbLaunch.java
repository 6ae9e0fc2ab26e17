// Stand-in for CDT's GdbLaunch, which needs the running debug platform: one launch of a configuration in a mode.
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.debug.core.ILaunchConfiguration;

public class GdbLaunch {
	private final ILaunchConfiguration fConfiguration;
	private final String fMode;

	/** mode is "debug" or "run". */
	public GdbLaunch(ILaunchConfiguration configuration, String mode) {
		fConfiguration = configuration;
		fMode = mode;
	}

	public ILaunchConfiguration getLaunchConfiguration() {
		return fConfiguration;
	}

	public String getLaunchMode() {
		return fMode;
	}
}
