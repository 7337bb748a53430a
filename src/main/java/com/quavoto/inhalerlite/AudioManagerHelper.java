package com.quavoto.inhalerlite;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Media button registration for the playback service: headset and lock-screen buttons go to the
 * given receiver (MusicIntentReceiver) while the app plays.
 */
public class AudioManagerHelper {

	@SuppressWarnings("deprecation")
	public static void registerMediaButton(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
