/*
 * Shows a Last.fm artist page with the name, picture, tags, band members and bio, up to three
 * similar artists, up to three top albums and up to five top tracks, plus links and a bookmark
 * toggle. onCreate builds the clients and restores any saved artist, albums and tracks.
 * onCreateView binds the views, then starts a background task for each of those three that is
 * still null and renders the others straight away. Each task writes its field off the main thread
 * and then calls the matching show method on the main thread. Bookmarks live in a per-user SQLite
 * table reached through the helper. The star and unstar menu items mirror whether the current
 * artist is in that table.
 */
package com.quavoto.inhalerlite;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.inhalerlite.LastfmApi.Artist;
import com.quavoto.inhalerlite.LastfmApi.LastfmClient;
import com.quavoto.inhalerlite.LastfmApi.Track;
import com.quavoto.views.AlbumView;
import com.quavoto.views.ArtistView;
import com.quavoto.views.AudioViewLast;
import com.perm.kate.api.Audio;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.Locale;

public class ArtistInfoFragment extends Fragment {
	/**
	 * Null until loaded or restored; the null checks in onCreateView decide whether each of these
	 * three is fetched or rendered directly.
	 */
	Artist artist;
	ArrayList<Album> albums;
	ArrayList<Track> tracks;
	a_2 kateApi;

	TextView artistNameView;
	TextView descriptionView;
	TextView tagsView;
	TextView moreAlbumsView;
	TextView moreTracksView;
	TextView similarArtistsView;
	TextView bioTitleView;
	ImageView imageView;
	ImageView avatarView;

	View topTracksLayout;
	View topTracksTitle;
	View topAlbumsLayout;
	View topAlbumsTitle;
	View similarArtistsLayout;
	View similarArtistsTitle;
	View descLayout;
	View backView;

	LinearLayout similarRow1;
	LinearLayout albumsRow;
	LinearLayout topTracksContentLayout;
	ScrollView scrollView;

	Button playStoreButton;
	Button lastfmButton;

	MenuItem starItem;
	MenuItem unstarItem;

	LastfmClient lastfmClient;

	ProgressBar progressBar;

	/**
	 * Lookup key for every Last.fm request and for the store search; it is shown in the header
	 * before the artist record arrives.
	 */
	String artistName;

	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Opened in onCreate and closed in onDestroy; bookmark methods open and close their own
	 * writable handle on it.
	 */
	ImportantArtistsHelper database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		kateApi = new a_2(AccountCache.token,
				AppConfig.appId, getActivity());

		Locale current = getResources().getConfiguration().locale;
		lastfmClient = new LastfmClient(AppConfig.appKey, getActivity(),
				current);

		// Arguments are read before saved state, so a restored artist_name overrides the argument.
		Bundle arguments = this.getArguments();
		if (arguments != null) {
			artistName = arguments.getString("name");
		}

		// Bookmarks are kept per account: user id 42 gives the table "artists42".
		String tableName = "artists" + String.valueOf(AccountCache.userId);
		database = new ImportantArtistsHelper(getActivity(), tableName);

		if (savedInstanceState != null) {
			artist = savedInstanceState.getParcelable("artist");
			artistName = savedInstanceState.getString("artist_name");
			albums = savedInstanceState.getParcelableArrayList("albums");
			tracks = savedInstanceState.getParcelableArrayList("tracks");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.artist_info, menu);
		super.onCreateOptionsMenu(menu, inflater);
		starItem = menu.findItem(R.id.star);
		unstarItem = menu.findItem(R.id.unstar);
		// Called here too because the artist may already be present, from restored state or a fast
		// task, before the menu exists.
		updateStarMenu();
	}
	
	void updateStarMenu() {
		// Both the artist and the menu items must exist; whichever of onCreateOptionsMenu and
		// showArtist runs last sets the visibility.
		if (artist != null && unstarItem != null && starItem != null) {

			// Exactly one of star and unstar ends up visible, chosen by whether the name is in the
			// bookmark table.
			if (database.isImportantArtist(artist.name)) {
				unstarItem.setVisible(true);
				starItem.setVisible(false);
			} else {
				unstarItem.setVisible(false);
				starItem.setVisible(true);
			}

		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saving the loaded data lets a recreated fragment render it without repeating the three
		// network requests.
		savedInstanceState.putParcelable("artist", artist);
		savedInstanceState.putString("artist_name", artistName);
		savedInstanceState.putParcelableArrayList("albums", albums);
		savedInstanceState.putParcelableArrayList("tracks", tracks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.artist_info_fragment, null);

		topTracksContentLayout = (LinearLayout) view
				.findViewById(R.id.topTracksContentLayout);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		artistNameView = (TextView) view.findViewById(R.id.artistName);
		tagsView = (TextView) view.findViewById(R.id.tags);
		moreAlbumsView = (TextView) view.findViewById(R.id.moreAlbums);
		moreTracksView = (TextView) view.findViewById(R.id.moreTracks);
		similarArtistsView = (TextView) view.findViewById(R.id.similarArtists);
		imageView = (ImageView) view.findViewById(R.id.imageView);
		descriptionView = (TextView) view.findViewById(R.id.description);

		topTracksLayout = view.findViewById(R.id.topTrackLayout);
		topTracksTitle = view.findViewById(R.id.topTracksTitle);

		topAlbumsLayout = view.findViewById(R.id.topAlbumsLayout);
		topAlbumsTitle = view.findViewById(R.id.topAlbumsTitle);

		similarArtistsLayout = view.findViewById(R.id.similarArtistsLayout);
		similarArtistsTitle = view.findViewById(R.id.similarArtistsTitle);

		similarRow1 = (LinearLayout) view.findViewById(R.id.similarRow1);
		albumsRow = (LinearLayout) view.findViewById(R.id.albumsRow);

		scrollView = (ScrollView) view.findViewById(R.id.scrollView);

		descLayout = view.findViewById(R.id.descLayout);

		playStoreButton = (Button) view.findViewById(R.id.playStoreLink);
		lastfmButton = (Button) view.findViewById(R.id.lastfmLink);

		avatarView = (ImageView) view.findViewById(R.id.avatar);
		bioTitleView = (TextView) view.findViewById(R.id.bio_title);

		backView = (View) view.findViewById(R.id.back);
		// The back panel and the bio title take the theme's base colour.
		backView.setBackgroundColor(Lounge.themeManager.baseColor);
		bioTitleView.setTextColor(Lounge.themeManager.baseColor);

		artistNameView.setText(artistName);

		Resources resources = getResources();
		int actionBarSize = (int) resources
				.getDimensionPixelSize(R.dimen.actionbar_size);
		int paddingMultiplier = resources
				.getInteger(R.integer.side_card_padding_multiplier);
		// Integer division happens first: a 170 px action bar with multiplier 2 gives 170 / 3 =
		// 56, then 112 px on each side; bottom padding is forced to 0.
		int padding = (int) actionBarSize / 3 * paddingMultiplier;
		scrollView.setPadding(padding, scrollView.getPaddingTop(), padding, 0);

		// Multiplying by grey 150 scales each colour channel to about 59 percent of its value,
		// darkening the header picture.
		imageView.setColorFilter(Color.rgb(150, 150, 150),
				android.graphics.PorterDuff.Mode.MULTIPLY);

		((AwesomeActivity) getActivity()).setBusy(false);

		((AwesomeActivity) getActivity()).getToolbar().setBackgroundColor(0);

		((AwesomeActivity) getActivity()).getContainer().setBackgroundColor(0);

		// Each of the three clickable labels shows the base colour normally and the dark colour
		// while pressed.
		StateListDrawable moreAlbumsStates = new StateListDrawable();
		moreAlbumsStates.addState(new int[] { -android.R.attr.state_pressed },
				new ColorDrawable(Lounge.themeManager.baseColor));
		moreAlbumsStates.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Lounge.themeManager.darkColor));
		moreAlbumsView.setBackground(moreAlbumsStates);

		StateListDrawable moreTracksStates = new StateListDrawable();
		moreTracksStates.addState(new int[] { -android.R.attr.state_pressed },
				new ColorDrawable(Lounge.themeManager.baseColor));
		moreTracksStates.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Lounge.themeManager.darkColor));
		moreTracksView.setBackground(moreTracksStates);

		StateListDrawable similarArtistsStates = new StateListDrawable();
		similarArtistsStates.addState(new int[] { -android.R.attr.state_pressed },
				new ColorDrawable(Lounge.themeManager.baseColor));
		similarArtistsStates.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Lounge.themeManager.darkColor));
		similarArtistsView.setBackground(similarArtistsStates);
		
		// Needed so onCreateOptionsMenu is called and the star items get bound.
		setHasOptionsMenu(true);

		// The loads run on the thread pool so they proceed in parallel instead of queueing on
		// AsyncTask's serial executor.
		if (artist == null)
			new ArtistLoadTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		else {
			showArtist();
		}

		if (albums == null)
			new AlbumsLoadTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		else {
			showTopAlbums();
		}

		if (tracks == null)
			new TracksLoadTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		else {
			showTopTracks();
		}

		return view;
	}

	/**
	 * Loads the artist record; it is the only task that hides the content behind the progress bar
	 * while it runs.
	 */
	class ArtistLoadTask extends AsyncTask<Void, Void, Void> {
		boolean succeeded = true;

		Animation animation;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			scrollView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in);

		}

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				// Runs off the main thread and writes the shared field; any exception only clears
				// succeeded.
				artist = lastfmClient.getArtistInfo(artistName, null);
			} catch (Exception e) {
				succeeded = false;
				Utils.logError("Can't get audios. " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// The content is swapped in with the fade-in only on success; on failure the
				// progress bar and hidden scroll view are left as they are.
				if (succeeded) {
					showArtist();
					scrollView.setVisibility(View.VISIBLE);
					scrollView.startAnimation(animation);
					progressBar.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// An exception while rendering is logged instead of propagating on the main
				// thread.
				Utils.logError("Can't set audios. " + e.getMessage());
			}
		}
	}

	/**
	 * Loads top albums without any progress indicator; on failure showTopAlbums is simply not
	 * called.
	 */
	class AlbumsLoadTask extends AsyncTask<Void, Void, Void> {
		boolean succeeded = true;

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				albums = lastfmClient.getArtistTopAlbums(artistName, null);
			} catch (Exception e) {
				succeeded = false;
				Utils.logError("Can't get audios. " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (succeeded) {
					showTopAlbums();
				}

			} catch (Exception e) {
				Utils.logError("Can't set audios. " + e.getMessage());
			}
		}
	}

	class TracksLoadTask extends AsyncTask<Void, Void, Void> {
		boolean succeeded = true;

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				// Asks the client for five tracks, matching the at most five rows showTopTracks
				// renders.
				tracks = lastfmClient.getArtistTopTracks(artistName, null, 5);
			} catch (Exception e) {
				succeeded = false;
				Utils.logError("Can't get audios. " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (succeeded) {
					showTopTracks();
				}

			} catch (Exception e) {
				Utils.logError("Can't set audios. " + e.getMessage());
			}
		}
	}

	/**
	 * Fills the page from the loaded artist; the store button is wired even when artist is null
	 * because it searches by artistName alone.
	 */
	private void showArtist() {

		if (artist != null) {
			updateStarMenu();

			// Builds a members block followed by the bio: members A and B give the band_members
			// label, ":\nA\nB\n\n", then the summary.
			if (artist.bioSummary != null || artist.bandMembers != null) {
				String desc = "";

				if (artist.bandMembers != null) {

					String membersString = getActivity().getResources()
							.getString(R.string.band_members) + ":\n";

					for (int i = 0; i < artist.bandMembers.size(); i++) {
						membersString += artist.bandMembers.get(i) + "\n";
					}
					membersString += "\n";

					desc += membersString;
				}

				if (artist.bioSummary != null) {
					// Appending the parsed HTML to a String keeps only its plain text, so markup
					// and link spans are dropped.
					desc += Html.fromHtml(artist.bioSummary);
				}

				descriptionView.setText(desc);
			}
			else
				descriptionView.setVisibility(View.GONE);

			if (artist.tags != null) {
				tagsView.setText(artist.tags);
			} else
				tagsView.setVisibility(View.GONE);

			// Picks the largest available picture: mega, then extra large, then large; with none,
			// the empty URL is still passed to the loader.
			String imageUrl = "";

			if (artist.imageMega != null)
				imageUrl = artist.imageMega;
			else if (artist.imageExtraLarge != null)
				imageUrl = artist.imageExtraLarge;
			else if (artist.imageLarge != null)
				imageUrl = artist.imageLarge;

			imageLoader.displayImage(imageUrl, imageView);
			// The same picture also fills the avatar, using the app's avatar display options.
			imageLoader.displayImage(imageUrl,
					avatarView, Lounge.avatarOptions);
			
			if (artist.similarArtists != null) {
				
				// The section is made visible only when there is at least one similar artist.
				if (artist.similarArtists.size() > 0) {
					similarArtistsLayout.setVisibility(View.VISIBLE);
				}
				// Show at most three similar artists
				for (int i = 0; i < artist.similarArtists.size() && i != 3; i++) {
					ArtistView view = new ArtistView(getActivity(),
							artist.similarArtists.get(i));
					// Artist i goes into the i-th child of the row; a child that does not exist is
					// skipped rather than created.
					FrameLayout rowLayout = ((FrameLayout) similarRow1
							.getChildAt(i));
					if (rowLayout != null)
						rowLayout.addView(view);
				}
			}

			// Read at click time, so the listener follows whatever artist is loaded then; tablets
			// start FloatingActivity, phones MainFragmentActivity.
			similarArtistsTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent;

					if (Utils.isTablet())
						intent = new Intent(getActivity(),
								FloatingActivity.class);
					else
						intent = new Intent(getActivity(),
								MainFragmentActivity.class);

					// Fragment code 34 with the similar-artists mode; showTopAlbums reuses code 34
					// with the albums mode.
					intent.putExtra("fragment", 34);
					intent.putExtra("name", artist.name);
					intent.putExtra("mode", LastfmGridFragment.MODE_SIMILAR_ARTISTS);
					
					getActivity().startActivity(intent);
				}
			});

			lastfmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Opens the artist's Last.fm page in whatever app handles the URL.
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(artist.url));
					startActivity(i);
				}
			});
		}
		
		playStoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is URI-encoded so spaces and symbols survive inside the query string.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(artistName) + "&c=music&docType=3"));
				startActivity(i);
			}
		});

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;

		// Every handled item still falls through to the superclass result at the end.
		switch (menuItem.getItemId()) {

		case R.id.share:
			if (artist != null) {
				// The recommend phrase, the name and a full stop, then the artist URL on the next
				// line.
				String shareString = getString(R.string.i_recommend) + " " + artist.name
						+ ".\n" + artist.url;

				intent = new Intent();

				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				intent.setType("text/plain");

				startActivity(Intent.createChooser(intent, getResources()
						.getText(R.string.share)));
			}
			break;
		case R.id.star:
			bookmarkArtist();
			break;
		case R.id.unstar:
			removeBookmark();
			break;
		case R.id.goToSearch:
			if (artist != null) {
				// Opens fragment code 10 with the artist name as query and tab code 3.
				intent = new Intent(getActivity(), MainFragmentActivity.class);
				intent.putExtra("fragment", 10);
				intent.putExtra("query", artist.name);
	            intent.putExtra("tabCode", 3);
				
				getActivity().startActivity(intent);
				
			}
			break;

		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Inserts only when the artist is absent, so repeated taps add no duplicate row and the toast
	 * shows only for a new bookmark.
	 */
	public void bookmarkArtist() {
		if (artist != null) {

			ContentValues cv = new ContentValues();
			String tableName = "artists" + String.valueOf(AccountCache.userId);
			SQLiteDatabase db = database.getWritableDatabase();
			// Makes sure the per-user table exists before the lookup and insert.
			database.createTable(db);

			if (database.isImportantArtist(artist.name) == false) {

				cv.put("mbid", artist.mbid);
				cv.put("name", artist.name);

				String imageUrl = "";

				// Only the extra large or large picture is stored, unlike the header which prefers
				// mega; with neither, an empty string is saved.
				if (artist.imageExtraLarge != null)
					imageUrl = artist.imageExtraLarge;
				else if (artist.imageLarge != null)
					imageUrl = artist.imageLarge;

				cv.put("image", imageUrl);

				db.insert(tableName, null, cv);
				// Refreshes the menu so unstar replaces star.
				updateStarMenu();

				Toast.makeText(getActivity(), getString(R.string.bookmarked),
						Toast.LENGTH_SHORT).show();
			}

			// Closed on both paths, whether or not a row was added.
			db.close();
		}
	}

	/**
	 * Deletes by name rather than mbid, only when the name is currently bookmarked.
	 */
	public void removeBookmark() {
		if (artist != null) {
			String tableName = "artists" + String.valueOf(AccountCache.userId);
			SQLiteDatabase db = database.getWritableDatabase();

			database.createTable(db);

			if (database.isImportantArtist(artist.name) == true) {
				// Single quotes are doubled for the SQL literal: Rock 'n' Roll becomes 'Rock ''n''
				// Roll'.
				String sql = "DELETE FROM " + tableName + " WHERE name="
						+ "'" + artist.name.replace("'", "''") + "'" ;
				db.execSQL(sql);
				updateStarMenu();
			}

			db.close();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the helper created in onCreate.
		database.close();
	}

	/**
	 * Queues every loaded track and starts at pos, after switching shuffle off both in preferences
	 * and in the service's static flag.
	 */
	void playTrack(int pos) {
		if (tracks != null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			preferences.edit().putBoolean("shuffle", false).apply();

			AudioPlaybackService.shuffled = false;

			ArrayList<Audio> audios = new ArrayList<Audio>();

			for (int i = 0; i < tracks.size(); i++) {
				Audio audio = new Audio();
				Track track = tracks.get(i);
				String imageUrl = null;

				// Album art is optional; a track without an album or album pictures gets a null
				// image.
				if (track.album != null) {
					if (track.album.imageExtraLarge != null)
						imageUrl = track.album.imageExtraLarge;
					else if (track.album.imageLarge != null)
						imageUrl = track.album.imageLarge;

				}

				audio.c = track.artist.name;
				audio.d = track.title;
				audio.m = true;
				audio.e = track.duration;
				audio.k = imageUrl;
				audios.add(audio);
			}

			// The queue starts at the tapped track, then fragment code 27 is opened.
			Utils.playQueue(audios, pos);

			Intent intent = new Intent(getActivity().getApplicationContext(),
					MainFragmentActivity.class);

			intent.putExtra("fragment", 27);
			startActivity(intent);

		}
	}

	/**
	 * Adds one row per track up to five; each row captures its own index in pos so a click starts
	 * playback from that track.
	 */
	void showTopTracks() {
		if (tracks != null) {
			if (tracks.size() > 0) {
				topTracksLayout.setVisibility(View.VISIBLE);
			}

			// Show at most five top tracks
			for (int i = 0; i < tracks.size() && i != 5; i++) {
				AudioViewLast audio = new AudioViewLast(getActivity(),
						tracks.get(i));
				final int pos = i;
				audio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						playTrack(pos);
					}
				});
				topTracksContentLayout.addView(audio);
			}

			topTracksTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent;

					if (Utils.isTablet())
						intent = new Intent(getActivity(),
								FloatingActivity.class);
					else
						intent = new Intent(getActivity(),
								MainFragmentActivity.class);

					// The section title opens fragment code 35 in the top-tracks mode for this
					// artist.
					intent.putExtra("fragment", 35);
					intent.putExtra("name", artist.name);
					intent.putExtra("mode",
							ArtistTracksFragment.MODE_TOP_TRACKS);
					
					getActivity().startActivity(intent);
				}
			});
		}
	}

	/**
	 * Same slot scheme as the similar artists: up to three albums go into the first three children
	 * of albumsRow.
	 */
	void showTopAlbums() {
		if (albums != null) {
			if (albums.size() > 0) {
				topAlbumsLayout.setVisibility(View.VISIBLE);
			}

			// Show at most three top albums
			for (int i = 0; i < albums.size() && i != 3; i++) {
				AlbumView view = new AlbumView(getActivity(),
						albums.get(i));
				FrameLayout rowLayout = ((FrameLayout) albumsRow
						.getChildAt(i));
				if (rowLayout != null)
					rowLayout.addView(view);
			}

			topAlbumsTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent;

					if (Utils.isTablet())
						intent = new Intent(getActivity(),
								FloatingActivity.class);
					else
						intent = new Intent(getActivity(),
								MainFragmentActivity.class);

					intent.putExtra("fragment", 34);
					intent.putExtra("name", artist.name);
					intent.putExtra("mode", LastfmGridFragment.MODE_ARTIST_ALBUMS);
					
					getActivity().startActivity(intent);
				}
			});
		}

	}
}
