/*
 * Shows a topic's comments in a ListView that loads 40-item pages on demand, and lets the user
 * write, edit, reply to, delete and copy comments with up to ten attachments. LoadCommentsTask
 * adds results at an offset and grows the window of loaded pages, tracked by firstLoadedPage and
 * lastLoadedPage, which the page buttons and scroll listener read. goToPage, goToFirstPage and
 * goToLastPage clear the list, cancel running loaders and restart that window. Attachments picked
 * in other screens return through onActivityResult and are held in attachAdapter, the ph and bi
 * selection lists and per-kind counters. CreateTopicTask uploads local images, sends or edits the
 * comment, then jumps to the right page and leaves edit mode, or reopens itself through
 * showCaptchaDialog on a captcha error.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.EmojiKeyboard;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Photo;
import com.perm.kate.api.Video;
import com.perm.kate.api.a_2;
import com.perm.kate.api.aa;
import com.perm.kate.api.d;
import com.perm.kate.api.l;
import com.perm.utils.Attach;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFragment extends Fragment {
	long groupId;
	long topicId;
	View loadMoreMain;
	Runnable r;

	Animation anim1;
	Animation anim2;

	Button firstPageButton;
	Button lastPageButton;
	Button prevPageButton;
	Button nextPageButton;
	Button currPageButton;
	ImageLoader imageLoader=ImageLoader.getInstance();

	a_2 apiClient;
	Context context;
	ProgressBar footerProgress, headerProgress;
	ListView commentList;
	EditText commentEdit;
	ImageButton sendButton;
	CommentAdapter commentAdapter;

	long editCommentId;
	/**
	 * Zero-based bounds of the loaded page window. goToPage and goToFirstPage set both to one less
	 * than the target page; each next-page load raises lastLoadedPage and each previous-page load
	 * lowers firstLoadedPage.
	 */
	int firstLoadedPage = 0;
	int lastLoadedPage = 0;
	/**
	 * One-based page at the bottom of the viewport, recomputed by updatePageButtons on every
	 * scroll and reused by CreateTopicTask to reload after an edit.
	 */
	int currentPage = 0;
	/**
	 * Used for request sizes and offsets; pageForIndex, goToPage and goToLastPage use the literal
	 * 40, so the two must stay equal.
	 */
	final int pageSize = 40;
	/**
	 * Set while a next or previous load is in flight, so scroll events don't start a second load
	 * in the same direction; cleared in onPostExecute and by the page-jump methods, which also
	 * cancel the tasks.
	 */
	boolean nextLoading = false;
	boolean prevLoading = false;
	LoadCommentsTask prevLoader, nextLoader;
	int totalComments = 0;
	Handler h = new Handler();
	/**
	 * Comes from the arguments. When set, the first completed load only supplies totalComments and
	 * is followed by goToLastPage, after which the flag is cleared.
	 */
	boolean loadLastPage = false;
	boolean isClosed = false;
	boolean isAdmin = false;
	FrameLayout emojiContainer;
	EmojiKeyboard emojiKeyboard;
	ImageButton emojiButton;
	ViewGroup bottomBar;
	ImageButton attachButton;
	TwoWayGridView attachGrid;
	AttachAdapter attachAdapter;
	ContentResolver cR;
	/**
	 * List handed to the AttachAdapter constructor and read by CreateTopicTask to build the
	 * attachment id strings it sends.
	 */
	ArrayList<Attach> attAdap = new ArrayList<Attach>();
	View pageSwitcher;
	/**
	 * totalAttCount is checked against the limit of 10 in showAttachMenu. The per-kind counts rise
	 * as attachments are added and fall in confirmRemoveAttach, and resetAttachments zeroes all of
	 * them.
	 */
	Integer totalAttCount = 0;
	Integer curImgAttCount = 0;
	Integer curPhotoAttach = 0;
	Integer curAudioAttach = 0;
	Integer curDocAttach = 0;
	/**
	 * Number of camera results received, passed to the photo picker as temp_images_count;
	 * resetAttachments leaves it as is.
	 */
	private int cameraImageCount = 0;
	BanUserDialog ft;
	/**
	 * Set by applyTopic. While true, CreateTopicTask edits editCommentId instead of creating a
	 * comment, and the send button skips the sender choice.
	 */
	boolean inEditMode = false;

	/**
	 * Id of the comment last replied to; the text watcher clears it when the text box is emptied.
	 */
	Long replyToPostId = null;

	/**
	 * Current picker selection: ph holds library photos and bi local gallery items. Both are sent
	 * to the picker so it opens with this selection, and both are replaced by its result.
	 */
	ArrayList<Photo> ph = new ArrayList<Photo>();
	ArrayList<BucketItem> bi = new ArrayList<BucketItem>();

	/**
	 * Opens a popup over the attach button. Each entry starts MainFragmentActivity for a result,
	 * with a fragment number and a request code that onActivityResult matches: 4444 photos, 3674
	 * audio, 33311 video, 30000 documents. Once totalAttCount reaches 10, every entry shows a
	 * toast instead.
	 */
	private void showAttachMenu() {
		PopupMenu popup = new PopupMenu(getActivity(), attachButton);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.attach_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i;
				switch (item.getItemId()) {
				case R.id.choosePic:
					if (totalAttCount < 10) {
						i = new Intent(getActivity(), MainFragmentActivity.class);
						/*
						 * Pick photo
						 */
						i.putExtra("fragment", 29);
						i.putExtra("total_att_count", totalAttCount);
						i.putExtra("attach_limit", 10);
						i.putExtra("temp_images_count", cameraImageCount);
						// pass the current selection so the picker
						// starts from it

						i.putParcelableArrayListExtra("selected_photos", ph);
						i.putParcelableArrayListExtra("selected_bucket_items",
								bi);
						startActivityForResult(i, 4444);
					} else {
						Toast.makeText(getActivity(), R.string.maxattach,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.audio:
					if (totalAttCount < 10) {
						i = new Intent(getActivity(), MainFragmentActivity.class);
						i.putExtra("fragment", 31);
						i.putExtra("new", true);
						i.putExtra(AudioListFragment2.PICK_KEY, true);
						startActivityForResult(i, 3674);
					} else {
						Toast.makeText(getActivity(), R.string.maxattach,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.video:
					if (totalAttCount < 10) {
						i = new Intent(getActivity(), MainFragmentActivity.class);
						i.putExtra("fragment", 11);
						i.putExtra("pick", true);
						startActivityForResult(i, 33311);
					} else {
						Toast.makeText(getActivity(), R.string.maxattach,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.document:
					if (totalAttCount < 10) {
						i = new Intent(getActivity(), MainFragmentActivity.class);
						i.putExtra("fragment", 8);
						/*
						 * Disable download
						 */
						i.putExtra("allowDownload", false);
						/*
						 * Enable upload
						 */
						i.putExtra("can_upload", true);
						startActivityForResult(i, 30000);
					} else {
						Toast.makeText(getActivity(), R.string.maxattach,
								Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		popup.show();
	}

	// pages hold 40 comments each, numbered from 1
	public int pageForIndex(int index) {
		// intValue truncates toward zero, so indexes 0 to 39 give page 1 and 40 gives page 2. For
		// an empty topic totalComments - 1 is -1; -0.025 truncates to 0, so the result is still
		// page 1 and the page count never drops below 1.
		return Double.valueOf(index / 40.0).intValue() + 1;
	}

	/**
	 * Opens BanUserDialog for the given user in this group. The dialog is kept in ft so
	 * onCreateView can show it again after the view is recreated while it was still open.
	 */
	public void loadTopic(long uid) {
		ft = new BanUserDialog(getActivity(), uid, groupId);
		ft.show2();
	}

	/**
	 * Does nothing when the error is null. Otherwise it loads captchaError.c into the image view
	 * under an input box. OK reruns CreateTopicTask with the same fromGroup, passing
	 * captchaError.d as the sid and the typed text as the key, in the argument order
	 * doInBackground reads.
	 */
	public void showCaptchaDialog(final aa captchaError,
			final Boolean fromGroup) {
		if (captchaError != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

			final View layout = View
					.inflate(getActivity(), R.layout.captcha, null);

			final EditText captcha_input = (EditText) layout
					.findViewById(R.id.textView);

			ImageView imageView = (ImageView) layout
					.findViewById(R.id.imageView);
			imageLoader.displayImage(captchaError.c, imageView);
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new CreateTopicTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, fromGroup,
							captchaError.d, captcha_input.getText().toString());
				}
			});
			adb.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			adb.setView(layout);
			adb.show();
		}
	}

	/**
	 * Enters edit mode for an existing comment. It stores the comment's id for CreateTopicTask,
	 * rebuilds attachment entries from its list by type string and puts its text in the box.
	 * Entries get the kind codes and id strings that fresh picks get (2 doc, 1 photo, 3 video, 7
	 * audio), so sending passes them on as existing ids. Photo entries also go into ph so the
	 * picker starts from them.
	 */
	public void applyTopic(l data) {
		// Must run before inEditMode is set. Clearing the text fires the text watcher, which turns
		// edit mode off when both text and attachments are empty.
		resetAttachments();
		inEditMode = true;

		editCommentId = data.a;

		if (data.l != null)
			for (int i = 0; i < data.l.size(); i++) {
				attachGrid.setVisibility(View.VISIBLE);
				d a = data.l.get(i);
				if (a.a.equals("doc")) {
					Attach att = new Attach();
					att.a = 2;
					att.f = a.j_3.c;
					att.c = a.j_3.d;
					totalAttCount++;
					curDocAttach++;
					attachAdapter.add(att);
					attachAdapter.notifyDataSetChanged();

				} else if (a.a.equals("photo")) {
					Attach att = new Attach();
					att.a = 1;
					att.b = a.b.a;
					att.d = a.b.g;
					// Id string of the form photo<e>_<a>; for values -5 and 77 it is photo-5_77.
					// The same format is built in onActivityResult and in the upload path.
					att.c = "photo" + String.valueOf(a.b.e) + "_"
							+ String.valueOf(a.b.a);
					totalAttCount++;
					curPhotoAttach++;
					attachAdapter.add(att);
					ph.add(a.b);
				} else if (a.a.equals("video")) {
					Attach att = new Attach();
					att.d = a.c.g;
					att.b = a.c.a + a.c.b;
					att.a = 3;
					att.c = "video" + String.valueOf(a.c.b) + "_"
							+ String.valueOf(a.c.a);
					totalAttCount++;
					attachAdapter.add(att);
					attachAdapter.notifyDataSetChanged();
				} else if (a.a.equals("audio")) {
					Attach att = new Attach();
					att.b = a.d.a + a.d.b;
					att.a = 7;
					att.f = a.d.c + " - " + a.d.d;
					att.c = "audio" + String.valueOf(a.d.b) + "_"
							+ String.valueOf(a.d.a);
					totalAttCount++;
					attachAdapter.add(att);
					attachAdapter.notifyDataSetChanged();
				}

			}
		commentEdit.setText(data.d_3);
		Toast toast = Toast.makeText(getActivity(),
				getString(R.string.press_back_to_exit_edit),
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				Utils.dpToPx(55));
		toast.show();
	}

	/**
	 * Uses the API 11 ClipboardManager; onOptionsItemSelected calls this only on Honeycomb or
	 * newer.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) getActivity()
				.getSystemService(getActivity().CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied Text", text);
		clipboard.setPrimaryClip(clip);
	}

	public boolean isInEditMode() {
		return inEditMode;
	}

	/**
	 * Clears focus, text and attachments, hides the soft keyboard and leaves edit mode.
	 * CreateTopicTask calls it after every successful send, not only after edits.
	 */
	public void exitEditMode() {
		commentEdit.clearFocus();
		resetAttachments();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
		inEditMode = false;
	}

	/**
	 * Accepts pages up to pageForIndex(totalComments - 1) and skips 0. It clears the list and
	 * cancels both loaders, resetting their flags so stale results are not merged. It then sets
	 * both bounds to page - 1 and loads offset page*40-40: page 3 gives offset 80 with bounds 2,
	 * and the finished load raises lastLoadedPage to 3.
	 */
	public void goToPage(int page) {
		if (commentAdapter != null)
			if (page <= pageForIndex(totalComments - 1))
				if (page != 0) {
					commentAdapter.comments.clear();
					commentAdapter.notifyDataSetChanged();

					if (nextLoader != null)
						nextLoader.cancel(true);
					if (prevLoader != null)
						prevLoader.cancel(true);

					nextLoading = false;
					prevLoading = false;

					int new_lastLoadedPage = page - 1;
					int new_firstLoadedPage = page - 1;

					lastLoadedPage = new_lastLoadedPage;
					firstLoadedPage = new_firstLoadedPage;

					nextLoader = new LoadCommentsTask();
					nextLoader.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, page * 40 - 40,
							false);
					headerProgress.setVisibility(View.GONE);
				}
	}

	/**
	 * Clears the text, every attachment entry, both selection lists and all counters except
	 * cameraImageCount, and hides the attachment grid.
	 */
	void resetAttachments() {
		commentEdit.setText("");
		attachAdapter.clear();
		ph.clear();
		bi.clear();
		attachGrid.setVisibility(View.GONE);
		totalAttCount = 0;
		curImgAttCount = 0;
		curPhotoAttach = 0;
		curAudioAttach = 0;
		curDocAttach = 0;
	}

	/*
	 * Confirm removal of the attached file from Grid
	 */
	void confirmRemoveAttach(final int position) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(R.string.delete_selected_item);
		alert.setPositiveButton(R.string.remove,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/*
						 * Update the counters and the selected photo lists
						 */
						switch (((Attach) attachAdapter.getItem(position)).a) {
						case 0:
							curImgAttCount--;
							break;
						case 2:
							curDocAttach--;
							break;
						case 6:
							curImgAttCount--;
							break;
						}
						totalAttCount--;
						if (totalAttCount == 0)
							attachGrid.setVisibility(View.GONE);
						if (ph != null) {
							if (((Attach) attachAdapter.getItem(position)).a == 1) {
								for (int i = 0; i < ph.size(); i++) {
									if (ph.get(i).a == ((Attach) attachAdapter
											.getItem(position)).b) {
										ph.remove(ph.get(i));
									}
								}
							}
						}
						if (bi != null) {
							if (((Attach) attachAdapter.getItem(position)).a == 0) {
								for (int i = 0; i < bi.size(); i++) {
									// bi ids are ints, so the entry's b value is cast before the
									// comparison.
									if (bi.get(i).id == (int) ((Attach) attachAdapter
											.getItem(position)).b) {
										bi.remove(bi.get(i));
									}
								}
							}
						}

						attachAdapter.remove(attachAdapter.getItem(position));
						attachAdapter.notifyDataSetChanged();
					}
				});
		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	/**
	 * Loads the page after the window at offset lastLoadedPage*40, so 80 when two pages are
	 * loaded, unless a next load is already running. The footer spinner stays visible until
	 * onPostExecute.
	 */
	public void loadNextPage() {
		if (!nextLoading) {
			int loadFrom = lastLoadedPage * pageSize;
			nextLoading = true;
			nextLoader = new LoadCommentsTask();
			nextLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					loadFrom, false);
			footerProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The offset is one page before firstLoadedPage, so firstLoadedPage 2 loads offset 40. At
	 * firstLoadedPage 0 the offset is -40 and nothing starts, which stops previous-page loads at
	 * the top of the topic.
	 */
	public void loadPrevPage() {
		int loadFrom = firstLoadedPage * pageSize - pageSize;
		if (loadFrom >= 0 && !prevLoading) {
			prevLoading = true;
			prevLoader = new LoadCommentsTask();
			prevLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					loadFrom, true);
			headerProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same reset as goToPage, with both bounds at 0 and offset 0. It also hides the header's
	 * load-more view, since nothing lies above page 1.
	 */
	public void goToFirstPage() {
		if (commentAdapter != null) {
			commentAdapter.comments.clear();
			commentAdapter.notifyDataSetChanged();

			if (nextLoader != null)
				nextLoader.cancel(true);
			if (prevLoader != null)
				prevLoader.cancel(true);

			nextLoading = false;
			prevLoading = false;
			loadMoreMain.setVisibility(View.GONE);
			int new_lastLoadedPage = 0;
			int new_firstLoadedPage = 0;

			lastLoadedPage = new_lastLoadedPage;
			firstLoadedPage = new_firstLoadedPage;

			nextLoader = new LoadCommentsTask();
			nextLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0,
					false);
			headerProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the last page from totalComments. For 95 comments pageForIndex(94) is 3, so
	 * lastLoadedPage becomes 3, firstLoadedPage 2, and offset 80 is loaded. It needs totalComments
	 * from an earlier response, which is why loadLastPage waits for the first load to finish.
	 */
	public void goToLastPage() {
		if (commentAdapter != null) {
			commentAdapter.comments.clear();
			commentAdapter.notifyDataSetChanged();

			if (nextLoader != null)
				nextLoader.cancel(true);
			if (prevLoader != null)
				prevLoader.cancel(true);

			nextLoading = false;
			prevLoading = false;

			int new_lastLoadedPage = pageForIndex(totalComments - 1);
			int new_firstLoadedPage = pageForIndex(totalComments - 1) - 1;

			lastLoadedPage = new_lastLoadedPage;
			firstLoadedPage = new_firstLoadedPage;

			nextLoader = new LoadCommentsTask();
			nextLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new_lastLoadedPage * 40 - 40, false);
			headerProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the current page from the last visible list position, which also counts the header
	 * view, shifted by firstLoadedPage when earlier pages were skipped. With firstLoadedPage 2 and
	 * last visible position 10 it is 1 + 2 = 3. Previous, first and the header load-more view hide
	 * on page 1; next and last hide on the final page.
	 */
	public void updatePageButtons() {
		int nowSeeing = commentList.getLastVisiblePosition();
		if (firstLoadedPage > 0)
			currentPage = pageForIndex(nowSeeing) + firstLoadedPage;
		else
			currentPage = pageForIndex(nowSeeing);
		currPageButton.setText(String.valueOf(currentPage));
		prevPageButton.setText(String.valueOf(currentPage - 1));
		nextPageButton.setText(String.valueOf(currentPage + 1));

		if (currentPage == 1) {
			prevPageButton.setVisibility(View.GONE);
			firstPageButton.setVisibility(View.GONE);
			loadMoreMain.setVisibility(View.GONE);
		} else {
			prevPageButton.setVisibility(View.VISIBLE);
			firstPageButton.setVisibility(View.VISIBLE);
			loadMoreMain.setVisibility(View.VISIBLE);
		}

		int totalPages = pageForIndex(totalComments - 1);
		if (currentPage == totalPages) {
			nextPageButton.setVisibility(View.GONE);
			lastPageButton.setVisibility(View.GONE);
		} else {
			nextPageButton.setVisibility(View.VISIBLE);
			lastPageButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False until onCreateView has created the keyboard.
	 */
	public boolean isEmojiShown() {
		return emojiKeyboard != null ? emojiKeyboard.isKeyboardVisible() : false;
	}

	public void hideEmojiKeyboard() {
		if (emojiKeyboard != null) {
			emojiKeyboard.hide();
			emojiButton.setImageResource(R.drawable.ic_action_smile);
		}
	}

	/**
	 * Takes an Integer offset and a Boolean direction: false adds a next page, true adds a
	 * previous page. doInBackground makes one request for pageSize items at the offset, converts
	 * each item's text with SmileyHelper and records the total count. onPostExecute merges the
	 * items on the UI thread and moves the page window.
	 */
	class LoadCommentsTask extends AsyncTask<Object, Void, Void> {
		com.perm.kate.api.m result;
		boolean res = true;
		boolean direction = true;
		int loadFrom = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... args) {
			loadFrom = (Integer) args[0];
			direction = (Boolean) args[1];
			// The flag is set again here, so a load started by a page jump, which reset the flags,
			// also blocks duplicate loads.
			if (!direction)
				nextLoading = true;
			else
				prevLoading = true;
			try {
				result = apiClient.a(groupId, topicId, 1, 1,
						pageSize, loadFrom);
				for (int i = 0; i < result.b.size(); ++i) {
					l item = result.b.get(i);

					item.d_3 = SmileyHelper.toSmileySpannable(context,
							item.d_3);

				}

				// Refreshed on every load, so page counts follow the latest response.
				totalComments = result.a;
			} catch (Exception ex) {
				// On failure onPostExecute only hides the spinners and clears the flags, so a
				// later scroll can retry.
				res = false;
				Utils.logError("Can't get comments. " + ex.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void attachmentArr) {
			super.onPostExecute(attachmentArr);
			try {
				if (res) {

					// The adapter is created by the first successful load, so onViewCreated can
					// tell from null that nothing has loaded yet.
					if (commentAdapter == null) {

						commentAdapter = new CommentAdapter(getActivity(),
								new ArrayList<l>());
						commentList.setAdapter(commentAdapter);
					}
					if (!loadLastPage) {

						// Inserting each item at index 0 puts the batch in reverse order ahead of
						// the items already held.
						if (!direction) {
							for (int i = 0; i < result.b.size(); ++i) {
								commentAdapter.comments.add(0, result.b.get(i));
							}
							commentAdapter.notifyDataSetChanged();
							lastLoadedPage++;
						} else {
							// Previous-page items are reversed before addComments, and then the
							// scroll position is restored. The target row is the first visible one
							// shifted by the number of new items, and its pixel top is kept so the
							// view doesn't jump. When the header is first visible, the next child
							// is measured and the row index moves by one more.
							Collections.reverse(result.b);
							commentAdapter.addComments(result.b);
							int newItemsCount = result.b.size();
							int prev = commentList.getFirstVisiblePosition()
									+ newItemsCount;

							View v = null;
							int top = 0;
							if (commentList.getFirstVisiblePosition() == 0) {
								v = commentList.getChildAt(1);
								prev++;
							} else {
								v = commentList.getChildAt(0);
							}
							if (v != null)
								top = v.getTop();

							commentAdapter.notifyDataSetChanged();
							commentList.setSelectionFromTop(prev, top);

							firstLoadedPage--;
						}
					} else {
						// First load after opening with loadLastPage: the items are dropped and
						// the last page is loaded using the total this response supplied.
						goToLastPage();
						loadLastPage = false;
					}

				}

				// Spinners and both flags are reset whatever the direction or outcome.
				headerProgress.setVisibility(View.GONE);
				prevLoading = false;

				footerProgress.setVisibility(View.GONE);
				nextLoading = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Arguments are fromGroup (Boolean) and the captcha sid and key (Strings, null on a first
	 * attempt). onPreExecute shows a progress dialog, horizontal with an n/m count when gallery
	 * items are attached. doInBackground uploads local images, collects id strings in strID, then
	 * creates or edits the comment. onPostExecute refreshes the list, shows the captcha dialog or
	 * reports an upload error.
	 */
	class CreateTopicTask extends AsyncTask<Object, Integer, Void> {
		long createdTopicId;
		boolean res = true;
		String uploadUrl;
		int curImgSelected = 1;
		ProgressDialog pd;
		String text;
		ArrayList<String> strID = new ArrayList<String>();
		/**
		 * Body length of the current upload, set after the file part is added and read by the
		 * progress listener.
		 */
		long totalSize;

		boolean simpleMsg = true;
		boolean res2 = true;
		boolean captchaFlag = false;
		boolean fromGroup;
		aa captchaException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(getActivity());

			if (bi != null && bi.size() > 0) {
				simpleMsg = false;
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setMessage(getString(R.string.uploading) + String.valueOf(curImgSelected)
						+ "/" + String.valueOf(bi.size()));
			} else {
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage("Please wait...");
			}
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			pd.setCancelable(true);
			pd.show();
			hideEmojiKeyboard();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Object... args) {
			text = commentEdit.getText().toString();
			fromGroup = (Boolean) args[0];
			String captcha_sid = (String) args[1];
			String captcha_key = (String) args[2];
			try {
				// Only kinds 0 (gallery) and 6 (camera) are local files and get uploaded here.
				// Kinds 1, 2, 3 and 7 already carry their id string in c. A failure on one
				// attachment sets res2; the comment is then not sent, and its text and
				// attachments stay for another try.
				for (int i = 0; i < attAdap.size(); i++) {
					HttpClient httpclient2 = null;
					try {
						if (attAdap.get(i).a == 0
								|| attAdap.get(i).a == 6) {
							// local image: upload it first
							uploadUrl = apiClient.d(Long.valueOf(-groupId));
							// create HttpClient
							httpclient2 = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(uploadUrl);

							final ProgressMultipartEntity entity = new ProgressMultipartEntity(
									new ProgressMultipartEntity.ProgressListener() {
										@Override
										public void onProgress(
												long completed) {
											// Percent of the current file sent: 512 of 2048 bytes
											// gives 25.
											publishProgress((int) ((completed / (float) totalSize) * 100));
										}
									});

							File file = null;
							// With compression on, the file from UploaderService.compressPhoto is
							// sent and deleted afterwards; otherwise the original path in c is
							// sent and the file is left in place.
							boolean deleteAfterUpload = AppPreferences.compressImages;
							if (deleteAfterUpload) {
								file = new File(
										UploaderService.compressPhoto(
												attAdap.get(i).c, 1));
							} else {
								file = new File(attAdap.get(i).c);
							}

							entity.addPart("photo",
									new FileBody(file, "image/jpeg"));
							totalSize = entity.getContentLength();
							httppost.setEntity(entity);

							// Making server call
							String responseString = EntityUtils
									.toString(httpclient2.execute(httppost)
											.getEntity());
							Utils.logError("Response:"
									+ responseString);
							// Wrapping the response in brackets and reading element 0 parses it as
							// one JSON object. Missing keys throw JSONException, which the inner
							// catch turns into res2 = false.
							JSONObject responseJson = new JSONArray("["
									+ responseString + "]").getJSONObject(0);
							String server = responseJson.getString("server");
							String hash = responseJson.getString("hash");
							String photo = responseJson.getString("photo");
							Utils.logWarning(server);
							Utils.logWarning(photo);
							Utils.logWarning(hash);
							// The server, photo and hash values go to apiClient.a with the negated
							// group id. The first returned photo's e and a values form the id
							// string.
							final ArrayList<Photo> photo2 = apiClient
									.a(server, photo,
											hash, Long.valueOf(-groupId));
							strID.add("photo"
									+ String.valueOf(photo2.get(0).e)
									+ "_"
									+ String.valueOf(photo2.get(0).a)
									+ ",");

							httpclient2.getConnectionManager()
									.shutdown();
							// Advances for each uploaded image and feeds the n/m progress message.
							curImgSelected++;
							if (deleteAfterUpload) {
								file.delete();
							}
						} else if (attAdap.get(i).a == 2
								|| attAdap.get(i).a == 3
								|| attAdap.get(i).a == 1
								|| attAdap.get(i).a == 7) {
							// already uploaded: doc, video, photo or audio
							strID.add(attAdap.get(i).c);
						}
					} catch (Exception e) {
						// The client is shut down here as well, because the shutdown on the
						// success path was skipped.
						res2 = false;
						if (httpclient2 != null)
							httpclient2.getConnectionManager().shutdown();
					}
				}

				// In edit mode the call's boolean becomes res and editCommentId is passed;
				// otherwise the returned id is kept in createdTopicId.
				if (!res2)
					res = false;
				else if (!inEditMode)
					createdTopicId = apiClient.a(groupId,
							topicId, text, strID, fromGroup,
							captcha_key, captcha_sid);
				else
					res = apiClient
							.a(groupId, topicId, editCommentId, text,
									strID, fromGroup, captcha_key,
									captcha_sid);
			} catch (NullPointerException ex) {
				res = false;
				Utils.logError("Can't create topic. " + ex.getMessage());
			} catch (aa ex) {
				res = false;
				captchaFlag = true;
				captchaException = ex;
				ex.printStackTrace();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				res = false;
			} catch (JSONException e) {
				e.printStackTrace();
				res = false;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void attachmentArr) {
			super.onPostExecute(attachmentArr);
			try {
				if (res) {

					if (commentAdapter == null) {

						commentAdapter = new CommentAdapter(getActivity(),
								new ArrayList<l>());
						commentList.setAdapter(commentAdapter);
					}

					// Raised before the jump so goToLastPage counts the new comment: 40 comments
					// become 41, and the last page moves from 1 to 2.
					totalComments++;
					if (!inEditMode)
						goToLastPage();
					else
						goToPage(currentPage);
					exitEditMode();

				}
				if (captchaFlag) {
					showCaptchaDialog(captchaException, fromGroup);
				}
				if (!res2)
					Toast.makeText(getActivity(), R.string.error_uploading,
							Toast.LENGTH_SHORT).show();
				pd.cancel();
			} catch (Exception ex) {

			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// If the user cancelled the cancelable dialog during an upload, a new horizontal one
			// is shown so progress stays visible. The count is taken against bi.size().
			if (!simpleMsg) {
				if (!pd.isShowing()) {
					pd = new ProgressDialog(getActivity());
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.show();
				}
				pd.setProgress(progress[0]);
				pd.setMessage("Uploading " + String.valueOf(curImgSelected)
						+ "/" + String.valueOf(bi.size()));
			}
		}
	}

	/**
	 * Takes the comment id (Long) and an adapter position (Integer). When the call returns true it
	 * lowers totalComments and removes the item at that position; failures are only logged.
	 */
	class DeleteCommentTask extends AsyncTask<Object, Void, Void> {
		boolean res = true;
		long commentId;
		int position;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... args) {
			commentId = (Long) args[0];
			position = (Integer) args[1];
			try {
				res = apiClient.b(groupId, topicId,
						commentId);
			} catch (Exception ex) {
				res = false;
				Utils.logError("Can't delete topic comment. " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void attachmentArr) {
			super.onPostExecute(attachmentArr);
			try {
				if (res) {
					totalComments--;
					commentAdapter.remove(commentAdapter.getItem(position));
					commentAdapter.notifyDataSetChanged();
				}

			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Turns picker results into attachment entries, keyed by the request codes from
	 * showAttachMenu. Each added entry raises totalAttCount and shows the grid. Audio and video
	 * become kinds 7 and 3 with type<b>_<a> id strings; documents become kind 2 with the returned
	 * id and title.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 3674:
			if (resultCode == getActivity().RESULT_OK && data != null) {
				attachGrid.setVisibility(View.VISIBLE);
				Audio a = data.getParcelableExtra("audio");
				Attach att = new Attach();
				att.b = a.a + a.b;
				att.a = 7;
				att.f = a.c + " - " + a.d;
				att.c = "audio" + String.valueOf(a.b) + "_"
						+ String.valueOf(a.a);
				Utils.logError(att.c);
				totalAttCount++;
				attachAdapter.add(att);
				attachAdapter.notifyDataSetChanged();
			}
			break;
		case 33311:
			if (resultCode == getActivity().RESULT_OK && data != null) {
				attachGrid.setVisibility(View.VISIBLE);
				Video v = (Video) data.getParcelableExtra("video");
				Attach att = new Attach();
				att.d = v.g;
				att.b = v.a + v.b;
				att.a = 3;
				att.c = "video" + String.valueOf(v.b) + "_"
						+ String.valueOf(v.a);
				totalAttCount++;
				attachAdapter.add(att);
				attachAdapter.notifyDataSetChanged();
			}
			break;
		case 30000:
			if (data != null && resultCode == getActivity().RESULT_OK) {
				attachGrid.setVisibility(View.VISIBLE);
				// add to local attachments
				String docId = data.getStringExtra("document");
				String docTitle = data.getStringExtra("document_title");
				Attach att = new Attach();
				att.a = 2;
				att.f = docTitle;
				att.c = docId;
				totalAttCount++;
				curDocAttach++;
				attachAdapter.add(att);
				attachAdapter.notifyDataSetChanged();
			}
			break;
		case 4444:
			// For 4444 the picker's resultCode tells which result came back: 344 for a new
			// selection, 345 for a camera photo.
			if (data != null) {
				attachGrid.setVisibility(View.VISIBLE);
				switch (resultCode) {
				/*
				 * Photos
				 */
				case 344:
					// All library (1) and gallery (0) entries are removed first because the
					// returned lists are the full new selection. i steps back after each removal
					// so the entry that shifted into that slot is checked. totalAttCount restarts
					// from what remains, so 5 entries including 3 photos leave 2.
					if (attachAdapter != null) {
						for (int i = 0; i < attachAdapter.getCount(); i++) {
							if (((Attach) attachAdapter.getItem(i)).a == 1
									|| ((Attach) attachAdapter.getItem(i)).a == 0) {
								attachAdapter.remove(attachAdapter.getItem(i));
								i -= 1;
							}
						}
						totalAttCount = attachAdapter.getCount();
					}
					ph = data.getParcelableArrayListExtra("selected_photos");
					if (ph != null) {
						for (int i = 0; i < ph.size(); i++) {
							Attach att = new Attach();
							att.a = 1;
							att.b = ph.get(i).a;
							att.d = ph.get(i).A;
							att.c = "photo" + String.valueOf(ph.get(i).e) + "_"
									+ String.valueOf(ph.get(i).a);
							totalAttCount++;
							curPhotoAttach++;
							attachAdapter.add(att);
						}
					}
					/*
					 * Bucket Items
					 */
					bi = data
							.getParcelableArrayListExtra("selected_bucket_items");

					if (bi != null) {
						for (int i = 0; i < bi.size(); i++) {
							BucketItem photo = bi.get(i);
							// Gallery items get a micro thumbnail from MediaStore by id. The file
							// path goes in c for upload and the id in b for matching on removal.
							Integer type = MediaStore.Images.Thumbnails.MICRO_KIND;
							Attach att = new Attach();
							att.e = MediaStore.Images.Thumbnails.getThumbnail(
									cR, photo.id, type, null);
							att.a = 0;
							att.c = bi.get(i).path;
							Utils.logError("URI " + att.c);
							att.b = photo.id;
							totalAttCount++;
							curImgAttCount++;
							attachAdapter.add(att);
						}
					}
					attachAdapter.notifyDataSetChanged();
					break;
				/*
				 * Take photo
				 */
				case 345:
					// Counted before the image loads, so a failed load still raises the temp image
					// count passed to the picker.
					cameraImageCount++;
					try {
						Uri selectedImage = Uri.parse(data
								.getStringExtra("image_path"));
						getActivity().getContentResolver().notifyChange(
								selectedImage, null);
						Bitmap thumbnail = MediaStore.Images.Media.getBitmap(
								getActivity().getContentResolver(),
								selectedImage);
						Attach att = new Attach();
						att.a = 6;
						// A 100x100 scaled copy serves as the grid thumbnail; CreateTopicTask
						// uploads the path stored in c.
						att.e = Utils.scaleBitmap(thumbnail, 100, 100);
						att.c = selectedImage.getPath();
						totalAttCount++;
						curImgAttCount++;
						attachAdapter.add(att);
						attachAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						Toast toast = Toast.makeText(getActivity(),
								R.string.cantloadimage, Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps the adapters, page window, running tasks and attachment
		// lists across configuration changes. onCreateView and onViewCreated reattach them to the
		// new views.
		this.setRetainInstance(true);
		Bundle args = getArguments();

		if (args != null) {
			groupId = args.getLong("group_id", 0);
			topicId = args.getLong("topic_id", 0);

			// is_closed arrives as an int and only 1 counts as closed; a closed topic hides the
			// input bar in onCreateView.
			isClosed = args.getInt("is_closed", 0) == 1;
			isAdmin = args.getBoolean("is_admin", false);
			loadLastPage = args.getBoolean("load_last_page", false);

			try {
				((AwesomeActivity) getActivity()).getSupportActionBar()
						.setTitle(args.getString("topic_title", ""));
			} catch (Exception e) {
				Utils.logError("Some error: " + e.getMessage());
			}
		}

		// Without a cached token apiClient stays null, and the calls in the tasks then throw into
		// their catch blocks as failures.
		if (AccountCache.token != null) {
			apiClient = new a_2(AccountCache.token, AppConfig.appId);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.topic, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.vk_extended_post_frag, null);
		context = getActivity();
		v.setPadding(0, 0, 0, 0);
		commentList = ((ListView) v.findViewById(R.id.vkExtendedPostListView));
		commentEdit = ((EditText) v.findViewById(R.id.vkExtendedPostCommentEditText));

		sendButton = ((ImageButton) v
				.findViewById(R.id.vkExtendedPostSendCommentButton));
		sendButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				// Admins sending a new comment choose between posting as themselves (0) or as the
				// group (1). Everyone else, and every edit, sends with fromGroup false. The
				// captcha arguments are null on this first attempt.
				if (isAdmin && !inEditMode) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					String[] items = { getString(R.string.from_me),
							getString(R.string.from_group) };
					builder.setTitle(getString(R.string.send));
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								@SuppressWarnings("unchecked")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									boolean fromGroup2 = false;
									switch (which) {
									case 1:
										fromGroup2 = true;
										break;
									case 0:
										fromGroup2 = false;
										break;
									}
									new CreateTopicTask()
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													fromGroup2, null, null);
								}
							});
					builder.show();
				} else {
					new CreateTopicTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, false, null, null);
				}
			}
		});
		cR = getActivity().getContentResolver();
		attachGrid = (TwoWayGridView) v.findViewById(R.id.attachScroll);
		/*
		 * Click-to-delete attach
		 */

		attachGrid
				.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(TwoWayAdapterView<?> parent, View view,
							int position, long id) {
						confirmRemoveAttach(position);
					}
				});
		// The adapter is created once over attAdap and kept across view recreation, so the grid is
		// shown again if it still holds entries.
		if (attachAdapter == null) {
			attachAdapter = new AttachAdapter(getActivity(), attAdap);
		}
		if (attachAdapter.getCount() > 0)
			attachGrid.setVisibility(View.VISIBLE);
		attachGrid.setAdapter(attachAdapter);
		attachButton = (ImageButton) v.findViewById(R.id.attachButton);
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachMenu();
			}
		});
		firstPageButton = (Button) v.findViewById(R.id.firstPageButton);
		firstPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToFirstPage();
			}
		});

		lastPageButton = (Button) v.findViewById(R.id.lastPageButton);
		lastPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToLastPage();
			}
		});

		prevPageButton = (Button) v.findViewById(R.id.prevPageButton);
		nextPageButton = (Button) v.findViewById(R.id.nextPageButton);
		currPageButton = (Button) v.findViewById(R.id.currPageButton);
		currPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// The phone input type brings up a numeric keypad, and the hint shows the valid
				// range from 1 to the last page. Non-numeric text throws in Integer.valueOf and is
				// only logged.
				final EditText input = new EditText(getActivity());
				input.setInputType(InputType.TYPE_CLASS_PHONE);
				input.setHint(getActivity().getResources().getString(
						R.string.page_number)
						+ " 1 - "
						+ String.valueOf(pageForIndex(totalComments - 1)));
				builder.setView(input);
				builder.setTitle(getActivity().getResources().getString(
						R.string.go_to_page));
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Editable value = input.getText();
									if (value != null) {
										Integer newPage = Integer
												.valueOf(value.toString());
										if (newPage != null)
											goToPage(newPage);
									}
								} catch (Exception e) {
									Utils.logError("Error: " + e.getMessage());
								}

							}
						});
				builder.setNegativeButton(getActivity().getResources()
						.getString(R.string.cancel),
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
		pageSwitcher = v.findViewById(R.id.pageSwitcher);

		// Two load-more views are built. The footer's progress bar is footerProgress for next
		// loads, and the header's is headerProgress for previous loads. The header's loadMoreMain
		// is toggled by updatePageButtons. Both are added as non-selectable list rows.
		View loadMore = inflater.inflate(R.layout.loadmore_view, null);
		footerProgress = ((ProgressBar) loadMore
				.findViewById(R.id.loadMoreViewProgressBar));
		anim2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		anim1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_out);

		View loadMore2 = inflater.inflate(R.layout.loadmore_view, null);
		headerProgress = ((ProgressBar) loadMore2
				.findViewById(R.id.loadMoreViewProgressBar));

		loadMoreMain = loadMore2.findViewById(R.id.loadMoreMain);
		commentList.addHeaderView(loadMore2, null, false);

		commentList.addFooterView(loadMore, null, false);

		bottomBar = (ViewGroup) v.findViewById(R.id.vkExtBot);
		if (isClosed)
			bottomBar.setVisibility(View.GONE);

		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The comment is read from the mirrored position count - position - 1, not from
				// position itself.
				final l comment = (l) commentList
						.getItemAtPosition(commentList.getCount() - position
								- 1);
				final int REPLY_MENU_ITEM = 0;
				final int DELETE_MENU_ITEM = 1;
				final int BAN_USER_MENU_ITEM = 2;
				int editMenuItem = -1;
				int copyTextMenuItem = -1;

				// Index 0 is always reply, so i starts at 1. Admins on someone else's comment get
				// delete, ban, edit and copy (edit 3, copy 4). The comment's own author gets
				// delete, edit and copy (edit 2, copy 3). Anyone else gets only reply.
				int i = 1;
				String[] items;
				int point;
				if (isAdmin && comment.b != AccountCache.userId) {
					point = 0;
					items = new String[5];
					items[i++] = context.getResources().getString(
							R.string.delete);
					items[i++] = context.getResources().getString(
							R.string.ban_user);
					items[i++] = context.getResources().getString(R.string.edit);
					items[i++] = context.getResources().getString(
							R.string.copy_text);
					editMenuItem = 3;
					copyTextMenuItem = 4;
				} else if ((!isAdmin && comment.b == AccountCache.userId)
						|| (isAdmin && comment.b == AccountCache.userId)) {
					point = 0;
					items = new String[4];

					items[i++] = context.getResources().getString(
							R.string.delete);
					items[i++] = context.getResources().getString(R.string.edit);
					items[i++] = context.getResources().getString(
							R.string.copy_text);
					editMenuItem = 2;
					copyTextMenuItem = 3;
				} else {
					point = 0;
					items = new String[1];
				}
				items[point] = context.getString(R.string.reply);

				ArrayList<String> matchList = new ArrayList<String>();

				// The text returned by a_2.c is split on whitespace and only pieces that parse as
				// a URL are kept. They are appended after the menu entries and opened with a view
				// intent when chosen.
				String links = comment.d_3 != null && comment.d_3.length() > 0 ? a_2
						.c(comment.d_3.toString()) : "";

				if (links.length() > 0) {
					String[] parts = links.split("\\s+");
					for (String item : parts) {
						try {
							URL url = new URL(item);
							matchList.add(url.toString());
						} catch (MalformedURLException e) {
						}
					}
				}

				int msize = matchList.size();
				String[] values;

				if (msize > 0) {
					// Link(s) available
					int len = items.length;
					values = new String[len + msize];

					for (int it = 0; it < len; it++) {
						values[it] = items[it];
					}

					for (int it = len, it_m = 0; it < len + msize; it++, it_m++) {
						values[it] = matchList.get(it_m);
					}

				} else {
					values = items;
				}

				AlertDialog.Builder builder2 = new AlertDialog.Builder(
						getActivity());
				final int editOption = editMenuItem;
				final int copyOption = copyTextMenuItem;
				final String[] items1 = values;

				builder2.setItems(values,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Edit and copy positions are checked before the switch, so in an
								// author's menu index 2 means edit and never reaches the ban case.
								// Link entries are recognised by their http or ftp prefix.
								if (editOption == which) {
									applyTopic(comment);
								} else if (which == copyOption) {
									ClipboardManager clipboard = (ClipboardManager) getActivity()
											.getSystemService(
													Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText(
											"Copied Text", comment.d_3);
									clipboard.setPrimaryClip(clip);
									Toast.makeText(getActivity(),
											R.string.textcopied,
											Toast.LENGTH_SHORT).show();
								} else if (items1[which].startsWith("http")
										|| items1[which].startsWith("ftp")) {

									Intent viewIntent = new Intent(
											"android.intent.action.VIEW", Uri
													.parse(items1[which]));
									startActivity(viewIntent);
								} else
									switch (which) {
									case REPLY_MENU_ITEM:
										try {
											commentEdit.requestFocus();
											getActivity()
													.getWindow()
													.setSoftInputMode(
															WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

											String text = commentEdit.getText()
													.toString();
											// The text is prefixed with a link of the form
											// [post<id>|<name>], using the administrator string
											// when the comment's m is null. The cursor is then
											// moved to the end.
											String link = "[post"
													+ String.valueOf(comment.a)
													+ "|"
													+ (comment.m != null ? comment.m.c
															: getString(R.string.administrator))
													+ "]";

											commentEdit.setText(link + ", "
													+ text);
											replyToPostId = comment.a;
											commentEdit
													.setSelection(commentEdit
															.getText().length());
										} catch (Exception ex) {
											Utils.logError("Error:"
													+ ex.getMessage());
										}
										break;
									case DELETE_MENU_ITEM:
										AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());
										builder.setMessage(R.string.delete_this_comment);
										builder.setPositiveButton(
												R.string.yes,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The position for removal is counted back from the
														// adapter size: with 40 items and position 5 it is
														// 35.
														new DeleteCommentTask()
																.executeOnExecutor(
																		AsyncTask.THREAD_POOL_EXECUTOR,
																		comment.a,
																		commentAdapter
																				.getCount()
																				- position);

													}
												});
										builder.setNegativeButton(
												R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.cancel();
													}
												});
										builder.show();
										break;
									case BAN_USER_MENU_ITEM:
										loadTopic(comment.b);
										break;
									}
							}
						});
				AlertDialog alert = builder2.create();
				alert.show();
			}
		});

		TextWatcher textW = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {

					// Emptying the text drops the reply target. When no attachments remain it also
					// leaves edit mode, so the next send creates a new comment.
					if (s.length() == 0) {
						replyToPostId = null;
						if (inEditMode && attachAdapter.getCount() == 0)
							inEditMode = false;
					}
				} catch (Exception e) {

				}

			}
		};

		commentEdit.addTextChangedListener(textW);

		((AwesomeActivity) getActivity()).setBusy(true);

		// The list is padded by the action bar height and draws under its padding, so rows scroll
		// beneath the bar. TabScrollHelper is given the activity container and the page switcher
		// as headers for this list.
		int i = getResources().getDimensionPixelSize(
				R.dimen.actionbar_size);

		int j = Utils.dpToPx(22);
		commentList.setPadding(0, i, 0, 0);
		commentList.setClipToPadding(false);

		TabScrollHelper header = new TabScrollHelper(null, i);
		header.addHeader(((AwesomeActivity) getActivity()).getContainer(),
				false, null);

		header.addHeader(pageSwitcher, false, null);

		header.attachListView(commentList, null, true, i, 0,
				new ScrollCallback() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// On idle (state 0): loads the next page when the last row is visible and
						// more pages exist than lastLoadedPage. Loads the previous page at the top
						// when earlier pages were skipped. Shows the page switcher and schedules
						// it to hide after 1500 ms, and image loading resumes.
						if (scrollState == 0) {
							if (commentList.getLastVisiblePosition() >= commentList
									.getCount() - 1
									&& commentAdapter != null) {

								if (pageForIndex(totalComments - 1) > lastLoadedPage)
									loadNextPage();
							}

							if (commentList.getFirstVisiblePosition() == 0
									&& currentPage > 0 && firstLoadedPage != 0)
								loadPrevPage();

							pageSwitcher.setVisibility(View.VISIBLE);

							r = new Runnable() {
								public void run() {
									pageSwitcher.setVisibility(View.GONE);
									pageSwitcher.startAnimation(anim1);
								}
							};
							h.postDelayed(r, 1500);
							imageLoader.resume();

						} else if (scrollState == 1 || scrollState == 2) {
							if (pageSwitcher.getVisibility() == View.GONE) {
								pageSwitcher.setVisibility(View.VISIBLE);

								pageSwitcher.startAnimation(anim2);
							}

							h.removeCallbacks(r);
							imageLoader.pause();

						}

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						updatePageButtons();

					}
				});

		setHasOptionsMenu(true);

		// A ban dialog still open when the old view was destroyed is shown again; ft survives
		// because the instance is retained.
		if (ft != null && ft.dialogOpen) {
			ft.show2();
		}

		emojiContainer = (FrameLayout) v.findViewById(R.id.emo);
		emojiButton = (ImageButton) v.findViewById(R.id.emoButton);
		// The emoji keyboard writes into commentEdit and starts hidden. Tapping the text box hides
		// it, and the emoji button toggles it and swaps its icon.
		emojiKeyboard = new EmojiKeyboard(getActivity(), getChildFragmentManager(), commentEdit,false);

		emojiContainer.addView(emojiKeyboard);

		emojiKeyboard.setVisibility(View.GONE);

		commentEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emojiKeyboard.isKeyboardVisible())
					hideEmojiKeyboard();
			}
		});

		emojiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emojiKeyboard.getVisibility() == View.GONE) {
					emojiKeyboard.show();

					emojiButton.setImageResource(R.drawable.ic_action_expand);
				} else {
					emojiKeyboard.hide();

					emojiButton.setImageResource(R.drawable.ic_action_smile);
				}
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.copy_link:
			// The link is built from the negated group id and the topic id: group 5 and topic 12
			// give topic-5_12 after the host.
			String url = "vk.com" + "/" + "topic" + String.valueOf(-groupId)
					+ "_" + String.valueOf(topicId);
			// Below Honeycomb the older android.text ClipboardManager is used, since
			// copyToClipboard needs API 11.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(url);
			} else {
				copyToClipboard(url);
				Utils.logError(url);
			}
			Toast.makeText(getActivity(), R.string.linkCopied,
					Toast.LENGTH_SHORT).show();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewCreated(View arg0, Bundle arg1) {
		super.onViewCreated(arg0, arg1);

		// A null adapter means no load has succeeded yet, so the first page is requested;
		// otherwise the retained adapter is attached to the new list view.
		if (commentAdapter == null)
			loadNextPage();
		else
			commentList.setAdapter(commentAdapter);
	}
}
