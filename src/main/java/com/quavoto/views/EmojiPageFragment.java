/*
 * Shows one page of an emoji keyboard as a grid and inserts the tapped emoji into the keyboard's
 * input field. onCreate reads the page type from the fragment arguments. onCreateView inflates the
 * page, wires the click handler and starts LoadEmojiTask. That task picks an emoji table, or the
 * keyboard's recent list for type 25, and builds an EmojiAdapter in the background, then attaches
 * it to the grid on the UI thread. The keyboard field must be set before the grid is loaded or
 * tapped, since the recent page and the click handler both read it.
 */
package com.quavoto.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.EmojiTables;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.SmileyHelper;

import java.util.ArrayList;

public class EmojiPageFragment extends Fragment
{
    Context context;
    public EmojiKeyboard keyboard;
    /**
     * Table chosen by loadEmojis. It stays null for type 25 and for any type loadEmojis does not
     * match, and the click handler indexes it for every page other than 25.
     */
    String[] emojis;
    EmojiAdapter adapter;
    /**
     * Stays 0 until onCreate reads the "type" argument. loadEmojis handles only 1 to 4 and 25, so
     * any other value leaves the grid without an adapter.
     */
    private int pageType = 0;
    GridView emojiGrid;
    ProgressBar progressBar;
    TextView infoText;

    Animation fadeIn;

    /**
     * Uses raw AsyncTask generics, so params and result travel as Object. doInBackground returns
     * null, and the adapter reaches the UI through the outer adapter field instead.
     */
    class LoadEmojiTask extends AsyncTask
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object... params)
        {
            return loadEmojis(params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The cast succeeds because the only value loadEmojis returns is null.
            applyAdapter((String) result);
        }

        protected void applyAdapter(String result)
        {
           super.onPostExecute(result);

            try
            {
                // adapter is still null when loadEmojis matched no page type or threw, which
                // leaves the grid empty.
                if (adapter != null)
                {
                    // Done here rather than in doInBackground so the view is changed on the UI
                    // thread.
                    emojiGrid.setAdapter(adapter);
                }
            }
            catch (Exception e)
            {
            }
         }


        protected String loadEmojis(Object... params)
        {
            try
            {

                // Example: type 2 selects animalEmoji, and the null check below then wraps that
                // table in a new adapter.
                switch (pageType)
                {
                    case 1:

                        emojis = EmojiTables.smileyEmoji;

                        break;

                    case 2:

                        emojis = EmojiTables.animalEmoji;

                        break;
                    case 3:

                        emojis = EmojiTables.objectEmoji;

                        break;
                    case 4:

                        emojis = EmojiTables.placeEmoji;

                        break;
                    // recently used emoji
                    case 25:
                        // Wraps the keyboard's recent list itself, so the adapter counts and draws
                        // whatever the list holds when the grid asks. emojis stays null on this
                        // path, so the check below does not replace this adapter.
                        adapter = new EmojiAdapter(context, keyboard.recentEmojis);
                        break;
                }

                if (emojis != null)
                {
                    adapter = new EmojiAdapter(context, emojis);
                }
            }
            catch (Exception ex)
            {

            }
            return null;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            // Without arguments pageType keeps 0, which loadEmojis does not match.
            pageType = args.getInt("type");
        }

        // Kept for LoadEmojiTask, which passes it to the EmojiAdapter it builds.
        context=getActivity();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mainView = inflater.inflate(R.layout.emo_page,null);

        emojiGrid=(GridView)mainView.findViewById(R.id.lvContacts);

        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        infoText = (TextView)  mainView.findViewById(R.id.textView);

        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                ListAdapter listAdapter;

                // A null adapter means loading has not finished or produced nothing, and the tap
                // is then ignored.
                listAdapter = emojiGrid.getAdapter();
                try
                {
                    if (listAdapter != null)
                    {

                        CharSequence emoText = "";

                        // Grid position i is used directly as an index into the same table or
                        // recent list that the adapter draws from.
                        if (pageType != 25) emoText = emojis[i];
                        else
                        {
                            if (keyboard.recentEmojis != null) emoText = keyboard.recentEmojis.get(i);
                        }


                        // getSelectionStart and getSelectionEnd return -1 when the field has no
                        // selection, so both are clamped to 0.
                        int selectionStart = Math.max(keyboard.inputField.getSelectionStart(), 0);

                        int selectionEnd = Math.max(keyboard.inputField.getSelectionEnd(), 0);


                        // min and max put the range in order, because a selection dragged
                        // backwards has its start after its end. For example, start 7 and end 3
                        // replace characters 3 to 7 with the emoji span. Equal values insert at
                        // the cursor.
                        keyboard.inputField.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), SmileyHelper.toSmileySpannable(getActivity(), emoText), 0, SmileyHelper.toSmileySpannable(getActivity(), emoText).length());

                        // Only taps on the regular pages go to addRecentEmoji; taps on page 25 are
                        // not passed to it.
                        if (pageType != 25) keyboard.addRecentEmoji(emoText);
                    }
                }
                catch (NullPointerException exception)
                {
                    // A NullPointerException, for example from a keyboard that was never set, is
                    // logged instead of being thrown.
                    Utils.logError("Error emo page: " + exception.getMessage());
                }
            }

        });

        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);


        LoadEmojiTask loadEmojiTask=new LoadEmojiTask();
        // THREAD_POOL_EXECUTOR lets each page's task run in parallel instead of waiting on
        // AsyncTask's serial default executor.
        loadEmojiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return mainView;
    }

    /**
     * Draws emoji icons from either a fixed array or a list. useList records which constructor was
     * used, so getCount and getView read the matching source.
     */
    public class EmojiAdapter extends BaseAdapter
    {
        private LayoutInflater inflater=null;
        private String[] emojiNames;
        private ArrayList<String> items;
        private boolean useList=false;

        private Context context;

        public EmojiAdapter(Context context, String[]values)
        {
            this.context=context;
            this.emojiNames=values;
            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public EmojiAdapter(Context context, ArrayList<String>values)
        {
            this.context=context;
            this.items=values;
            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            useList=true;
        }

        @Override
        public int getCount()
        {

            if (!useList)
            {
                return emojiNames.length;
            }
            else
            {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }


        /**
         * Stored as the cell's tag so the ImageView lookup runs only once for each recycled cell.
         */
        class ViewHolder
        {
            protected int position;
            protected ImageView image;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A null convertView means the grid has no cell to recycle, so one is inflated and
            // given its holder.
            if (convertView == null)
            {

                convertView = inflater.inflate(R.layout.emo_grid_item,null,false);

                ViewHolder holder = new ViewHolder();

                holder.image=(ImageView)convertView.findViewById(R.id.imageView);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.position = position;

            Integer emoId=null;

            if (!useList)
            {
                emoId = SmileyHelper.smileyIds.get(emojiNames[position]);
            }
            else
            {
                emoId = SmileyHelper.smileyIds.get(items.get(position));
            }

            // When SmileyHelper.smileyIds has no id for the name, setImageResource is skipped and
            // the cell keeps the image it already had.
            if (emoId != null)
                holder.image.setImageResource(emoId);

            return convertView;
        }
    }
}
