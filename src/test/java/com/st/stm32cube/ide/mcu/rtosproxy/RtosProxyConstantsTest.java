/*
 * Checks the static driver list in RtosProxyConstants: its row order, display names, attribute ids
 * and the ports of one driver. It also checks that ComboAttributeItem.find matches only by the key
 * it is given.
 */
package com.st.stm32cube.ide.mcu.rtosproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.st.stm32cube.ide.mcu.rtosproxy.ComboAttributeItem.ComboAttributeItemSearchKey;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Reads stubs/rtosproxy/drivers/drivers.csv, which the pom names as the installed proxy. */
class RtosProxyConstantsTest {
	/**
	 * This list is static and shared; RtosProxyLaunchWidgetTest adds a row to it temporarily.
	 */
	private final List<ComboAttributeItem> drivers = RtosProxyConstants.proxyDrivers;

	@Test
	void readsFiveColumnRowsInFileOrderWithTheirPorts() {
		assertArrayEquals(new String[] { "ThreadX", "FreeRTOS", "Zephyr" }, ComboAttributeItem.getDisplayNames(drivers));
		assertArrayEquals(new String[] { "threadx", "freertos", "zephyr" }, ComboAttributeItem.getAttributeIds(drivers));
		// Index 1 is FreeRTOS; the cast holds because each driver row is a
		// ProxyDriverAttributeItem.
		List<ComboAttributeItem> ports = ((ProxyDriverAttributeItem) drivers.get(1)).getPorts();
		assertArrayEquals(new String[] { "cortex_m0", "cortex_m3", "cortex_m4f", "cortex_m7" }, ComboAttributeItem.getAttributeIds(ports));
		// These ports use the same text as both id and display name.
		assertArrayEquals(ComboAttributeItem.getAttributeIds(ports), ComboAttributeItem.getDisplayNames(ports));
	}

	@Test
	void findsByDisplayNameOrIdOnly() {
		assertSame(drivers.get(2), ComboAttributeItem.find("Zephyr", drivers, ComboAttributeItemSearchKey.DISPLAY_NAME));
		assertSame(drivers.get(2), ComboAttributeItem.find("zephyr", drivers, ComboAttributeItemSearchKey.ATTRIBUTE));
		// Matching uses only the chosen key and is case-sensitive, so "zephyr" misses the display
		// name "Zephyr".
		assertNull(ComboAttributeItem.find("zephyr", drivers, ComboAttributeItemSearchKey.DISPLAY_NAME));
		// A null name yields null rather than an exception.
		assertNull(ComboAttributeItem.find(null, drivers, ComboAttributeItemSearchKey.ATTRIBUTE));
	}
}
