/*
 * Lets the user edit a track's title, artist, lyrics, genre and search flag in a dialog, then
 * sends the changes through the a_2 API client. The Activity constructor copies the starting
 * values from the Audio. edit() either shows the dialog at once or, when lyrics must be fetched
 * first, runs LoadLyricsTask, which calls edit() again when it is done. Text watchers and
 * listeners copy each change into the fields, SaveAudioTask sends those fields when OK is pressed,
 * and the Parcelable methods carry the editable state across recreation.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.perm.kate.api.Audio;

public class AudioEditor implements Parcelable{
    Context context;
    Audio audio;
    String title;
    String artist;
    String lyrics;
    com.perm.kate.api.a_2 api;

    /**
     * Set true when the dialog opens and false only in the cancel callback; it is written to the
     * parcel with the other editable state.
     */
    public boolean dialogShowing=false;
    int genre =0;
    boolean searchAvailable =true;
    /**
     * When true, edit() loads lyrics instead of showing the dialog; LoadLyricsTask clears it
     * before calling edit() again.
     */
    boolean lyricsPending =false;

    /**
     * Reads values in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later field. context and api are not in the parcel, so they stay null
     * in an instance built here.
     */
    private AudioEditor(Parcel in) {
        dialogShowing =in.readInt()==1;
        title=in.readString();
        artist=in.readString();
        lyrics =in.readString();
        genre =in.readInt();
        searchAvailable =in.readInt()==1;
        audio=in.readParcelable(Audio.class.getClassLoader());
        lyricsPending =in.readInt()==1;
    }

    public AudioEditor() {
    }

    public AudioEditor(Activity context, Audio audio) {
        this.context=context;
        this.audio=audio;
        title=audio.d;
        artist=audio.c;
        genre =audio.i;
        // lyrics has not been assigned yet in this constructor, so only audio.g decides: any value
        // other than -1 makes edit() fetch lyrics first.
        lyricsPending =(audio.g!=-1 && lyrics ==null);
        // The client is built from the cached token and app id and is used by both tasks below.
        api=new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
    }

    // Maps a genre id to its position in the genre spinner
    private int toSpinnerPosition(int genre) {
        // Ids 1 to 7 take positions 0 to 6 and id 21 sits at 7. Ids 8 to 17 keep their own number,
        // and 19, 22 and 18 take 18, 19 and 20. Any other id, such as 20, falls through to
        // position 0. toGenreCode must stay the exact inverse, e.g. 21 -> 7 -> 21.
        switch(genre) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 12;
            case 13:
                return 13;
            case 14:
                return 14;
            case 15:
                return 15;
            case 16:
                return 16;
            case 17:
                return 17;
            case 18:
                return 20;
            case 19:
                return 18;
            case 21:
                return 7;
            case 22:
                return 19;
        }
        return 0;
    }

    // Maps a genre spinner position back to its genre id
    private int toGenreCode(int position) {
        // A position outside 0 to 20 gives 0, which toSpinnerPosition in turn shows as position 0.
        switch(position) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 21;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 12;
            case 13:
                return 13;
            case 14:
                return 14;
            case 15:
                return 15;
            case 16:
                return 16;
            case 17:
                return 17;
            case 18:
                return 19;
            case 19:
                return 22;
            case 20:
                return 18;
        }
        return 0;
    }

    /**
     * Parcelable requires this creator so the system can rebuild an AudioEditor through the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<AudioEditor> CREATOR = new Parcelable.Creator<AudioEditor>() {
        public AudioEditor createFromParcel(Parcel in) {
            return new AudioEditor(in);
        }

        public AudioEditor[] newArray(int size) {
            return new AudioEditor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the contract the Parcel constructor reads back; booleans travel
        // as 1 or 0.
        out.writeInt(dialogShowing ?1:0);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(lyrics);
        out.writeInt(genre);
        out.writeInt(searchAvailable ?1:0);
        out.writeParcelable(audio, flags);
        out.writeInt(lyricsPending ?1:0);
    }

    ScrollView scrollView;

    public void edit() {
        // While lyrics are pending, the else branch starts the load, and the dialog is built only
        // when LoadLyricsTask calls back into this method.
        if (!lyricsPending) {
            dialogShowing=true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final View view = View.inflate(context, R.layout.audio_editor, null);
            scrollView = (ScrollView) view.findViewById(R.id.scrollView);
            // These locals shadow the fields title, artist and lyrics, which is why the watchers
            // reach the fields through AudioEditor.this.
            final EditText title = (EditText) view.findViewById(R.id.title);
            final EditText artist = (EditText) view.findViewById(R.id.artist);
            final EditText lyrics = (EditText) view.findViewById(R.id.lyrics);
            final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
            CheckBox searchBox = (CheckBox) view.findViewById(R.id.search_available);
            title.setText(this.title);
            // Each watcher copies the current text into its field on every change, so
            // SaveAudioTask and writeToParcel read what is on screen.
            title.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        AudioEditor.this.title = s.toString();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            artist.setText(this.artist);
            artist.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        AudioEditor.this.artist = s.toString();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            lyrics.setText(this.lyrics);
            lyrics.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        AudioEditor.this.lyrics = s.toString();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            searchBox.setChecked(searchAvailable);
            searchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    searchAvailable = isChecked;
                }
            });

            // The spinner is positioned before its listener is attached. When an item is selected,
            // the listener stores the mapped id, so an unmapped genre such as 20 shown at position
            // 0 becomes 1.
            spinner.setSelection(toSpinnerPosition(genre));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AudioEditor.this.genre=toGenreCode(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            builder.setView(view);
            builder.setTitle(context.getString(R.string.edit));
            // Not cancelable, so the dialog closes only through its buttons; Cancel reaches
            // onCancel, which clears dialogShowing.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Saving runs on the thread pool executor so the network call stays off the UI
                    // thread; the task reads the fields only when it runs.
                    new SaveAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogShowing=false;
                }
            });
            builder.show();
        } else {
            // audio.g is handed to the task as its only parameter.
            new LoadLyricsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.valueOf(audio.g));
        }
    }

    /**
     * Sends the edited values in the background and shows a toast on the UI thread only when the
     * call reports success; a thrown exception sets success to false and is only logged.
     */
    class SaveAudioTask extends AsyncTask<Void,Void,Void> {
        boolean success=true;

        protected Void doInBackground(Void... params) {
            try {
                // audio.b is boxed to Long for the call; the other arguments are the current field
                // values.
                success=api.a(audio.a,Long.valueOf(audio.b),title,artist,lyrics,genre,searchAvailable);
            } catch (Exception e){
                success=false;
                Utils.logError("Can't send friend request. " + e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                if (success)
                    Toast.makeText(context, R.string.audio_edit_complete, Toast.LENGTH_SHORT).show();
            } catch (Exception ex){
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Shows a spinner dialog, fetches lyrics into the outer lyrics field in the background, then
     * reopens the editor.
     */
    class LoadLyricsTask extends AsyncTask<Long,Void,Void> {
        boolean success=true;
        ProgressDialog progressDialog;

        long lyricsId;

        protected Void doInBackground(Long... params) {
            lyricsId =params[0];
            try {
                // The result goes straight into the outer field, which edit() then puts into the
                // lyrics box.
                lyrics=api.b(Long.valueOf(lyricsId));
            } catch (Exception e){
                // On failure lyrics keeps its earlier value, and onPostExecute still opens the
                // editor.
                success=false;
                Utils.logError("Can't send friend request. " + e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                // Clearing the flag first lets edit() build the dialog instead of starting another
                // load. The progress dialog is cancelled only after edit() returns.
                lyricsPending =false;
                edit();
                progressDialog.cancel();
            } catch (Exception ex){
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created here on the UI thread before doInBackground starts, so
            // onPostExecute has a dialog to cancel.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.plasewait));
            progressDialog.show();
        }
    }
}
