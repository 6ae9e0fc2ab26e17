// Stand-in for the host IDE's load list: only the path resolution of a program the plug-in calls.
package com.st.stm32cube.ide.mcu.debug.launch;

import java.nio.file.Paths;

public class LoadListInfo {
	public static class LoadListItem {
		/** The program's absolute, normalized path; a relative one is resolved against the project's folder. */
		public static String getAbsolutePath(String project, String path) {
			return Paths.get(project).resolve(path).toAbsolutePath().normalize().toString();
		}
	}
}
