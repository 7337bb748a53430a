/*
 * Hosts a two-tab screen for editing one account's profile: a form tab filled from a request sent
 * through the account's API client, and a Last.fm tab that links or unlinks a Last.fm account kept
 * in LastFmAccountsDatabase. onCreate picks the account id (the intent's "id" extra, else
 * AccountCache.userId), reads that account's token from its own table, and builds the api object
 * that both the form tab and saveProfile use. The form tab's load request fills settings,
 * countries, partner and user, then populateFields copies them into the views. saveProfile later
 * reads those views and settings back into a save request, so it does nothing while settings is
 * still null. ProfilePagerAdapter keeps editorFragment and lastfmFragment pointing at the
 * fragments the pager actually shows, which is how the toolbar's done action reaches the form.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileManagerActivity extends AppCompatActivity {
    android.support.v4.view.ViewPager viewPager;
    /**
     * Built once at the end of onCreate from accessToken; both tabs reach it through
     * getActivity(), so it must exist before a fragment's onCreateView sends its load request.
     */
    protected com.perm.kate.api.a_2 api;
    /**
     * Holds the token from the last row of the account's table, or null if that table has no rows.
     * It is also passed to the partner picker.
     */
    protected String accessToken;
    /**
     * Starts as the current account and is overwritten in onCreate when the intent is present; the
     * intent's "id" extra falls back to the same AccountCache.userId.
     */
    protected long userId = AccountCache.userId;

    Toolbar toolbar;
    PagerSlidingTabStrip tabStrip;
    ProfilePagerAdapter pagerAdapter;
    /**
     * Reassigned by ProfilePagerAdapter.instantiateItem, so it refers to the fragment on screen
     * rather than only the one created in the adapter's constructor.
     */
    ProfileEditorFragment editorFragment;
    LastfmSettingsFragment lastfmFragment;
    View tabsShadow;

    /**
     * Sends the form's contents as one account.saveProfileInfo request. It runs only once the
     * editor fragment exists and its load request has set settings. The activity closes only when
     * the server reports a change; on an error response it stays open.
     */
    public void saveProfile() {
        if (editorFragment != null && editorFragment.settings != null) {
            com.perm.kate.api.al request = new com.perm.kate.api.al("account.saveProfileInfo");
            String newFirstName = editorFragment.firstNameEdit.getText().toString();

            // The names are sent only when the edited text differs from settings.c and settings.d
            // as loaded, so an untouched name adds no first_name or last_name parameter. All the
            // other fields are sent every time.
            if (!newFirstName.equals(editorFragment.settings.c))
                request.a("first_name", newFirstName);

            if (!editorFragment.lastNameEdit.getText().toString().equals(editorFragment.settings.d))
                request.a("last_name", editorFragment.lastNameEdit.getText().toString());

            // The sex spinner position is shifted by one, mirroring populateFields, which selects
            // settings.g - 1. For example, position 1 is sent as sex 2.
            request.a("sex", editorFragment.sexSpinner.getSelectedItemPosition() + 1);
            // The birthdate is sent as the button's label: either settings.a as loaded or a date
            // picked through the dialog in "dd.MM.yyyy" form.
            request.a("bdate", editorFragment.birthdateButton.getText().toString());
            request.a("bdate_visibility", editorFragment.birthdateVisibilitySpinner.getSelectedItemPosition());
            request.a("home_town", editorFragment.hometownEdit.getText().toString());
            // settings.j is kept up to date by the country spinner's listener, which sets it to
            // the chosen country's id or to 0 for the placeholder row.
            request.a("country_id", editorFragment.settings.j);
            request.a("relation", editorFragment.relationshipSpinner.getSelectedItemPosition());

            // With no partner chosen, or after the remove button cleared it, 0 is sent as the
            // partner id.
            if (editorFragment.partner != null)
                request.a("relation_partner_id", editorFragment.partner.a);
            else
                request.a("relation_partner_id", 0);

            // city is set by loadCity, reset to null by the country listener, and may be created
            // empty by the city button. 0 is sent only when it is null.
            if (editorFragment.city != null)
                request.a("city_id", editorFragment.city.a);
            else
                request.a("city_id", 0);

            // The dialog is only built here; the request callback's a() shows it and b() cancels
            // it.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.plasewait));

            final ProfileManagerActivity activity = this;

            // The callback reports the result. a(VolleyError) shows a connection toast, and
            // a(JSONObject) logs the whole reply before checking it.
            api.b(request).a(new com.perm.kate.api.at() {
                @Override
                public void a() {
                    progressDialog.show();
                }

                @Override
                public void b() {
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void a(com.android.volley.VolleyError error) {
                    try {
                        Toast.makeText(activity, R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void a(JSONObject object) {
                    Utils.logError(object.toString());
                    JSONObject response = object.optJSONObject("response");
                    if (response != null) {
                        // Only "changed" equal to 1 closes the screen. A reply without "response",
                        // or with "changed" set to 0, leaves the form open and shows nothing.
                        if (response.optInt("changed", 0) == 1) {
                            finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * The form tab. onCreateView wires the views and sends the load request, populateFields fills
     * the views from the reply, and the enclosing activity's saveProfile reads the fields and
     * settings back. The fragment registers a broadcast receiver on the activity, and onDestroy
     * unregisters it.
     */
    public static class ProfileEditorFragment extends Fragment {
        ScrollView scrollView;
        ProgressBar progressBar;
        EditText firstNameEdit;
        EditText lastNameEdit;
        EditText maidenNameEdit;
        EditText addressEdit;
        Button birthdateButton;
        EditText hometownEdit;
        Spinner birthdateVisibilitySpinner;
        Spinner sexSpinner;
        Spinner countrySpinner;
        Button cityButton;
        TextView pageIdText;
        ImageView avatarImage;
        ViewGroup newNameLayout;
        TextView newNameComment;
        TextView newNameText;
        Button newNameButton;
        Button avatarButton;
        Button relationshipButton;
        Spinner relationshipSpinner;
        ViewGroup partnerLayout;
        ImageView partnerAvatarImage;
        TextView partnerNameText;
        ImageButton removePartnerButton;

        /**
         * settings, countries, partner and user are all filled by the load request in
         * onCreateView. Until it succeeds, settings and countries are null; the city button and
         * saveProfile check for that.
         */
        com.perm.kate.api.aq settings;
        ArrayList<com.perm.kate.api.q> countries;
        com.perm.kate.api.k city;
        User partner;
        User user;

        /**
         * Created lazily for the selected country and dropped by the country listener, so the next
         * city click builds a picker for the new country.
         */
        CityPicker cityPicker;

        BroadcastReceiver photoReceiver;
        /**
         * The birthdate dialog's last values. birthMonth uses -1 as "unset" because DatePicker
         * months are zero-based, so 0 is January; year 0 or day 0 likewise means no date has been
         * chosen yet.
         */
        int birthYear = 0;
        int birthMonth = -1;
        int birthDay = 0;

        public ProfileEditorFragment() {

        }

        public static ProfileEditorFragment newInstance(int sectionNumber) {
            ProfileEditorFragment fragment = new ProfileEditorFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Selects the spinner row whose country id equals settings.j. Row 0 is the placeholder, so
         * the country at list index i sits at row i + 1. The listener is detached first and
         * reattached only when a match is found. If no country matches, populateFields reattaches
         * it afterwards.
         */
        private void selectCountry() {
            if (countries != null) {
                countrySpinner.setOnItemSelectedListener(null);
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).a == settings.j) {
                        countrySpinner.setSelection(i + 1);
                        setupCountryListener();
                        break;
                    }
                }
            }
        }

        /**
         * Installs the listener that copies the user's country choice into settings.j and discards
         * any city chosen for the previous country.
         */
        private void setupCountryListener() {
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 is the "country" placeholder added in populateFields. For example, row
                    // 3 maps to countries.get(2), and the placeholder maps to country id 0.
                    if (position != 0) {
                        com.perm.kate.api.q c = countries.get(position - 1);
                        settings.j = c.a;
                    } else
                        settings.j = 0;

                    // Clearing city and cityPicker forces the next city click to build a picker
                    // for the new country. It also means saveProfile sends city_id 0 until a city
                    // is picked again.
                    city = null;
                    cityButton.setText(getString(R.string.city));
                    cityPicker = null;
                    Utils.logError("clean");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /**
         * Shows the stored city settings.k with label settings.m, or the placeholder label when
         * settings.k is 0. The stored city is applied 500 ms later through a Handler. If the
         * country listener fired after this, it would reset city to null and the label to the
         * placeholder.
         */
        private void loadCity() {
            if (settings.k != 0) {
                // A Handler built with only a callback binds to the looper of the thread calling
                // loadCity, so handleMessage touches cityButton on that thread rather than on the
                // Timer's thread.
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Set here, on the thread of the country listener that clears it.
                        city = new com.perm.kate.api.k();
                        city.a = settings.k;
                        city.b = settings.m;
                        cityButton.setText(city.b);
                        return true;
                    }
                });
                // The Timer runs its task once after 500 ms and then cancels itself, so its
                // background thread does not linger.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(0);
                        timer.cancel();
                    }
                }, 500);
            } else {
                cityButton.setText(getString(R.string.city));
            }
        }

        /**
         * Only shows the partner block; it never hides it. Hiding is done by the remove button and
         * by the relationship spinner for statuses without a partner.
         */
        public void showPartner() {
            if (partner != null) {
                partnerLayout.setVisibility(View.VISIBLE);
                partnerNameText.setText(partner.c + " " + partner.d);
                removePartnerButton.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(partner.j, partnerAvatarImage, Lounge.avatarOptions);
            }
        }

        /**
         * Requires that settings, countries and user were set by the load request; it is called
         * only from that request's success path. It fills the fields, builds the country list,
         * then restores country, city and partner, and finally reattaches the country listener.
         */
        public void populateFields() {
            firstNameEdit.setText(settings.c);
            lastNameEdit.setText(settings.d);
            maidenNameEdit.setText(settings.e);
            addressEdit.setText(settings.f);
            hometownEdit.setText(settings.b);
            birthdateButton.setText(settings.a);
            // Inverse of the +1 in saveProfile. For example, settings.g of 1 selects row 0.
            sexSpinner.setSelection(settings.g - 1);
            // Shows the id of the account being edited, which can differ from the current account
            // when the intent passed an "id" extra.
            pageIdText.setText(String.valueOf(((ProfileManagerActivity)getActivity()).userId));
            birthdateVisibilitySpinner.setSelection(settings.i);

            relationshipSpinner.setSelection(settings.h);
            // settings.l of -1 means no name-change block is shown. Otherwise the block shows
            // settings.n and settings.o, and its button depends on settings.p.
            if (settings.l != -1) {
                newNameLayout.setVisibility(View.VISIBLE);
                newNameText.setText(settings.n);
                newNameComment.setText(settings.o);

                final ProgressDialog progressDialog = new ProgressDialog(getActivity());

                // For "declined", the button only hides the block locally. For any other value, it
                // sends settings.l as cancel_request_id and hides the block once the server
                // reports a change.
                if (settings.p.equals("declined")) {
                    newNameButton.setText(getString(R.string.done));
                    newNameButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            newNameLayout.setVisibility(View.GONE);
                        }
                    });
                } else {
                    newNameButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            com.perm.kate.api.al request = new com.perm.kate.api.al("account.saveProfileInfo");
                            request.a("cancel_request_id", settings.l);
                            ((ProfileManagerActivity) getActivity()).api.b(request).a(new com.perm.kate.api.at() {
                                @Override
                                public void a() {
                                    progressDialog.setMessage(getString(R.string.plasewait));
                                    progressDialog.show();
                                }

                                @Override
                                public void b() {
                                    try {
                                        progressDialog.cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void a(com.android.volley.VolleyError error) {

                                }

                                @Override
                                public void a(JSONObject object) {
                                    try {
                                        JSONObject response = object.optJSONObject("response");
                                        if (response != null) {
                                            // The block stays visible when the reply lacks
                                            // "changed" equal to 1. Failures from the error
                                            // callback are ignored, with no toast.
                                            if (response.optInt("changed", 0) == 1) {
                                                newNameLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }

            // The placeholder goes first, which is why every country row index is one more than
            // its list index.
            ArrayList<String> countryNames = new ArrayList<String>();
            countryNames.add(getString(R.string.country));

            for (int i = 0; i < countries.size(); i++)
                countryNames.add(countries.get(i).b);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(adapter);

            // Order matters here. Countries must be in the adapter before selectCountry can select
            // one, and the listener is attached last.
            selectCountry();
            loadCity();
            showPartner();

            setupCountryListener();

            // Shows the loaded user's avatar. Later changes arrive through photoReceiver.
            ImageLoader.getInstance().displayImage(user.j, avatarImage);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                // A null data intent ends handling here for either result code.
                case 4444: {
                    if (data == null)
                        return;

                    switch (resultCode) {
                        // Only the first selected item is used, matching the attach_limit of 1
                        // that avatarButton passes. After the user confirms, its path goes to
                        // UploaderService with task 7, and cancelling does nothing.
                        case 344: {
                            ArrayList<BucketItem> selected = data.getParcelableArrayListExtra("selected_bucket_items");
                            if (selected != null) {
                                final BucketItem item = selected.get(0);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.confirm_start_uploading));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(getActivity(), UploaderService.class);
                                        intent.putExtra("task", 7);
                                        intent.putExtra("path", item.path);
                                        intent.putExtra("owner_id", AccountCache.userId);
                                        getActivity().startService(intent);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                                builder.show();
                            }
                            break;
                        }
                        // This branch reads a single "image_path" string. If it is missing or
                        // parsing fails, the catch shows the cantloadimage toast instead of the
                        // dialog.
                        case 345: {
                            try {
                                final Uri uri = Uri.parse(data.getStringExtra("image_path"));
                                getActivity().getContentResolver().notifyChange(uri, null);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.confirm_start_uploading));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(getActivity(), UploaderService.class);
                                        intent.putExtra("task", 7);
                                        // Only the path part of the parsed Uri is passed to the
                                        // service.
                                        intent.putExtra("path", uri.getPath());
                                        intent.putExtra("owner_id", AccountCache.userId);
                                        getActivity().startService(intent);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                                builder.show();
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                    break;
                }

                // Builds a partner from the picker's extras; uid defaults to 0 when absent. It
                // then shows the partner block. A cancelled result leaves the previous partner in
                // place.
                case 40000: {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        partner = new User();
                        partner.c = data.getStringExtra("first_name");
                        partner.a = data.getLongExtra("uid", 0);
                        partner.d = data.getStringExtra("last_name");
                        partner.j = data.getStringExtra("photo");
                        showPartner();
                    }
                    break;
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Wires the views and handlers, then sends the profile load request. Every field stays
            // empty until that request's success path calls populateFields.
            View rootView = inflater.inflate(R.layout.profile_editor_fragment, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
            firstNameEdit = (EditText) rootView.findViewById(R.id.first_name);
            lastNameEdit = (EditText) rootView.findViewById(R.id.last_name);
            maidenNameEdit = (EditText) rootView.findViewById(R.id.maiden_name);
            addressEdit = (EditText) rootView.findViewById(R.id.address_edit_text);
            birthdateButton = (Button) rootView.findViewById(R.id.birthdate_button);
            hometownEdit = (EditText) rootView.findViewById(R.id.hometown);
            birthdateVisibilitySpinner = (Spinner) rootView.findViewById(R.id.birthdate_spinner);
            sexSpinner = (Spinner) rootView.findViewById(R.id.sex_spinner);
            countrySpinner = (Spinner) rootView.findViewById(R.id.country_spinner);
            cityButton = (Button) rootView.findViewById(R.id.city_fake_spinner);
            pageIdText = (TextView) rootView.findViewById(R.id.page_id_text_view);
            avatarImage = (ImageView) rootView.findViewById(R.id.avatar);
            avatarButton = (Button) rootView.findViewById(R.id.ava_button);

            newNameLayout = (ViewGroup) rootView.findViewById(R.id.new_name_layout);
            newNameComment = (TextView) rootView.findViewById(R.id.new_name_comment);
            newNameText = (TextView) rootView.findViewById(R.id.new_name_text);
            newNameButton = (Button) rootView.findViewById(R.id.new_name_button);

            relationshipButton = (Button) rootView.findViewById(R.id.relationship_button);
            relationshipSpinner = (Spinner) rootView.findViewById(R.id.relationship_spinner);
            partnerAvatarImage = (ImageView) rootView.findViewById(R.id.partner_avatar);
            partnerLayout = (ViewGroup) rootView.findViewById(R.id.partner_layout);
            partnerNameText = (TextView) rootView.findViewById(R.id.partner_name);
            removePartnerButton = (ImageButton) rootView.findViewById(R.id.remove);

            // Removing the partner only clears it locally; saveProfile then sends
            // relation_partner_id 0.
            removePartnerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    partner = null;
                    partnerLayout.setVisibility(View.GONE);
                    removePartnerButton.setVisibility(View.GONE);
                }
            });

            newNameLayout.setBackgroundColor(Lounge.themeManager.darkColor);

            // Does nothing until countries are loaded and a real country row (position above 0) is
            // selected. The picker is created once per country and reused until the country
            // listener drops it.
            cityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (city == null)
                        city = new com.perm.kate.api.k();

                    if (cityPicker == null) {
                        if (countries == null)
                            return;

                        if (countrySpinner.getSelectedItemPosition() <= 0)
                            return;

                        // The picker gets the selected country's id and the shared city object, so
                        // it works with the same city instance saveProfile reads.
                        cityPicker = new CityPicker(countries.get(countrySpinner.getSelectedItemPosition() - 1).a, getActivity(), cityButton, city);
                    }

                    if (cityPicker != null)
                        cityPicker.showCityDialog();
                }
            });

            relationshipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VkConversationManagerActivity.class);
                    intent.putExtra("pickUser", true);
                    intent.putExtra("access_token", ((ProfileManagerActivity)getActivity()).accessToken);
                    // Result code 40000 is handled in onActivityResult, which builds the partner
                    // from the returned extras.
                    startActivityForResult(intent, 40000);
                }
            });

            // Keeps the picked date so the dialog reopens on it, and formats it for the button and
            // for saveProfile's bdate. For example, year 1990, month 4 and day 7 give
            // "07.05.1990", because Calendar months are zero-based.
            final DatePickerDialog.OnDateSetListener start = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    birthYear = year;
                    birthMonth = month;
                    birthDay = day;

                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.YEAR, year);
                    date.set(Calendar.MONTH, month);
                    date.set(Calendar.DAY_OF_MONTH, day);

                    // Locale.US keeps the digits ASCII whatever the device locale is.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                    String dateFormatted = sdf.format(date.getTime());

                    birthdateButton.setText(dateFormatted);
                }
            };

            birthdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar c = Calendar.getInstance();

                    // If any part of the date is unset, the dialog opens on today's date instead.
                    // It does not parse the loaded birthdate text.
                    if (birthDay == 0 || birthMonth == -1 || birthYear == 0) {
                        birthYear = c.get(Calendar.YEAR);
                        birthMonth = c.get(Calendar.MONTH);
                        birthDay = c.get(Calendar.DAY_OF_MONTH);
                    }

                    DatePickerDialog dpd = new DatePickerDialog(getActivity(), start, birthYear, birthMonth, birthDay);
                    dpd.show();
                }
            });

            // Opens the gallery picker limited to one item. Its result returns under request code
            // 4444.
            avatarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 29);
                    intent.putExtra("temp_images_count", 0);
                    intent.putExtra("only_gallery", true);
                    intent.putExtra("attach_limit", 1);
                    startActivityForResult(intent, 4444);
                }
            });

            // Rows 2, 3, 4, 5 and 7 show the partner picker button and, if a partner is set, the
            // partner block. Every other row hides both, but partner is kept, so saveProfile still
            // sends its id.
            relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch(position) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                            relationshipButton.setVisibility(View.VISIBLE);
                            if (partner != null) {
                                partnerLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            partnerLayout.setVisibility(View.GONE);
                            relationshipButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ((ProfileManagerActivity)getActivity()).api.m().a(new com.perm.kate.api.at() {
                // The load request's a() hides the form behind the progress bar and b() shows it
                // again. Views are unhidden even if parsing fails.
                @Override
                public void a() {
                    scrollView.setVisibility(ScrollView.GONE);
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                @Override
                public void b() {
                    scrollView.setVisibility(ScrollView.VISIBLE);
                    progressBar.setVisibility(ProgressBar.GONE);
                }

                @Override
                public void a(com.android.volley.VolleyError error) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                }

                // Any missing required key ("response", "settings", "countries" with "items", or
                // "me") throws. The catch logs it and shows the connection toast, and
                // populateFields is not reached.
                @Override
                public void a(JSONObject object) {
                    try {
                        JSONObject response = object.getJSONObject("response");
                        JSONObject json_settings = response.getJSONObject("settings");
                        settings = com.perm.kate.api.aq.a(json_settings);

                        JSONObject json_countries = response.getJSONObject("countries");
                        JSONArray json_countries_list = json_countries.getJSONArray("items");
                        countries = new ArrayList<com.perm.kate.api.q>();
                        com.perm.kate.api.q c;
                        for (int i = 0, l = json_countries_list.length(); i < l; i++) {
                            JSONObject o = (JSONObject) json_countries_list.get(i);
                            c = com.perm.kate.api.q.a(o);
                            countries.add(c);
                        }

                        // The partner is optional: a null or absent entry, or a non-array value,
                        // leaves partner as it was. Otherwise the first array element is used.
                        if (!response.isNull("partner")){
                            JSONArray json_partner = response.optJSONArray("partner");
                            if (json_partner != null){
                                JSONObject o = json_partner.getJSONObject(0);
                                partner = User.a(o);
                            }
                        }

                        // Only the first element of "me" is used, as the user whose avatar
                        // populateFields shows.
                        JSONArray json_user = response.getJSONArray("me");
                        user = User.a(json_user.getJSONObject(0));

                        populateFields();
                    } catch (Exception ex) {
                        Utils.logError("Error: " + ex.getMessage());
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Updates the avatar whenever a broadcast carries a non-null "src"; broadcasts without
            // it are ignored.
            photoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String src = intent.getStringExtra("src");
                    if (src != null)
                        ImageLoader.getInstance().displayImage(src, avatarImage);
                }
            };

            // The receiver is registered on the activity rather than the fragment, so onDestroy
            // must unregister it from the same activity.
            try {
                IntentFilter intentFilter = new IntentFilter("com.quavoto.inhaler.UPDATE_PROFILE_PHOTO");
                getActivity().registerReceiver(photoReceiver, intentFilter);
            } catch (Exception protectedException) {
                protectedException.printStackTrace();
            }

            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getActivity().unregisterReceiver(photoReceiver);
        }
    }

    /**
     * The Last.fm tab. Without Lounge.unlockerInstalled it shows only the warning block. Otherwise
     * it shows the stored account for the activity's userId, or the no-account block, and its
     * buttons link, relink or unlink that account.
     */
    public static class LastfmSettingsFragment extends Fragment {
        private ImageButton removeButton;
        private ImageButton editButton;
        private Button connectButton;
        private TextView nameText;
        private ViewGroup warningLayout;
        private ViewGroup noAccountLayout;
        private ViewGroup mainLayout;

        public LastfmSettingsFragment() {
        }

        public static LastfmSettingsFragment newInstance(int sectionNumber) {
            LastfmSettingsFragment fragment = new LastfmSettingsFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Switches from the no-account block to the main block with the account's label.
         */
        private void showUser(com.quavoto.inhalerlite.LastfmApi.UserCollection user) {
            nameText.setText(user.getLabel());
            mainLayout.setVisibility(View.VISIBLE);
            noAccountLayout.setVisibility(View.GONE);
        }

        /**
         * Both the connect and edit buttons go through here. A successful login shows the returned
         * user and sets Lounge.fullscreenMode.
         */
        public void connectLastfm() {
            LastfmLoginHelper loginHelper = new LastfmLoginHelper(getActivity());
            loginHelper.setListener(new LastfmLoginHelper.LoginListener() {
                @Override
                public void onLoggedIn(com.quavoto.inhalerlite.LastfmApi.UserCollection user) {
                    showUser(user);
                    Lounge.fullscreenMode = true;
                }
            });
            loginHelper.showLoginDialog(Long.valueOf(((ProfileManagerActivity) getActivity()).userId), null, true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.lastfm_settings_page, container, false);
            removeButton = (ImageButton)rootView.findViewById(R.id.remove);
            editButton = (ImageButton)rootView.findViewById(R.id.edit);
            connectButton = (Button)rootView.findViewById(R.id.button);
            nameText = (TextView)rootView.findViewById(R.id.name);
            mainLayout = (ViewGroup)rootView.findViewById(R.id.main);
            noAccountLayout = (ViewGroup)rootView.findViewById(R.id.noacclayout);
            warningLayout = (ViewGroup)rootView.findViewById(R.id.warning);

            // After confirmation, the account is deleted for the activity's userId. The layout
            // changes only if deleteAccount returns true.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.areYouSure);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (new LastFmAccountsDatabase(getActivity(), null).deleteAccount(((ProfileManagerActivity) getActivity()).userId)) {
                                mainLayout.setVisibility(View.GONE);
                                noAccountLayout.setVisibility(View.VISIBLE);
                                // The cached Last.fm user is cleared only when the edited account
                                // is the current one, so unlinking another account leaves the
                                // cache alone.
                                if (((ProfileManagerActivity) getActivity()).userId == AccountCache.userId)
                                    AccountCache.lastfmUser = null;
                                Lounge.fullscreenMode = true;
                            }
                        }
                    });
                    builder.show();
                }
            });

            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectLastfm();
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectLastfm();
                }
            });

            if (Lounge.unlockerInstalled) {
                com.quavoto.inhalerlite.LastfmApi.UserCollection user = new LastFmAccountsDatabase(getActivity(), null).loadAccount(((ProfileManagerActivity)getActivity()).userId);
                if (user != null) {
                    showUser(user);
                } else {
                    noAccountLayout.setVisibility(View.VISIBLE);
                }
            } else {
                warningLayout.setVisibility(View.VISIBLE);
            }

            return rootView;
        }
    }

    /**
     * A non-static inner class, so it can assign the activity's editorFragment and lastfmFragment
     * fields.
     */
    public class ProfilePagerAdapter extends FragmentPagerAdapter {
        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
            // The fragments are created here for a first start; instantiateItem rebinds
            // editorFragment and lastfmFragment to the instances the pager shows. saveProfile
            // depends on that to read the form.
            editorFragment = ProfileEditorFragment.newInstance(0);
            lastfmFragment = LastfmSettingsFragment.newInstance(1);
        }

        /**
         * Returns the instances built in the constructor. FragmentPagerAdapter calls this only
         * when its FragmentManager has no fragment for the position, which is why instantiateItem
         * rebinds the fields.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return editorFragment;
                case 1:
                    return lastfmFragment;
            }

            // Unreachable while getCount returns 2.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                editorFragment = (ProfileEditorFragment) fragment;
            else if (position == 1)
                lastfmFragment = (LastfmSettingsFragment) fragment;
            return fragment;
        }

        /**
         * Positions 0 and 1 match the cases in getItem, instantiateItem and getPageTitle; a third
         * tab would need all four changed.
         */
        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Titles are uppercased with the default locale.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.general).toUpperCase(l);
                case 1:
                    return getString(R.string.last_fm).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * onStart increments AppFlags.retryCount and onStop decrements it, so each started instance
     * adds exactly one while it is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppFlags.retryCount++;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;

        // Records the time the screen went to the background each time it stops.
        Utils.saveBackgroundTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views and toolbar pick up the account colour.
        setTheme(ThemeColors.getThemeForColor(Lounge.themeManager.baseColor));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_manager);

        Intent intent = getIntent();
        // Must happen before the adapter is built and before the token lookup, since the table
        // name and the fragments all read userId.
        if (intent != null)
            userId = intent.getLongExtra("id", AccountCache.userId);

        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());

        tabsShadow = findViewById(R.id.tabs_shadow);

        // Below API 21 a separate view draws the tab shadow. From API 21, the TaskDescription and
        // status bar colour APIs exist and are used instead.
        if (Build.VERSION.SDK_INT < 21)
            tabsShadow.setVisibility(View.VISIBLE);
        else {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor);
            setTaskDescription(taskDescription);
            getWindow().setStatusBarColor(Lounge.themeManager.darkColor);
        }

        viewPager = (android.support.v4.view.ViewPager)findViewById(R.id.pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Lounge.themeManager.baseColor);
        setSupportActionBar(toolbar);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_strip);
        Utils.styleTabs(tabStrip, false);

        // Setting the adapter lets the pager instantiate the fragments. The tab strip can only
        // bind once the pager has its adapter.
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setLeftPadding(Utils.dpToPx(58));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_content_clear_w);

        // load access token
        String table_name = "u" + String.valueOf(userId);
        // The account's data lives in a table named "u" plus its id; for example, userId 12345
        // reads table "u12345".
        VkAccountsHelper db = new VkAccountsHelper(this, table_name);

        SQLiteDatabase database = db.getReadableDatabase();
        Cursor c = database.query(table_name, null, null, null, null, null, null);

        // An empty table leaves accessToken null and the subtitle unset. The cursor is closed on
        // both paths before the helper is closed.
        if (c.moveToFirst()) {
            int token_index = c.getColumnIndex("token");
            int first_name_index = c.getColumnIndex("first_name");
            int last_name_index = c.getColumnIndex("last_name");

            // Every row overwrites the token and subtitle, so with several rows the last row's
            // values win.
            do {
                accessToken = c.getString(token_index);
                actionBar.setSubtitle(c.getString(first_name_index) + " " + c.getString(last_name_index));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
        }

        db.close();

        // Built after the token lookup so it carries this account's token, possibly null, together
        // with AppConfig.appId.
        api = new com.perm.kate.api.a_2(accessToken, AppConfig.appId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_manager, menu);
        return true;
    }

    /**
     * The home action closes the screen, done starts the asynchronous save, and remove asks for
     * confirmation first. Every branch still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ProfileManagerActivity activity = this;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.done:
                // saveProfile closes the activity itself only after the server confirms a change.
                saveProfile();
                break;
            case R.id.remove:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.areYouSure));
                builder.setTitle(getString(R.string.removeAcc));
                builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Lounge.removeAccount(userId);
                        Lounge.fullscreenMode = true;
                        // Result code 999 is set before finishing so the caller can tell that this
                        // account was removed.
                        activity.setResult(999);
                        activity.finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
