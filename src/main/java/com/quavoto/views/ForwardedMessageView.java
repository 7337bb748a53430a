/*
 * Shows one document as a row with its title, formatted size and an optional preview image, and
 * turns a tap into a three-item action dialog. The first item opens document.d in a web dialog
 * when document.f contains "gif", and with an ACTION_VIEW intent otherwise. The second queues
 * document.d with the system DownloadManager into the public Downloads folder. The third runs
 * AddDocumentTask, which calls the API on a pool thread and reports the outcome with a toast. The
 * row shows nothing and ignores taps until setDocument is called.
 */
package com.quavoto.views;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;
import com.perm.kate.api.Document;

public class ForwardedMessageView extends LinearLayout {
    TextView titleView, sizeView;
    ImageView previewImage;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Context context;

    /**
     * Inflates doc_view into this layout before looking up the three child views.
     */
    public ForwardedMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(
                context,
                R.layout.doc_view,
                this
        );
        this.context = context;
        titleView = (TextView) findViewById(R.id.vkDocsItemTitle);
        sizeView = (TextView) findViewById(R.id.vkDocsItemNote);
        previewImage = (ImageView) findViewById(R.id.vkDocsItemImage);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    };

    public void setDocument(final Document document)
    {
        titleView.setText(document.c);
        sizeView.setText(context.getString(R.string.size) + ": " + Utils.formatFileSize(document.e));

        // document.g must be non-null; a length of 0 or 1 hides the preview, and anything longer
        // is passed to the image loader.
        if (document.g.length() > 1) {
            previewImage.setVisibility(View.VISIBLE);
            imageLoader.displayImage(document.g, previewImage, Lounge.photoOptions);
        }
        else
            previewImage.setVisibility(View.GONE);
        // Captured once, so the dialog's first item opens the value document.d had when
        // setDocument ran.
        final String url = document.d;

        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Label positions match the switch cases below; the case-insensitive gif check
                // picks the first label.
                String[] items = new String[3];
                if (document.f.toLowerCase().contains("gif"))
                    items[0] = context.getString(R.string.view);
                else
                    items[0] = context.getString(R.string.view_in_browser);
                items[1] = context.getString(R.string.download);
                items[2] = context.getString(R.string.add_to_my_doc);

                AlertDialog.Builder d = new AlertDialog.Builder(context);
                d.setTitle(R.string.document);
                d.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The same gif check as the label chooses between the in-app web
                                // dialog and an ACTION_VIEW intent; the break inside the if keeps
                                // the intent from also firing.
                                if (document.f.toLowerCase().contains("gif"))
                                {
                                    Utils.showWebDialog(context, document.d);
                                    break;
                                }
                                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
                                context.startActivity( browse );
                                break;
                            case 1:
                                // This local url hides the captured one but reads the same
                                // document.d.
                                String url = document.d;
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                request.setDescription(context.getString(R.string.size) + ": " + Utils.formatFileSize(document.e));
                                request.setTitle(document.c);
                                // Media scanning and the completion notification are requested
                                // only on API 11 and later.
                                if (android.os.Build.VERSION.SDK_INT >= 11){
                                    request.allowScanningByMediaScanner();
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                }
                                // toFileName keeps the title a single file name inside Downloads.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toFileName(document.c));
                                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                manager.enqueue(request);
                                break;
                            case 2:
                                // Arguments go in the order AddDocumentTask reads them:
                                // document.b, document.a, document.i; the pool executor lets the
                                // task run alongside other tasks.
                                new AddDocumentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, document.b, document.a, document.i);
                        }
                    }
                });
                AlertDialog alert = d.create();
                alert.show();
            }
        });
    }

    /**
     * Replaces both kinds of slash with '_' so the title cannot name a subfolder, and turns "."
     * and ".." into "_" and "__"; for example "a/b\c" becomes "a_b_c". A null title returns null.
     */
    private static String toFileName(String title) {
        if (title == null)
            return null;
        String name = title.replace('/', '_').replace('\\', '_');
        if (name.equals(".") || name.equals(".."))
            name = name.replace('.', '_');
        return name;
    }

    /**
     * Raw AsyncTask whose overrides forward to typed helpers: onPreExecute builds the API client
     * on the UI thread, doInBackground calls addDocument, and onPostExecute calls showResult.
     */
    class AddDocumentTask extends AsyncTask {
        Long ownerId, docId;
        String title;
        Boolean success = false;
        com.perm.kate.api.a_2 api;

        protected Void addDocument(Object... params) {
            ownerId = (Long) params[0];
            docId = (Long) params[1];
            title = (String) params[2];
            try {
                // Any exception leaves success false, which showResult reports with a generic
                // failure toast.
                api.b(ownerId, docId, title);
                success = true;
            } catch (Exception ex) {
            }
            return null;
        }

        protected void showResult(Void unused) {
            super.onPostExecute(unused);
            if (success) {
                try {
                    Toast.makeText(context, R.string.docAdded, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                }
            } else {
                Toast.makeText(context, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return addDocument(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built before doInBackground starts, from the token and app id held in AccountCache
            // and AppConfig.
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        }
    }
}
