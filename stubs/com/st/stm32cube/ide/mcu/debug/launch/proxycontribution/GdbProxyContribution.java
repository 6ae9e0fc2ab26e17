// Stand-in for the host IDE's extension type for GDB proxies: the host asks a contribution whether it is
// enabled for a launch, runs it, and points GDB at its host name and port.
package com.st.stm32cube.ide.mcu.debug.launch.proxycontribution;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;

public abstract class GdbProxyContribution {
	public abstract boolean isEnabled(GdbLaunch launch);

	public abstract int getPortNumber(GdbLaunch launch);

	public abstract String getHostName(GdbLaunch launch);

	public abstract Process run(GdbLaunch launch);
}
