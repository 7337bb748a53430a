/*
 * Shows one attachment as a row with an icon, a title and a note, and opens it when the row is
 * tapped. Each setter first runs clearAttachments, which nulls every attachment field, clears the
 * bitmap and resets the title line limit. It then stores its argument and fills the texts, so
 * after any setter exactly one field is non-null. The single click listener checks the fields in a
 * fixed order and starts the matching action: a view, download or save menu for documents, browser
 * or map intents, in-app screens, or a poll dialog. Saving runs AddDocumentTask on a thread pool
 * and reports the outcome with a toast.
 */
package com.quavoto.views;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;
import com.perm.kate.api.Document;
import com.perm.kate.api.VkPoll;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ab;
import com.perm.kate.api.ah;
import com.perm.kate.api.ak;
import com.perm.kate.api.ba;
import com.perm.kate.api.bc;
import com.perm.kate.api.t;

public class DocumentView extends LinearLayout {
    private ViewGroup imageLayout;
    TextView titleView;
    TextView noteView;
    ImageView imageView;
    View backView;
    /**
     * ImageLoader.getInstance returns the shared loader, so every row uses one cache and
     * configuration.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    private Document document;
    private t geo;
    private VkPoll poll;
    private ab link;
    private ah note;
    private ak page;
    private ba wallPost;
    private bc wallReply;
    Context context;

    public DocumentView(Context context) {
        this(context, null);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated before the findViewById calls below can find the children by
        // id.
        View.inflate(context, R.layout.doc_view, this);
        this.context = context;
        imageLayout = (ViewGroup) findViewById(R.id.vkDocsItemImageLayout);
        titleView = (TextView)findViewById(R.id.vkDocsItemTitle);
        noteView = (TextView)findViewById(R.id.vkDocsItemNote);
        imageView = (ImageView)findViewById(R.id.vkDocsItemImage);
        backView = findViewById(R.id.back);
        // The whole row is the click target, not only the icon or the texts.
        setOnClickListener(itemClickListener);
        if (Lounge.darkThemeEnabled){
        	applyTextColors();
		}
    }
    private void clearAttachments(){
    	document = null;
    	geo = null;
    	poll = null;
    	link = null;
    	note = null;
    	page = null;
    	wallPost = null;
    	wallReply = null;
    	// Clearing the bitmap keeps a reused row from showing an old thumbnail, and the line limit
    	// goes back to 1 after setWallReply raised it.
    	imageView.setImageBitmap(null);
    	titleView.setMaxLines(1);
    }
    public void applyTextColors(){
    	titleView.setTextColor(Color.WHITE);
    	// 0xaaffffff is white with alpha 0xaa, about two thirds opaque, so the note reads dimmer
    	// than the title.
    	noteView.setTextColor(0xaaffffff);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    public void setDocument(Document doc){
    	clearAttachments();
    	document = doc;
    	titleView.setText(doc.c);
    	noteView.setText(context.getString(R.string.size)+": "+Utils.formatFileSize(doc.e));
    	// A thumbnail is loaded from doc.g only when that string has more than one character;
    	// otherwise the generic file icon is shown.
    	if (doc.g.length()>1){
    		imageView.setVisibility(View.VISIBLE);
    		imageLoader.displayImage(doc.g, imageView, Lounge.thumbnailOptions);
    	} else {
    		imageView.setImageResource(R.drawable.ic_action_editor_insert_drive_file_999999);
    	}
    }
    public void setGeo(t g){
    	clearAttachments();
    	geo = g;
    	// Title, note and icon are set only when geo.d is present; otherwise title and note are
    	// cleared. A click still uses geo either way.
    	if (geo.d!=null){
    		titleView.setText(geo.d.b);
    		noteView.setText(context.getString(R.string.place));
    		imageView.setImageResource(R.drawable.ic_action_maps_place_999999);
    	} else {
    		titleView.setText("");
    		noteView.setText("");
    	}
    }
    public void setLink(ab g){
    	clearAttachments();	
    	link = g;
    	// Falls back to the localized link label when g.b is null or has no characters.
    	titleView.setText(g.b!=null&&g.b.length()>0?g.b:context.getString(R.string.link));
		noteView.setText(g.a);
		imageView.setImageResource(R.drawable.ic_action_ic_link_999999);
    }
    public void setNote(ah g){
    	clearAttachments();
    	note = g;
    	titleView.setText(g.c);
		noteView.setText(context.getString(R.string.note));
		imageView.setImageResource(R.drawable.ic_action_action_assignment_999999);
    }
    public void setPage(ak g){
    	clearAttachments();
    	page = g;
    	titleView.setText(g.c);
		noteView.setText(context.getString(R.string.page));
		imageView.setImageResource(R.drawable.ic_action_doc_999999);
    }
    public void setPoll(VkPoll g){
    	clearAttachments();
    	poll = g;
    	titleView.setText(g.b);
		noteView.setText(context.getString(R.string.poll));
		imageView.setImageResource(R.drawable.ic_action_social_poll_999999);
    }
    public void setWall(ba w){
    	clearAttachments();
    	wallPost = w;
    	// Uses w.d as the title when it has any characters, and w.B otherwise.
    	if (w.d.length()!=0){
    		titleView.setText(w.d);    		
    	} else {
    		titleView.setText(w.B);
    	}
    	noteView.setText(context.getString(R.string.wallpost));
    	imageView.setImageResource(R.drawable.ic_action_doc_999999);
    }
    public void setWallReply(bc w){
    	clearAttachments();
    	wallReply = w;
    	titleView.setText(a_2.b(w.f));
    	// Lets the reply text wrap up to 200 lines; the next setter's clearAttachments sets it
    	// back to 1.
    	titleView.setMaxLines(200);
    	noteView.setText(context.getString(R.string.wall_reply));
    	imageView.setImageResource(R.drawable.ic_action_doc_999999);
    }
    OnClickListener itemClickListener = new OnClickListener(){
        public void onClick(View v) {
        	// The branches are checked in this order: document, link, page, geo, note, wall post,
        	// poll, wall reply. If no setter has run, every field is null and the tap does
        	// nothing.
        	if (document!=null){
	        	String[] menuItems = new String[3];
	            // A doc.f containing "gif" in any letter case gets an in-app view item and all
	            // others get open-in-browser. The dialog handler repeats the test, so the action
	            // always matches the label.
	            if (document.f.toLowerCase().contains("gif")){
	            	menuItems[0] = context.getString(R.string.view);
	            } else{
	            	menuItems[0] = context.getString(R.string.view_in_browser);
	            }
	            menuItems[1] = context.getString(R.string.download);
	            menuItems[2] = context.getString(R.string.add_to_my_doc);
	            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	            builder.setTitle(R.string.document);
	            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped item's index in menuItems: 0 view, 1 download, 2 add
						// to my documents.
						switch (which) {
							case 0:
								if (document.f.toLowerCase().contains("gif")){
									Utils.showWebDialog(context, document.d);
								} else{
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(document.d));
									context.startActivity(browserIntent);
								}
								break;
							case 1:
								String url = document.d;
								DownloadManager.Request request = new DownloadManager.Request(
										Uri.parse(url));
								request.setDescription(context.getString(R.string.size) + ": "
										+ Utils.formatFileSize(document.e));
								request.setTitle(document.c);
								// Media scanning and the completion notification are requested
								// only on API level 11 and above.
								if (Build.VERSION.SDK_INT >= 11) {
									request.allowScanningByMediaScanner();
									request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
								}
								// The file is saved in the public Downloads directory under
								// document.c, the same string used as the download title.
								request.setDestinationInExternalPublicDir(
										Environment.DIRECTORY_DOWNLOADS, document.c);
		
								DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
								manager.enqueue(request);
								break;
							case 2:
								AddDocumentTask doctask = new AddDocumentTask();
								// The arguments go in the order owner id, document id, access key.
								// addDocument casts them to Long, Long and String, so document.b
								// and document.a must box to Long.
								doctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,document.b, document.a, document.i);
								break;
						}
					}
	            });
	            AlertDialog alert = builder.create();
	            alert.show();
        	} else if (link!=null){
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.a));
				context.startActivity(browserIntent);
        	} else if (page!=null){
        		Intent intent = new Intent(context, MainFragmentActivity.class);
				// The receiving activity reads the "fragment" extra to choose its screen, then
				// "url" and "title" for the page.
				intent.putExtra("fragment",32);
				intent.putExtra("url",page.d);
				intent.putExtra("title",page.c);
				context.startActivity(intent);
        	} else if (geo!=null){
        		try {
        		// Builds a geo URI from geo.b and geo.c; for example, 55.7 and 37.6 give
        		// geo:55.7,37.6?q=55.7%2C37.6&z=16, because Uri.encode escapes the comma.
        		String geoUri = "geo:" + geo.b+","+geo.c;
        		Uri gmmIntentUri = Uri.parse(geoUri+"?q="
        		                + Uri.encode(geo.b+","+geo.c)+"&z=16");
        		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        		context.startActivity(mapIntent);
        		} catch (Exception e){
        			e.printStackTrace();
        		}
        	} else if (note!=null){
        		// Joins note.b and note.a with an underscore after the note path, so 5 and 9 give
        		// note5_9.
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/note"+String.valueOf(note.b)+"_"+String.valueOf(note.a)));
				context.startActivity(browserIntent);
        	} else if (wallPost!=null){
        		Intent intent;
				// Tablets open the post in FloatingActivity and other devices in
				// MainFragmentActivity, both with the same extras.
				if (Utils.isTablet()){
        			intent = new Intent(context, FloatingActivity.class);
        		} else {
        			intent = new Intent(context, MainFragmentActivity.class);
        		}
				intent.putExtra("fragment",4);
				intent.putExtra("owner_id",wallPost.b);
				// get_post tells the screen to load the post by these ids.
				intent.putExtra("post_id",wallPost.e_3);
				intent.putExtra("get_post", true);
				context.startActivity(intent);
        	} else if (poll!=null){
        		android.support.v7.app.AlertDialog.Builder pollDialog = new android.support.v7.app.AlertDialog.Builder(context);
        		pollDialog.setTitle(context.getString(R.string.poll));

        		PollView pollView = new PollView(context);
        		// The poll is passed together with its own field c, and the PollView is shown
        		// inside a support dialog.
        		pollView.setPoll(poll, poll.c);
        		pollDialog.setView(pollView);
        		pollDialog.show();
        	} else if (wallReply!=null){
        		Intent intent;
				if (Utils.isTablet()){
        			intent = new Intent(context, FloatingActivity.class);
        		} else {
        			intent = new Intent(context, MainFragmentActivity.class);
        		}
				intent.putExtra("fragment",4);
				// For a reply, wallReply.d is sent as the owner id and wallReply.c as the post id.
				intent.putExtra("owner_id",wallReply.d);
				intent.putExtra("post_id",wallReply.c);
				intent.putExtra("get_post", true);
				context.startActivity(intent);
        	}
        }
    };
    class AddDocumentTask extends AsyncTask<Object, Void, Void> {
    	a_2 api;
    	Boolean added = false;
    	Long ownerId;
    	Long docId;
    	String accessKey;

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Built on the UI thread before doInBackground runs, from the cached account token and
    		// the app id.
    		api = new a_2(AccountCache.token, AppConfig.appId);
    	}

    	protected Void addDocument(Object... params) {
    		ownerId = (Long) params[0];
    		docId = (Long) params[1];
    		accessKey = (String) params[2];
    		try {
    			// added becomes true only when this call returns without throwing; any exception
    			// leaves it false, so the failure toast is shown.
    			api.b(ownerId, docId, accessKey);
    			added = true;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return null;
    	}

    	@Override
    	protected Void doInBackground(Object... params) {
    		return addDocument(params);
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		// Runs on the UI thread after the background work, so the toasts can be shown here.
    		showResult(result);
    	}

    	protected void showResult(Void result) {
    		super.onPostExecute(result);
    		if (added) {
    			// Any exception from showing the success toast is swallowed.
    			try {
    				Toast.makeText(context, R.string.docAdded, Toast.LENGTH_SHORT)
						.show();
    			} catch (Exception e){

    			}
    		} else
    			Toast.makeText(context, R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
    	}
    }
}
