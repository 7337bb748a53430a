/*
 * Registers a remote control client with AudioManager through reflection, so the class still loads
 * when that method is missing. The static block resolves the wrapper class and the AudioManager
 * methods once. registerClient then invokes the stored method with the client taken from the
 * wrapper, and does nothing when the lookup failed.
 */
package com.quavoto.inhalerlite;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper {
	private static Method registerMethod;
	private static Method unregisterMethod;
	/**
	 * Set only after every lookup succeeds; any of the four caught exceptions leaves it false.
	 */
	private static boolean available = false;

	// The remote control methods are looked up by reflection; if any lookup fails the helper stays disabled
	static {
		try {
			Class<?> wrapperClass = RemoteControlWrapper.loadWrapperClass(RemoteControlHelper.class.getClassLoader());
			registerMethod = AudioManager.class.getMethod("registerRemoteControlClient", wrapperClass);
			unregisterMethod = AudioManager.class.getMethod("unregisterRemoteControlClient", wrapperClass);
			available = true;
		}
		catch (ClassNotFoundException ex) {}
		catch (NoSuchMethodException ex) {}
		catch (IllegalArgumentException ex) {}
		catch (SecurityException ex) {}
	}

	public static void registerClient(AudioManager manager, RemoteControlWrapper remoteControl) {
		if (available) {

			try {
				// Failures of the reflective call are logged, not thrown.
				registerMethod.invoke(manager, remoteControl.getClient());
			}
			catch (Exception e) {
				Log.e("RemoteControlHelper", e.getMessage(), e);
			}
		}
	}
}
