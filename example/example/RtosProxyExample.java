/*
 * Builds a launch configuration from the command-line arguments, then opens an SWT window with an
 * enable checkbox, the RTOS proxy widget and a Debug button. On Debug, the widget's settings are
 * applied and RtosProxyContribution decides whether to start the proxy and where GDB connects. The
 * widget and the launch share one configuration: a dynamic proxy over a single HashMap, so
 * whatever performApply stores is exactly what the contribution reads.
 */
package example;

import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_ENABLE_RTOSPROXY;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_CUSTOM_PROPERTIES;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.DEFAULT_ENABLE_RTOSPROXY;

import com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyContribution;
import com.st.stm32cube.ide.mcu.rtosproxy.ui.RtosProxyLaunchWidget;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Does the host IDE's part: a debug configuration dialog with the RTOS proxy tab, and a debug launch that
 * asks the proxy contribution where GDB connects and starts the proxy.
 * Arguments: GDB_SERVER_HOST GDB_SERVER_PORT PROJECT_FOLDER PROGRAM [CUSTOM_PROPERTIES]
 */
public class RtosProxyExample {
	private static final String TITLE = "Debug configuration";

	public static void main(String[] args) throws Exception {
		// The first four arguments are required; with fewer, the program exits with status 2
		// before any window opens.
		if (args.length < 4) {
			System.err.println("usage: GDB_SERVER_HOST GDB_SERVER_PORT PROJECT_FOLDER PROGRAM [CUSTOM_PROPERTIES]");
			System.exit(2);
		}
		// What the IDE's other tabs store.
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", args[0]);
		// The port is stored as an Integer, so "61234" becomes 61234; a non-numeric port throws
		// NumberFormatException out of main.
		attributes.put("org.eclipse.cdt.debug.gdbjtag.core.portNumber", Integer.valueOf(args[1]));
		attributes.put("org.eclipse.cdt.launch.PROJECT_ATTR", args[2]);
		attributes.put("org.eclipse.cdt.launch.PROGRAM_NAME", args[3]);
		// Custom properties are stored only when given; otherwise getAttribute hands back the
		// caller's default.
		if (args.length > 4) {
			attributes.put(ATTR_RTOSPROXY_CUSTOM_PROPERTIES, args[4]);
		}
		ILaunchConfigurationWorkingCopy configuration = configuration(attributes);

		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText(TITLE);
		shell.setLayout(new GridLayout());
		Button enable = new Button(shell, SWT.CHECK);
		enable.setText("Enable RTOS proxy");
		RtosProxyLaunchWidget widget = new RtosProxyLaunchWidget(shell, SWT.NONE);
		// The widget reads the configuration before the checkbox is set from it.
		widget.initializeFrom(configuration);
		// If no enable flag is stored, the checkbox shows DEFAULT_ENABLE_RTOSPROXY.
		enable.setSelection(configuration.getAttribute(ATTR_ENABLE_RTOSPROXY, DEFAULT_ENABLE_RTOSPROXY));
		// The checkbox writes nothing to the configuration; it only enables or disables the
		// widget's controls.
		enable.addListener(SWT.Selection, e -> widget.setEnabled(enable.getSelection()));
		// The asterisk marks edits not yet applied; it is cleared again once Debug applies them.
		widget.setAttributeChangedListener(() -> shell.setText(TITLE + " *"));
		Button debug = new Button(shell, SWT.PUSH);
		debug.setText("Debug");
		debug.addListener(SWT.Selection, e -> {
			// Applying must come before the launch, because the contribution reads the same map
			// the widget writes.
			widget.performApply(configuration);
			shell.setText(TITLE);
			// This runs on the UI thread, so the window does not respond until the proxy process
			// exits.
			debug(new GdbLaunch(configuration, ILaunchManager.DEBUG_MODE));
		});
		shell.pack();
		shell.open();
		// readAndDispatch returns false when no event is pending, and sleep then waits for the
		// next one.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	private static void debug(GdbLaunch launch) {
		RtosProxyContribution contribution = new RtosProxyContribution();
		if (!contribution.isEnabled(launch)) {
			System.out.println("The RTOS proxy is off.");
			return;
		}
		// Host and port are the values the contribution gives for GDB to connect to.
		System.out.println("GDB connects to " + contribution.getHostName(launch) + ":" + contribution.getPortNumber(launch));
		Process proxy = contribution.run(launch);
		// A null process means the contribution started nothing.
		if (proxy == null) {
			System.out.println("No RTOS proxy started.");
			return;
		}
		try {
			// The stand-in proxy prints its arguments and exits.
			proxy.getInputStream().transferTo(System.out);
			// Output is drained before waitFor, so the child cannot block on a full pipe.
			System.out.println("RTOS proxy exited with " + proxy.waitFor());
		} catch (Exception ex) {
			// Errors are printed rather than rethrown, which keeps the event loop running.
			ex.printStackTrace();
		}
	}

	/** A launch configuration kept in the map; Eclipse's own needs the running debug platform. */
	public static ILaunchConfigurationWorkingCopy configuration(Map<String, Object> attributes) {
		// Each interface call is dispatched by method name, and only the three names below are
		// handled. Every getAttribute overload returns the stored value or its own default,
		// args[1]; every setAttribute overload stores into the map. getAttributes returns the map
		// itself, so changes made through it reach the configuration.
		return (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(RtosProxyExample.class.getClassLoader(),
				new Class<?>[] { ILaunchConfigurationWorkingCopy.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute":
						// getOrDefault returns the default only when the key is absent, e.g.
						// getAttribute("x", 5) with no "x" gives 5. A value stored under a
						// different type than the overload returns fails with ClassCastException
						// in the caller.
						return attributes.getOrDefault(args[0], args[1]);
					case "setAttribute":
						attributes.put((String) args[0], args[1]);
						return null;
					case "getAttributes":
						return attributes;
					default:
						// Any other call fails here, including toString, equals and hashCode on
						// the proxy.
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
