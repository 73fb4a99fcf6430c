/*
 * Callback interface whose single method, findSuspect, takes no arguments and returns nothing.
 */
package com.brarotra.deviceBridge;

public interface VirtualCheckCallback
{
	void findSuspect();
}
