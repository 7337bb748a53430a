/*
 * Shows Document objects as list or grid rows with a thumbnail or placeholder, the c value as the
 * title, a size note and an optional download button. The constructor keeps the list, copies it
 * into filteredDocuments, creates an API client when a token exists and builds an uppercase
 * first-letter section index. DocumentFilter always searches the full copy and rewrites the
 * backing list through clear and add, which is the list getView reads. A download tap first asks
 * for storage permission on API 23 and above, and otherwise queues the d URL with DownloadManager.
 */
package com.quavoto.inhalerlite;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DocumentAdapter extends ArrayAdapter<Document> implements Filterable, SectionIndexer {

	private LayoutInflater inflater=null;
	
    private final List<Document> documents;
    
    MemoryCache helper=new MemoryCache();
    private Activity activity;
    
    /**
     * When false, every row hides its divider and download button.
     */
    Boolean showActions=true;
    // 1: list layout, otherwise grid layout
    int viewMode=1;
    public ImageLoader imageLoader = ImageLoader.getInstance(); 
    
    
    com.perm.kate.api.i loader;
    /**
     * A full copy taken at construction. Filtering reads from this copy while clear and add
     * rewrite the backing list, so narrowing from "ab" back to "a" still finds every match.
     */
    public List<Document> filteredDocuments;
    com.perm.kate.api.a_2 apiClient;
    
    DocumentFilter filter;
    
    HashMap<String, Integer> sectionIndex;
    String[] sectionTitles;
    Typeface typeface;
    
    public DocumentAdapter(
	        Activity activity,
	        List<Document> documents,Boolean actions, int viewMode
		     ) {
		super(activity, R.layout.vk_documents_list_item, documents);
		this.activity=activity;
        this.documents=documents;
        filteredDocuments=new ArrayList<Document>(this.documents);
        showActions=actions;
        this.viewMode=viewMode;
        
        if(loader!=null) this.loader=loader;
        
        sectionIndex = new HashMap<String, Integer>();
        int size=documents.size();
        // Without a token the apiClient field stays null.
        if(com.quavoto.inhalerlite.AccountCache.token!=null) {
            apiClient = new com.perm.kate.api.a_2(com.quavoto.inhalerlite.AccountCache.token, AppConfig.appId);
        }
    //Obtaining a list of indices for indexing
    for (int i = 0; i < size; i ++) {
        Document item=documents.get(i);
        String indexString="";
        // An empty c gives an empty key. Otherwise the key is the first character, uppercased so
        // that "apple" and "Apple" share a section.
        if(item.c.length()>0) indexString = item.c.substring(0, 1);
    	indexString = indexString.toUpperCase();
    	// Only the first item with a given first letter is recorded, so each section points at
    	// the first matching position. For example, "Apple", "Avocado", "Banana" gives
    	// A→0 and B→2.
    	if(!sectionIndex.containsKey(indexString)) sectionIndex.put(indexString, i);
    }
    //setting up our isection index
    Set<String> setSectionsKeys = sectionIndex.keySet();
    ArrayList<String> tempList = new ArrayList<String>(setSectionsKeys);
    // Keys sort in character order, so uppercase letters, digits and punctuation are ordered by
    // their character codes.
    Collections.sort(tempList);
    sectionTitles=new String[tempList.size()];
    tempList.toArray(sectionTitles);
    inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    typeface=Typeface.createFromAsset(activity.getAssets(),"fonts/ROBOTO-LIGHT.TTF"); 
	}

	@Override
    public Filter getFilter() {
        // The filter is created on first request and reused after that.
        if (filter == null)
            filter = new DocumentFilter();
      
        return filter;
    }
	private class DocumentFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        // Only the constraint is lowercased here. Each title is lowercased at comparison, which
        // makes the match case-insensitive.
        constraint = constraint == null ? null : constraint.toString().toLowerCase();
        FilterResults result = new FilterResults();
        if(constraint != null && constraint.toString().length() > 0) {
                List<Document> filteredItems = new ArrayList<Document>();
                for(int i = 0, l = filteredDocuments.size(); i < l; i++) {
                        Document m = filteredDocuments.get(i);
                        // contains matches anywhere in the title: "rep" matches "Report" and
                        // "prepare".
                        if(m.c.toLowerCase().contains(constraint))
                                filteredItems.add(m);
                }
                result.values = filteredItems;
                result.count = filteredItems.size();
        }
        else {
            // A null or empty constraint returns the whole copy, which restores the full list.
            result.values = filteredDocuments;
            result.count = filteredDocuments.size();
        }
        return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
                // clear and add act on the adapter's backing list, the same object that getView
                // reads.
                clear();
                for(Document c : (List<Document>)results.values) {
                        add(c);
                }
                notifyDataSetChanged();
        }
	}
	@Override
    public int getPositionForSection(int section) {
    	return sectionIndex.get(sectionTitles[section]);
    }
    
    @Override
    public int getSectionForPosition(int arg0) {
    	return 1;
    }

    @Override
    public Object[] getSections() {
    	return sectionTitles;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DocumentViewHolder holder;

		View view=convertView;
		
		if(view==null)
		{
			LayoutInflater li = activity.getLayoutInflater();
			// viewMode 1 picks a list layout, material or classic according to
			// Lounge.adaptiveLayout. Any other value picks the grid layout.
			if(viewMode==1)
				view = li.inflate(Lounge.adaptiveLayout?R.layout.documents_list_item_material:R.layout.vk_documents_list_item, null, false);	
			else
				view = li.inflate(R.layout.vk_documents_grid_item, null, false);	
       
			view.setMinimumHeight(55);
		
			
			holder=new DocumentViewHolder();
			holder.titleView=(TextView) view.findViewById(R.id.vkDocsItemTitle);
			holder.noteView=(TextView) view.findViewById(R.id.vkDocsItemNote);
			holder.imageView=(ImageView) view.findViewById(R.id.vkDocsItemImage);
			holder.imageView2=(ImageView) view.findViewById(R.id.vkDocsItemImage2);
			
			
			holder.downloadButton=(ImageButton) view.findViewById(R.id.vkDocsItemDownloadButton);
			holder.downloadButton.setFocusable(false);
			holder.divider=view.findViewById(R.id.vkFriendsDivider);
			holder.stubText=(TextView) view.findViewById(R.id.vkDocsItemStubText);
			holder.stubLayout=(ViewGroup) view.findViewById(R.id.vkDocsItemStubLayout);
			holder.imageLayout=(ViewGroup) view.findViewById(R.id.vkDocsItemImageLayout);
			// stubLayout exists only in some layouts, so every use of it is null-checked. In grid
			// mode it takes the theme base colour.
			if(viewMode>1&&holder.stubLayout!=null)
				holder.stubLayout.setBackgroundColor(Lounge.themeManager.baseColor);
			view.setTag(holder);
		}
		else
		{
			holder=(DocumentViewHolder)view.getTag();
		}

		final Document document=documents.get(position);
		holder.titleView.setText(document.c);
		
		holder.noteView.setText(activity.getResources().getString(R.string.size)+": "+document.j);
		
		// A g longer than one character is loaded as the thumbnail. Otherwise list mode shows the
		// second image, and grid mode shows the stub with text f.
		if(document.g.length()>1){
		holder.imageView.setVisibility(View.VISIBLE);
		if(this.viewMode==1)
			holder.imageView2.setVisibility(View.GONE);
		imageLoader.displayImage(
				document.g,
			holder.imageView, viewMode==1?Lounge.thumbnailOptions:Lounge.photoOptions);
		if(holder.stubLayout!=null)
			holder.stubLayout.setVisibility(View.GONE);
		}else{
			holder.imageView.setVisibility(View.GONE);	
			if(this.viewMode==1)
				holder.imageView2.setVisibility(View.VISIBLE);
			else{
				if(holder.stubLayout!=null){
					holder.stubLayout.setVisibility(View.VISIBLE);
					holder.stubText.setText(document.f);
				}
			}
		}
		
		// The listener is replaced on every bind so that it captures this row's document.
		holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap without permission only sends the request with code 1234. It does not
                // download; a later tap after permission is granted does.
                if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                } else {
                    try{
                        String link=document.d;
                        // Uri.parse accepts any string. A scheme DownloadManager refuses raises
                        // IllegalArgumentException, which is logged below.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
                        request.setDescription(activity.getResources().getString(R.string.size)+": "+Utils.formatFileSize(document.e));
                        request.setTitle(document.c);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        }
                        // The file is saved in the public Downloads folder, named with the
                        // document's c value.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, document.c);
                        // get download service and enqueue file
                        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        manager.enqueue(request);
                    } catch (IllegalArgumentException e){
                        Utils.logError("IllegalArgumentException "+e.getMessage());
            }
            }
		}});
		
		// Both views are set in each branch so that recycled rows follow the current flag.
		if(!this.showActions){
			holder.divider.setVisibility(View.GONE);
			holder.downloadButton.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);
		}
	    
		return view;
	}



	/**
	 * Holds a row's child views in its tag. stubText and stubLayout may be null in layouts without
	 * them.
	 */
	static class DocumentViewHolder{
		protected TextView titleView;
		protected TextView noteView;
		protected ImageView imageView;
		protected ImageView imageView2;
		protected TextView stubText;
		protected ImageButton downloadButton;
		protected View divider;
	    protected ViewGroup stubLayout;
		protected ViewGroup imageLayout;
	}
	
	
}
