package com.quavoto.inhalerlite;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Lock-screen and media controls for the playback service, over Android's RemoteControlClient:
 * the client sends its media button presses to the given PendingIntent, and the playback state,
 * the transport buttons and the track metadata set here are what the lock screen shows (on newer
 * systems through the media session that the client registers with). RemoteControlHelper registers
 * the client with AudioManager by reflection, using loadWrapperClass and getClient.
 */
@SuppressWarnings("deprecation")
public class RemoteControlWrapper {
	private final RemoteControlClient client;

	public RemoteControlWrapper(PendingIntent mediaButtonIntent) {
		client = new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * The class of the wrapped client, as AudioManager's registration methods take it.
	 */
	public static Class<?> loadWrapperClass(ClassLoader classLoader) throws ClassNotFoundException {
		return classLoader.loadClass("android.media.RemoteControlClient");
	}

	public Object getClient() {
		return client;
	}

	/**
	 * state is one of RemoteControlClient.PLAYSTATE_*.
	 */
	public void setPlaybackState(int state) {
		client.setPlaybackState(state);
	}

	/**
	 * flags is a mask of RemoteControlClient.FLAG_KEY_MEDIA_*.
	 */
	public void setTransportControlFlags(int flags) {
		client.setTransportControlFlags(flags);
	}

	/**
	 * Starts a metadata edit; clear drops the previous track's values. Nothing changes on screen
	 * until apply is called.
	 */
	public MetadataEditor editMetadata(boolean clear) {
		return new MetadataEditor(client.editMetadata(clear));
	}

	/**
	 * Collects metadata keyed by MediaMetadataRetriever.METADATA_KEY_*; each put returns the editor,
	 * so calls chain.
	 */
	public static class MetadataEditor {
		private final RemoteControlClient.MetadataEditor editor;

		MetadataEditor(RemoteControlClient.MetadataEditor editor) {
			this.editor = editor;
		}

		public MetadataEditor putString(int key, String value) {
			editor.putString(key, value);
			return this;
		}

		public MetadataEditor putLong(int key, long value) {
			editor.putLong(key, value);
			return this;
		}

		public void apply() {
			editor.apply();
		}
	}
}
