/*
 * A list screen whose data outlives its views: onCreate reads the arguments and builds api,
 * onCreateView wires the list, swipe refresh, footer button and dialogs, and onViewCreated either
 * schedules the first load or reattaches the kept adapter. Each network action is an AsyncTask
 * subclass. Its doInBackground calls api off the main thread, and its onPostExecute changes the
 * adapter, footer button or menu on the main thread. The tasks share topicsResponse, adapter and
 * loadedCount: a full load replaces all three, while paging, deleting, fixing and opening or
 * closing adjust them in place.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Lists the topics of the group in groupId. A swipe reloads from the start, the footer button
 * appends further pages, and a long press offers admin or author actions. Every background call
 * goes through api, which exists only when AccountCache.token was non-null in onCreate.
 * Without it, each task's call throws inside its try block and is only logged.
 */
public class TopicsFragment extends Fragment {

    ListView topicsListView;
    com.perm.kate.api.a_2 api;
    SwipeRefreshLayout swipeRefresh;
    TopicListAdapter adapter;
    Long groupId;
    View loadMoreView;
    ProgressBar loadMoreProgressBar;
    Button loadMoreButton;
    boolean isAdmin;
    boolean canCreateTopic;
    MenuItem addTopicMenuItem;

    Context context;

    Boolean isLoaded = false;
    Boolean isPending = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set by LoadTopicsTask and stays null until its api call returns. Its a is compared with the
     * adapter count to show or hide the footer button, and its b is read for the add menu item.
     */
    com.perm.kate.api.ax topicsResponse;

    Animation fadeOutAnimation;
    /**
     * Both animations are loaded in onCreateView, and the fade-in is replayed on every successful
     * full load.
     */
    Animation fadeInAnimation;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, groupId stays null, so each task's groupId.longValue() throws inside
        // its try and is only logged. The two flags then keep their false defaults.
        if (bundle != null) {
            // getLong returns 0 when the key is absent, so a bundle without "gid" gives groupId 0,
            // not null.
            groupId = bundle.getLong("gid");
            isAdmin = bundle.getBoolean("is_admin", false);
            canCreateTopic = bundle.getBoolean("can_create_topic", false);
        }
        if (AccountCache.token != null) {
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vk_topics, menu);
        super.onCreateOptionsMenu(menu, inflater);
        addTopicMenuItem = menu.findItem(R.id.vkTopicsAdd);
        // Runs only when a load already finished, as when the menu is rebuilt after the view is
        // recreated. On a first build the item keeps the visibility set in the menu resource until
        // LoadTopicsTask shows it. The else pairs with the inner if.
        if (topicsResponse != null)
            if (canCreateTopic) addTopicMenuItem.setVisible(true);
            else addTopicMenuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.vk_topics_fragment, null);

        context = getActivity();
        topicsListView = (ListView) v.findViewById(R.id.topicsFragmentListView);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // A swipe always reloads from offset 0 and replaces the adapter, dropping any pages
        // appended by the footer button.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadTopics();
            }
        });
        swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);

        // The footer is inflated once per view. onViewCreated adds it to the list, and its button
        // is shown only while more rows remain on the server.
        loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.loadmore_view, null);

        loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreViewButton);
        loadMoreProgressBar = (ProgressBar) loadMoreView.findViewById(R.id.loadMoreViewProgressBar);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The serial executor queues this behind a running refresh, so the two never
                // overlap. The button hides itself in onPreExecute, so a second tap can't start an
                // overlapping request.
                new LoadMoreTopicsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
            }
        });

        // Without this call onCreateOptionsMenu is never invoked, so addTopicMenuItem would stay
        // null and LoadTopicsTask's setVisible would throw inside its try.
        setHasOptionsMenu(true);

        topicsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight onto adapter rows because the list has no header views,
                // only the non-selectable footer.
                com.perm.kate.api.x topic = (com.perm.kate.api.x) topicsListView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                // The fields a, b, h and c and the admin flag are passed as extras for
                // MainFragmentActivity to read, under the fragment selector 25.
                intent.putExtra("fragment", 25);
                intent.putExtra("group_id", topic.b);
                intent.putExtra("topic_id", topic.a);
                intent.putExtra("is_closed", topic.h);
                intent.putExtra("is_admin", isAdmin);
                intent.putExtra("topic_title", topic.c);
                startActivity(intent);
            }
        });
        topicsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final int position_f = position;
                final com.perm.kate.api.x topic = (com.perm.kate.api.x) topicsListView.getItemAtPosition(position);
                // Admins get three actions whose labels follow the row's current state: i == 1
                // offers unfix, else fix; h == 1 offers open, else close.
                if (isAdmin) {
                    String[] menulist = new String[3];
                    if (topic.i == 1)
                        menulist[0] = context.getResources().getString(R.string.unfix_topic);
                    else
                        menulist[0] = context.getResources().getString(R.string.fix_topic);
                    if (topic.h == 1)
                        menulist[1] = context.getResources().getString(R.string.open_topic);
                    else
                        menulist[1] = context.getResources().getString(R.string.close_topic);
                    menulist[2] = context.getResources().getString(R.string.delete);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(menulist, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // Both toggles pass the opposite of the current value. For
                                    // example i == 1 sends false, and after success FixTopicTask
                                    // writes 0 back into the row.
                                    new FixTopicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, topic.a, position_f, topic.i == 1 ? false : true);
                                    break;
                                case 1:
                                    new OpenCloseTopicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, topic.a, position_f, topic.h == 1 ? false : true);
                                    break;
                                case 2:
                                    confirmDeleteTopic(topic.a, position_f);
                                    break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (topic.e == AccountCache.userId) {
                    String[] menulist = new String[1];
                    menulist[0] = context.getResources().getString(R.string.delete);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(menulist, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    confirmDeleteTopic(topic.a, position_f);
                                    break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Returning true even when no dialog opens consumes the long press, so no ordinary
                // click follows it.
                return true;
            }
        });

        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // The spinner is pushed down by the action bar height plus 22dp converted by Utils.dpToPx,
        // so it appears below the overlaid bar instead of behind it.
        int actionBarSize = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        int padding = Utils.dpToPx(22.0F);
        swipeRefresh.setProgressViewOffset(false, 0, padding + actionBarSize);
        TabScrollHelper tabScrollHelper = new TabScrollHelper(null, actionBarSize);
        tabScrollHelper.addHeader(((AwesomeActivity) getActivity()).getContainer(), false, null);
        ((AwesomeActivity) getActivity()).setBusy(true);
        // The top padding equal to the bar height keeps the first row visible under the header.
        // clipToPadding false still lets rows scroll up beneath it.
        topicsListView.setPadding(0, actionBarSize, 0, 0);
        topicsListView.setClipToPadding(false);
        tabScrollHelper.attachListView(topicsListView, swipeRefresh, true, actionBarSize);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.vkTopicsAdd:
                showAddTopicDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null adapter means no load has run yet. A view recreated from the back stack keeps the
        // adapter field and is reattached below instead of reloading.
        if (adapter == null) {
            // Deferring the first load until the first layout pass lets setRefreshing(true) show
            // on a laid-out SwipeRefreshLayout. The listener removes itself, so it fires once.
            swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    loadTopics();
                    swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        // The footer is added before any setAdapter call, an order older ListView versions
        // require. Passing false makes it non-selectable.
        topicsListView.addFooterView(loadMoreView, null, false);
        if (topicsResponse != null && adapter != null) {
            topicsListView.setAdapter(adapter);
            // Restores the footer button from the kept state. For example a total of 250 against
            // 200 rows shows it, and 250 against 250 hides it.
            if (topicsResponse.a > adapter.getCount()) {
                loadMoreButton.setVisibility(View.VISIBLE);
            } else {
                loadMoreButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SERIAL_EXECUTOR queues this behind any running refresh or page load, so the two never run at
     * the same time.
     */
    void loadTopics() {
        new LoadTopicsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
    }

    /**
     * Deletion starts only from the yes button. Cancel just closes the dialog, and the task
     * receives the id and row position given here.
     */
    void confirmDeleteTopic(final long topic_id, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_topic);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new DeleteTopicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, topic_id, position);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Forwards each text change to the adapter's filter when an adapter exists.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (adapter != null)
                    adapter.getFilter().filter(s);
            } catch (Exception e) {
                // filtering failures are ignored
            }
        }
    };

    /**
     * The dialog is built in code with two text boxes and a checkbox stacked vertically.
     */
    public void showAddTopicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(context.getResources().getString(R.string.addTopic));
        LinearLayout inputlayout = new LinearLayout(context);
        inputlayout.setOrientation(LinearLayout.VERTICAL);
        inputlayout.setPadding(10, 10, 10, 10);
        final EditText titleBox = new EditText(context);
        titleBox.setHint(context.getResources().getString(R.string.title));
        inputlayout.addView(titleBox);
        final EditText messageBox = new EditText(context);
        messageBox.setMinLines(4);
        messageBox.setGravity(Gravity.TOP);
        messageBox.setHint(context.getResources().getString(R.string.message));
        inputlayout.addView(messageBox);
        final CheckBox fromGroupBox = new CheckBox(context);
        fromGroupBox.setText(context.getResources().getString(R.string.from_group));
        inputlayout.addView(fromGroupBox);
        // Hidden for non-admins, so the box stays unchecked and CreateTopicTask receives false for
        // them.
        if (!isAdmin)
            fromGroupBox.setVisibility(View.GONE);
        builder.setView(inputlayout);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // If either field is empty, OK just closes the dialog and nothing is sent.
                if (titleBox.getText().toString().length() > 0 && messageBox.getText().toString().length() > 0)
                    new CreateTopicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, titleBox.getText().toString(), messageBox.getText().toString(), fromGroupBox.isChecked());
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Back and outside taps can't dismiss the dialog; only OK or cancel closes it.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Runs a full reload: always offset 0 with a page size of 100. It replaces topicsResponse,
     * adapter and loadedCount.
     */
    class LoadTopicsTask extends AsyncTask<Void, Void, Void> {
        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is turned on here even for a programmatic load, so the first automatic
            // load shows the same indicator as a swipe.
            swipeRefresh.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // topicsResponse is assigned before the merge loop runs. If the loop throws, the
                // field still holds the new response while the adapter keeps the old rows.
                topicsResponse = api.a(groupId.longValue(), 100, 0);
                // Nested scan: for each row in c it checks every entry in d and copies three
                // fields from the entry whose a equals the row's g. With 100 rows and 100 entries
                // that is 10,000 comparisons, and a later match overwrites an earlier one.
                for (int i = 0; i < topicsResponse.c.size(); i++) {
                    for (int j = 0; j < topicsResponse.d.size(); j++) {
                        if (topicsResponse.c.get(i).g == topicsResponse.d.get(j).a) {
                            topicsResponse.c.get(i).k = topicsResponse.d.get(j).c;
                            topicsResponse.c.get(i).l = topicsResponse.d.get(j).d;
                            topicsResponse.c.get(i).m = topicsResponse.d.get(j).k;
                        }
                    }
                }
                // Resets the paging offset to the rows just received, for example 100, so the next
                // footer tap asks for offset 100.
                loadedCount = topicsResponse.c.size();
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    // A new adapter is built over the response's list, so a reload discards rows
                    // appended by earlier pages.
                    adapter = new TopicListAdapter(getActivity(), topicsResponse.c);
                    topicsListView.setAdapter(adapter);
                    topicsListView.startAnimation(fadeInAnimation);
                    if (topicsResponse.a > adapter.getCount()) {
                        loadMoreButton.setVisibility(View.VISIBLE);
                    }
                    // The item is only ever made visible here, never hidden.
                    if (topicsResponse.b) addTopicMenuItem.setVisible(true);
                }
                swipeRefresh.setRefreshing(false);
            } catch (Exception ex) {
                Utils.logError("Can't set wall messages. " + ex.getMessage());
            }
        }
    }

    int unusedOffset = 0;
    /**
     * Offset for the next page: the total of rows received, for example 100 + 100 makes the next
     * offset 200. Each adapter removal by DeleteTopicTask lowers it by one.
     */
    int loadedCount = 0;

    /**
     * Appends the next page of 100 starting at loadedCount, using the same merge as LoadTopicsTask
     * and the same serial executor.
     */
    class LoadMoreTopicsTask extends AsyncTask<Void, Void, Void> {
        boolean success = true;
        com.perm.kate.api.ax response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Swapping the button for the progress bar blocks a second tap until onPostExecute
            // decides whether the button returns.
            loadMoreProgressBar.setVisibility(View.VISIBLE);
            loadMoreButton.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // The offset is read on the background thread. Because the serial executor runs
                // tasks one at a time, it already includes any preceding full load.
                response = api.a(groupId.longValue(), 100, loadedCount);
                for (int i = 0; i < response.c.size(); i++) {
                    for (int j = 0; j < response.d.size(); j++) {
                        if (response.c.get(i).g == response.d.get(j).a) {
                            response.c.get(i).k = response.d.get(j).c;
                            response.c.get(i).l = response.d.get(j).d;
                            response.c.get(i).m = response.d.get(j).k;
                        }
                    }
                }
                // The offset advances by the rows actually returned, for example 100 to 200, or
                // 200 to 230 on a short last page.
                loadedCount += response.c.size();

            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    adapter.addAll(response.c);
                    // The total comes from the last full load's response, not this page's. With a
                    // total of 250 the button stays after rows 100 to 200 and hides once the count
                    // reaches 250.
                    if (topicsResponse.a > adapter.getCount()) {
                        loadMoreButton.setVisibility(View.VISIBLE);
                    } else {
                        loadMoreButton.setVisibility(View.GONE);
                    }
                }
                loadMoreProgressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                Utils.logError("Can't set wall messages. " + ex.getMessage());
            }
        }
    }

    /**
     * Its parameters must be passed in this order: title, message and the from-group flag. The
     * flag must be a Boolean, or the cast throws before the try.
     */
    class CreateTopicTask extends AsyncTask<Object, Void, Void> {
        String title;
        String message;
        boolean fromGroup;
        long topicId;
        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            title = (String) params[0];
            message = (String) params[1];
            fromGroup = (Boolean) params[2];
            try {
                topicId = api.a(groupId.longValue(), title, message, fromGroup, null, null);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't create topic. " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A zero id is treated as failure, the same as an exception. On success the whole
                // list reloads from offset 0, not just one new row.
                if (success && topicId != 0) {
                    loadTopics();
                }
            } catch (Exception ex) {
                Utils.logError("Can't create topic a. " + ex.getMessage());
            }
        }
    }

    /**
     * Its parameters are the row's id as a Long and its adapter position as an Integer, both boxed
     * by executeOnExecutor's Object varargs.
     */
    class DeleteTopicTask extends AsyncTask<Object, Void, Void> {
        long topicId;
        int position;
        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            topicId = (Long) params[0];
            position = (Integer) params[1];
            try {
                // The boolean returned by api is the success flag, so a false return leaves the
                // list unchanged without logging.
                success = api.c(groupId.longValue(), topicId);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't create topic. " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    // Removal uses the position captured at the long press. The row at that index
                    // is removed even if the list changed while the request ran.
                    adapter.remove(adapter.getItem(position));
                    // Lowering the offset keeps the next page from skipping a row. For example,
                    // after 200 received rows and one deletion the next request starts at 199.
                    loadedCount--;
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Utils.logError("Can't create topic a. " + ex.getMessage());
            }
        }
    }

    /**
     * Its parameters are id, position and the desired state. On success it writes the state into
     * the row's i as 1 or 0, and only this row is changed locally.
     */
    class FixTopicTask extends AsyncTask<Object, Void, Void> {
        long topicId;
        int position;
        boolean success = true;
        boolean fix = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            topicId = (Long) params[0];
            position = (Integer) params[1];
            fix = (Boolean) params[2];
            try {
                // true selects api.d and false selects api.e. Either way the returned boolean
                // becomes success.
                if (fix)
                    success = api.d(groupId.longValue(), topicId);
                else
                    success = api.e(groupId.longValue(), topicId);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't create topic. " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    ((com.perm.kate.api.x) adapter.getItem(position)).i = fix ? 1 : 0;
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Utils.logError("Can't fixunfix topic a. " + ex.getMessage());
            }
        }
    }

    /**
     * Same pattern as FixTopicTask, but for the row's h. true selects api.g and false api.f, and
     * the local row gets 1 or 0 on success.
     */
    class OpenCloseTopicTask extends AsyncTask<Object, Void, Void> {
        long topicId;
        int position;
        boolean success = true;
        boolean open = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            topicId = (Long) params[0];
            position = (Integer) params[1];
            open = (Boolean) params[2];
            try {
                if (open)
                    success = api.g(groupId.longValue(), topicId);
                else
                    success = api.f(groupId.longValue(), topicId);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't openclose topic. " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The row is looked up by the position captured at the long press. If a deletion has
            // shifted the rows since then, the value lands on whichever row now sits at that
            // index.
            try {
                if (success) {
                    ((com.perm.kate.api.x) adapter.getItem(position)).h = open ? 1 : 0;
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Utils.logError("Can't create topic a. " + ex.getMessage());
            }
        }
    }
}
