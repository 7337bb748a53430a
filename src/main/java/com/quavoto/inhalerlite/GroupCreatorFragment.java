/*
 * A form for creating a community, with a name, a description, type and subtype spinners, and an
 * optional photo chosen on another screen. Text watchers and spinner listeners copy input into
 * fields. onSaveInstanceState stores these fields, onCreate restores them, and onCreateView writes
 * them back into new views. Done starts a GroupCreateTask, which calls the api on a pool thread
 * while a progress dialog shows and the button is disabled. On success it opens the new group's
 * screen, starts an upload of the chosen photo and finishes the activity. A captcha error instead
 * shows a dialog that runs the task again.
 */
package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Group;
import com.perm.kate.api.a_2;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class GroupCreatorFragment extends Fragment {

    /**
     * Set in onCreateView and used for intents and toasts.
     */
    Context activity;
    String name;
    String description;
    /**
     * Null means no photo was chosen, and then no upload is started after creation.
     */
    String photoPath;
    a_2 api;
    /**
     * Spinner position: 0, 1 and 2 map to "group", "event" and "public" in createGroup. Only 2
     * enables the subtype spinner.
     */
    int type = 0;
    /**
     * Spinner position, sent to the api plus one, so position 0 goes out as 1.
     */
    int subtype = 0;
    TextView photoHint;
    ProgressDialog progressDialog;

    // true while a group creation request is in progress
    boolean running = false;

    // initialized by onCreateView
    EditText nameEdit;
    EditText descriptionEdit;
    ImageView photoView;
    Spinner typeSpinner;
    Spinner subtypeSpinner;
    Button doneButton;
    Button cancelButton;

    /**
     * name stays null until the first edit, and Done does nothing while it is null. After the text
     * is cleared, name is an empty string, not null.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            name = s.toString();
        }

        public void afterTextChanged(Editable s) {

        }

    };

    private TextWatcher descriptionWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            description = s.toString();
        }

        public void afterTextChanged(Editable s) {

        }

    };

    /**
     * Decodes the whole file as ARGB_8888 and shows it scaled to 200 by 200. The hint is hidden
     * only when decoding gives a bitmap. OutOfMemoryError is caught separately because it is not
     * an Exception.
     */
    void showPhoto() {
        if (photoPath != null) {
            try {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bitmapOptions);
                if (bitmap != null) {
                    photoView.setImageBitmap(Utils.scaleBitmap(bitmap, 200, 200));
                    photoHint.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Utils.logError("cant display image: " + ex.getMessage());
            } catch (OutOfMemoryError err) {
                Utils.logError("cant display image: " + err.getMessage());
            }
        }
    }

    // shows the captcha to the user; the OK button retries group creation
    // with the captcha sid and the entered key
    public void showCaptcha(final com.perm.kate.api.aa captcha) {
        if (captcha!=null) {

            AlertDialog.Builder captchaBuilder = new AlertDialog.Builder(getActivity());
            View v = View.inflate(getActivity(), R.layout.captcha, null);
            final EditText tv = (EditText) v.findViewById(R.id.textView);
            final ImageView im = (ImageView) v.findViewById(R.id.imageView);
            ImageLoader.getInstance().displayImage(captcha.c, im);
            captchaBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    new GroupCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, captcha.d,
                            tv.getText().toString());
                }
            });
            // The negative button only closes the dialog; no request is sent.
            captchaBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            captchaBuilder.setView(v);
            captchaBuilder.show();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4444 comes from the photo click. Result 345 carries a URI string in
        // "image_path". Result 344 carries the selected items, of which the first is used.
        switch (requestCode) {
            case 4444:
                if (data == null) return;
                switch (resultCode) {
                    case 345:
                        try {
                            // If the extra is missing or the URI cannot be handled, the toast is
                            // shown and photoPath keeps its old value.
                            Uri uri = Uri.parse(data.getStringExtra("image_path"));
                            getActivity().getContentResolver().notifyChange(uri, null);
                            photoPath = uri.getPath();
                            showPhoto();
                        }
                        catch (Exception e) {
                            Toast.makeText(activity, R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 344:
                        ArrayList<BucketItem> images = data.getParcelableArrayListExtra("selected_bucket_items");
                        if (images != null) {
                            photoPath = images.get(0).path;
                            showPhoto();
                        }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so that a GroupCreateTask still running when the screen is turned reports to
        // the screen that is shown then.
        setRetainInstance(true);
        getActivity().invalidateOptionsMenu();
        // running is true when the state was saved while a request was in progress.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            subtype = savedInstanceState.getInt("subtype");

            name = savedInstanceState.getString("name");
            description = savedInstanceState.getString("description");
            photoPath = savedInstanceState.getString("photo_uri");
            running = savedInstanceState.getBoolean("running");
        }
        if (AccountCache.token != null) {
            api = new a_2(AccountCache.token, AppConfig.appId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_creator_fragment, null);

        activity = getActivity();

        // After re-creation the dialog from onPreExecute belonged to the old activity. A new one
        // is shown and stored in progressDialog, which the retained task cancels in showResult.
        if (running) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
        doneButton = (Button) v.findViewById(R.id.done_button);
        doneButton.setEnabled(!running);
        cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        nameEdit = (EditText) v.findViewById(R.id.name_edit_text);
        nameEdit.addTextChangedListener(nameWatcher);

        descriptionEdit = (EditText) v.findViewById(R.id.description_edit_text);
        descriptionEdit.addTextChangedListener(descriptionWatcher);

        photoHint = (TextView) v.findViewById(R.id.textView1);

        photoView = (ImageView) v.findViewById(R.id.imageView);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker with fragment code 29, gallery only and at most one image. The
                // result arrives in onActivityResult with request 4444.
                Intent i = new Intent(activity, MainFragmentActivity.class);
                i.putExtra("fragment", 29);
                i.putExtra("temp_images_count", 0);
                i.putExtra("only_gallery", true);
                i.putExtra("attach_limit", 1);
                startActivityForResult(i, 4444);
            }
        });
        if (photoPath != null) {
            showPhoto();
        }
        typeSpinner = (Spinner) v.findViewById(R.id.spinner1);
        // Set before the listener is attached. The restored position then reaches the listener
        // when the spinner reports its selection, leaving type unchanged.
        typeSpinner.setSelection(type);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                type = position;
                // The listener uses subtypeSpinner, which is assigned below. Selection callbacks
                // arrive after onCreateView has returned.
                subtypeSpinner.setEnabled(position==2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        subtypeSpinner = (Spinner) v.findViewById(R.id.spinner2);
        subtypeSpinner.setEnabled(type==2);
        subtypeSpinner.setSelection(subtype);
        subtypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                subtype = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Setting the text fires the watchers, which store the same values again.
        if (name != null) nameEdit.setText(name);
        if (description != null) descriptionEdit.setText(description);
        if (photoPath != null) photoHint.setVisibility(View.GONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two null arguments mean no captcha sid and key. The task stores them as
                // captchaSid and captchaKey.
                if (name != null) {
                    new GroupCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.vkDocumentsAddMenu:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("type", type);
        savedInstanceState.putInt("subtype", subtype);
        savedInstanceState.putString("name", name);
        savedInstanceState.putString("description", description);
        // The path is stored under "photo_uri", the key onCreate reads it back from.
        savedInstanceState.putString("photo_uri", photoPath);
        savedInstanceState.putBoolean("running", running);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * A new instance is made for each attempt, so success and captchaNeeded start fresh each time.
     */
    class GroupCreateTask extends AsyncTask
    {
        Group group;
        boolean success = true;
        boolean captchaNeeded=false;
        com.perm.kate.api.aa captchaError;
        /**
         * Any type other than 0, 1 or 2 leaves vkType null. api is null when no token was cached,
         * and the resulting NullPointerException is caught like the other failures. An aa error
         * whose d is non-null is kept for showCaptcha; any other failure only clears success.
         */
        protected Void createGroup(Object...args) {
            String captchaSid = (String) args[0];
            String captchaKey = (String) args[1];
            try{
                String vkType = null;
                switch (type) {
                    case 0:
                        vkType = "group";
                        break;
                    case 1:
                        vkType = "event";
                        break;
                    case 2:
                        vkType = "public";
                        break;
                }
                group = api.a(name, description, vkType, subtype + 1, captchaSid, captchaKey);
            }catch (NullPointerException e) {
                success = false;
                Utils.logError("Can't send message. " + e.getMessage());
            }catch (IOException e) {
                success = false;
                e.printStackTrace();
            }catch (JSONException e) {
                success = false;
                e.printStackTrace();
            }catch (com.perm.kate.api.aa e) {
                success=false;
                if (e.d!=null) {
                    captchaNeeded=true;
                    captchaError=e;
                }
                e.printStackTrace();
            }
            return null;
        }
        protected void showResult(Void result) {
            // running is cleared first, so a later re-creation does not show a dialog for a
            // finished request.
            super.onPostExecute(result);
            running = false;
            try {

                doneButton.setEnabled(true);
                if (captchaNeeded) {
                    showCaptcha(captchaError);
                } else if (success) {

                    Intent intent;
                    // Tablets open the group screen in FloatingActivity, other devices in
                    // MainFragmentActivity, both with fragment code 46.
                    if (!Utils.isTablet()) {
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                    } else {
                        intent = new Intent(getActivity(), FloatingActivity.class);
                    }
                    intent.putExtra("fragment", 46);
                    intent.putExtra("id", group.a);
                    intent.putExtra("from_creator", true);
                    intent.putExtra("name", name);
                    intent.putExtra("description", description);
                    intent.putExtra("is_event", group.i.equals("event"));
                    intent.putExtra("is_public", type==2);
                    getActivity().startActivity(intent);
                    if (photoPath != null) {
                        intent = new Intent(activity, UploaderService.class);
                        intent.putExtra("task", 7);
                        intent.putExtra("path", photoPath);
                        // The upload receives the negated value of the same group.a that was
                        // passed as "id".
                        intent.putExtra("owner_id", -group.a);
                        getActivity().startService(intent);
                    }

                    // Finished only after both the screen and the upload service have been
                    // started.
                    getActivity().finish();

                } else {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
                // Cancelled on each path through the try. The catch cancels only while the
                // fragment is still attached.
                progressDialog.cancel();
            } catch (Exception e) {
                Utils.logError("cant show group creation result: " + e.getMessage());
                if (isAdded()) {
                    progressDialog.cancel();
                    Toast.makeText(activity, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            }
        }
        @Override
        protected Object doInBackground(Object[] args) {
            return createGroup(args);
        }
        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the dialog is shown. A state save during the request therefore stores
            // true, and the re-created view shows a dialog again.
            running = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progressDialog.setCancelable(true);
            progressDialog.show();
            doneButton.setEnabled(false);
        }
    }
}
