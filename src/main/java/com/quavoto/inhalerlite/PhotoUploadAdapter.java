/*
 * Shows each queued Photo as a row with its thumbnail bitmap v, its description l, its file size w
 * and a remove button. Tapping the description opens a dialog whose OK writes the new text into
 * the Photo and into the row. Confirming removal deletes the Photo from the shared list and
 * refreshes the rows. The constructor builds sorted first-letter sections from each photo's f path
 * for the SectionIndexer methods.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class PhotoUploadAdapter extends ArrayAdapter<Photo> implements
		Filterable, SectionIndexer {
	private final Activity activity;
	/**
	 * Same list given to the base adapter, so removing from it and calling notifyDataSetChanged
	 * updates the rows; UploadPhotosFragment reads this field to hand the queued photos to the
	 * upload service.
	 */
	final ArrayList<Photo> photos;
	private static LayoutInflater inflater = null;
	MemoryCache helper = new MemoryCache();
	public ImageLoader imageLoader = ImageLoader.getInstance();
	String[] sections;
	HashMap<String, Integer> sectionIndex;

	public PhotoUploadAdapter(Activity activity, ArrayList<Photo> data) {
		super(activity, R.layout.vk_photo_upload_view, data);
		this.activity = activity;
		this.photos = data;
		sectionIndex = new HashMap<String, Integer>();
		// Keys are the upper-cased first character of f. For repeated letters the first index wins.
		// An empty f makes substring throw. Photos added later do not change the sections.
		for (int i = data.size() - 1; i >= 0; i--) {
			String AuthorName = (data.get(i).f.substring(0, 1)).toUpperCase();
			sectionIndex.put(AuthorName, i);
		}
		Set<String> sectionLetters = sectionIndex.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

		// Sorting the letters gives the indexer its sections in alphabetical order.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];

		sectionList.toArray(sections);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getPositionForSection(int section) {
		// Maps a section number to the first row whose f starts with that letter; a number outside
		// the sections array throws.
		return sectionIndex.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int arg0) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	static class PhotoViewHolder {
		protected TextView noteView;
		protected TextView descriptionView;
		protected ImageButton removeButton;
		protected ImageView imageView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final so the dialog callbacks below can update this row's description view.
		final PhotoViewHolder holder;
		if (convertView == null) {
			final LayoutInflater layoutInflater = activity.getLayoutInflater();
			convertView = layoutInflater.inflate(R.layout.vk_photo_upload_view,
					null, false);
			convertView.setMinimumHeight(55);
			holder = new PhotoViewHolder();
			holder.noteView = (TextView) convertView.findViewById(R.id.note);
			holder.descriptionView = ((TextView) convertView
					.findViewById(R.id.editText));
			holder.descriptionView.setFocusable(true);
			holder.imageView = ((ImageView) convertView
					.findViewById(R.id.image));
			holder.removeButton = ((ImageButton) convertView
					.findViewById(R.id.imageButton));
			convertView.setTag(holder);
		} else {
			holder = (PhotoViewHolder) convertView.getTag();
		}

		// Listeners are set on every bind, not only at inflation, so a recycled row's controls act
		// on the photo now shown in it.
		final Photo photo = photos.get(position);
		holder.imageView.setImageBitmap(photo.v);
		holder.descriptionView.setText(photo.l);
		holder.descriptionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(
						R.string.description));
				final EditText input = new EditText(activity);
				input.setHint(activity.getResources().getString(
						R.string.enter_description));
				// The dialog opens with the current description, so pressing OK without editing
				// keeps the text as it was.
				input.setText(photo.l);
				builder.setView(input);

				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Writing into the Photo keeps the text when the row is rebound,
								// and it is the l value UploadTask later passes to the save call.
								photo.l = input.getText().toString();
								holder.descriptionView.setText(input.getText()
										.toString());
								dialog.cancel();
							}
						});

				builder.setNegativeButton(activity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});

				builder.show();

			}
		});
		holder.removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.deletethispicture);
				builder.setPositiveButton(R.string.remove,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removes the first Photo equal to this one, then redraws so the
								// following rows move up.
								photos.remove(photo);
								notifyDataSetChanged();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		});
		// The size shown is the byte count w read from the file when the photo was queued.
		holder.noteView.setText(activity.getResources().getString(R.string.size) + ": " + Utils.formatFileSize(photo.w));
		return convertView;

	}

}
