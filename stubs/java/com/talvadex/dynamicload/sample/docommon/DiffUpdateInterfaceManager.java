/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * holds the diff-update module's interface, through which the launcher and the logic module
 * query and command it.
 */
package com.talvadex.dynamicload.sample.docommon;

public class DiffUpdateInterfaceManager {

	public interface DiffUpdateInterface {
		public int onQuery(int querycode, StringBuffer result);

		public int onCommand(int cmdcode, String command);

		public void onMessage(int msgcode, String message);

		public void forceExitNotify();
	}

	private static DiffUpdateInterface sInterface;

	public static void setInterface(DiffUpdateInterface diffupdate) {
		sInterface = diffupdate;
	}

	public static DiffUpdateInterface getInterface() {
		return sInterface;
	}
}
