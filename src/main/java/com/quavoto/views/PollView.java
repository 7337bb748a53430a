/*
 * Renders a poll. setPoll shows the question at once and starts a PollLoadTask, which calls
 * apiClient.a on a pool thread and then, on the UI thread, draws a note, a change-decision button
 * and one row per element of the loaded poll's i list. The loaded poll's f flag decides what the
 * rows offer: with f true they show counts and percentages, otherwise each row gets its own vote
 * button. A row's vote runs VoteExtendedTask and the change-decision button runs VoteTask; each
 * starts a fresh PollLoadTask when it finishes. Every task clears itemsLayout and shows the
 * progress bar in onPreExecute, and all tasks run on AsyncTask.THREAD_POOL_EXECUTOR, so loads and
 * votes can overlap.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;
import com.perm.kate.api.VkPoll;
import com.perm.kate.api.a_2;

public class PollView extends LinearLayout{

    TextView questionText;
    TextView noteText;
    ViewGroup itemsLayout;
    Button changeDecisionButton;
    ProgressBar progressBar;
    VkPoll poll;
    Context context;
    /**
     * Created once in the constructor from AccountCache.token and AppConfig.appId; every task in
     * this view calls this same instance.
     */
    a_2 apiClient;
    /**
     * Boxed owner id from setPoll, sent as uid when the voters screen is opened.
     */
    Long ownerId;

    /**
     * Only this constructor inflates the layout and looks up the child views; the one-argument
     * constructor delegates here, so both leave every view field set.
     */
    public PollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.poll_view, this);
        this.context = context;
        questionText = (TextView)findViewById(R.id.vkExtendedPostPollQuestion);
        noteText = (TextView)findViewById(R.id.vkExtendedPostPollNote);
        itemsLayout = (ViewGroup)findViewById(R.id.vkExtendedPostPollItemsLayout);
        changeDecisionButton = (Button)findViewById(R.id.changeDecisionButton);
        progressBar = (ProgressBar)findViewById(R.id.pollProgressBar);
        apiClient = new a_2(AccountCache.token, AppConfig.appId);
    }

    public PollView(Context context) {
        this(context, null);
    }

    /**
     * poll must be non-null. Its b value becomes the question right away, while the note and rows
     * wait for the load.
     */
    public void setPoll(VkPoll poll, Long ownerId){
        this.poll = poll;
        this.ownerId = ownerId;
        questionText.setText(poll.b);
        PollLoadTask pollLoadTask = new PollLoadTask();
        // Passes poll.c and then poll.a, which PollLoadTask reads as pollId and then ownerId; both
        // must be boxed Long values or the casts there fail.
        pollLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poll.c, poll.a);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
    }

    /**
     * Its own poll field shadows PollView.poll, so everything in onPostExecute, including the
     * click handlers, uses the freshly loaded poll and not the one passed to setPoll.
     */
    class PollLoadTask extends AsyncTask{
        VkPoll poll;
        Boolean success = true;
        long pollId;
        long ownerId;

        @Override
        protected Void doInBackground(Object... params) {
            this.pollId = (Long) params[0];
            this.ownerId = (Long) params[1];
            Utils.logError("POLL " + String.valueOf(ownerId) + " " + String.valueOf(pollId) );
            try {
                // On any exception, success turns false and poll stays null, so onPostExecute
                // draws nothing and the rows stay empty.
                this.poll = PollView.this.apiClient.a(ownerId, pollId);
            } catch (Exception ex) {
                Utils.logError("Can't get poll. " + ex.getMessage());
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object voidParam) {
            super.onPostExecute(voidParam);
            try{
                if (success) {

                    String publicPoll = PollView.this.context.getResources().getString(R.string.publicPoll);
                    String anonymPoll = PollView.this.context.getResources().getString(R.string.anonymPoll);
                    String peopleVoted = PollView.this.context.getResources().getString(R.string.people_voted);
                    // The conditional covers the whole concatenation. When poll.g is true the note
                    // is only the anonymPoll string; otherwise it is publicPoll, a line break,
                    // poll.e and people_voted. With poll.e at 42, the second line reads 42
                    // followed by that string.
                    noteText.setText( poll.g ? anonymPoll : publicPoll+"\n"+poll.e+" "+peopleVoted );
                    // poll.f decides both whether the change-decision button shows and, in the
                    // loop below, whether rows show results or vote buttons.
                    if (poll.f) {
                        changeDecisionButton.setVisibility(VISIBLE);
                        changeDecisionButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VoteTask voteTask = new VoteTask();
                                // VoteTask receives poll.c, poll.a and poll.h, in that order.
                                voteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poll.c, poll.a, poll.h);
                            }
                        });
                    } else {
                        changeDecisionButton.setVisibility(GONE);
                    }
                    for (int i=0; i<poll.i.size(); i++){
                        // With a null parent, the row root's layout attributes in the XML are not
                        // applied; addView below supplies its layout parameters.
                        View view = View.inflate(context, R.layout.vote_item_view, null);
                        TextView voteTitle = (TextView)view.findViewById(R.id.title);
                        TextView votersCount = (TextView)view.findViewById(R.id.votersCount);
                        TextView percentage= (TextView)view.findViewById(R.id.percentage);
                        // This local shadows the progressBar field for the rest of the loop body;
                        // it is the row's own bar.
                        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
                        RoundedButton voteButton = (RoundedButton)view.findViewById(R.id.voteButton);
                        voteTitle.setText(poll.i.get(i).c);
                        if (poll.f) {
                            votersCount.setText(String.valueOf(poll.i.get(i).b)+" "+peopleVoted);
                            percentage.setText(String.valueOf(poll.i.get(i).d)+"%");
                            progressBar.setProgress(poll.i.get(i).d);
                            // A final copy of i lets the click listener find this row's answer
                            // later.
                            final int value = i;
                            // A row opens the voters list only when its answer has a positive b
                            // value and poll.g is false.
                            if (poll.i.get(value).b > 0 && !poll.g) {
                                view.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent;
                                        // Tablets open the voters screen in FloatingActivity,
                                        // other devices in MainFragmentActivity, both with
                                        // fragment 77.
                                        if (Utils.isTablet()) {
                                            intent = new Intent(context, FloatingActivity.class);
                                        } else {
                                            intent = new Intent(context, MainFragmentActivity.class);
                                        }
                                        intent.putExtra("fragment", 77);
                                        intent.putExtra("uid", PollView.this.ownerId);
                                        intent.putExtra("poll_id", PollLoadTask.this.ownerId);
                                        intent.putExtra("answer_id", poll.i.get(value).a);
                                        intent.putExtra("LOAD_POLL_VOTERS", true);
                                        context.startActivity(intent);
                                    }
                                });
                            }
                            // The row whose a value equals poll.h gets a bold title.
                            if (poll.h == poll.i.get(i).a){
                                voteTitle.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                        } else {
                            votersCount.setVisibility(GONE);
                            percentage.setVisibility(GONE);
                            progressBar.setVisibility(GONE);
                            // With poll.f false, the row hides its results and offers its own vote
                            // button instead.
                            voteButton.setVisibility(VISIBLE);
                            final int value = i;
                            voteButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VoteExtendedTask voteExtendedTask = new VoteExtendedTask();
                                    // VoteExtendedTask receives poll.c, poll.a and this row's a
                                    // value, in that order.
                                    voteExtendedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poll.c, poll.a, poll.i.get(value).a);
                                }
                            });
                        }
                        // Rows are added in the same order as poll.i.
                        itemsLayout.addView(view);
                    }
                    // Outside the loop this name refers to the view's own spinner again, so the
                    // spinner is hidden only after all rows are added.
                    progressBar.setVisibility(GONE);
                }
            }catch(Exception e){
                // Any exception while drawing is only logged, so rows added before it stay on
                // screen and the spinner may stay visible.
                Utils.logDebugLine("lol "+ e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here keeps a reload from stacking a second set of rows under the first.
            itemsLayout.removeAllViews();
            progressBar.setVisibility(VISIBLE);
        }
    }
    /**
     * Reads its parameters in the order answerId, ownerId, pollId, and reloads the poll whatever
     * the API returns, as onPreExecute cleared its rows.
     */
    class VoteExtendedTask extends AsyncTask{
        int result;
        Boolean success = true;
        long answerId;
        long ownerId;
        long pollId;

        @Override
        protected Void doInBackground(Object... params) {
            this.answerId = (Long) params[0];
            this.ownerId = (Long) params[1];
            this.pollId = (Long) params[2];
            try {
                // Five-argument form of apiClient.a, with the last two arguments null; an
                // exception is logged and sets success to false.
                this.result = PollView.this.apiClient.a(ownerId, pollId, answerId, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't add like. " + ex.getMessage());
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object voidParam) {
            super.onPostExecute(voidParam);
            try{
                PollLoadTask pollLoadTask = new PollLoadTask();
                // answerId and ownerId hold the first two values the vote click passed, poll.c and
                // poll.a, so the reload gets them in the same positions setPoll uses.
                pollLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, answerId, ownerId);
                progressBar.setVisibility(GONE);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemsLayout.removeAllViews();
            progressBar.setVisibility(VISIBLE);
            // The button stays hidden until the reload draws the poll again and finds its f flag
            // true.
            changeDecisionButton.setVisibility(GONE);
        }
    }
    /**
     * Follows the same flow as VoteExtendedTask but calls the three-argument apiClient.a; the
     * change-decision button starts it.
     */
    class VoteTask extends AsyncTask{
        int result;
        Boolean success = true;
        long answerId;
        long ownerId;
        long pollId;

        @Override
        protected Void doInBackground(Object... params) {
            this.answerId = (Long) params[0];
            this.ownerId = (Long) params[1];
            this.pollId = (Long) params[2];
            try {
                this.result = PollView.this.apiClient.a(ownerId, pollId, answerId);
            } catch (Exception ex) {
                Utils.logError("Can't add like. " + ex.getMessage());
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object voidParam) {
            super.onPostExecute(voidParam);
            try{
                PollLoadTask pollLoadTask = new PollLoadTask();
                // Reloads with the first two values the click passed, just as VoteExtendedTask
                // does.
                pollLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, answerId, ownerId);
                progressBar.setVisibility(GONE);
            }catch(Exception e){
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemsLayout.removeAllViews();
            progressBar.setVisibility(VISIBLE);
            changeDecisionButton.setVisibility(GONE);
        }
    }

}
