/*
 * Robolectric tests of the search screen, code 10. Each test opens MainFragmentActivity on that
 * code and reads the SearchFragment it hosts. It types a query into one pager page and taps the
 * search button, then turns the main looper until that page's adapter or progress bar shows the
 * background request is done. Page indices 0 to 4 lead to the people, groups, music, videos and
 * news pages, as the waits on each page's fragment show. Sign-in and preferences live in static
 * fields that the set-up fills again before each test.
 */
package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Adapter;

import com.perm.kate.api.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E10 search people with filters, groups, music, videos and news (SearchFragment, code 10). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void signedIn() throws Exception {
        // The servers come first, because signIn asks the API server for the token of user 1.
        Screens.startServers();
        Screens.signIn(1);
        // This runs after signIn, so the static AppPreferences fields are filled with the account
        // in place before any screen reads them.
        AppPreferences.loadPreferences();
    }

    /** Opens the search screen as the side menu does. */
    static SearchFragment search() throws Exception {
        // The intent carries the extra "fragment" = 10, which is how MainFragmentActivity is told
        // which fragment to show.
        Intent intent = Screens.screen(10);
        final MainFragmentActivity host;
        // Holding the store's monitor while the screen is set up blocks any other code that locks
        // the store until setup returns.
        synchronized (standin.api.ApiServer.instance().store) {
            host = (MainFragmentActivity) Screens.open(intent);
        }
        // The cast assumes code 10 always puts a SearchFragment in currentFragment. Any other
        // fragment throws a ClassCastException here.
        return (SearchFragment) host.currentFragment;
    }

    /** Types the query and taps the search button on the page of the index. */
    static void find(SearchFragment search, int page, String query) {
        // The page is selected before the tap, so the search button runs the search of that page's
        // fragment.
        search.viewPager.setCurrentItem(page);
        search.searchEditText.setText(query);
        search.searchButton.performClick();
    }

    @Test
    public void peopleAreFoundByNameAndFilters() throws Exception {
        final SearchFragment search = search();
        // The filter is set before find, so it is part of the request that the tap sends.
        search.peopleFragment.femaleRadio.setChecked(true);
        find(search, 0, "a");
        // The adapter is null until the first result arrives, so the null check stops the count
        // call from throwing while the test polls.
        Screens.waitFor(() -> search.peopleFragment.peopleAdapter != null && search.peopleFragment.peopleAdapter.getCount() > 0);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < search.peopleFragment.peopleAdapter.getCount(); i++)
            names.append(search.peopleFragment.peopleAdapter.getItem(i).c).append(' ');
        // The order is exact, and each name is followed by the space from the loop, so the last
        // name also ends with one.
        assertEquals("Anna Clara Eva ", names.toString());
    }

    @Test
    public void peopleAreFoundByTheAgeTheyPick() throws Exception {
        final SearchFragment search = search();
        // The age is counted from today, so the test still holds in later years. Period.getYears
        // counts whole years only, so before the birthday in the current year the count is one
        // lower.
        String age = String.valueOf(java.time.Period.between(java.time.LocalDate.of(1990, 3, 12), java.time.LocalDate.now()).getYears());
        // Matching on a leading space keeps an age of 5 from matching an entry ending in "25".
        // There is no break, so the last matching entry wins, and both spinners get the same
        // index.
        for (int i = 0; i < search.peopleFragment.ageFromSpinner.getCount(); i++)
            if (search.peopleFragment.ageFromSpinner.getItemAtPosition(i).toString().endsWith(" " + age)) {
                search.peopleFragment.ageFromSpinner.setSelection(i);  // "from" and "to" Anna's age (born 12.3.1990)
                search.peopleFragment.ageToSpinner.setSelection(i);
            }
        find(search, 0, "a");
        // The test waits for the progress bar rather than a count, because it expects exactly one
        // row and a count check could pass before the request is done.
        Screens.waitFor(() -> search.peopleFragment.progressBar.getVisibility() == android.view.View.GONE);
        assertEquals(1, search.peopleFragment.peopleAdapter.getCount());
        assertEquals("Anna", search.peopleFragment.peopleAdapter.getItem(0).c);
    }

    @Test
    public void groupsMusicVideosAndNewsAreFoundOnTheirTabs() throws Exception {
        final SearchFragment search = search();
        // Each search is awaited before the next page's search starts, so only one request is in
        // flight at a time.
        find(search, 1, "chess");
        Screens.waitFor(() -> search.groupsFragment.groupAdapter != null && search.groupsFragment.groupAdapter.getCount() == 1);
        find(search, 2, "lanterns");
        Screens.waitFor(() -> search.musicFragment.audioAdapter != null && search.musicFragment.audioAdapter.getCount() > 0);
        find(search, 3, "berlin");
        Screens.waitFor(() -> search.videosFragment.videoAdapter != null && search.videosFragment.videoAdapter.getCount() == 1);
        find(search, 4, "snow");
        Screens.waitFor(() -> search.newsfeedFragment.newsfeedAdapter != null && search.newsfeedFragment.newsfeedAdapter.getCount() == 1);
    }

    @Test
    public void aVideoOrPostSearchWithoutConnectionStopsItsProgress() throws Exception {
        final SearchFragment search = search();
        // The server is stopped before the searches, so both requests fail. The waits pass only if
        // the failure path hides each page's own progress bar.
        standin.api.ApiServer.instance().stop();
        find(search, 3, "berlin");
        Screens.waitFor(() -> search.videosFragment.progressBar.getVisibility() == android.view.View.GONE);
        find(search, 4, "snow");
        Screens.waitFor(() -> search.newsfeedFragment.progressBar.getVisibility() == android.view.View.GONE);
    }

    @Test
    public void peopleAreFoundAfterTheScreenTurns() throws Exception {
        org.robolectric.android.controller.ActivityController<MainFragmentActivity> turned =
                org.robolectric.Robolectric.buildActivity(MainFragmentActivity.class, Screens.screen(10)).setup();
        // recreate builds a new activity instance. That is why the fragment is looked up again in
        // the new fragment manager instead of being kept from before.
        turned.recreate();  // the phone is turned
        final SearchFragment search = (SearchFragment) turned.get().getSupportFragmentManager().findFragmentById(R.id.mainfrag);
        // The click goes through the recreated activity's views, so it reaches the radio button
        // that is on screen after recreation.
        turned.get().findViewById(R.id.female_radio).performClick();
        find(search, 0, "a");
        // The list's parent is the shown page. The progress bar is checked at once, before any
        // looper turn can finish the search.
        android.view.View page = (android.view.View) turned.get().findViewById(R.id.lvContacts).getParent();
        assertTrue(page.findViewById(R.id.progressBar).getVisibility() == android.view.View.VISIBLE);  // the page shown searches
        Screens.waitFor(() -> ((android.widget.ListView) turned.get().findViewById(R.id.lvContacts)).getAdapter().getCount() > 0
                && turned.get().findViewById(R.id.lvContacts).isShown());
        // Screens.text ends each view's text with '\n', so this matches a whole line rather than
        // part of a longer text.
        assertTrue(Screens.text(turned.get()).contains("Anna Berg\n"));
        assertTrue(Screens.text(turned.get()).contains("Eva Fors\n"));
    }
}
