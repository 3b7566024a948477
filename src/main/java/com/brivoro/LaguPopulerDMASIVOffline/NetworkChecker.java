package com.brivoro.LaguPopulerDMASIVOffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is on a network: some interface other than loopback is up.
 */
final class NetworkChecker
{
	private NetworkChecker()
	{
	}
	
	static boolean isAvailable()
	{
		try
		{
			// A null enumeration is treated as no interfaces.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				// An interface being up does not show the internet can be reached.
				if(networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch(SocketException e)
		{
		}
		// A SocketException counts as no network.
		return false;
	}
}
