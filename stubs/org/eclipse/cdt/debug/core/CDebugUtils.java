// Stand-in for CDT's CDebugUtils, which no registry serves: only the attribute lookup the plug-in calls.
package org.eclipse.cdt.debug.core;

import java.util.Map;

public class CDebugUtils {
	/** The value stored under the name, else the default. */
	public static Object getAttribute(Map<String, Object> attributes, String name, Object defaultValue) {
		Object value = attributes.get(name);
		return value != null ? value : defaultValue;
	}
}
