/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * holds the launcher's HostInterface.
 */
package com.talvadex.dynamicload.sample.docommon;

public class HostInterfaceManager {

	private static HostInterface sHostInterface;

	public static void setHostInterface(HostInterface host) {
		sHostInterface = host;
	}

	public static HostInterface getHostInterface() {
		return sHostInterface;
	}
}
