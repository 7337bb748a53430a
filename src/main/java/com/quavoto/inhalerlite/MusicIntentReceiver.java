/*
 * Turns system audio broadcasts into commands for AudioPlaybackService. An audio-becoming-noisy
 * broadcast, such as from unplugged headphones, pauses playback. Media-button presses map to play,
 * pause, toggle, next or previous. Each command is an Intent with a custom action, delivered
 * through startService.
 */
package com.quavoto.inhalerlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

            Intent act = new Intent(ctx, AudioPlaybackService.class);
            act.setAction("com.quavoto.inhaler.music.action.PAUSE");
            ctx.startService(act);

        } else  if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
        KeyEvent event =(KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        // Only key-down events go through, so a press, which sends a down and then an up event,
        // produces one command.
        if (event.getAction()!= KeyEvent.ACTION_DOWN)
            return;
        Intent act = new Intent(ctx, AudioPlaybackService.class);
        // Any other key code falls through the switch without starting the service.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            	act.setAction("com.quavoto.inhaler.music.action.PLAY");
            	ctx.startService(act);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            	act.setAction("com.quavoto.inhaler.music.action.PAUSE");
            	ctx.startService(act);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            	act.setAction("com.quavoto.inhaler.music.action.PLAY_PAUSE");
            	ctx.startService(act);
                break;
            // The stop key sends the same PAUSE action as the pause key, so stopping keeps the
            // current track.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            	act.setAction("com.quavoto.inhaler.music.action.PAUSE");
            	ctx.startService(act);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            	act.setAction("com.quavoto.inhaler.music.action.NEXT");
            	ctx.startService(act);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            	act.setAction("com.quavoto.inhaler.music.action.PREVIOUS");
            	ctx.startService(act);
                break;
            
        
        }
    	}
    }
    

}
