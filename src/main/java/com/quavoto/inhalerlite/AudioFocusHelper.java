/*
 * Requests and releases audio focus on the music stream and turns focus changes into
 * ResultListener calls. Regaining focus calls onDone. A full or transient loss calls
 * onResult(false), and a loss that allows ducking calls onResult(true). The helper registers
 * itself as the focus listener, so abandonFocus must be called on the same instance that requested
 * focus.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {  
    AudioManager audioManager;
    ResultListener listener;
       public AudioFocusHelper(Context context, ResultListener listener) {
           audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
           this.listener=listener;
    }

    /**
     * Returns true only when focus is granted at once. A delayed or failed request returns false.
     */
    public boolean requestFocus() {        
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
    }     

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==  
                audioManager.abandonAudioFocus(this);  
    }  
       
    @Override   
    public void onAudioFocusChange(int focusChange) {  
        // A null listener is allowed, and focus changes are then ignored.
        if (listener==null) return;
        switch (focusChange) {  
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onDone();
                break;  
                       
            case AudioManager.AUDIOFOCUS_LOSS:  
                listener.onResult(false);
                break;     

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:   
                listener.onResult(false);
                break;  

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onResult(true);
                break;  
        }  
    }  
}
