/*
 * Shows a checklist of targets, an entry for AccountCache.userId followed by groups returned by
 * the API. The ticked ids are stored as a comma-separated list in default SharedPreferences under
 * audio_stream_list1. onCreate lists the first entry, restores stored ticks and starts
 * LoadGroupsTask, which appends the groups and applies the stored ticks again. The OK button saves
 * the ticks, sends AudioPlaybackService the UPDATE_STREAM_SETTINGS action and closes the screen.
 * Start and stop move the shared AppFlags.retryCount counter up and down.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.perm.kate.api.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioStreamManagerActivity extends Activity {
    ArrayList<StreamItem> items;
    ListView streamList;
    ProgressBar progressBar;

    Context context;
    ArrayList<Long> selectedIds;
    ItemAdapter adapter;

    /**
     * Entries that do not parse as a long are skipped, e.g. "12,abc,-34" gives [12, -34], and an
     * empty stored string gives no ids. With no stored value the list stays empty.
     */
    private void loadSelection(){
        selectedIds=new ArrayList<>();
        final String selection = PreferenceManager.getDefaultSharedPreferences(AudioStreamManagerActivity.this).getString("audio_stream_list1", null);
        List<String> spstrings;
        if(selection!=null){
            spstrings= Arrays.asList(selection.split(","));
            if(spstrings!=null){
                for (int i=0; i<spstrings.size();i++){
                    try {
                        selectedIds.add(Long.parseLong(spstrings.get(i)));
                    } catch (Exception ignored){
                    }
                }
            }
        }
        // At this point items holds only the first entry, so stored group ids find their rows only
        // when LoadGroupsTask calls markSelected again.
        markSelected();
    }

    /**
     * Only sets selected to true and never clears it; each stored id marks just the first row with
     * an equal id.
     */
    private void markSelected(){
        for (int i=0;i<selectedIds.size();i++){
            for (int j=0;j<items.size();j++) {
                if (selectedIds.get(i).equals(items.get(j).id)){
                    items.get(j).selected=true;
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds selectedIds from the ticked rows and writes them in list order joined by commas,
     * e.g. rows 42 and -7 give "42,-7". With none ticked an empty string is saved, which
     * loadSelection reads back as no ids. commit() writes synchronously, so the value is stored
     * before the OK handler starts the service.
     */
    public void saveSelection(){
        StreamItem bufferItem;
        selectedIds.clear();
        for (int i=0;i<adapter.getCount();i++) {
            bufferItem=adapter.getItem(i);
            if (bufferItem.selected){
                selectedIds.add(bufferItem.id);
            }
        }
        if(selectedIds!=null){
            ArrayList<String> spstrings=new ArrayList<>();
            for (int i=0;i<adapter.getCount();i++){
                if (adapter.getItem(i).selected){
                    spstrings.add(String.valueOf(adapter.getItem(i).id));
                }
            }
            PreferenceManager.getDefaultSharedPreferences(AudioStreamManagerActivity.this).edit().putString("audio_stream_list1",TextUtils.join(",", spstrings)).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stream_activity);
        setTitle(getString(R.string.stream_music));
        context=this;
        streamList=(ListView) findViewById(R.id.listView);
        progressBar=(ProgressBar) findViewById(R.id.progressBar);
        items=new ArrayList<>();
        // This entry is always first and carries the cached user id.
        StreamItem bufferItem =new StreamItem();
        bufferItem.title=getString(R.string.to_my_page);
        bufferItem.id= AccountCache.userId;
        items.add(bufferItem);
        // The adapter wraps this same items list, so rows that LoadGroupsTask adds to items appear
        // after notifyDataSetChanged.
        adapter =new ItemAdapter(this, android.R.layout.simple_list_item_multiple_choice, items);
        streamList.setAdapter(adapter);
        streamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap flips the item's own flag. getView draws the check mark from that flag,
                // not from the ListView's choice state.
                adapter.getItem(position).selected=!adapter.getItem(position).selected;
                adapter.notifyDataSetChanged();
            }
        });

        loadSelection();

        Button okButton=(Button)findViewById(R.id.button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
                Intent sendIntent = new Intent(context, AudioPlaybackService.class);
                sendIntent.setAction("com.quavoto.inhaler.music.action.UPDATE_STREAM_SETTINGS");
                startService(sendIntent);
                finish();
            }
        });

        new LoadGroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }


    /**
     * The API client is made in onPreExecute on the UI thread. If the background fetch throws,
     * groups stays null, and onPostExecute only hides the progress bar.
     */
    class LoadGroupsTask extends AsyncTask<Void,Void,Void> {
        com.perm.kate.api.a_2 api;
        ArrayList<Group> groups;

        protected Void doInBackground(Void... params) {
            try {
                groups =api.b(Long.valueOf(AccountCache.userId), null, "", "moder");
            } catch (Exception e) {
                Utils.logError("Can't get user data. " + e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if(groups!=null) {
                    for (int i = 0; i < groups.size(); i++) {
                        StreamItem bufferItem =new StreamItem();
                        // Group ids are negated, so a group with id 34 becomes -34, both in the
                        // list and in the stored selection.
                        bufferItem.id=-groups.get(i).a;
                        bufferItem.title=groups.get(i).b;
                        items.add(bufferItem);
                    }
                    markSelected();
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api=new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private class ItemAdapter extends ArrayAdapter<StreamItem> {

        private ArrayList<StreamItem> items;
        private Context context;

        public ItemAdapter(Context context, int textViewResourceId, ArrayList<StreamItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context=context;
        }

        /**
         * Reuses a passed-in row and its ViewHolder, so findViewById runs only for newly inflated
         * rows; each new row gets a 48 dp minimum height.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder viewHolder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(android.R.layout.simple_list_item_multiple_choice, null);
                v.setMinimumHeight(Utils.dpToPx(48.0F));
                viewHolder = new ViewHolder();
                viewHolder.text = (CheckedTextView) v.findViewById(android.R.id.text1);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            StreamItem item=items.get(position);
            viewHolder.text.setText(item.title);
            viewHolder.text.setChecked(item.selected);
            return v;
        }

        private class ViewHolder {
            public CheckedTextView text;
        }
    }

    /**
     * One row: its display title, its target id, and the tick state that getView draws and
     * saveSelection reads.
     */
    class StreamItem{
        public String title;
        public long id;
        boolean selected=false;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Each increment here is matched by the decrement in onStop.
        AppFlags.retryCount++;
    }

    @Override
    public void onStop(){
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }
}
