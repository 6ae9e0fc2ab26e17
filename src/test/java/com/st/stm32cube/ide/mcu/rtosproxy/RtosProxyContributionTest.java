/*
 * Drives RtosProxyContribution with GdbLaunch objects built over the map-backed configuration from
 * RtosProxyExample. It checks enablement per launch mode, the reported host and port, the lines
 * the started proxy prints, and the cases where run returns null. Each test fills the per-instance
 * attributes map before creating launches, and every launch views the same map. toolchain.location
 * is a JVM-wide system property, so it is cleared after each test.
 */
package com.st.stm32cube.ide.mcu.rtosproxy;

import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_ENABLE_RTOSPROXY;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_CUSTOM_PROPERTIES;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER_AUTO;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER_PORT;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_PORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import example.RtosProxyExample;

class RtosProxyContributionTest {
	/**
	 * The system property holding the proxy executable's path. It must already be set before
	 * startsNothingWhenItCannot, since restoring it with System.setProperty(PROXY, null) would
	 * throw NullPointerException.
	 */
	private static final String PROXY = "com.st.stm32cube.ide.mcu.externaltools.rtosproxy.EXECUTABLE";
	private final Map<String, Object> attributes = new HashMap<>();
	private final RtosProxyContribution contribution = new RtosProxyContribution();

	@AfterEach
	void clearToolchain() {
		System.clearProperty("toolchain.location");
	}

	/**
	 * mode is "debug" or "run"; each call wraps a new configuration view over the same attributes.
	 */
	private GdbLaunch launch(String mode) {
		return new GdbLaunch(RtosProxyExample.configuration(attributes), mode);
	}

	/**
	 * Sets the proxy on at port 60123 with FreeRTOS on cortex_m4f and the GDB server at
	 * host:61234. The program path contains "..", which should resolve to /tmp/project/app.elf.
	 */
	private void enableWithServer(String host) {
		attributes.put(ATTR_ENABLE_RTOSPROXY, true);
		attributes.put(ATTR_RTOSPROXY_PORT, 60123);
		attributes.put(ATTR_RTOSPROXY_DRIVER, "freertos");
		attributes.put(ATTR_RTOSPROXY_DRIVER_PORT, "cortex_m4f");
		attributes.put("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", host);
		attributes.put("org.eclipse.cdt.debug.gdbjtag.core.portNumber", 61234);
		attributes.put("org.eclipse.cdt.launch.PROJECT_ATTR", "/tmp/project");
		attributes.put("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/../app.elf");
	}

	/**
	 * All output is read before waitFor so the child cannot stall; exit status 0 is required; the
	 * text is split into lines on "\n".
	 */
	private static List<String> output(Process process) throws Exception {
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		return List.of(out.split("\n"));
	}

	@Test
	void answersForDebugLaunchesWithTheProxyOn() {
		// With an empty map, the proxy is off and the port falls back to 60000.
		assertFalse(contribution.isEnabled(launch("debug")));
		assertEquals(60000, contribution.getPortNumber(launch("debug")));
		enableWithServer("localhost");
		assertTrue(contribution.isEnabled(launch("debug")));
		// The same settings under run mode still report disabled.
		assertFalse(contribution.isEnabled(launch("run")));
		assertEquals(60123, contribution.getPortNumber(launch("debug")));
		assertEquals("localhost", contribution.getHostName(launch("debug")));
	}

	@Test
	void startsTheProxyWithTheLaunchSettings() throws Exception {
		enableWithServer("localhost");
		// The padding checks that runs of spaces split into exactly A=1 and B=2, with no empty
		// entries.
		attributes.put(ATTR_RTOSPROXY_CUSTOM_PROPERTIES, "  A=1   B=2 ");
		System.setProperty("toolchain.location", "/opt/toolchain/bin");
		String folder = new File("stubs/rtosproxy").getAbsolutePath();
		assertEquals(List.of(
				"PROXY_PORT=60123", "PROXY_RSPSERVER_HOST=127.0.0.1", "PROXY_RSPSERVER_PORT=61234",
				"PROXY_ELF_OBJECT=/tmp/project/app.elf", "PROXY_RTOS=freertos", "PROXY_RTOS_PORT=cortex_m4f",
				"A=1", "B=2", "WORKING_FOLDER=" + folder, "PATH_FIRST=/opt/toolchain/bin"),
				output(contribution.run(launch("debug"))));
	}

	@Test
	void autoModeLeavesTheDriverToTheProxy() throws Exception {
		enableWithServer("localhost");
		// With auto on, no line may start with PROXY_RTOS; that prefix covers both PROXY_RTOS and
		// PROXY_RTOS_PORT.
		attributes.put(ATTR_RTOSPROXY_DRIVER_AUTO, true);
		List<String> lines = output(contribution.run(launch("debug")));
		assertTrue(lines.contains("PROXY_ELF_OBJECT=/tmp/project/app.elf"), lines.toString());
		assertTrue(lines.stream().noneMatch(line -> line.startsWith("PROXY_RTOS")), lines.toString());
	}

	@Test
	void startsNothingWhenItCannot() {
		enableWithServer("localhost");
		assertNull(contribution.run(launch("run")));
		// clearProperty returns the old value, which the finally block restores even if the
		// assertion fails.
		String proxy = System.clearProperty(PROXY);
		try {
			assertNull(contribution.run(launch("debug")));
		} finally {
			System.setProperty(PROXY, proxy);
		}
		// An invalid address literal fails to resolve without asking a name server.
		enableWithServer("[not-an-address]");
		// run must return null here rather than throw.
		assertNull(contribution.run(launch("debug")));
	}
}
