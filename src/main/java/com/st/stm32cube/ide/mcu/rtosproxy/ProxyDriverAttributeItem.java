/*
 * Extends the label/identifier pair with the list of port choices belonging to one RTOS proxy
 * driver, as filled from the driver database.
 */
package com.st.stm32cube.ide.mcu.rtosproxy;

import java.util.List;

public class ProxyDriverAttributeItem extends ComboAttributeItem{
	private List<ComboAttributeItem> mPorts;
	
	public enum ProxyDriverSearchKey {
		DISPLAY_NAME,
		ATTRIBUTE
	}

	public ProxyDriverAttributeItem(String displayName, String attributeId, List<ComboAttributeItem> ports) {
		super(displayName, attributeId);
		mPorts = ports;
	}

	public List<ComboAttributeItem> getPorts() {
		return mPorts;
	}
}
