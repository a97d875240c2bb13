/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * passes results, messages and commands between the modules.
 */
package com.talvadex.dynamicload.sample.docommon;

public class CommonInterfaceManager {

	public static void setResult(StringBuffer result, String value) {
		result.setLength(0);
		result.append(value);
	}

	public static void postMessage(LogicModuleInterfaceManager.LogicModuleInterface target, int msgcode, String message) {
		target.onMessage(msgcode, message);
	}

	public static void postCommand(HostInterface target, int cmdcode, String command) {
		target.onCommand(cmdcode, command);
	}
}
