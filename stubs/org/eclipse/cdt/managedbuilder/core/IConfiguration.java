// Stand-in for CDT's IConfiguration, a project's build configuration; the plug-in calls none of its members.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
}
