/*
 * Builds a panel that takes the soft keyboard's place for a given EditText, with emoji pages and
 * sticker packs. The constructor inflates the layout and creates five EmojiPageFragment pages,
 * each holding a reference back to this view. It wires them into a ViewPager and tab strip,
 * restores the last page from preferences, adds a thumbnail for each cached sticker set whose a()
 * is 1, and starts with no pack selected. Tapping a thumbnail runs selectPack, which either shows
 * a download prompt that starts UploaderService or binds StickerGridAdapter to the local files.
 * Recently used emoji are kept in recentEmojis, updated by addRecentEmoji and saved to preferences
 * by hide().
 */
package com.quavoto.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.UploaderService;
import com.quavoto.inhalerlite.Utils;
import com.perm.kate.api.ap;
import com.perm.kate.api.av;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class EmojiKeyboard extends RelativeLayout {
    private ViewPager pager;
    public EditText inputField;
    private FragmentManager fragmentManager;
    private StickerPagerAdapter pagerAdapter;
    private EmojiPageFragment firstFragment;
    private PagerSlidingTabStrip tabStrip;
    private SharedPreferences preferences;
    private int currentPage;
    private int backgroundColor;
    private int selectedColor;
    private int transparentColor;
    private ImageButton backspaceButton;
    /**
     * Kept most recent first and capped at maxRecentEmojis by addRecentEmoji; stored in
     * preferences as one comma-joined string.
     */
    public ArrayList<String> recentEmojis;
    private StickerGridAdapter stickersAdapter;
    private Context context;
    private final int maxRecentEmojis = 30;
    private GridView stickersGrid;
    private ImageView smileToggle;
    /**
     * The same -1 that selectPack treats as no sticker pack, hiding both the sticker grid and the
     * download prompt.
     */
    private final int unselectedPack = -1;
    private RoundedButton downloadButton;
    private final int keyboardHeight = Utils.dpToPx(250.0F);
    private LinearLayout downloadLayout;
    private ImageView downloadImage;
    private TextView downloadText;
    /**
     * Holds the value last passed to selectPack; selectPackById acts only when asked for this same
     * value.
     */
    private int selectedPack = -1;

    LinearLayout switchers;
    private boolean switchersVisible = false;

    /**
     * fragmentManager is handed to the pager adapter and inputField receives backspace key events;
     * switchersVisible only decides whether the switcher_layout scroll view is shown or gone.
     */
    public EmojiKeyboard(Context context, FragmentManager fragmentManager, EditText inputField, boolean switchersVisible) {
        super(context);
        View.inflate(
                context,
                R.layout.emoji_keyboard,
                this
        );
        this.context = context;
        this.inputField = inputField;

        pager = (ViewPager) findViewById(R.id.pager);
        this.fragmentManager = fragmentManager;
        backspaceButton = (ImageButton) findViewById(R.id.backspace);
        stickersGrid = (GridView) findViewById(R.id.gridView);
        smileToggle = (ImageView) findViewById(R.id.smileToggle);
        // Tagged with -1 so it carries the same tag value that selectPack(-1, null) compares
        // against.
        smileToggle.setTag(-1);
        downloadButton = (RoundedButton) findViewById(R.id.download_button);
        downloadLayout = (LinearLayout) findViewById(R.id.download_layout);
        downloadImage = (ImageView) findViewById(R.id.download_image);
        downloadText = (TextView) findViewById(R.id.download_text_view);
        switchers = (LinearLayout) findViewById(R.id.switchers);
        HorizontalScrollView layout = (HorizontalScrollView) findViewById(R.id.switcher_layout);
        this.switchersVisible = switchersVisible;
        layout.setVisibility(this.switchersVisible ? View.VISIBLE : View.GONE);

        backspaceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an ACTION_DOWN for the delete key is dispatched, so the field's own key
                // handling performs the deletion.
                EmojiKeyboard.this.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
        if (recentEmojis == null) {
            recentEmojis = loadRecentEmojis();
        }
        // Each page gets its "type" in a Bundle and a direct keyboard reference; the first page is
        // also kept in firstFragment so addRecentEmoji can refresh its adapter.
        List<Fragment> fragments = new Vector<Fragment>();
        Bundle recentEmojisArgs = new Bundle();
        recentEmojisArgs.putInt("type", 25);
        firstFragment = new EmojiPageFragment();
        firstFragment.keyboard = this;
        firstFragment.setArguments(recentEmojisArgs);
        fragments.add(firstFragment);
        Bundle smilesArgs = new Bundle();
        smilesArgs.putInt("type", 1);
        EmojiPageFragment secondFragment = new EmojiPageFragment();
        secondFragment.keyboard = this;
        secondFragment.setArguments(smilesArgs);
        fragments.add(secondFragment);
        Bundle flowersArgs = new Bundle();
        flowersArgs.putInt("type", 2);
        EmojiPageFragment thirdFragment = new EmojiPageFragment();
        thirdFragment.keyboard = this;
        thirdFragment.setArguments(flowersArgs);
        fragments.add(thirdFragment);
        Bundle bellArgs = new Bundle();
        bellArgs.putInt("type", 3);
        EmojiPageFragment fourthFragment = new EmojiPageFragment();
        fourthFragment.keyboard = this;
        fourthFragment.setArguments(bellArgs);
        fragments.add(fourthFragment);
        Bundle carArgs = new Bundle();
        carArgs.putInt("type", 4);
        EmojiPageFragment fifthFragment = new EmojiPageFragment();
        fifthFragment.keyboard = this;
        fifthFragment.setArguments(carArgs);
        fragments.add(fifthFragment);
        pagerAdapter = new StickerPagerAdapter(this.fragmentManager, fragments);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabStrip);
        tabStrip.setIndicatorColor(Lounge.themeManager.overlayColor);
        tabStrip.setIndicatorHeight(Utils.dpToPx(4.0F));
        tabStrip.setTabPaddingLeftRight(Utils.dpToPx(9.0F));
        //setting adapter
        pager.setAdapter(pagerAdapter);
        //initialization TabStrip
        tabStrip.setViewPager(pager);

        // With five pages, a limit of 6 keeps every fragment alive, so swiping never destroys and
        // recreates a page.
        pager.setOffscreenPageLimit(6);

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Defaults to page 1, the second tab, when nothing is stored; setCurrentItem comes after
        // setAdapter because the pager needs its pages before it can move to one.
        currentPage = preferences.getInt("emoji_keyboard_page", 1);
        // One editor is reused for every page change, and commit writes the page synchronously on
        // each selection.
        final SharedPreferences.Editor editor = preferences.edit();
        pager.setCurrentItem(currentPage);
        // remembers the last selected emoji page
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                editor.putInt("emoji_keyboard_page", currentPage);
                editor.commit();
            }
        });

        // Unselected and selected thumbnail backgrounds, applied by the loop in selectPack.
        backgroundColor = Color.parseColor("#fdfdfd");
        selectedColor = Color.parseColor("#e7e7e7");
        transparentColor = Color.parseColor("#00000000");

        // Pauses image loading while the sticker grid scrolls or flings and resumes once it stops.
        stickersGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        smileToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPack(-1, null);
            }
        });

        addStorePacks();

        // Runs after addStorePacks so the thumbnails already exist and the loop in selectPack
        // marks them all unselected.
        selectPack(-1, null);
    }

    public EmojiKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * pack may be null only when packId is -1, because it is dereferenced only in the else branch.
     * Every child of switchers must be an ImageView with an Integer tag, or the casts in the loop
     * fail.
     */
    private void selectPack(int packId, final ap pack) {
        selectedPack = packId;
        for (int i = 0; i < switchers.getChildCount(); i++) {
            ImageView child = (ImageView) switchers.getChildAt(i);
            if (packId != (int) child.getTag())
                child.setBackgroundColor(backgroundColor);
            else
                child.setBackgroundColor(selectedColor);
        }
        if (packId == -1) {
            stickersGrid.setVisibility(GONE);
            downloadLayout.setVisibility(GONE);
        } else {
            stickersGrid.setVisibility(VISIBLE);
            stickersGrid.setBackgroundColor(0xfff5f5f5);
            // Clearing the adapter first keeps the previous pack's stickers from showing behind
            // the download prompt.
            stickersGrid.setAdapter(null);
            // pack not downloaded yet: offer to download it
            if (!pack.d()) {
                downloadLayout.setVisibility(VISIBLE);
                // The title line comes from pack.c() and the count line from the size of pack.e(),
                // or 0 when that is null.
                downloadText.setText(Html.fromHtml(pack.c() + "<br/>" + "<small>" +
                        String.format(context.getString(R.string.stickers_count), String.valueOf(pack.e() != null ? pack.e().size() : 0)) + "</small>"));
                // The preview uses index min(3, size - 1): with 10 entries it shows index 3, with
                // 2 entries index 1; an empty or null list leaves the image unchanged.
                if (pack.e() != null && !pack.e().isEmpty())
                    ImageLoader.getInstance().displayImage(av.a(pack.e().get(Math.min(3, pack.e().size() - 1)), 128), downloadImage);
                // Looks for pack.b() in the service's in-progress list, so reopening a pack
                // mid-download shows a disabled button instead of offering a second download.
                boolean currentDownloading = false;
                for (int i = 0; i < UploaderService.stickerIdsInProgress.size(); i++) {
                    if (UploaderService.stickerIdsInProgress.get(i) == pack.b()) {
                        currentDownloading = true;
                        break;
                    }
                }
                if (!currentDownloading) {
                    // A new listener bound to this pack replaces the one left by the last pack
                    // shown.
                    downloadButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The service gets task 8 with pack.b(), pack.e() and pack.c() as
                            // extras; the button is disabled right away so repeated taps do not
                            // start it again.
                            Intent in = new Intent(context, UploaderService.class);
                            in.putExtra("task", 8);
                            in.putExtra("id", pack.b());
                            in.putExtra("ids", pack.e());
                            in.putExtra("title", pack.c());
                            context.startService(in);
                            downloadButton.setText(context.getString(R.string.downloading));
                            downloadButton.setEnabled(false);
                        }
                    });
                    downloadButton.setText(context.getString(R.string.download));
                    downloadButton.setEnabled(true);
                } else {
                    downloadButton.setEnabled(false);
                    downloadButton.setText(context.getString(R.string.downloading));
                }
            } else {
                setStickerAdapter(pack);
            }
        }
    }

    /**
     * Nothing is added when AccountCache.stickerSets is null. Each 48dp thumbnail is tagged with
     * pack.b(), and its click passes that tag and the pack back to selectPack.
     */
    private void addStorePacks() {
        if (AccountCache.stickerSets != null) {
            for (int i = 0; i < AccountCache.stickerSets.size(); i++) {
                final ap pack = AccountCache.stickerSets.get(i);
                if (pack.a() != 1)
                    continue;
                final ImageView thumb = new ImageView(context);
                thumb.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(48.0F), Utils.dpToPx(48.0F)));
                int padding = Utils.dpToPx(8.0F);
                thumb.setPadding(padding, padding, padding, padding);
                thumb.setTag(pack.b());
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                switchers.addView(thumb);
                // The thumbnail image is fetched from an address built from pack.b().
                ImageLoader.getInstance().displayImage("http://vk.com/images/store/stickers/" + String.valueOf(pack.b()) + "/thumb_68.png", thumb);
                thumb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPack((int) thumb.getTag(), pack);
                    }
                });
            }
        }
    }

    /**
     * Reads the comma-joined string written by saveRecentEmojis; a missing key yields an empty
     * list, and entries are split at every comma.
     */
    private ArrayList<String> loadRecentEmojis() {
        ArrayList<String> recentEmojis = new ArrayList<>();
        String emojis = PreferenceManager.getDefaultSharedPreferences(context).getString("recent_emojis", null);
        if (emojis != null) {
            recentEmojis.addAll(Arrays.asList(emojis.split(",")));
        }
        return recentEmojis;
    }

    /**
     * Hides the prompt and binds a fresh adapter over pack.e(), with pack.b() naming the folder
     * the sticker files are read from.
     */
    private void setStickerAdapter(final ap pack) {
        downloadLayout.setVisibility(GONE);
        stickersAdapter = new StickerGridAdapter(this.context, pack.e(), pack.b());
        stickersGrid.setAdapter(stickersAdapter);
    }

    /**
     * Rebinds the grid only for the pack already selected, found again in
     * AccountCache.stickerSets; any other value, or a null cache, does nothing.
     */
    public void selectPackById(int packId) {
        if (packId == selectedPack && AccountCache.stickerSets != null) {
            for (int i = 0; i < AccountCache.stickerSets.size(); i++) {
                final ap pack = AccountCache.stickerSets.get(i);
                if (pack.b() == packId) {
                    setStickerAdapter(pack);
                    return;
                }
            }
        }
    }

    /**
     * Must be called from a thread with a Looper, since the no-argument Handler binds to the
     * calling thread.
     */
    public void addRecentEmoji(final CharSequence emoji) {
        // Created on the calling thread, so the list update and the adapter refresh both run on
        // that thread's looper.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (firstFragment != null && firstFragment.adapter != null) {
                    firstFragment.adapter.notifyDataSetChanged();
                }
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Moves the emoji to the front, dropping an older copy, and trims to 30: with 30
                // entries and a new emoji the list briefly holds 31 and loses its last; re-adding
                // one already present keeps the size.
                String emojiStr = emoji.toString();
                if (recentEmojis != null) {
                    recentEmojis.remove(emojiStr);
                    recentEmojis.add(0, emojiStr);
                    if (recentEmojis.size() > maxRecentEmojis) {
                        recentEmojis.remove(recentEmojis.size() - 1);
                    }
                }
                // The refresh is sent only after the list change, so the adapter reads the updated
                // list.
                handler.sendEmptyMessage(0);
            }
        });
    }

    public boolean isKeyboardVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Written synchronously with commit; skipped while the list is null.
     */
    public void saveRecentEmojis() {
        if (recentEmojis != null)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recent_emojis", TextUtils.join(",", recentEmojis)).commit();
    }

    /**
     * Hides the soft input for inputField first, so the panel takes its place instead of appearing
     * alongside it.
     */
    public void show() {
        if (inputField != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
        setVisibility(VISIBLE);
    }

    /**
     * Saves the recent list each time the panel is hidden.
     */
    public void hide() {
        setVisibility(GONE);
        saveRecentEmojis();
    }

    public StickerGridAdapter getStickersAdapter() {
        return stickersAdapter;
    }

    public GridView getStickersGridView() {
        return stickersGrid;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Tab icons come from getPageIconResId(i), which indexes tab_icons directly, so there may be at most six
     * pages. Titles exist only for positions 0 and 1; every other position gets null.
     */
    public class StickerPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        private List<Fragment> fragments;

        private final int[] tab_icons = {R.drawable.ic_action_clock_icon, R.drawable.ic_action_smile,
                R.drawable.ic_action_flower, R.drawable.ic_action_bell,
                R.drawable.ic_action_car, R.drawable.ic_action_sharp};

        public StickerPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

        public String getTabTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "faces";
                    break;
                case 1:
                    title = "SS";
                    break;
            }
            return title;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getPageIconResId(int i) {
            return tab_icons[i];
        }
    }

    /**
     * Shows one cell per id in stickerIds, each loaded from a file named after that id in the
     * pack's folder under the app's external files directory.
     */
    public class StickerGridAdapter extends BaseAdapter {
        private ArrayList<Integer> stickerIds;
        private Context context;
        ImageLoader imageLoader = ImageLoader.getInstance();
        int packId;

        public StickerGridAdapter(Context context, ArrayList<Integer> stickerIds, int packId) {
            this.context = context;
            this.stickerIds = stickerIds;
            this.packId = packId;
        }

        @Override
        public int getCount() {
            return stickerIds.size();
        }

        @Override
        public Object getItem(int position) {
            return stickerIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // New cells are 90dp-tall ImageViews with 6dp padding; the ViewHolder stored in the
            // tag lets recycled cells skip this setup.
            if (rowView == null) {
                rowView = new ImageView(EmojiKeyboard.this.context);

                //configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) rowView;
                int padding = Utils.dpToPx(6.0F);
                viewHolder.image.setPadding(padding, padding, padding, padding);
                viewHolder.image.setLayoutParams(new GridView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dpToPx(90.0F)));
                rowView.setTag(viewHolder);
            }

            try {
                ViewHolder holder = (ViewHolder) rowView.getTag();
                holder.position = position;
                // The placeholder is set first so a recycled cell never keeps the previous sticker
                // while the new one loads or when its file is missing.
                holder.image.setImageResource(R.drawable.ic_content_picture);
                // stickers are loaded only from the local pack folder
                File currSticker = new File(EmojiKeyboard.this.context.getExternalFilesDir(null), "stickers/" + String.valueOf(packId) + "/" + String.valueOf(stickerIds.get(position)));
                // A missing file leaves only the placeholder.
                if (currSticker.exists()) {
                    imageLoader.displayImage(Uri.fromFile(currSticker).toString(), holder.image, Lounge.photoOptions);
                }
            } catch (Exception e) {
                // Any failure while binding is printed and the cell is still returned, so one bad
                // sticker does not break the grid.
                e.printStackTrace();
            }
            return rowView;
        }

        class ViewHolder {
            protected ImageView image;
            protected int position;
        }
    }
}
