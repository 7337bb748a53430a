/*
 * Runs a five-page intro walkthrough in a pager whose pages cross-fade in place instead of
 * sliding. A row of dots marks the current page, and Back/Next buttons step through the pages.
 * onCreate builds one StepperFragment per page from string and drawable resources, hands the list
 * to StepperPagerAdapter, then creates one dot per adapter page. Page changes come back through
 * the listener, which recolours the dots and relabels the buttons. Stepping past either end
 * finishes the activity.
 */
package com.quavoto.inhalerlite;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.views.ViewPagerCustomDuration;

import java.util.ArrayList;
import java.util.Locale;

public class StepperActivity extends AppCompatActivity {
    ViewPagerCustomDuration pager;
    StepperPagerAdapter pagerAdapter;
    LinearLayout dotsLayout;
    Button nextButton, backButton;

    // Keeps pages in place and cross-fades them instead of sliding.
    public class PageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Shifting each page by its width times -position cancels the pager's own slide, so
            // every page stays at the same spot and only its alpha changes.
            page.setTranslationX(page.getWidth() * -position);
            // Pages one full width or more away get alpha 0, so only the two pages taking part in
            // a swipe are visible.
            if(position <= -1.0F || position >= 1.0F) {
                page.setAlpha(0.0F);
            } else if( position == 0.0F ) {
                page.setAlpha(1.0F);
            } else {
                // Alpha falls linearly with distance: at position 0.25 the page is 0.75 opaque,
                // while the other page at -0.75 is 0.25 opaque.
                page.setAlpha(1.0F - Math.abs(position));
            }
        }
    }

    /**
     * Moves forward with smooth scrolling; with five pages, index 4 has no next page, so the
     * activity closes, matching the Done label set on the last page.
     */
    public void nextPage() {
        int i = pager.getCurrentItem();
        if(i<(pagerAdapter.getCount()-1)) {
            pager.setCurrentItem(i + 1, true);
        } else {
            finish();
        }
    }

    /**
     * The dot at index gets the dark grey and all others the light grey, so an index outside the
     * dot count leaves every dot light. Dot i stands for page i because addDots adds the dots in
     * page order.
     */
    public void selectDot(int index) {
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            View v = dotsLayout.getChildAt(i);
            if (index == i) {
                v.getBackground().setColorFilter(0xff333333, PorterDuff.Mode.MULTIPLY);
            } else {
                v.getBackground().setColorFilter(0xffbfbfbf, PorterDuff.Mode.MULTIPLY);
            }
        }

    }

    /**
     * Mirror of nextPage: from index 0 the activity closes, which is why the back button reads
     * Skip on the first page.
     */
    public void previousPage() {
        int i = pager.getCurrentItem();
        if(i != 0)
            pager.setCurrentItem(i - 1, true);
        else {
            finish();
        }

    }
    /**
     * Adds one 8dp view with 5dp margins per adapter page, so it must run after pagerAdapter is
     * created. Calling it twice would double the dots and break the index match in selectDot.
     */
    public void addDots() {
        int count = pagerAdapter.getCount();

        for(int i=0; i<count; i++) {
            View v = new View(this);
            v.setBackgroundResource(R.drawable.round_avatar_background);
            int size = Utils.dpToPx(8.0F);
            int margins = Utils.dpToPx(5.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,size);
            params.setMargins(margins,margins,margins,margins);
            v.setLayoutParams(params);
            dotsLayout.addView(v);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stepper);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.setStatusBarColor(0xff757575);
        }

        // Every page gets section number 0; the pages differ only in title, text and image, and
        // list order is display order.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(StepperFragment.newInstance(0, getString(R.string.music_stepper_title_1), getString(R.string.music_stepper_text_1),R.drawable.audio_stepper_1));
        fragments.add(StepperFragment.newInstance(0, getString(R.string.music_stepper_title_2), getString(R.string.music_stepper_text_2),R.drawable.audio_stepper_2));
        fragments.add(StepperFragment.newInstance(0, getString(R.string.music_stepper_title_3), getString(R.string.music_stepper_text_3),R.drawable.audio_stepper_3));
        fragments.add(StepperFragment.newInstance(0, getString(R.string.music_stepper_title_4), getString(R.string.music_stepper_text_4),R.drawable.audio_stepper_4));
        fragments.add(StepperFragment.newInstance(0, getString(R.string.music_stepper_title_5), getString(R.string.music_stepper_text_5),R.drawable.audio_stepper_5));

        pagerAdapter = new StepperPagerAdapter(getSupportFragmentManager(), fragments);
        dotsLayout = (LinearLayout)findViewById(R.id.dots);
        nextButton = (Button)findViewById(R.id.next);
        backButton = (Button)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        pager = (ViewPagerCustomDuration)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        pager.setPageTransformer(false, new PageTransformer());
        // The dots depend on the adapter's count. selectDot(0) marks the first page by hand
        // because the listener below is registered after the pager already shows page 0, so it is
        // not told about that page.
        addDots();
        selectDot(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // The labels follow the same bounds as nextPage and previousPage: Skip on the
                // first page, where Back closes, and Done on the last, where Next closes.
                selectDot(i);
                if(i == 0) {
                    backButton.setText(getString(R.string.skip));
                } else {
                    backButton.setText(getString(R.string.back));
                }

                if(i == (pagerAdapter.getCount()-1)) {
                    nextButton.setText(getString(R.string.done));
                } else {
                    nextButton.setText(getString(R.string.next));
                }
            }
        });
    }
    public static class StepperFragment extends Fragment {
        private String title,text;
        private int imageRes;
        private TextView titleView, textView;

        /**
         * Values travel in the arguments bundle, so the framework can rebuild the fragment with
         * the same content after it is recreated.
         */
        public static StepperFragment newInstance(int sectionNumber, String title, String text, int resid) {
            StepperFragment fragment = new StepperFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putInt("res", resid);
            args.putString("text", text);
            args.putString("title", title);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_stepper, container, false);
            titleView = (TextView) rootView.findViewById(R.id.title);
            textView = (TextView) rootView.findViewById(R.id.text);
            Bundle args;
            args = getArguments();
            // Without arguments, title and text stay null and imageRes stays 0.
            if(args!= null) {
                title = args.getString("title");
                text = args.getString("text");
                imageRes = args.getInt("res");
            }
            ImageView iv = (ImageView)rootView.findViewById(R.id.image);
            iv.setImageResource(imageRes);
            titleView.setText(title);
            textView.setText(text);

            return rootView;
        }
    }


    /**
     * Serves the prebuilt fragment list passed in: the count is the list size, and getItem returns
     * the instance stored at that index.
     */
    public class StepperPagerAdapter extends FragmentPagerAdapter {



        ArrayList<Fragment> fragments;
        public StepperPagerAdapter(FragmentManager fm, ArrayList<Fragment> fms) {
            super(fm);
            fragments = fms;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();

            // Every page gets an empty title.
            return "";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stepper, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no further action; other items go to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
