/*
 * Pairs a label shown to the user with the identifier stored as an attribute value, and offers
 * helpers that turn a list of such pairs into parallel arrays or find one entry by either field.
 */
package com.st.stm32cube.ide.mcu.rtosproxy;

import java.util.List;

public class ComboAttributeItem {
	private String displayName;
	private String attributeId;
	public enum ComboAttributeItemSearchKey {
		DISPLAY_NAME,
		ATTRIBUTE
	}
	public ComboAttributeItem(String displayName, String attributeId) {
		super();
		this.displayName = displayName;
		this.attributeId = attributeId;
	}
	public String getAttributeId() {
		return attributeId;
	}
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * The arrays from getDisplayNames and getAttributeIds keep list order, so index i in one
	 * matches index i in the other.
	 */
	public static String[] getDisplayNames(List<ComboAttributeItem> comboAttributes) {
		return comboAttributes.stream().map(c -> c.getDisplayName()).toArray(String[]::new);
	}
	public static String[] getAttributeIds(List<ComboAttributeItem> comboAttributes) {
		return comboAttributes.stream().map(c -> c.getAttributeId()).toArray(String[]::new);
	}
	/**
	 * Linear scan returning the first match, or null if none; equals is called on the item's
	 * field, so a null key never matches while a null field throws.
	 */
	public static ComboAttributeItem find(String key, List<ComboAttributeItem> items, ComboAttributeItemSearchKey searchKey) {
		for (ComboAttributeItem item: items) {
			switch (searchKey) {
			case DISPLAY_NAME:
				if (item.getDisplayName().equals(key)) {
					return item;
				}
				break;
			case ATTRIBUTE:
				if (item.getAttributeId().equals(key)) {
					return item;
				}
				break;
			}
		}
		return null;
	}
}
