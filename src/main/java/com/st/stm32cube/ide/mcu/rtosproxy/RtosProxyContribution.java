/*
 * Starts an external RTOS proxy process alongside a GDB debug session, configured from the launch
 * configuration's attributes. isEnabled, getPortNumber and run each read the same attribute map
 * through getLaunchAttributes, with constants from RtosProxyConstants as defaults. The proxy is
 * given, as KEY=VALUE command-line words, its own listen port, the launch's GDB server address and
 * port, the ELF path, the driver and driver port unless auto mode is on, and user-supplied extra
 * words. The debugger reaches it on localhost.
 */
package com.st.stm32cube.ide.mcu.rtosproxy;

import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_ENABLE_RTOSPROXY;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_CUSTOM_PROPERTIES;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER_AUTO;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER_PORT;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_PORT;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.DEFAULT_ENABLE_RTOSPROXY;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.DEFAULT_RTOSPROXY_DRIVER_AUTO;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.DEFAULT_RTOSPROXY_PORT;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.debug.MCUDebugPlugin;
import com.st.stm32cube.ide.mcu.debug.launch.LoadListInfo;
import com.st.stm32cube.ide.mcu.debug.launch.proxycontribution.GdbProxyContribution;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchManager;

public class RtosProxyContribution extends GdbProxyContribution {

	public RtosProxyContribution() {
		super();
	}

	/**
	 * Only debug-mode launches with the enable attribute set qualify, so run or profile launches
	 * never start the proxy.
	 */
	@Override
	public boolean isEnabled(GdbLaunch launch) {
		boolean isEnabled = false;
		boolean isDebugLaunchMode = launch.getLaunchMode().equals(ILaunchManager.DEBUG_MODE);
		boolean enableRtosProxy = (boolean)CDebugUtils.getAttribute(
				getLaunchAttributes(launch), ATTR_ENABLE_RTOSPROXY,
				DEFAULT_ENABLE_RTOSPROXY);

		if (isDebugLaunchMode && enableRtosProxy) {
			isEnabled = true;
		}

		return isEnabled;
	}

	@Override
	public int getPortNumber(GdbLaunch launch) {
		// The cast requires the attribute to be stored as an Integer; if it is absent, 60000 is
		// used.
		return (int) CDebugUtils.getAttribute(getLaunchAttributes(launch),
					ATTR_RTOSPROXY_PORT, DEFAULT_RTOSPROXY_PORT);
	}

	@Override
	public String getHostName(GdbLaunch launch) {
		// The proxy is started as a local process, so it is reached on this machine wherever the
		// GDB server itself runs.
		return "localhost";
	}

	/**
	 * Returns null when not in debug mode, when the proxy is disabled, when its location cannot be
	 * resolved, or when building or starting the command throws; failures are logged, not thrown.
	 */
	@Override
	public Process run(GdbLaunch launch) {
		Process p = null;
		
		boolean error = false;
		boolean isDebugLaunchMode = launch.getLaunchMode().equals(ILaunchManager.DEBUG_MODE);

		if (isDebugLaunchMode) {
			final Map<String, Object> launchAttributes = getLaunchAttributes(launch);
			boolean enableRtosProxy = (boolean)CDebugUtils.getAttribute(
					launchAttributes, ATTR_ENABLE_RTOSPROXY,
					DEFAULT_ENABLE_RTOSPROXY);
				
			if (enableRtosProxy) {
				// Locate RTOS Proxy executable
				String rtosProxyExecName = MCUExternalToolsPlugin.getBinaryName("com.st.stm32cube.ide.mcu.externaltools.rtosproxy.EXECUTABLE");

				String rtosProxyExecPath = "";
				String rtosProxyExecLocation = "";
				
				try {
					// A failure to resolve the install location is reported below as the proxy not
					// being installed.
					rtosProxyExecLocation = MCUExternalToolsPlugin.getGdbServerLocation("com.st.stm32cube.ide.mcu.externaltools.rtosproxy.EXECUTABLE");
					rtosProxyExecPath = Paths.get(rtosProxyExecLocation, rtosProxyExecName).toAbsolutePath().toString();
				} catch (Exception e) {
					error = true;
				}
				
				if (error == false) {
					
					try {
						int rtosProxyPort = (int) CDebugUtils.getAttribute(
											launchAttributes, ATTR_RTOSPROXY_PORT,
											DEFAULT_RTOSPROXY_PORT); 
						
						String rtosProxyDriver = (String) CDebugUtils.getAttribute(
															launchAttributes, ATTR_RTOSPROXY_DRIVER,
															"");
						String rtosProxyDriverPort = (String) CDebugUtils.getAttribute(
													 launchAttributes, ATTR_RTOSPROXY_DRIVER_PORT,
													 "");
						boolean rtosProxyDriverAuto = (boolean) CDebugUtils.getAttribute(
													   launchAttributes, ATTR_RTOSPROXY_DRIVER_AUTO,
													   DEFAULT_RTOSPROXY_DRIVER_AUTO);
						String rtosProxyCustomProperties = (String) CDebugUtils.getAttribute(
														   launchAttributes, ATTR_RTOSPROXY_CUSTOM_PROPERTIES,
														   "");
						
						String serverHost = (String) CDebugUtils.getAttribute(launchAttributes,
								"org.eclipse.cdt.debug.gdbjtag.core.ipAddress", "unspecified-ip-address");
						// Converts the host name to a numeric address; an unresolvable name throws
						// and aborts the start.
						String serverIp = InetAddress.getByName(serverHost).getHostAddress();
						// valueOf(Object) converts a port stored as Integer or String alike; the
						// default gives "0".
						String serverPort = String.valueOf(CDebugUtils.getAttribute(launchAttributes,
								"org.eclipse.cdt.debug.gdbjtag.core.portNumber", Integer.valueOf(0)));
						
						String projectPath = (String) CDebugUtils.getAttribute(launchAttributes,
								"org.eclipse.cdt.launch.PROJECT_ATTR", "");
						String elfPath = (String) CDebugUtils.getAttribute(launchAttributes, "org.eclipse.cdt.launch.PROGRAM_NAME",
								"");
						elfPath = LoadListInfo.LoadListItem.getAbsolutePath(projectPath, elfPath);
						
						// Building RTOS Proxy arguments
						List<String> command = new ArrayList<String>();
						// The executable's absolute path comes first, then fixed words such as
						// PROXY_PORT=60000 and PROXY_RSPSERVER_HOST=127.0.0.1.
						command.add(rtosProxyExecPath);
						command.add("PROXY_PORT=" + rtosProxyPort);
						command.add("PROXY_RSPSERVER_HOST=" + serverIp);
						command.add("PROXY_RSPSERVER_PORT=" + serverPort);
						command.add("PROXY_ELF_OBJECT=" + elfPath);
						
						// With auto mode on, neither PROXY_RTOS nor PROXY_RTOS_PORT is passed, so
						// the driver and driver-port attributes are ignored.
						if (rtosProxyDriverAuto == false) {
							command.add("PROXY_RTOS=" + rtosProxyDriver);
							command.add("PROXY_RTOS_PORT=" + rtosProxyDriverPort);
						}
						
						// Process selected toolchain 
						IConfiguration buildConfig = MCUDebugPlugin.getConfigFromDebugLaunch(launch.getLaunchConfiguration());
						// Stays empty when there is no build configuration or the lookup throws;
						// the child environment is then inherited unchanged.
						String toolchainLocation = "";
						
						if (buildConfig != null) {
							try {
								toolchainLocation = ToolChainHelper.getToolChainLocation(buildConfig);
							} catch (Exception e) {
								// Proceed without a toolchain location
							}
						}
						
						// Process custom arguments
						if (rtosProxyCustomProperties.trim().isEmpty() == false) {
							// Splits on any run of whitespace, so "  A=1   B=2 " becomes the two
							// words A=1 and B=2, appended after the built-in ones; quotes are not
							// treated specially.
							String[] customPropertiesList = rtosProxyCustomProperties.trim().split("\\s+");
							for (String property : customPropertiesList) {
								command.add(property);
							}
						}
						
						// Starting RTOS Proxy
						ProcessBuilder pb = new ProcessBuilder(command);
						// The proxy runs with its install folder as working directory, the same
						// folder the executable path was built from.
						pb.directory(new File(rtosProxyExecLocation));
						
						if (toolchainLocation.isEmpty() == false) {
							Map<String, String> env = pb.environment();
							// A non-null "Path" is taken as the Windows form, with ';' as
							// separator; otherwise "PATH" with ':' is used. Prepending puts the
							// toolchain folder ahead of existing entries in the search order.
							String path = env.get("Path");
							
							if (path != null) {
								env.put("Path", toolchainLocation + ";" + path);
							} else {
								path = env.get("PATH");
								env.put("PATH", toolchainLocation + ":" + path);
								
							}
						}
						
						p = pb.start();
					} catch (Exception e) {
						MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.debug.launch", e, "Failure starting RTOS Proxy.");
					}
				} else {
					// logging error: RTOS Proxy is not installed
					MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.debug.launch", "RTOS Proxy not installed.");
				}
			}
		}
		return p;
	}

	/**
	 * A null launch or a CoreException yields an empty map, so every attribute read then falls
	 * back to its default.
	 */
	private Map<String, Object> getLaunchAttributes(GdbLaunch launch) {
		try {
			if (launch != null)
				return launch.getLaunchConfiguration().getAttributes();
		} catch (CoreException ex) {
		}
		return new HashMap<String, Object>();
	}
}
