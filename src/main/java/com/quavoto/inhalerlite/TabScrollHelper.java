/*
 * Moves a shared collapsing header and its companion header views as one of several tabbed lists
 * scrolls. Each attachListView call adds a list and its ListScrollState at the same index of two
 * parallel lists and installs a scroll listener. Only the list whose tab index equals currentIndex
 * moves headers. Changes in the first child's top shift headerTranslation within the range
 * -headerHeight to 0, and syncHeaders applies that value to every header. When scrolling stops,
 * completeScrolling snaps the headers fully in or out through animateToState. setCurrentIndex
 * re-reads the newly shown list's position and animates headerView to match.
 */
package com.quavoto.inhalerlite;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class TabScrollHelper {

    /**
     * Same index as scrollStates: entry i of each belongs to the same attached list.
     */
    ArrayList<AbsListView> listViews;
    ArrayList<ListScrollState> scrollStates;
    private int currentIndex;
    private int activeIndex;
    /**
     * Shared translation for all headers, kept between -headerHeight (fully collapsed) and 0
     * (fully shown).
     */
    private float headerTranslation;
    private int headerOffset;
    private float headerElevation;
    private int headerHeight;
    /**
     * Set by setCurrentIndex so that the onScroll caused by its padding or selection changes does
     * not move the headers. It is cleared at the end of every onScroll.
     */
    private boolean skipNextScroll;
    private float scaleFactor;
    private View headerView;
    private boolean animating;
    /**
     * False while completeScrolling runs, which also makes onScroll skip its header work during
     * that time.
     */
    private boolean completionAllowed;
    private boolean useElevation;
    /**
     * False while an animateToState animation runs. It blocks new animateToState calls, and the
     * onScroll step that parks headerView.
     */
    private boolean animationDone;

    ArrayList<HeaderHolder> headers = new ArrayList<>();

    /**
     * Paused during touch scrolls and flings and resumed when a list goes idle, for lists attached
     * with sync true.
     */
    private ImageLoader scrollSync;

    public TabScrollHelper(View headerView, int headerHeight) {
        listViews = new ArrayList<>();
        activeIndex = -1;
        scaleFactor = 1.4f;
        scrollStates = new ArrayList<>();
        headerTranslation = 0.f;
        headerElevation = 0.f;
        scrollSync = ImageLoader.getInstance();
        animating = false;
        skipNextScroll = false;
        currentIndex = 0;
        headerOffset = 0;
        completionAllowed = true;
        animationDone = true;

        this.headerView = headerView;
        this.headerHeight = headerHeight;
        // setElevation exists from API 21. On older platforms each header's fallback view is shown
        // or hidden instead.
        useElevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void setScaleFactor(float scale) {
        scaleFactor = scale;
    }

    /**
     * Only the first state whose tab index matches is handled; the loop then breaks.
     */
    public void setCurrentIndex(final int index) {
        currentIndex = index;
        skipNextScroll = true;
        int count = scrollStates.size();
        for (int i = 0; i < count; i++) {
            final ListScrollState state = scrollStates.get(i);
            if (state.getTabIndex() != index) {
                continue;
            }
            final AbsListView listView = listViews.get(i);
            int firstVisible = listView.getFirstVisiblePosition();
            state.setLastFirstItem(firstVisible);
            state.setFirstVisiblePosition(firstVisible);
            if (listView.getChildCount() > 0) {
                View firstChild = listView.getChildAt(0);
                int firstChildTop = firstChild.getTop();
                state.setFirstChildTop(firstChildTop);
                int firstItem = listView.getFirstVisiblePosition();
                // Overwrites the adapter position stored above with the pixel top, the same value
                // onScroll keeps in this field.
                state.setFirstVisiblePosition(firstChildTop);
                if (firstItem == 0) {
                    int paddingTop = state.getStartOffset();
                    // Header partly or fully collapsed while the new list is at its first item.
                    if (headerTranslation < 0) {
                        ListAdapter adapter = listView.getAdapter();
                        // The padding is reduced only if the list can still scroll (items past the
                        // last visible one) or its first child lies within headerHeight of the
                        // top. Otherwise the header is brought back to fully shown.
                        if (adapter != null && (adapter.getCount() - 1 > listView.getLastVisiblePosition()
                                || firstChildTop <= headerHeight) && adapter.getCount() != 0) {
                            // Example: a start offset of 300 with headerHeight 100 gives padding
                            // 200, so content starts under the shrunken header.
                            paddingTop = state.getStartOffset() - headerHeight;
                            if (listView.getPaddingTop() != paddingTop)
                                listView.setPadding(listView.getPaddingLeft(), paddingTop, listView.getPaddingRight(), listView.getPaddingBottom());
                        } else {
                            animateToState(0);
                            state.setTranslation(0);
                            listView.setPadding(listView.getPaddingLeft(), paddingTop = state.getStartOffset(), listView.getPaddingRight(), listView.getPaddingBottom());
                        }
                    } else {
                        if (listView.getPaddingTop() != state.getStartOffset())
                            listView.setPadding(listView.getPaddingLeft(), state.getStartOffset(), listView.getPaddingRight(), listView.getPaddingBottom());
                    }
                    // setSelection(0) moves the first row to the new padding when it is not
                    // already there.
                    if (firstChild.getTop() != paddingTop)
                        listView.setSelection(0);
                    // Padding 200 against a start offset of 300, at scale 1.4, gives a translation
                    // of about -71.4.
                    state.setTranslation(toTranslation(state, paddingTop));
                } else {
                    // Away from the first item, full padding is restored and headerView is hidden
                    // upward by its whole height.
                    listView.setPadding(listView.getPaddingLeft(), state.getStartOffset(), listView.getPaddingRight(), listView.getPaddingBottom());
                    if (headerView != null) {
                        state.setTranslation(-headerView.getHeight());
                    }
                }
            }
            // Applies only to headerView; the other headers keep their current translation.
            animateHeaderTo(state.getTranslation());
            break;
        }
    }

    /**
     * Dividing by scaleFactor moves the header more slowly than the list. A top of 160 with a
     * start offset of 300, at 1.4, gives -100.
     */
    private float toTranslation(ListScrollState state, int firstChildTop) {
        return (firstChildTop - state.getStartOffset()) / scaleFactor;
    }

    public void addHeader(View header, boolean shouldElevate, View fallback) {
        addHeader(header, shouldElevate, fallback, false, false);
    }

    public void addHeader(View header, boolean shouldElevate, View fallback, boolean scrollWithList, boolean reverse) {
        HeaderHolder holder = new HeaderHolder(header);
        holder.setElevated(shouldElevate);
        holder.setFallbackView(fallback);
        // An elevation shadow follows the view's background outline, so an elevated header needs a
        // background to cast one.
        if (useElevation && shouldElevate) {
            header.setBackgroundColor(Color.WHITE);
        }
        holder.setFollowScroll(scrollWithList);
        headers.add(holder);
    }

    /**
     * The shorter overloads pass tab index 0, no callback, no floating item and height 0.
     */
    public void attachListView(AbsListView listView, final SwipeRefreshLayout refreshLayout, final boolean sync, final int offset) {
        attachListView(listView, refreshLayout, sync, offset, 0, null);
    }

    public void attachListView(AbsListView listView, final SwipeRefreshLayout refreshLayout, final boolean sync, final int offset, final int tabIndex) {
        attachListView(listView, refreshLayout, sync, offset, tabIndex, null);
    }

    public void attachListView(AbsListView listView, final SwipeRefreshLayout refreshLayout, final boolean sync, final int offset, final int tabIndex,
                               final ScrollCallback callback) {
        attachListView(listView, refreshLayout, sync, offset, tabIndex, callback, null);
    }

    public void attachListView(AbsListView listView, final SwipeRefreshLayout refreshLayout, final boolean sync, final int offset, final int tabIndex,
                               final ScrollCallback callback, final View header) {
        attachListView(listView, refreshLayout, sync, offset, tabIndex, callback, header, 0);
    }

    public void attachListView(final AbsListView listView, final SwipeRefreshLayout refreshLayout, final boolean sync, final int offset, final int tabIndex,
                               final ScrollCallback callback, final View header, final int height) {
        if (listView != null) {
            // Taken before the add, so it is this list's index in both listViews and scrollStates.
            final int listIndex = listViews.size();
            listViews.add(listView);
            final ListScrollState state = new ListScrollState(offset);
            state.setTabIndex(tabIndex);
            state.setHeaderHeight(height);
            scrollStates.add(state);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    // The caller's callback runs before the helper's own handling of each event.
                    if (callback != null) callback.onScrollStateChanged(absListView, i);
                    state.setScrollState(i);
                    try {
                        switch (i) {
                            case SCROLL_STATE_IDLE:
                                if (sync) scrollSync.resume();
                                int firstVisible = listView.getFirstVisiblePosition();
                                // threshold stores the position at rest. The floating-item logic
                                // in onScroll compares later positions against it.
                                state.setThreshold(firstVisible);
                                if (currentIndex == state.getTabIndex()) {
                                    state.setLastFirstItem(firstVisible);
                                    if (listView.getChildCount() > 0) {
                                        int firstChildTop = listView.getChildAt(0).getTop();
                                        state.setFirstChildTop(firstChildTop);
                                        state.setTopThreshold(firstChildTop);
                                    }
                                    // Only the visible tab snaps the headers when it stops.
                                    completeScrolling(listIndex);
                                }
                                break;

                            case SCROLL_STATE_TOUCH_SCROLL:
                                // Undoes the reduced padding from setCurrentIndex as soon as the
                                // user touches the list.
                                if (listView.getPaddingTop() != state.getStartOffset())
                                    listView.setPadding(listView.getPaddingLeft(), state.getStartOffset(), listView.getPaddingRight(), listView.getPaddingBottom());
                                if (sync) scrollSync.pause();
                                break;

                            case SCROLL_STATE_FLING:
                                if (sync) scrollSync.pause();
                                break;
                        }
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (callback != null)
                        callback.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);

                    // With no children, the list counts as at rest at its start offset.
                    int top = listView == null || listView.getChildCount() == 0 ? state.getStartOffset() : listView.getChildAt(0).getTop();

                    if (refreshLayout != null) {
                        // Pull-to-refresh works only while the first child sits at or below the
                        // resting padding.
                        refreshLayout.setEnabled(top >= state.getStartOffset());
                    }

                    // Header tracking runs only for the visible tab, outside a tab switch and
                    // outside completeScrolling.
                    if (completionAllowed && currentIndex == state.getTabIndex() && !skipNextScroll && listView.getChildCount() > 0) {
                        // At the first item, headerView follows the list through toTranslation
                        // (parallax).
                        if (firstVisibleItem == 0) {
                            View firstChild = listView.getChildAt(0);
                            if (firstChild != null) {
                                if (headerView != null) {
                                    state.setTranslation(toTranslation(state, top));
                                    if (headerView.getTranslationY() != state.getTranslation())
                                        headerView.setTranslationY(state.getTranslation());
                                }

                                // Fully shown header: elevated headers drop to zero elevation, or
                                // hide their fallback view.
                                if (state.getTranslation() == 0) {
                                    int headersCount = headers.size();
                                    for (int index = 0; index < headersCount; index++) {
                                        HeaderHolder header = headers.get(index);
                                        if (header.isElevated()) {
                                            headerElevation = 0;

                                            if (useElevation) {
                                                if (header.getView().getElevation() != headerElevation)
                                                    header.getView().setElevation(headerElevation);
                                            } else if (header.getFallbackView() != null) {
                                                if (header.getFallbackView().getVisibility() != View.GONE)
                                                    header.getFallbackView().setVisibility(View.GONE);
                                            }

                                        }
                                    }
                                }
                            }
                        } else {
                            // Past the first item, headerView is parked above view by its height
                            // plus headerHeight, but only after any snap animation has finished.
                            if (headerView != null && isAnimationDone()) {
                                state.setTranslation(-(float) (headerView.getHeight() + headerHeight));
                                if (headerView.getTranslationY() != state.getTranslation())
                                    headerView.setTranslationY(state.getTranslation());
                            }
                        }

                        activeIndex = listIndex;
                        // The first child's pixel top for this event; offsetChange compares it
                        // with the previous event's top.
                        state.setFirstVisiblePosition(top);

                        if (firstVisibleItem == state.getLastFirstItem()) {
                            // Same first item as the last event, so the difference in its top is
                            // the distance scrolled.
                            int offsetChange = state.getFirstVisiblePosition() - state.getFirstChildTop();

                            // Near the top of the first item, the headers stay where they are.
                            if (firstVisibleItem == 0 && top > state.getStartOffset() - height) {
                            } else {
                                // Example: the previous top is 40 and the current one 25, so
                                // offsetChange is -15. With headerTranslation at -30, the new
                                // value is -45, then clamped to -headerHeight..0.
                                float newTranslation = headerTranslation + offsetChange;

                                if (newTranslation > 0)
                                    newTranslation = 0;
                                else if (newTranslation < -headerHeight)
                                    newTranslation = -headerHeight;

                                // Keeps the header fully collapsed when the first item rests
                                // exactly at the reduced padding set by setCurrentIndex.
                                if (firstVisibleItem == 0 && top >= 0 && headerTranslation == -headerHeight && top == state.getStartOffset() - headerHeight) {
                                    newTranslation = headerTranslation;
                                }

                                if (newTranslation != headerTranslation) {
                                    headerTranslation = newTranslation;
                                    syncHeaders(state);
                                }
                            }

                            state.setFirstChildTop(state.getFirstVisiblePosition());

                        } else {
                            // A different first item has an unrelated top, so this event only
                            // resets the baseline and the headers do not move.
                            int delta = Math.abs(firstVisibleItem - state.getLastFirstItem());
                            if (delta > 1) {
                            }
                            state.setLastFirstItem(firstVisibleItem);
                            state.setFirstChildTop(top);
                        }

                        // The floating view goes to headerOffset or to twice its height, depending
                        // on how far the list is from the idle position.
                        if (header != null) {
                            if (firstVisibleItem <= state.getThreshold()) {
                                // At or before the idle position, the view goes to headerOffset
                                // only while scrolling with the first child moving down. It goes
                                // to twice its height when the top falls below topThreshold at
                                // that same position.
                                if (state.getScrollState() == SCROLL_STATE_IDLE || top <= state.getTopThreshold()) {
                                    if (firstVisibleItem == state.getThreshold() && top < state.getTopThreshold()) {
                                        animateItem(false, header, state);
                                    }
                                } else {
                                    animateItem(true, header, state);
                                }
                            } else {
                                animateItem(false, header, state);
                            }
                            // Saved as the previous top for the next event's comparison.
                            state.setTopThreshold(top);
                        }
                    }
                    skipNextScroll = false;
                }
            });
        }
    }

    private void animateItem(boolean animateOut, final View view, final ListScrollState state) {
        // A running animation is never replaced, so repeated scroll events cannot stack animations
        // on one view.
        if (!state.isAnimating()) {
            // A true flag targets headerOffset; a false flag targets twice the view's height, from
            // computeOffset.
            int offset = animateOut ? headerOffset + 0 : state.computeOffset(view);

            if (offset != view.getTranslationY()) {
                state.setAnimating(true);
                view.animate().translationY(offset).setDuration(220).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        state.setAnimating(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        state.setAnimating(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        }
    }

    public void setHeaderOffset(int offset) {
        headerOffset = offset;
    }

    private boolean isAnimationDone() {
        return animationDone;
    }

    /**
     * Skipped while a previous headerView animation runs or when headerView is already at the
     * target.
     */
    private void animateHeaderTo(float translation) {
        if (headerView != null && !animating && headerView.getTranslationY() != translation) {
            headerView.animate().translationY(translation).setInterpolator(new LinearInterpolator())
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }).start();
        }
    }

    /**
     * Returns at once if the header is already at the target or a previous snap is still running.
     */
    void animateToState(int state) {
        if (state == headerTranslation || !isAnimationDone()) {
            return;
        }
        Utils.logError("ANIMATE TO STATE");
        // Set before the animations start, so onScroll's arithmetic already uses the target value.
        headerTranslation = state;
        float headerTranslation2 = headerTranslation;

        int headersCount = headers.size();
        for (int index = 0; index < headersCount; index++) {
            final HeaderHolder header = headers.get(index);
            header.getView().animate().translationY(header.isFollowScroll() ? headerTranslation2 : headerTranslation)
                    .setInterpolator(new LinearInterpolator())
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {
                            header.setAnimating(true);
                            // animationDone is shared: every header's start clears it and every
                            // header's end sets it again.
                            animationDone = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            header.setAnimating(false);
                            Utils.logError("ANIMATION COMPLETE");
                            animationDone = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            header.setAnimating(false);
                            animationDone = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }).start();

            // Elevation keeps whatever headerElevation was last set; the fallback view is hidden
            // exactly when that value is 0.
            if (header.isElevated()) {
                if (useElevation) {
                    if (header.getView().getElevation() != headerElevation)
                        header.getView().setElevation(headerElevation);
                } else if (header.getFallbackView() != null) {
                    int visibility = headerElevation == 0 ? View.GONE : View.VISIBLE;
                    if (header.getFallbackView().getVisibility() != visibility)
                        header.getFallbackView().setVisibility(visibility);
                }
            }

        }
    }

    private void syncHeaders(ListScrollState state) {
        int headersCount = headers.size();

        for (int index = 0; index < headersCount; index++) {
            HeaderHolder header = headers.get(index);
            if (header.isElevated()) {
                // Raised to 7 only when the headers reach full collapse.
                if (headerTranslation == -headerHeight || state.getTranslation() == -headerHeight) {
                    headerElevation = 7.0f;

                    if (useElevation) {
                        if (header.getView().getElevation() != headerElevation)
                            header.getView().setElevation(headerElevation);
                    } else if (header.getFallbackView() != null) {
                        if (header.getFallbackView().getVisibility() != View.VISIBLE)
                            header.getFallbackView().setVisibility(View.VISIBLE);
                    }
                }
            }

            if (header.getView().getTranslationY() != headerTranslation) {
                Utils.logError("Setting translationY: " + String.valueOf(headerTranslation));
                // Cancels a running snap animation so it cannot overwrite the translation set
                // directly here.
                if (header.isAnimating())
                    header.getView().animate().cancel();
                header.getView().setTranslationY(headerTranslation);

            }
        }
    }

    /**
     * Not reentrant: completionAllowed blocks nested calls and, until it is restored, blocks
     * onScroll's header work.
     */
    private void completeScrolling(final int index) {
        if (!completionAllowed)
            return;
        try {
            completionAllowed = false;
            final AbsListView listView = listViews.get(index);
            int firstCell = listView.getFirstVisiblePosition();

            // At the first item, any partial collapse is undone by showing the header fully.
            if (firstCell == 0) {
                if (headerTranslation > -headerHeight) {
                    animateToState(0);
                }
            } else {
                // Integer half: with headerHeight 100, a translation of -40 snaps to 0 and -60
                // snaps to -100.
                int minOffset = headerHeight / 2;
                if (headerTranslation > -minOffset) {
                    animateToState(0);
                } else {
                    animateToState(-headerHeight);
                }
            }

            completionAllowed = true;
            Utils.logError("completeViewsScrolling complete");
        } catch (Exception ex) {
            Utils.logError("completeViewsScrolling failed: " + ex.getMessage());
        }
    }
}
