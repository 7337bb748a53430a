/*
 * Reads the title and artist tags from an audio file and shows them in editable fields in a dialog
 * that the back key cannot dismiss. On OK it starts UploaderService with task 4 and the uri, title
 * and artist. If reading the tags fails, title and artist stay null and the fields start empty.
 * Text watchers copy every edit into the fields, so OK always sends what is currently typed.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class AudioUploadDialog {
	public boolean dialogShowing=false;
	Context context;
	String uri;
	String title;
	String artist;
	public AudioUploadDialog(Activity context, String uri){
		// Declared outside the try so the finally block can release it.
		MediaMetadataRetriever mmr = null;
		try{
			// context and uri are assigned before anything that can throw, so showDialog still
			// works when reading the tags fails.
			this.context=context;
			this.uri=uri;
				mmr = new MediaMetadataRetriever();
				// A bad path throws here. The empty catch swallows it and leaves both tags null.
				mmr.setDataSource(uri);
				// extractMetadata returns null for a missing tag, and setText later shows null as
				// empty.
				title=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			}
			catch (Exception ex){
			}
			finally{
				if(mmr!=null){
					try{
						mmr.release();
					}
					catch (Exception ex){
					}
				}
			}
	}
	
	public void showDialog(){
		dialogShowing=true;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.aud_uploader, null);
		
		final EditText ttl = (EditText)view.findViewById(R.id.title);
		final EditText art = (EditText)view.findViewById(R.id.artist);
		ttl.setText(title);
		ttl.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				try{
					// s holds the full current text after each change, not just the inserted part.
					title=s.toString();
				}
				catch (Exception ex){
				}			
			}
		});
		art.setText(artist);
		art.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				try{
					artist=s.toString();
				}
				catch (Exception ex){
				}			
			}
		});
		alert.setView(view);
		alert.setTitle(context.getString(R.string.upload_audio));
		// Back presses and outside touches do nothing, so only the two buttons close the dialog.
		alert.setCancelable(false);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				Intent i=new Intent(AudioUploadDialog.this.context, UploaderService.class);
				Bundle bb=new Bundle();
				// UploaderService receives task code 4 with these extras. MusicCacheManager sends
				// 5 and 6 for its own requests.
				bb.putInt("task", 4);
				bb.putString("uri", uri);
				bb.putString("title", title);
				bb.putString("artist", artist);
				i.putExtras(bb);
				AudioUploadDialog.this.context.startService(i);
			}
		});
		alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// cancel() rather than dismiss() is used so the cancel listener runs and clears
				// dialogShowing.
				dialog.cancel();
			}
		});


		alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				dialogShowing=false;
			}
		});

		alert.show();

	}
	
}
