/*
 * Exercises RtosProxyLaunchWidget inside a real SWT shell, reading and writing the map-backed
 * configuration from RtosProxyExample. open() finds the inner controls by walking the widget's
 * child tree, so the tests depend on creation order: first Combo is the driver, second the port,
 * and the last Text is the proxy port. Tests cover the round trip through initializeFrom and
 * performApply, fallbacks for an unknown driver and an empty port, the driver selection listener,
 * the port field's key filter, and setEnabled. The shell is disposed after each test.
 */
package com.st.stm32cube.ide.mcu.rtosproxy.ui;

import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_ENABLE_RTOSPROXY;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_CUSTOM_PROPERTIES;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER_AUTO;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER_PORT;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_PORT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.rtosproxy.ComboAttributeItem;
import com.st.stm32cube.ide.mcu.rtosproxy.ProxyDriverAttributeItem;
import com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RtosProxyExample;

class RtosProxyLaunchWidgetTest {
	private final Map<String, Object> attributes = new HashMap<>();
	private Shell shell;
	private RtosProxyLaunchWidget widget;
	private Combo driver;
	private Combo port;
	private Text proxyPort;

	@BeforeEach
	void open() {
		// Display.getDefault creates the display on its first call and returns the same one
		// afterwards, so all tests share it.
		shell = new Shell(Display.getDefault());
		widget = new RtosProxyLaunchWidget(shell, SWT.NONE);
		List<Control> controls = new ArrayList<>();
		collect(widget, controls);
		List<Combo> combos = new ArrayList<>();
		for (Control control : controls) {
			// With several Text controls, the last one visited wins.
			if (control instanceof Combo) combos.add((Combo) control);
			if (control instanceof Text) proxyPort = (Text) control;
		}
		// If the widget has fewer than two combos, this throws IndexOutOfBoundsException.
		driver = combos.get(0);
		port = combos.get(1);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/**
	 * Visits in preorder: each child is added before its own descendants.
	 */
	private static void collect(Composite parent, List<Control> controls) {
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) collect((Composite) child, controls);
		}
	}

	/**
	 * Each call makes a new configuration view over the same attributes map.
	 */
	private void initialize() {
		widget.initializeFrom(RtosProxyExample.configuration(attributes));
	}

	@Test
	void showsTheStoredSettingsAndAppliesThemBack() {
		attributes.put(ATTR_ENABLE_RTOSPROXY, true);
		attributes.put(ATTR_RTOSPROXY_PORT, 60123);
		attributes.put(ATTR_RTOSPROXY_DRIVER, "freertos");
		attributes.put(ATTR_RTOSPROXY_DRIVER_PORT, "cortex_m7");
		attributes.put(ATTR_RTOSPROXY_CUSTOM_PROPERTIES, "A=1 B=2");
		initialize();
		assertEquals("FreeRTOS", driver.getText());
		assertEquals("cortex_m7", port.getText());
		assertEquals("60123", proxyPort.getText());
		// The port combo is enabled for FreeRTOS but disabled for ThreadX in
		// unknownDriverFallsBackToThreadxAndEmptyPortAppliesDefault.
		assertTrue(port.isEnabled());

		// Clearing the map means the assertion sees only what performApply writes. That includes
		// the auto flag as false, although it was never set, and the port as the Integer 60123
		// parsed from the text "60123".
		attributes.clear();
		widget.performApply(RtosProxyExample.configuration(attributes));
		assertEquals(Map.of(ATTR_ENABLE_RTOSPROXY, true, ATTR_RTOSPROXY_PORT, 60123,
				ATTR_RTOSPROXY_DRIVER, "freertos", ATTR_RTOSPROXY_DRIVER_PORT, "cortex_m7",
				ATTR_RTOSPROXY_CUSTOM_PROPERTIES, "A=1 B=2", ATTR_RTOSPROXY_DRIVER_AUTO, false), attributes);
	}

	@Test
	void storedPortIsSelectedByItsAttributeId() {
		// Display names differ from ids here, so a selection made by display text would fail.
		ProxyDriverAttributeItem rtos = new ProxyDriverAttributeItem("Test RTOS", "testrtos",
				List.of(new ComboAttributeItem("Cortex-M0", "cortex_m0"), new ComboAttributeItem("Cortex-M4", "cortex_m4")));
		// This mutates the shared static list; the finally block removes the row so other tests
		// see only the drivers read from the file.
		RtosProxyConstants.proxyDrivers.add(rtos);
		try {
			attributes.put(ATTR_RTOSPROXY_DRIVER, "testrtos");
			attributes.put(ATTR_RTOSPROXY_DRIVER_PORT, "cortex_m4");
			initialize();
			assertEquals("Cortex-M4", port.getText());
			widget.performApply(RtosProxyExample.configuration(attributes));
			// The applied value is the id, not the shown "Cortex-M4".
			assertEquals("cortex_m4", attributes.get(ATTR_RTOSPROXY_DRIVER_PORT));
		} finally {
			RtosProxyConstants.proxyDrivers.remove(rtos);
		}
	}

	@Test
	void unknownDriverFallsBackToThreadxAndEmptyPortAppliesDefault() {
		attributes.put(ATTR_RTOSPROXY_DRIVER, "nosuch");
		initialize();
		assertEquals("ThreadX", driver.getText());
		assertEquals("cortex_m0", port.getText());
		// ThreadX, the fallback for the unknown id "nosuch", shows cortex_m0 with the port combo
		// disabled.
		assertFalse(port.isEnabled());

		// An empty port field applies 60000; with no enable flag stored, false is applied.
		proxyPort.setText("");
		widget.performApply(RtosProxyExample.configuration(attributes));
		assertEquals(60000, attributes.get(ATTR_RTOSPROXY_PORT));
		assertEquals("threadx", attributes.get(ATTR_RTOSPROXY_DRIVER));
		assertEquals(false, attributes.get(ATTR_ENABLE_RTOSPROXY));
	}

	@Test
	void choosingADriverFillsItsPortsAndNotifies() {
		initialize();
		// The counter is an array so the lambda can increment it.
		int[] changes = { 0 };
		widget.setAttributeChangedListener(() -> changes[0]++);
		// Combo.select fires no event, so notifyListeners stands in for a user choosing index 2,
		// Zephyr. The port list is refilled with cortex_m0 and cortex_m4, the first is selected,
		// and the listener is called once.
		driver.select(2);
		driver.notifyListeners(SWT.Selection, new Event());
		assertArrayEquals(new String[] { "cortex_m0", "cortex_m4" }, port.getItems());
		assertEquals(0, port.getSelectionIndex());
		assertEquals(1, changes[0]);
	}

	@Test
	void proxyPortTakesDigitsOnly() {
		initialize();
		assertTrue(typed('7'));
		assertTrue(typed(SWT.BS));
		assertFalse(typed('x'));
	}

	/**
	 * Sends one keystroke through the field's SWT.Verify listeners and returns whether they left
	 * doit true. '7' and backspace pass; 'x' is refused.
	 */
	private boolean typed(char character) {
		Event event = new Event();
		event.character = character;
		// As SWT reports a key: a deletion inserts no text.
		event.text = Character.isISOControl(character) ? "" : String.valueOf(character);
		// doit starts true, as SWT sets it, so only a veto from a listener can change the result.
		event.doit = true;
		proxyPort.notifyListeners(SWT.Verify, event);
		return event.doit;
	}

	@Test
	void setEnabledTogglesTheControls() {
		initialize();
		widget.setEnabled(true);
		assertTrue(driver.getEnabled() && port.getEnabled() && proxyPort.getEnabled());
		widget.setEnabled(false);
		assertFalse(driver.getEnabled() || port.getEnabled() || proxyPort.getEnabled());
		// setEnabled(false) disables the inner controls while the widget itself still reports
		// enabled.
		assertTrue(widget.getEnabled());
	}
}
