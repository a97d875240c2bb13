/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * holds the logic module's interface; the logic module sets it when it starts.
 */
package com.talvadex.dynamicload.sample.docommon;

public class LogicModuleInterfaceManager {

	public interface LogicModuleInterface {
		public void onMessage(int msgcode, String message);
	}

	private static LogicModuleInterface sInterface;

	public static void setInterface(LogicModuleInterface logicmodule) {
		sInterface = logicmodule;
	}

	public static LogicModuleInterface getInterface() {
		return sInterface;
	}
}
