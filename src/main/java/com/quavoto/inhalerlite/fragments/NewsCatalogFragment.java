/*
 * Shows catalog entries in a grid backed by a static list that every instance shares. A request
 * built from the cached account token and app id fills the list through callbacks: they toggle the
 * refresh spinner, read the "response" array, sort it and refresh the adapter. Loading happens on
 * view creation only while the list is empty, and again on swipe-to-refresh. Tapping an entry
 * opens MainFragmentActivity with its fields as extras. After the view exists, a broadcast
 * carrying a random window id is sent and a receiver finishes this activity when another id
 * arrives, so older catalog windows close.
 */
package com.quavoto.inhalerlite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.VolleyError;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.AwesomeActivity;
import com.quavoto.inhalerlite.ContactsAdapter;
import com.quavoto.inhalerlite.TabScrollHelper;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.views.SnackBar;
import com.perm.kate.api.a_2;
import com.perm.kate.api.at;
import com.perm.kate.api.h;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsCatalogFragment extends Fragment {

    public GridView gridView;
    public ContactsAdapter adapter;
    SwipeRefreshLayout refreshLayout;

    SnackBar snackBar;

    /**
     * Static, so entries outlive fragment recreation; the adapter wraps this same list, so
     * clearing and refilling it shows up in the grid after notifyDataSetChanged.
     */
    public static ArrayList<h> articles = new ArrayList<h>();

    /**
     * Set to a random value in -90000..90000 in onViewCreated and compared against the id in each
     * received broadcast.
     */
    public int windowId;
    BroadcastReceiver receiver;
    /**
     * Allows one repeat request after a short reply; reset once a reply is accepted, so a later
     * short reply may retry again.
     */
    boolean retried;

    public void loadArticles() {
        // Of the callbacks, a() turns the spinner on and b() turns it off; the VolleyError
        // overload does nothing, so a failed request leaves the list as it was.
        new a_2(AccountCache.token, AppConfig.appId).n().a(new at() {
            @Override
            public void a(VolleyError error) {

            }

            @Override
            public void a() {
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void b() {
                refreshLayout.setRefreshing(false);
            }
            @Override
            public void a(JSONObject obj) {
                try {
                    // A missing or non-array "response" key throws before the list is cleared; the
                    // catch logs it and the grid keeps its old entries.
                    JSONArray response = obj.getJSONArray("response");
                    if (response != null) {
                        // Too few categories returned: request again
                        if (response.length() < 5 && !retried) {
                            // Asks again once if fewer than five entries come back. Meanwhile the list
                            // and grid keep their previous contents.
                            retried = true;
                            // With retried now true, the second reply is accepted even if short: 3
                            // entries, retry, 3 again, and the else branch shows those 3.
                            loadArticles();
                        } else {
                            // The list is cleared only once a full response, or a second short one, has arrived.
                            retried = false;
                            articles.clear();
                            for (int i = 0; i < response.length(); i++) {
                                // If one element fails to parse, the loop stops with the entries
                                // added so far and the adapter is not notified.
                                h article = h.a(response.getJSONObject(i));
                                articles.add(article);

                                // Sorting after every add keeps the list ordered by field b
                                // ignoring case, e.g. "beta", "Alpha" becomes "Alpha", "beta".
                                Collections.sort(articles, new Comparator() {
                                    public int a(h h1, h h2) {
                                        return h1.b.compareToIgnoreCase(h2.b);
                                    }

                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return a((h) o1, (h) o2);
                                    }

                                });
                            }                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    Utils.logError("Error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_view_page, null);

        gridView = (GridView) view.findViewById(R.id.lvContacts);
        snackBar = (SnackBar) view.findViewById(R.id.snack_bar);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                loadArticles();
            }
        });
        refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);

        final int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        // The spinner settles 1.5 action bar heights from the top, e.g. a 56px bar gives 84px, so
        // it shows below the toolbar.
        refreshLayout.setProgressViewOffset(false, 0, (int) (actionBarHeight * 1.5));
        ViewTreeObserver vto = refreshLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself on the first layout pass and does nothing else.
                refreshLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        ((AwesomeActivity) getActivity()).setBusy(true);
        ((AwesomeActivity) getActivity()).getToolbar().setTitle(getString(R.string.news_catalog));

        // Top padding of one action bar height with clipToPadding off lets the first row start
        // below the toolbar yet scroll under it.
        gridView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.actionbar_size), 0, 0);
        gridView.setHorizontalSpacing(Utils.dpToPx(2.0F));
        gridView.setVerticalSpacing(Utils.dpToPx(2.0F));
        gridView.setClipToPadding(false);
        gridView.setNumColumns(getResources().getInteger(R.integer.catalog_col_num));

        final TabScrollHelper listHeaderSlider = new TabScrollHelper(null, actionBarHeight);
        listHeaderSlider.attachListView(gridView, refreshLayout, true, actionBarHeight);
        listHeaderSlider.addHeader(((AwesomeActivity) getActivity()).getContainer(), false, null);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                h article = adapter.getItem(pos);
                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                // Fragment code 53 with "force" true; the snackbar's resume action sends the same
                // code with "force" false and no entry id.
                intent.putExtra("fragment", 53);
                intent.putExtra("id", article.e);
                intent.putExtra("title", article.b);
                intent.putExtra("color", article.g);
                intent.putExtra("force", true);
                intent.putExtra("lit", article.d);
                startActivity(intent);
            }
        });

        // A new adapter over the static list; when entries remain from earlier, no request is made
        // and they show at once.
        adapter = new ContactsAdapter(getActivity(), articles);
        gridView.setAdapter(adapter);
        if (NewsCatalogFragment.articles.size() == 0) {
            loadArticles();
        }
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver set up in onViewCreated; needs the fragment to still be
        // attached to its activity.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        windowId = Utils.randomInt(-90000, 90000);
        // Drops a receiver left from an earlier view creation so two are never registered for one
        // fragment.
        if (receiver != null) getActivity().unregisterReceiver(receiver);
        // Closes this window when another catalog window announces itself
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This window's own broadcast also arrives here but carries the matching id, so it
                // is ignored.
                if (intent.getIntExtra("window_id", 0) != windowId) getActivity().finish();
            }
        };

        IntentFilter iFilter = new IntentFilter("com.quavoto.inhaler.receiver.catalog.categories");
        getActivity().registerReceiver(receiver, iFilter);
        Intent intent = new Intent("com.quavoto.inhaler.receiver.catalog.categories");
        intent.putExtra("window_id", windowId);
        getActivity().sendBroadcast(intent);
        // The resume prompt appears only when CatalogFeedFragment holds a positive feed id and
        // cached items.
        if (CatalogFeedFragment.feedId > 0 && CatalogFeedFragment.items.size() > 0) {
            snackBar.setMessage(getString(R.string.continue_reading_feed), getString(R.string.continue_t), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 53);
                    intent.putExtra("force", false);
                    startActivity(intent);
                    snackBar.showFor(500, null);
                }
            });
            snackBar.slideIn(SnackBar.displayDuration, new SnackBar.SnackBarListener() {
                @Override
                public void onAction() {

                }

                @Override
                public void onDismissed() {

                }
            });
        }
    }
}
