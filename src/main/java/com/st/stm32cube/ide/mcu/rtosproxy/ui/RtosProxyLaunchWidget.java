/*
 * Edits the RTOS proxy settings of an Eclipse launch configuration in an SWT composite: an enable
 * flag, a proxy port number, a driver and a driver port. initializeFrom copies the stored
 * attributes into the controls and performApply writes them back, converting between the combos'
 * display names and the stored attribute ids with ComboAttributeItem.find. Picking a driver
 * refills the port combo with that driver's ports. Edits to any control run the one
 * attribute-changed Runnable, and the enabled flag greys out every control through
 * refreshProxyControls.
 */
package com.st.stm32cube.ide.mcu.rtosproxy.ui;

import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_ENABLE_RTOSPROXY;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_CUSTOM_PROPERTIES;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER_AUTO;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_DRIVER_PORT;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.ATTR_RTOSPROXY_PORT;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.DEFAULT_ENABLE_RTOSPROXY;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.DEFAULT_RTOSPROXY_DRIVER;
import static com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants.DEFAULT_RTOSPROXY_PORT;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.rtosproxy.ComboAttributeItem;
import com.st.stm32cube.ide.mcu.rtosproxy.ProxyDriverAttributeItem;
import com.st.stm32cube.ide.mcu.rtosproxy.RtosProxyConstants;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RtosProxyLaunchWidget extends Composite{

	/**
	 * The flag that performApply stores; it is kept apart from the composite's own enabled state
	 * because setEnabled below never calls super.
	 */
	private boolean fProxyEnabled;

	/* Selection for Rtos driver */
	private Label fLblRtosDriver;
	private Combo fRtosDriver;
	
	/* Selection for Rtos port */
	private Label fLblRtosPort;
	private Combo fRtosPort;

	/* Proxy port */
	private Label fLblProxyPort;
	private Text fTxtProxyPort;	
	
	/* Custom properties */
	private String fCustomProperties;
	
	/* Listener */
	private Runnable fAttributeChangedListener;
	
	/**
	 * Holds the driver group above the port-number composite in a single column.
	 */
	private Composite fBaseComp;
	private Composite fGroupGeneral;
	private Group fGroupDriver;
	
	public RtosProxyLaunchWidget(Composite parent, int style) {
		super(parent, style);
		
		// This composite needs a grid layout so the GridData given to fBaseComp takes effect.
		GridLayoutFactory.swtDefaults().applyTo(this);

		// Every control field stays null until this runs, so initializeFrom, setEnabled and
		// performApply all depend on the constructor having finished.
		createGroupProxySettings(this);
		
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		// These defaults survive only if getAttribute throws; values read before the failing call
		// are kept.
		boolean enableProxy = DEFAULT_ENABLE_RTOSPROXY;
		int proxyPort = DEFAULT_RTOSPROXY_PORT;
		String customProperties = "";
		String driver = "";
		String driverPort = "";
		try {
			enableProxy = configuration.getAttribute(ATTR_ENABLE_RTOSPROXY, DEFAULT_ENABLE_RTOSPROXY);
			proxyPort = configuration.getAttribute(ATTR_RTOSPROXY_PORT, DEFAULT_RTOSPROXY_PORT);
			customProperties = configuration.getAttribute(ATTR_RTOSPROXY_CUSTOM_PROPERTIES, "");
			driver = configuration.getAttribute(ATTR_RTOSPROXY_DRIVER, "");
			driverPort = configuration.getAttribute(ATTR_RTOSPROXY_DRIVER_PORT, "");
		} catch (CoreException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.rtosproxy", e, "RtosProxyLaunchWidget");
		}
		
		fProxyEnabled = enableProxy;
		// The int is shown as its decimal text, so 1234 becomes "1234".
		fTxtProxyPort.setText(proxyPort+"");
		
		ComboAttributeItem driverItem = ComboAttributeItem.find(driver, RtosProxyConstants.proxyDrivers, ComboAttributeItem.ComboAttributeItemSearchKey.ATTRIBUTE);
		// A stored driver id that is missing or unknown falls back to the default driver's entry.
		if (driverItem == null) {
			driverItem = ComboAttributeItem.find(DEFAULT_RTOSPROXY_DRIVER, RtosProxyConstants.proxyDrivers, ComboAttributeItem.ComboAttributeItemSearchKey.ATTRIBUTE);
		}
		
		fCustomProperties = customProperties;
		// The items are set before setText because a read-only combo can only show text that
		// matches one of its items.
		fRtosDriver.setItems(ComboAttributeItem.getDisplayNames(RtosProxyConstants.proxyDrivers));
		if (driverItem != null) fRtosDriver.setText(driverItem.getDisplayName()); 
		
		// Each driver entry is cast to ProxyDriverAttributeItem to get its ports; with no driver
		// found the port combo is left empty.
		List<ComboAttributeItem> ports = driverItem != null ? ((ProxyDriverAttributeItem) driverItem).getPorts() : Collections.emptyList();
		fRtosPort.setItems(ComboAttributeItem.getDisplayNames(ports));
		// The port is stored by attribute id, so its display name is looked up before selecting it.
		ComboAttributeItem portItem = ComboAttributeItem.find(driverPort, ports, ComboAttributeItem.ComboAttributeItemSearchKey.ATTRIBUTE);
		// Selecting the first port beforehand means a missing or unknown port id still leaves a
		// valid choice; on an empty list SWT ignores the out-of-range index.
		fRtosPort.select(0);
		if (portItem != null) fRtosPort.setText(portItem.getDisplayName());
		
		// Applies the enable flag read above to all controls.
		refreshProxyControls();
	}
	
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(ATTR_ENABLE_RTOSPROXY, fProxyEnabled);

		// Empty text, or digits too large for an int such as "99999999999", fail to parse and
		// store the default port instead.
		int proxyPort = DEFAULT_RTOSPROXY_PORT;
		try {
			proxyPort = Integer.parseInt(fTxtProxyPort.getText());
		}
		catch (NumberFormatException e) {}
		configuration.setAttribute(ATTR_RTOSPROXY_PORT, proxyPort);
		
		// Reverses initializeFrom: the shown display name is mapped back to the driver's attribute
		// id, or "" if none matches.
		ComboAttributeItem driverItem = ComboAttributeItem.find(fRtosDriver.getText(), RtosProxyConstants.proxyDrivers, ComboAttributeItem.ComboAttributeItemSearchKey.DISPLAY_NAME);
		configuration.setAttribute(ATTR_RTOSPROXY_DRIVER, driverItem != null ? driverItem.getAttributeId() : "");
		
		String driverPortAttr = "";
		if (driverItem != null) {
			// The port is searched only among the chosen driver's ports, so a name shared with
			// another driver cannot match.
			ComboAttributeItem portItem = ComboAttributeItem.find(fRtosPort.getText(), ((ProxyDriverAttributeItem) driverItem).getPorts(), ComboAttributeItem.ComboAttributeItemSearchKey.DISPLAY_NAME);
			driverPortAttr = portItem != null ? portItem.getAttributeId() : ""; 
		}
		
		configuration.setAttribute(ATTR_RTOSPROXY_DRIVER_PORT, driverPortAttr);
		// No control edits this value, so it is written back exactly as initializeFrom read it.
		configuration.setAttribute(ATTR_RTOSPROXY_CUSTOM_PROPERTIES, fCustomProperties);
		// Written as false on every apply.
		configuration.setAttribute(ATTR_RTOSPROXY_DRIVER_AUTO, false);
	}

	/**
	 * Only the stored flag and the child controls change; the composite itself stays enabled, and
	 * no listener is notified.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		fProxyEnabled = enabled;
		refreshProxyControls();
	}
	
	/**
	 * Only one listener is held; a later call replaces it and null turns notification off.
	 */
	public void setAttributeChangedListener(Runnable attributeChangedListener) {
		fAttributeChangedListener = attributeChangedListener;
	}

	private void createGroupProxySettings(Composite parent) {
		fBaseComp = new Composite(parent, SWT.NONE);
		
		GridLayoutFactory.swtDefaults().numColumns(1).margins(0, 0).applyTo(fBaseComp);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fBaseComp);
		
		//Driver Group
		createGroupRtosSettings(fBaseComp);
	
		//Misc group
		createGroupMiscSettings(fBaseComp);
	}



	private void createGroupMiscSettings(Composite parent) {
		fGroupGeneral = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fGroupGeneral);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fGroupGeneral);

		fLblProxyPort = new Label(fGroupGeneral, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(fLblProxyPort);
		fLblProxyPort.setText("Port number:");
	
		fTxtProxyPort = new Text(fGroupGeneral, SWT.BORDER);
		// Width hint of 100 pixels; -1 leaves the height at its default.
		GridDataFactory.swtDefaults().hint(100, -1).applyTo(fTxtProxyPort);
		// Modify events also fire when initializeFrom calls setText, so the listener runs during
		// initialization too.
		fTxtProxyPort.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				notifyListeners();
			}
		});
		
		fTxtProxyPort.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Inserted text, typed or pasted, must be digits; a deletion inserts "" and is kept so
				// the text can still be edited.
				e.doit = e.text.chars().allMatch(Character::isDigit);
			}
		});
	}


	private void createGroupRtosSettings(Composite parent) {
		fGroupDriver = new Group(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fGroupDriver);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fGroupDriver);
		fGroupDriver.setText("Driver settings");
		
		fLblRtosDriver = new Label(fGroupDriver, SWT.NONE);
		fLblRtosDriver.setText("Driver:");
		
		// Read-only, so the text can only be one of the driver display names.
		fRtosDriver = new Combo(fGroupDriver, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(fRtosDriver);
		fRtosDriver.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The driver is found by its shown name, and the port list is rebuilt from its
				// ports with the first one selected, so no port of the previous driver remains.
				ComboAttributeItem driverItem = ComboAttributeItem.find(fRtosDriver.getText(),RtosProxyConstants.proxyDrivers, ComboAttributeItem.ComboAttributeItemSearchKey.DISPLAY_NAME);
				fRtosPort.setItems(ComboAttributeItem.getDisplayNames(((ProxyDriverAttributeItem) driverItem).getPorts()));
				fRtosPort.select(0);
				notifyListeners();
			}
		});
		
		fLblRtosPort = new Label(fGroupDriver, SWT.NONE);
		fLblRtosPort.setText("Port:");
		fRtosPort = new Combo(fGroupDriver, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(fRtosPort);
		// Changing the port only needs a notification; performApply reads the combo text later.
		fRtosPort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				notifyListeners();
			}
		});
	}

		
	/**
	 * Both containers and each control are set individually so the labels grey out along with the
	 * inputs.
	 */
	private void refreshProxyControls() {
		fGroupGeneral.setEnabled(fProxyEnabled);
		fGroupDriver.setEnabled(fProxyEnabled);
		
		fTxtProxyPort.setEnabled(fProxyEnabled);
		fLblProxyPort.setEnabled(fProxyEnabled);

		fLblRtosDriver.setEnabled(fProxyEnabled);
		fRtosDriver.setEnabled(fProxyEnabled);
		fLblRtosPort.setEnabled(fProxyEnabled);
		fRtosPort.setEnabled(fProxyEnabled);
	}

	/**
	 * Does nothing until setAttributeChangedListener has supplied a Runnable.
	 */
	private void notifyListeners() {
		if(fAttributeChangedListener != null) {
			fAttributeChangedListener.run();
		}
	}
}
