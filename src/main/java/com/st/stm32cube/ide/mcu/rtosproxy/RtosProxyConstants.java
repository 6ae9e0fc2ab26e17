/*
 * Holds the launch-configuration attribute keys and defaults for the RTOS proxy, and loads the
 * driver list once during class initialization. The static block reads drivers.csv from the
 * proxy's install folder and turns each five-column row into a ProxyDriverAttributeItem whose
 * ports come from the fifth column. As a result, proxyDrivers is filled before any other code can
 * read it.
 */
package com.st.stm32cube.ide.mcu.rtosproxy;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;

public class RtosProxyConstants {
	public static final String ATTR_ENABLE_RTOSPROXY = "com.st.stm32cube.ide.mcu.rtosproxy.enableRtosProxy";
	public static final String ATTR_RTOSPROXY_PORT = "com.st.stm32cube.ide.mcu.rtosproxy.rtosProxyPort";
	public static final String ATTR_RTOSPROXY_DRIVER = "com.st.stm32cube.ide.mcu.rtosproxy.rtosProxyDriver";
	public static final String ATTR_RTOSPROXY_DRIVER_PORT = "com.st.stm32cube.ide.mcu.rtosproxy.rtosProxyDriverPort";
	public static final String ATTR_RTOSPROXY_DRIVER_AUTO = "com.st.stm32cube.ide.mcu.rtosproxy.rtosProxyDriverAuto";
	public static final String ATTR_RTOSPROXY_CUSTOM_PROPERTIES = "com.st.stm32cube.ide.mcu.rtosproxy.rtosProxyCustomProperties";
	public static final boolean DEFAULT_ENABLE_RTOSPROXY = false;
	public static final int DEFAULT_RTOSPROXY_PORT=60000;
	public static final String DEFAULT_RTOSPROXY_DRIVER="threadx";
	public static final boolean DEFAULT_RTOSPROXY_DRIVER_AUTO = false;
	/**
	 * Stays empty if the database cannot be located or read; rows parsed before a failure stay in
	 * the list.
	 */
	public static final List<ComboAttributeItem> proxyDrivers = new ArrayList<>();
	
	/*
	 * Static block to process values from RTOS driver database 
	 */
	static {
		BufferedReader dbReader = null;
		try {
			// Location of driver database
			String proxyLocation = MCUExternalToolsPlugin.getGdbServerLocation("com.st.stm32cube.ide.mcu.externaltools.rtosproxy.EXECUTABLE");
			Path proxyDbPath = new Path(proxyLocation + "/drivers/drivers.csv");
			dbReader = new BufferedReader(new FileReader(proxyDbPath.toOSString()));
			String row="";
			// Process records from database
			while ((row = dbReader.readLine()) != null) {
				// Remove leading/trailing whitespaces
				row = row.trim();
				// The check runs after trimming, so an indented '#' line is skipped too.
				if (row.startsWith("#")) {
					// Skip commented line
					continue;
				}
				// Process record of five columns - RTOS name, RTOS ID, ..., Ports
				String[] rowColumns = row.split(",");
				// Rows with any other column count are dropped silently, including blank lines,
				// which split into one empty column; the middle two columns are not read.
				if (rowColumns.length == 5) {
					// Process column values, trim leading/trailing whitespaces
					String driverName = rowColumns[0].trim();
					String driverId = rowColumns[1].trim();
					String driverPorts = rowColumns[4].trim();
					// Ports are separated by single spaces; for example "a b" yields two port
					// items, each with the same string as label and identifier.
					String[] driverPortsArray = driverPorts.split(" ");
					List<ComboAttributeItem> driverPortsList = new ArrayList<>();
					for (String driverPort: driverPortsArray) {
						driverPortsList.add(new ComboAttributeItem(driverPort, driverPort));
					}
					proxyDrivers.add(new ProxyDriverAttributeItem(driverName, driverId, driverPortsList));
				}
			}
		} catch (Exception e) {
			// Any exception, including failure to resolve the install location, is logged here
			// rather than propagated, so class initialization still completes with whatever was
			// read.
			MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.rtosproxy", "Failure process RTOS Proxy driver database.");
		} finally {
			try {
				if (dbReader != null) {
					dbReader.close();
				}
			} catch (IOException e) {}
		}
	}
}
