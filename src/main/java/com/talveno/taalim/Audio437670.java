/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, seek, shuffle and
 * repeat controls, with playback handed to a bound AudioService and downloads to a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * Audio437670_PlaylistManager through LOAD, EXPAND and SAVE intents, whose outcomes come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the three
 * receivers; onStop saves the playlist, cancels the cache sync task, unbinds and unregisters them.
 * Shuffle and repeat choices live in shared preferences and are mirrored into the local playlist,
 * the service's playlist and the indicator icons.
 */
package com.talveno.taalim;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control bar buttons and as the PlaylistAdapter's item
 * click and context menu listener, which is why refreshPlaylistView passes this for the first
 * three adapter arguments.
 */
public class Audio437670 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of the activity shares one helper; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper =
			new AndromoActivity.NavigationHelper();
	/**
	 * Position of this class in the activity_000_classes array, -1 until onCreate finds it; the
	 * share actions use it to look up the activity name when no track text is available.
	 */
	int activityIndex = -1;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; the receivers compare it with the no_track string to
	 * decide whether a real title is on screen, and it survives recreation under the StatusText
	 * key.
	 */
	private String statusText;
	/**
	 * The sound request (REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM) and
	 * the track index waiting on a confirm dialog, the settings screen or a permission result; -1
	 * in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; nearly every control path checks it
	 * for null because clicks and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences in every onStart; STREAM is only the value before the first
	 * start.
	 */
	private StreamType streamType = StreamType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created lazily by showToast and then reused, so each new message replaces the text of the
	 * same Toast.
	 */
	private Toast toast = null;
	/**
	 * Started from cacheConnection once the cache service is bound and cancelled in onStop.
	 */
	private CacheSyncTask playlistSyncTask;
	private AudioCacheService audioCacheService;
	private CacheListener playlistLoader;
	/**
	 * Holds the result of bindService in onStart, is set again on connect and cleared on
	 * disconnect or in onStop; it keeps onStart from binding the cache service twice.
	 */
	private boolean cacheServiceBound;
	/**
	 * Tint for the play, pause, prev and next buttons and the title and time texts;
	 * applyThemeColors replaces this starting value with the toolbar text colour or the toolbar
	 * theme's accent.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators, derived by applyThemeColors from the accent
	 * colour and the toolbar theme.
	 */
	private int iconColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
	 * call still waiting for its connection, so onStart does not issue a second bind meanwhile.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService results
	 * are broadcast under.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talveno.taalim.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.talveno.taalim.SetRingtoneService.ERROR".equals(action)) {
			}
			else {
			}
		}
	}
	/**
	 * Receives the playlist manager's outcomes: LOADED and EXPANDED swap in the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and ERROR only changes the
	 * screen for expansion failures, where it stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Keep track of whether we're playing from the current playlist so
				// we can update the AudioService with the reloaded playlist.
				boolean playingThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));

				// Preserve runtime preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both getters read the shared preferences first, so the modes carried over are
				// the user's last runtime choices rather than whatever the loaded file holds.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the playlist manager and update it if it's new
				Playlist current = Audio437670_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the list, the service and the saved file exactly
				// as they were.
				if (current != null) {
					//
					// We have a new playlist. Reset our playlist reference.
					//
					playlist = current;

					// Restore run time settings
					playlist.repeatMode = repeatMode;
					// syncPlaylist runs only after the playlist field has been reassigned, because
					// its field-by-field comparison reads that field against the service's copy.
					playlist.shuffleMode = shuffleMode;

					// Sync playlist with audio service if needed
					syncPlaylist(playlist);

					// Since we've got a new playlist, update the RecyclerView
					refreshPlaylistView();

					// Update the shuffle indicator according to getShuffleMode()
					updateShuffleIndicator(getShuffleMode());

					// Update the repeat indicator according to getRepeatMode()
					updateRepeatIndicator(getRepeatMode());

					// Save changes to the playlist to mirror the audio service
					savePlaylist();

					// Reset the audio service so that it sees our new playlist
					if (playingThisPlaylist) {
						// Runs only when the flag taken before the swap was true, so a service
						// busy with some other, non-matching playlist is left alone.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Try to sync the player controls
					updatePlayerControls();

					// If paused, start the blinkin'
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}

				}

			}
			else if ("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded, so expand a new one.
				expandPlaylist();
			}
			else if ("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Keep track of whether we're playing from the current playlist so
				// we can update the AudioService with the expanded playlist.
				boolean playingThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));

				// Preserve runtime preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the playlist manager and update it if it's new
				Playlist current = Audio437670_PlaylistManager.getCurrentPlaylist();
				// Same sequence as the LOADED branch except that no savePlaylist call follows,
				// because expandPlaylist already asked the manager to save with
				// SAVE_AFTER_EXPANDING.
				if (current != null) {
					//
					// We have a new playlist. Reset our playlist reference.
					//
					playlist = current;

					// Restore run time settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync playlist with audio service if needed
					syncPlaylist(playlist);

					// Since we've got a new playlist, update the RecyclerView
					refreshPlaylistView();

					// Update the shuffle indicator according to getShuffleMode()
					updateShuffleIndicator(getShuffleMode());

					// Update the repeat indicator according to getRepeatMode()
					updateRepeatIndicator(getRepeatMode());

					// Reset the audio service so that it sees our new playlist
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}

				// Runs whether or not the manager had a playlist, ending the refresh animation
				// that expandPlaylist or onCreate started.
				stopRefreshAnimation();

			}
			else if ("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra carries a PlaylistStatus constant name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for any other text, and a missing extra skips the
				// switch entirely.
				String statusString =
						intent.getStringExtra("com.talveno.taalim.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only the two expanding failures change the screen; loading and saving
					// failures leave the current list and the animation as they are.
					switch(status) {
						case ERROR_LOADING:
							break;
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							// No playlist to play. Fail silently.
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}

			}
		}
	}
	/**
	 * The first four gate the track context menu entries, both when the menu is built and when a
	 * choice is handled; shareActionEnabled decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Looked up lazily by the helpers that use them; onStop nulls titleView and seekBar so later
	 * updates look them up again.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView titleView;
	private TextView currentTimeView;
	/**
	 * Next visibility the blink runnable applies to the current time text; it flips on each run,
	 * which makes the paused time flash on and off.
	 */
	private boolean blinkVisible = false;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Created with the activity on the main thread, so Runnables that loader callbacks post to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flashes the current time while paused: startBlinking posts this runnable after the blinker's
	 * interval, and stopBlinking removes it and makes the text visible again.
	 */
	private PlaybackBlinker blinker = new PlaybackBlinker(
			new Runnable() {
				@Override
				public void run() {
					// The view is resolved lazily by setCurrentTimeText, so before any time text
					// has been set a run changes nothing.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	/**
	 * Display rotation read once in onCreate; -1 remains when no display is available.
	 */
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list's playlist; once onServiceConnected finds a matching playlist in the service, this
	 * field points at the service's instance instead of the one built here.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed by
	 * refreshPlaylistView or onServiceConnected, whichever runs with both a playlist and a service
	 * available.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Receives the AudioService binding requested in onStart or playTrackAt, then reconciles the
	 * service's playlist with the local one and runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Controls are refreshed before the playlists are reconciled, so they show whatever
			// the service was already doing.
			updatePlayerControls();
			// If paused, start the blinkin'
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			// Get playlist from audio service (if any), compare it to the
			// one we have, and update both.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is given this playlist with autoplay off; a service
				// holding another, non-matching playlist is not touched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds a matching playlist, its instance replaces
					// ours and is pushed into the adapter, so the list and the service work on one
					// object.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Since we've got a new playlist, update the RecyclerView
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// If there is a track we should autoplay, do that here.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}

			}

			// Update the shuffle and repeat indicators from the runtime prefs
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connects to AudioCacheService, points it at the shared cache file, merges this screen's own
	 * cache file into it once, and then starts a CacheSyncTask to bring the list's cache states up
	 * to date.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Switch the cache service over to the shared cache file
			if ("audio_cache.dat".length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
						// With no file open the shared file is opened with the flag true;
						// otherwise the open file is saved and closed first, and the shared file
						// is opened with false.
						if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
							audioCacheService.setCurrentFile("audio_cache.dat", true);
						} else {
							audioCacheService.saveFile(audioCacheService.currentFileName);
							audioCacheService.closeCache(audioCacheService.currentFileName);
							audioCacheService.setCurrentFile("audio_cache.dat", false);
						}
					}
				} else {
					// No cache map is loaded yet, so the shared file is simply made current.
					audioCacheService.setCurrentFile("audio_cache.dat", false);
				}
			}
			// Merge this activity's own cache file into the shared one
			// This activity's own cache file is merged only once: the merge is skipped when the
			// file is already loaded or is the file in use. AudioCacheLoader merges it and deletes
			// it.
			if ("Audio437670_cache.dat".length() > 0
					&& AudioCacheService.getCacheMap("Audio437670_cache.dat") == null
					&& !"Audio437670_cache.dat".equals(audioCacheService.currentFileName)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.talveno.taalim.extra.FILENAME", "Audio437670_cache.dat");
				intent.putExtra("com.talveno.taalim.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// A fresh task is made each time the cache service connects; it reads the activity's
			// playlist and both services from its background thread until onStop cancels it.
			playlistSyncTask = new CacheSyncTask();
			playlistSyncTask.activity = Audio437670.this;
			playlistSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * Text fields of the track info dialog, filled by showTrackInfo or the metadata callbacks,
	 * read by populateTrackInfoViews, and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's description; captured in onSaveInstanceState while the dialog
	 * is up and reapplied after layout by populateTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; when restored true it makes
	 * onCreate request the saved playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; it is saved under GettingTrackInfo and, when restored,
	 * makes onCreate treat a fetch as still in progress.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * The running info loader; the progress dialog's cancel and onDestroy cancel it.
	 */
	LoaderTask currentLoadTask;
	/**
	 * The last URL whose info load failed without an exception; hasNewHtml refuses it, so the same
	 * station is not asked again. volatile makes a write from any thread visible to the next
	 * reader.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when a saved playlist exists; it enables reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both playlist and service are ready; onCreate resets it
	 * to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance during recreation and reset in
	 * every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Refresh item kept from onCreateOptionsMenu; null until the menu exists, or when
	 * needRefreshAction removed the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set when a saved, expandable playlist
	 * exists.
	 */
	private boolean needRefreshAction;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Mirrors AudioService broadcasts onto the player controls; every action is dropped unless the
	 * service's playlist matches the one on screen, so playback of another playlist cannot
	 * overwrite this screen's title or seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.talveno.taalim.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra holds an AudioService.State constant name, turned back into the
				// enum by valueOf.
				String stateName = intent.getStringExtra("com.talveno.taalim.extra.STATE");
				int playerType = intent.getIntExtra("com.talveno.taalim.extra.PLAYER_TYPE", 0);
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Stopped:
						// Looked up again when null, since onStop clears the cached reference.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// If the title isn't "No Track", blank it out.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button and resets position and time to
					// zero for the new track, and takes the title from the service.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Playing does a full updatePlayerControls, which also restarts the one-second
					// progressUpdater.
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the time text blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}
				// Every state change redraws all rows of the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.talveno.taalim.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position is in milliseconds, the same unit updatePlayerControls uses for the
					// seek bar's maximum.
					int seekPosition = intent.getIntExtra("com.talveno.taalim.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(getTimeTextFor(seekPosition));
				}
			}
			else if ("com.talveno.taalim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.talveno.taalim.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// If playing text is empty, show "No Track"
					nowPlayingText = getString(R.string.no_track);
					setTrackTitle(nowPlayingText);
				} else {
					// Prevent stream metadata from overwriting the title when stopped
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
			}
			else if ("com.talveno.taalim.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.talveno.taalim.broadcast.ERROR".equals(action)) {
				// Service errors are shown in place of the track title; a missing message leaves
				// the title alone.
				String message = intent.getStringExtra("com.talveno.taalim.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	/**
	 * Ensure that we have the required write storage permission so that we can copy
	 * the selected track for use as a sound. If permission has not yet been
	 * granted, request it; if permission is granted, the item is set right away.
	 * @param requestCode Action to process at callback. Use one of the following:
	 *                    REQUEST_SET_RINGTONE
	 *                    REQUEST_SET_NOTIFICATION
	 *                    REQUEST_SET_ALARM
	 * @param itemIndex Index of item to set as ringtone/notification/alarm, as appropriate
	 */
	private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
		String permission;

		// Stored before any dialog, because the answer arrives later in
		// onRequestPermissionsResult, which reads pendingItemIndex to know which track to set.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Check the storage permission
		permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// We don't have permission. Should we show an explanation about
			// why the permission is needed?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, permission)) {
				// Show rationale for requesting permission. When user chooses OK,
				// request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String permission[] = {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										};
										// Uses the stored request code so
										// onRequestPermissionsResult dispatches to the matching
										// sound type.
										ActivityCompat.requestPermissions(
												Audio437670.this,
												permission,
												pendingRequestCode);
										break;
									// Cancel or any other button drops the pending request, so a
									// later result has nothing to act on.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// We don't have permission, and we don't need to show a rationale,
				// so just request the permission.
				String permissions[] = {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(
						this, permissions, requestCode);
			}
		} else {
			// We have permission, so set as desired.
			switch (requestCode) {
				// Switches on the request code; any other code sets nothing but still clears the
				// pending pair below.
				case REQUEST_SET_RINGTONE:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAgeMilliseconds is passed
	 * through as the MAX_AGE_MILLISECS extra, and the result arrives as PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.talveno.taalim.Audio437670.PlaylistManager.action.LOAD",
				null, this, Audio437670_PlaylistManager.class);
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.FILENAME",
				"Audio437670_playlist.json");
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}
	/**
	 * Called by the live-stream loader callback with Shoutcast stats or TrackInfo.empty(); it
	 * clears the loader state at once, then on the handler closes the progress dialog, fills the
	 * trackInfo fields and opens DIALOG_TRACK_INFO, whose preparation calls
	 * populateTrackInfoViews.
	 */
	void showTrackInfo(AudioItem item, TrackInfo info) {
		currentLoadTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							String shoutcast = "";
							// Example: with a description, the title becomes the item title, two
							// line separators, then the description; the Shoutcast block lists
							// status, current and unique listeners, peak, maximum and bitrate, one
							// per line.
							if (info != null && info != TrackInfo.empty()) {
								String newline = System.getProperty("line.separator");
								if (info.getDescription().length() > 0) {
									trackInfoTitle = item.title + newline +
											newline + info.getDescription();
								} else {
									trackInfoTitle = item.title;
								}
								shoutcast =
										getString(info.online != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline) +
												newline +
												getString(R.string.metadata_current_listeners,
														info.currentListeners,
														info.uniqueListeners) + newline +
												getString(R.string.metadata_peak_listeners,
														info.peakListeners) + newline +
												getString(R.string.metadata_max_listeners,
														info.maxListeners) + newline +
												getString(R.string.metadata_bitrate,
														info.bitrate);
							} else {
								trackInfoTitle = item.title;
							}
							trackInfoShoutcast = shoutcast;
							// Artist, album and year are emptied so populateTrackInfoViews hides
							// those rows for streams.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							hasNewHtml(item.url);
						}
					}
			);
		}
	}
	/**
	 * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
	 * PLAYLIST_MODE preference, then shows message as a toast if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		boolean doShuffle = false;
		// Set the shuffle mode in the playlist and in the audio service
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			// Only SHUFFLE reorders; going back to SEQUENTIAL just changes the mode field.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = newMode;
			// Use the same shuffle as our playlist, if possible. This keeps the
			// service's track order the same as ours.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Example: the local trackOrder has 10 entries and the service playlist 10 tracks,
				// so the order is copied and both follow one sequence; with 12 service tracks the
				// service's playlist shuffles on its own.
				if (playlist != null &&
						playlist.trackOrder != null &&
						(audioPlaylist.tracks == null ||
								audioPlaylist.tracks.size() == 0 ||
								playlist.trackOrder.size() == audioPlaylist.tracks.size())) {
					audioPlaylist.trackOrder = new ArrayList<>(playlist.trackOrder);
				} else {
					// The track order can't be copied, so shuffle the service's playlist
					doShuffle = true;
				}
			}
			if (doShuffle) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		// Save the runtime preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, newMode.name());
				// commit writes the preference before returning, so getShuffleMode called right
				// after reads the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * SHUFFLE keeps the current icon and tints it with the accent colour; SEQUENTIAL and any other
	 * mode reset to the plain shuffle icon tinted with iconColor. A layout without the indicator
	 * is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		int color;
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView == null) return;
		switch (newMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = iconColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
		}
		imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
	}
	/**
	 * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * repeat icon; both of the latter end up tinted with the accent colour by the SRC_IN filter at
	 * the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		int color;
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView == null) return;
		switch (newMode) {
			case OFF:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeColor(this,
						R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
		}
		imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
	}
	/**
	 * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
	 * playlist; the local playlist field, the indicator and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// Set the repeat mode in the audio service and in the playlist
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		// Save the runtime preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * OK and Cancel share clickListener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelling the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener);
		// The cancel button uses the same listener
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Exactly one of play and pause is visible; pause only when asked for and the service is on
	 * this playlist, so showPause true while the service plays another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		showPause &= isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True for a non-null URL other than lastFailedUrl; a URL whose info load failed is not
	 * requested again.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null && ! url.equals(lastFailedUrl));
	}
	/**
	 * Checks for the file inside the cache map's folder; false without a bound cache service or a
	 * file name. CacheSyncTask calls it from its background thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.cacheMap.getFolder(), fileName).exists();
	}
	/**
	 * Example: title Song, no artist, album LP, year 1999 and a URL give Song (LP, 1999), a space
	 * and the URL; an untitled item gives just its URL. Every result is passed through the
	 * listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null &&
					item.title.length() > 0) {
				// A "nice" title and optional details (if !null/empty)
				boolean addArtist = false;
				boolean addAlbum = false;
				boolean addYear = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					addArtist = true;
				}
				if (album != null && album.length() > 0) {
					addAlbum = true;
				}
				if (year != null && year.length() > 0) {
					addYear = true;
				}
				nowPlaying = item.title;
				if (addArtist || addAlbum || addYear) {
					nowPlaying += " (";
					if (addArtist) {
						nowPlaying+= artist;
						if (addAlbum) {
							nowPlaying += ", " + album;
						}
						if (addYear) {
							nowPlaying += ", " + year;
						}
					} else if (addAlbum) {
						nowPlaying += album;
						if (addYear) {
							nowPlaying += ", " + year;
						}
					} else if (addYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				nowPlaying = item.url;
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
	/**
	 * Converts milliseconds to display text through TimeFormatter.
	 */
	private static String getTimeTextFor(int millisecs) {
		return TimeFormatter.format(millisecs);
	}
	/**
	 * WRITE_SETTINGS is not granted through a runtime permission dialog, so once the user agrees,
	 * the system settings screen for this package is opened; the outcome is picked up in
	 * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.talveno.taalim"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}
	/**
	 * Before handing newPlaylist to the service, carries over the service's current track and
	 * player state when the service holds a different but matching playlist. A non-matching
	 * service playlist makes the method return without handing anything over; with no service
	 * playlist, newPlaylist is set directly.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Compare the service's playlist with ours field by field
				boolean same = true;
				// Identical references count as the same; otherwise ten fields are compared with
				// EqualsUtil, and a null local playlist counts as different.
				if (playlist != servicePlaylist) {
					if (playlist instanceof Playlist) {
						Playlist other = playlist;
						if (!EqualsUtil.equals(servicePlaylist.name, other.name)
								|| !EqualsUtil.equals(servicePlaylist.id, other.id)
								|| !EqualsUtil.equals(servicePlaylist.source, other.source)
								|| !EqualsUtil.equals(servicePlaylist.folder, other.folder)
								|| !EqualsUtil.equals(servicePlaylist.shuffleMode, other.shuffleMode)
								|| !EqualsUtil.equals(servicePlaylist.expandMode, other.expandMode)
								|| !EqualsUtil.equals(servicePlaylist.repeatMode, other.repeatMode)
								|| !EqualsUtil.equals(servicePlaylist.className, other.className)
								|| !EqualsUtil.equals(servicePlaylist.tracks, other.tracks)
								|| !EqualsUtil.equals(servicePlaylist.trackOrder, other.trackOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.currentIndex();
					// The service's own cursor is used only if it still points at the item the
					// service is playing; otherwise the new playlist is searched.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						index = -1;
						if (current != null && newPlaylist.tracks != null) {
							int size = newPlaylist.tracks.size();
							// Example: the service plays an item whose URL differs only in letter
							// case from track 3 of the new list and no track equals it; the first
							// loop finds nothing and the URL loop settles on 3.
							for (int i = 0; i < size; i++) {
								if (current.equals(newPlaylist.tracks.get(i))) {
									index = i;
									break;
								}
							}
							// Fall back to matching by URL
							if (index == -1 && current.url != null) {
								for (int i = 0; i < size; i++) {
									if (current.url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
										index = i;
										break;
									}
								}
							}
						}
					}
					// An index of -1 or out of range leaves the new playlist's cursor unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}
	/**
	 * A toolbarTextColor of -1 means no colour was supplied, so the accent comes from the toolbar
	 * theme when that attribute resolves. Buttons, title and time texts take the accent; the
	 * shuffle and repeat indicators take iconColor.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		if (toolbarTextColor != -1) {
			accentColor = toolbarTextColor;
		} else {
			int themeResId = ThemeUtils.getThemeResource(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context context = ThemeUtils.getThemeContext(this, themeResId);
				accentColor = ThemeUtils.getAccentColor(context);
			}
		}
		// Set the icon color to a foreground color that contrasts against
		// the current toolbar color.
		iconColor = accentColor;
		int themeResId = ThemeUtils.getThemeResource(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context context = ThemeUtils.getThemeContext(this, themeResId);
			iconColor = ThemeUtils.getIconColor(context, accentColor);
		}
		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		img = findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * for ringtones a device with telephony; each failure ends in a long toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int mItemIndex, int mType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem mItem = null;
				if (playlist.isValidIndex(mItemIndex)) {
					mItem = playlist.getItem(mItemIndex);
				}
				if (mItem != null) {
					if (mItem.source.isLive()) {
						// Live streams cannot be set as sounds
						String message =
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(mType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && mType == RingtoneManager.TYPE_RINGTONE) {
							// Trying to set ringtone on wifi device
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.talveno.taalim.SetRingtoneService.AUDIO_ITEM", mItem);
							intent.putExtra("com.talveno.taalim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.talveno.taalim.SetRingtoneService.RINGTONE_TYPE", mType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message =
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(mType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}
	/**
	 * Apart from moving the local cursor, nothing happens unless the adapter's playlist has an
	 * item at trackIndex and a service is bound; then the playlist is handed to the service and
	 * the play action is sent with the index.
	 */
	private void playTrackAt(int trackIndex) {

		// Set current track in playlist
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the AudioItem
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
		}

		if (item != null) {

			if (audioService != null) {

				// Update service playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Issue play intent. Specify track index in case service will
				// load a new playlist.
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.talveno.taalim.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Clearing titleView makes the next updatePlayerControls that finds a track
				// rewrite the title from the service, since it sets the title whenever titleView
				// is null.
				titleView = null;
				// Bind to the AudioService (if not already bound)
				if (!serviceBound) {
					// serviceBinding is set before binding so onStart does not start another bind
					// meanwhile.
					serviceBinding = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}

		    }
		}
	}
	/**
	 * Lowercases the type name and appends _event, giving audio_event.
	 */
	private static String analyticsEventName() {
		String eventName = "Audio".toLowerCase();
		eventName += "_event";
		return eventName;
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Encodes the action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info) and the track position in the item id, which onContextItemSelected decodes. An invalid
	 * position leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when hasTelephony reports a phone radio.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437670_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected void onUserLeaveHint() {
		;
	}
	/**
	 * Returning from the write-settings screen resumes the chain with the storage permission step
	 * if settings can now be written and a request is still pending; otherwise the pending pair is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 &&
							pendingItemIndex != -1) {
						requestStoragePermissionAndSet(
								pendingRequestCode,
								pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the control bar buttons and the two indicators by view id; a null view is ignored.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The current list is handed to the service before every play from this
					// button.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Issue play intent. Specify track index in case service will
					// load a new playlist.
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Resumes from the playlist's cursor, or index 0 without a playlist.
					playIntent.putExtra("com.talveno.taalim.extra.TRACK_INDEX",
							playlist != null ? playlist.currentIndex() : 0);
					playIntent.putExtra("com.talveno.taalim.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is not on this playlist, prev and next only move the local
				// cursor and redraw the list; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					// We can still move to the previous track
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					// We can still move to the next track
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Toggle repeat mode. Cycle through OFF, ONE, ALL and off.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Item id -1 marks a menu item that is not tied to a track and is left to the superclass;
	 * otherwise the group id selects the action and the item id is the track position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		boolean trace = false;
		switch (groupId) {
			// Sound entries first need write-settings access (always granted below Android M),
			// then the storage permission, before setItemAsSound runs.
			case 1: // Set selection as ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
					return true;
				}
				break;
			case 2: // Set selection as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
					}
					return true;
				}
				break;
			case 3: // Set selection as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
					}
					return true;
				}
				break;
			case 4: // Share track
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String nowPlaying = buildNowPlayingText(item);
							if (nowPlaying.length() == 0) {
								String activityName = ActivityNames.getActivityName(
										this, activityIndex);
								nowPlaying = getString(R.string.listening_to, activityName);
							}
							shareIntent =
									new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// The loader is not started here; showDialog leads to onPrepareDialog, which reads
			// pendingTrackItem and picks the Shoutcast or the metadata loader.
			case 6: // Show track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.source.isLive()) {
							// Set before showing the dialog; the loader is started
							// when the progress dialog is prepared.
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						} else {
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;
			// The play intent is wrapped in a PendingIntent the cache service can fire after the
			// download; each PendingIntent gets a fresh code from RequestCodeGenerator, since
			// PendingIntents with equal intents and the same request code are shared.
			case 11: // Download, then play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.source.isLive()) {
						// Build the play intent the cache service fires after the download
						int requestCode = RequestCodeGenerator.next();
						String title = item.title;
						Intent playIntent = new Intent("com.talveno.taalim.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.talveno.taalim.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.talveno.taalim.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.talveno.taalim.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.talveno.taalim.extra.PLAYLIST_MANAGER_PREFIX",
								Audio437670_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.talveno.taalim.extra.TITLE", title);
						}
						Intent loadIntent = Audio437670_PlaylistManager.createLoadIntent(this,
								"Audio437670_playlist.json");
						playIntent.putExtra("com.talveno.taalim.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pi != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY and the PendingIntent as
							// extras.
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, true, pi);
							} else {
								Intent intent = new Intent(
										"com.talveno.taalim.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.talveno.taalim.extra.FROM_URI", item.url);
								intent.putExtra("com.talveno.taalim.extra.AUTOPLAY", true);
								intent.putExtra("com.talveno.taalim.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							trace = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			// Queues the download without autoplay; live or non-cacheable items fall through to
			// the final return.
			case 12: // Download without playing
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item.url);
						} else {
							Intent intent = new Intent(
									"com.talveno.taalim.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.talveno.taalim.extra.FROM_URI", item.url);
							intent.putExtra("com.talveno.taalim.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Cancels only when the cache lists the URL as QUEUED or DOWNLOADING, by sending
			// CANCEL to FileDownloader with the URL, a timestamp and the current cache file name.
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String url = item.url;
						if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
							CacheItem.Status state = audioCacheService.cacheMap.getState(url);
							if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
								Intent intent = new Intent("com.talveno.taalim.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.talveno.taalim.extra.FROM_URI", url);
								intent.putExtra("com.talveno.taalim.extra.TIMESTAMP",
										System.currentTimeMillis());
								intent.putExtra("com.talveno.taalim.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFileName);
								audioCacheService.startService(intent);
								return true;
							}
						}
					}
				}
				break;
			case 14:
			case 15: // Play now
				playTrackAt(position);
				trace = true;
				break;
			// Pause and stop act only when the service is on this playlist and the position is
			// playable; otherwise nothing is sent.
			case 16: // Pause
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isPlayable(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent =
							new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isPlayable(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// When the service is on this playlist and the track is playable, it seeks to 0; in
			// either case a bound cache service resets the stored progress for the track's URL,
			// then the list is redrawn.
			case 18: // Restart
				if (audioService != null && playlist != null) {
					boolean restart = false;
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isPlayable(position)) {
						// Item is playable. Start from the beginning.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getTrackUrl(position), 0);
						}
						restart = true;
					} else if (audioCacheService != null) {
						// Reset the cached progress
						audioCacheService.setItemProgress(playlist.getTrackUrl(position), 0);
						restart = true;
					}
					if (restart) {
						// Update the adapter with current progress
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or with a DELETE intent when
			// unbound.
			case 19: // Delete downloaded file
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.url);
						} else {
							Intent intent = new Intent("com.talveno.taalim.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.talveno.taalim.extra.FROM_URI", item.url);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Only the play actions set trace.
		if (trace) {
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		// Each case that leaves the switch through break ends here and reports the selection as
		// handled.
		return true;
	}
	/**
	 * Sets up the controls and list, restores dialog and refresh state, then either asks the
	 * manager for the saved playlist, builds the playlist from resources, or waits for a load or
	 * expansion already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set toolbar title:
		setToolbarTitle(R.string.Audio437670_activity_title);
		// Initialize viewstubs
		ViewStub viewToInflate = findViewById(R.id.music_controls);
		if (viewToInflate != null) {
			viewToInflate.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id given in its own layout instead of taking
			// a new one.
			viewToInflate.setInflatedId(View.NO_ID);
			View view;
			view = viewToInflate.inflate();
			if (view == null) {
				viewToInflate.setVisibility(View.GONE);
			}
		}
		// We may not be using the music controls with this layout
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// Set onClickListeners on indicators
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Example: with package com.talveno.taalim and an array entry Audio437670, the full name
		// matches this class and that entry's position becomes activityIndex; no match leaves -1.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			activityIndex = -1;
			String activityClassName = getClass().getName();
			String packageName = getPackageName();
			packageName += ".";
			for (int i = 0, n = classNames.length; i < n; i++) {
				if (activityClassName.equals(packageName + classNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}
		boolean startLoading = false;
		// Keys mirror those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track info fetch was under way, which also makes the
			// playlist request below use a maximum age of 0.
			if (pendingTrackItem != null) {
				startLoading = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to start once the playlist and service are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;
		if (! Audio437670_PlaylistManager.isLoadingOrExpanding(this)) {
			// No playlist load or expand task is running at the moment. Load a
			// saved playlist if there is one, otherwise build it from resources.
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is a day, or 0 if track info is on screen or being fetched.
				loadPlaylist(showingTrackInfo || startLoading ? 0L :
						Audio437670_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			} else {
				// We have no saved playlist, so create and populate it here so
				// that it's ready when view inflation and rendering occurs.
				Playlist.Builder builder = new Playlist.Builder(this);
				// Built with the same playlist id, expand mode and runtime modes that
				// expandPlaylist uses.
				builder.playlistId = "Audio437670/playlist_862774_367906_437670";
				builder.source = Playlist.Builder.Source.RESOURCE;
				Resources res = getResources();
				builder.setResources(
						res.getStringArray(R.array.Audio437670_track_files),
						res.getStringArray(R.array.Audio437670_track_titles),
						res.getStringArray(R.array.Audio437670_track_descriptions),
						res.getStringArray(R.array.Audio437670_track_types));
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The PlaylistManager is currently loading/expanding a playlist.
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these; after recreation the restored values are
				// kept.
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the refresh animation; a plain load runs without it.
			if (Audio437670_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,
				findViewById(R.id.contentAdLayout));
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyThemeColors(-1);
	}
	/**
	 * Builds the two managed dialogs: the track info view, whose OK or cancel clears
	 * showingTrackInfo, and an indeterminate progress dialog whose cancel stops the running
	 * loader. Their content is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
				}).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Without a running loader, pendingTrackItem is kept and removeDialog is
						// not called.
						if (currentLoadTask != null) {
							currentLoadTask.cancel(true);
							currentLoadTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	/**
	 * needRefreshAction decides whether the refresh item stays; a refresh requested earlier
	 * through startProgressWhenReady is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show the refresh item only if the playlist can be refreshed; otherwise
		// remove it from the menu.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels a running info loader and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentLoadTask != null) {
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Items that leave handled true return at once; the shuffle items, repeat items without a
	 * playlist and unknown ids also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.refresh:
				// The list position is saved first, because the expanded playlist is shown through
				// refreshPlaylistView, which scrolls to the saved position.
				saveScrollState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				{
					String nowPlaying = "";
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getTitle();
						if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track))) {
							nowPlaying =
									getString(R.string.listening_to, title);
						}
						AudioItem item = audioService.getCurrentItem();
						if (item != null && item.hasUrl()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying +=  item.url;
						}
					} else {
						if (playlist != null && playlist.currentIndex() != -1) {
							AudioItem item = playlist.getCurrentItem();
							nowPlaying = buildNowPlayingText(item);
						}
					}
					if (nowPlaying.length() == 0) {
						String activityName = ActivityNames.getActivityName(
								this, activityIndex);
						nowPlaying = getString(R.string.listening_to, activityName);
					}
					Intent shareIntent =
							new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							nowPlaying);
					startActivity(shareIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(menuItem)) {
			return true;
		}
		return false;
	}
	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveScrollState();

		retainingInstance = false;
	}
	/**
	 * Runs each time a managed dialog is shown: for track info it fills the views, and for the
	 * progress dialog it starts the loader for pendingTrackItem, or closes the dialog when there
	 * is none.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				populateTrackInfoViews();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem item = pendingTrackItem;
				// With nothing to load, the dialog removes itself through a posted Runnable.
				if (item == null) {
					if (handler != null) {
						handler.post(
								new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								}
						);
					}
					break;
				}
				// If it's a streaming track, load shoutcast metadata, otherwise load
				// the file's tags.
				if (item.source.isLive()) {
					// Example: a station whose previous lookup failed without an exception matches
					// lastFailedUrl, so no request is made and empty info is shown at once.
					if (hasNewHtml(item.url)) {
						pendingTrackItem = item;
						LoaderCallback callback = new LoaderCallback() {
							@Override
							public void onInfoLoaded(Object result) {
								showTrackInfo(item, (TrackInfo)result);
							}
							@Override
							public void onInfoLoadError(String url, Exception ex) {
								currentLoadTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									boolean showError;
									// A failure without an exception marks the URL as failed and
									// closes the dialog; with an exception the dialog closes if
									// the URL had already failed, otherwise empty info is shown.
									if (ex == null) {
										lastFailedUrl = url;
										showError = true;
									} else {
										showError = ! hasNewHtml(url);
									}
									if (showError) {
										handler.post(
												new Runnable() {
													@Override
													public void run() {
														removeDialog(DIALOG_GETTING_TRACK_INFO);
													}
												}
										);
									} else {
										showTrackInfo(item, TrackInfo.empty());
									}
								}
							}
						};
						ShoutcastInfoLoader infoLoader =
								new ShoutcastInfoLoader(callback);
						currentLoadTask = infoLoader;
						infoLoader.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					LoaderCallback callback =
							new LoaderCallback() {
								@Override
								public void onInfoLoaded(Object result) {
									new Audio437670_ShowTrackMetadata(Audio437670.this, item).onMetadata((TrackMetadata)result);
								}
								@Override
								public void onInfoLoadError(final String url, Exception ex) {
									currentLoadTask = null;
									pendingTrackItem = null;
									if (ex != null) {
										ex.printStackTrace();
									}
									if (handler != null) {
										handler.post(new Audio437670_TrackInfoFailed(Audio437670.this));
									}
								}
							};
					// Bundled assets are opened by file descriptor under the playlist folder;
					// other tracks are read by URL.
					if (item.isAsset()) {
						AssetInfoLoader metadataLoader =
								new AssetInfoLoader(callback);
						currentLoadTask = metadataLoader;
						try {
							String assetFilename = item.url;
							// After a recreation a saved playlist may still be loading; the
							// default folder then stands in for its folder.
							String assetFolder = playlist != null ? playlist.folder :
									new Playlist.Builder(this).defaultFolder;
							// Example: folder audio and file a.mp3 open as audio/a.mp3; a null or
							// empty folder opens a.mp3 itself.
							if (assetFolder != null && ! "".equals(assetFolder)) {
								assetFilename = assetFolder + "/" + assetFilename;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetFilename);
							metadataLoader.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ex) {
							ex.printStackTrace();
							currentLoadTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										}
								);
							}
						}
					} else {
						UrlInfoLoader metadataLoader =
								new UrlInfoLoader(callback);
						currentLoadTask = metadataLoader;
						metadataLoader.execute(new String[]{item.url});
					}
				}
				break;
		}
	}
	/**
	 * Fills the track info dialog's views from the trackInfo fields, once the dialog exists.
	 */
	void populateTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		TextView textView =
				trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
			// An empty or null title falls back to the track_has_no_title string.
			String title = getString(R.string.track_has_no_title);
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				title = trackInfoTitle;
			}
			textView.setText(title);
		}
		String info;
		// Artist, album, year, Shoutcast and description rows each show heading, divider and text
		// only when their field is non-empty, and are set to GONE otherwise.
		View heading = trackInfoView.findViewById(R.id.artist_heading);
		View line = trackInfoView.findViewById(R.id.artist_line);
		textView = trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			info = trackInfoArtist;
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(info);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		textView = trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			info = trackInfoAlbum;
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(info);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		textView = trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			info = trackInfoYear;
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(info);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			info = trackInfoShoutcast;
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(info);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		textView = trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			String description = trackInfoDescription;
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(description);
				textView.setVisibility(View.VISIBLE);
				final ScrollView scrollView =
						trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so it runs after the new description text has been laid
					// out.
					scrollView.post(
							new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
					);
				}
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * The loader that was fetching track info is done with, and nothing is pending.
	 */
	void resetTrackInfoState() {
		currentLoadTask = null;
		pendingTrackItem = null;
	}
	/**
	 * The track info dialog opens at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set correct shuffle icon
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Set correct repeat state - prefs or playlist
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeMenuItem = submenu.findItem(id);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * A grant sets the pending track as the requested sound; a denial or an empty grantResults, as
	 * when the request is interrupted, sets nothing. The pending pair is cleared for every request
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch(requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	/**
	 * For expandable playlists, re-expands if the manager last finished an expansion, or reloads
	 * the saved file if it last saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio437670_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio437670_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the keys that onCreate reads back; the dialog's scroll offset is captured only while
	 * track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * Binds both services and registers the three local receivers, each guarded so a second
	 * onStart before onStop does not duplicate them, then refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read the streaming type from preferences.
		streamType = PodcastPreferences.getStreamType(this);

		// Bind to the AudioService (if not already bound)
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.talveno.taalim.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.talveno.taalim.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns whether the binding was started, so a failed bind leaves the
			// flag false and the next onStart tries again.
			cacheServiceBound = bindService(new Intent("com.talveno.taalim.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the broadcast receiver to deal with intents from audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.talveno.taalim.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talveno.taalim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talveno.taalim.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talveno.taalim.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talveno.taalim.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}


		// Create the broadcast receiver to deal with SetRingtoneService intents
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.talveno.taalim.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.talveno.taalim.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Create a broadcast receiver to notify activity of playlist load status
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.talveno.taalim.Audio437670.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}
		updatePlayerControls();
	}
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save playlist for later viewing if we've got an expandable playlist
		if (playlistExpandable && ! Audio437670_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancel and release playlist sync task
		if (playlistSyncTask != null) {
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}

		// Unbind since we are going away (or are recreating after config change.)
		if (serviceBound) {
			// serviceBinding is reset too, so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Free views that we would otherwise reinitialize in updatePlayerControls()
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * -1 for either colour means none; a toolbar colour paints the music controls background, and
	 * the text colour becomes the accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int imageViewColor, int textViewColor) {
		if (imageViewColor != -1) {
			toolbarColor = imageViewColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textViewColor);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Expands the refresh item's action view; when the menu is not built yet,
	 * startProgressWhenReady defers the start to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean deferProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			deferProgress = false;
		}
		startProgressWhenReady = deferProgress;
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Syncs seek bar, times, title and play/pause with the service when it is on this playlist;
	 * otherwise disables the bar and shows zeros and the no_track title.
	 */
	private void updatePlayerControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the duration in milliseconds, so positions from the
					// service map directly to progress.
					seekBar.setMax(audioService.getDuration());
					// The title is only overwritten when no real title is shown, so stream text
					// set by broadcasts is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					String currentTrackText;
					int position = audioService.getPosition();
					// -1 from the service means no known position and shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTrackText = getTimeTextFor(position);
					} else {
						seekBar.setProgress(0);
						currentTrackText = "0:00";
					}
					setCurrentTimeText(currentTrackText);
					String totalTrackText;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTrackText = getTimeTextFor(duration);
					} else {
						totalTrackText = "0:00";
					}
					setTotalTimeText(totalTrackText);
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop, which reposts itself while the
						// service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only when it is on this playlist, but the time
				// text follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTrackText = getTimeTextFor(progress);
							setCurrentTimeText(currentTrackText);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Writes listIndex, the playlist's player state and current track into this activity's private
	 * preferences; refreshPlaylistView reads listIndex back. -1 from the layout manager, meaning
	 * no fully visible row, is stored as 0.
	 */
	private void saveScrollState() {
		// Save the list position and player state into the activity's prefs
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * The playlist is not put in the intent; it is handed to the manager through
	 * setCurrentPlaylist before the SAVE action starts.
	 */
	private void savePlaylist() {
		// Send an intent to the playlist manager with the current playlist,
		// and indicate that it should be saved to disk.
		Intent intent = new Intent("com.talveno.taalim.Audio437670.PlaylistManager.action.SAVE", null,
				this, Audio437670_PlaylistManager.class);
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.FILENAME",
				"Audio437670_playlist.json");
		Audio437670_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * True only with a service and a local playlist that matches the service's; it does not look
	 * at the playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * Example: a device reporting PHONE_TYPE_NONE gets false, while a missing telephony manager
	 * gets true.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Without a telephony manager, assume ringtones can be used. Otherwise
		// anything but PHONE_TYPE_NONE can use a ringtone.
		if (tm == null) {
			return true;
		}
		int phoneType = tm.getPhoneType();
		if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}
	/**
	 * The running flag keeps a second call from posting the runnable twice.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
				blinker.running = true;
			}
		}
	}
	/**
	 * Requires currentTimeView; before it is resolved nothing is removed and running stays as it
	 * was.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.blinkRunnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private static final String FROM_NOTIFICATION = "fromNotification";
	/**
	 * Keys in the getPrefs file for the runtime shuffle and repeat modes, stored as enum constant
	 * names.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes for the runtime storage permission; each also names the sound type to set when
	 * it is granted.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the write-settings screen, picked up in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Polls the service position once a second while it plays, moving the seek bar and time text;
	 * it stops rescheduling once playback stops or the service or bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null &&
					seekBar != null) {
				String currentTimeText = "";
				int millisecs = audioService.getPosition();
				if (millisecs != -1) {
					seekBar.setProgress(millisecs);
					currentTimeText = getTimeTextFor(millisecs);
					setCurrentTimeText(currentTimeText);
				} else {
					seekBar.setProgress(millisecs);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private void setTrackTitle(String title) {
		// Remember the title so later updates can compare against it
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}


    /**
     * Registers an empty playlist with this screen's id and modes as the manager's current one,
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file;
     * the outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

		Intent intent = new Intent(
				"com.talveno.taalim.Audio437670.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio437670_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);

		builder.playlistId = "Audio437670/playlist_862774_367906_437670";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio437670_PlaylistManager.setCurrentPlaylist(newPlaylist);

		// Pass the resource ID of the file list to expand, and
		// indicate that we want to save the expanded playlist.
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio437670_track_files);
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio437670_track_titles);
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio437670_track_descriptions);
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio437670_track_types);
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.FILENAME",
				"Audio437670_playlist.json");
		intent.putExtra("com.talveno.taalim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();

		// Message broadcasts when done

	}
	/**
	 * Attaches or updates the adapter, restores the saved scroll position, then runs any pending
	 * autoplay if a service is bound.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// Grab the recyclerview adapter. If doesn't exist, create a new one and attach
		// it to the recyclerview.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			// If exists, update its dataset
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		// Read the previous saved list position from the activity's prefs
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			// Scroll to saved position (default is 0)
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}

		}

		// Start a pending autoplay once the playlist is in place.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist =
						playlist.matches(audioService.getPlaylist());
				// An active service plays the requested track; a paused one plays it only for a
				// different playlist, so a pause on this same playlist is kept.
				if (audioService.isActive() ||
						(audioService.isPaused() && !samePlaylist)) {
					// Play if active. If paused, play only if not same playlist.
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is consumed whether or not it played.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist =
						playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() ||
						(audioService.isPaused() && !samePlaylist)) {
					// Play if active. If paused, play only if not same playlist.
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
    /**
     * Preferences file for the runtime modes, separate from the activity's getPreferences file
     * used for the scroll state.
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.talveno.taalim.AudioActivity",
				MODE_PRIVATE);
	}
	/**
	 * With preferences available, the stored name, defaulting to OFF, decides; valueOf throws
	 * IllegalArgumentException for an unknown name. The playlist, service and OFF fallbacks apply
	 * only when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Preferences has the last runtime selected preference
			String repeatMode = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Preferences has the last shuffle mode selected by user
			String shuffleMode = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
    /**
     * Runs off the main thread to bring the cache states of the list's tracks in line with storage
     * and with the audio service, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Audio437670 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updateNeeded = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Cached files count as present only while external storage is mounted, read-only
				// included.
				boolean useSdcard = false;
				String storageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(storageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
					useSdcard = true;
				}
				// Queued downloads are restarted only when ConnectivityUtil allows downloading.
				boolean downloadQueued = ConnectivityUtil.canDownload();
				if (activity.audioService != null) {
					boolean matchesAudio =
							activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used so no row
					// is taken as the active one.
					AudioItem activeItem =
							matchesAudio ? activity.audioService.getCurrentItem() :
									AudioItem.empty();
					int ct = activity.playlist.size();
					for (int i = 0; i < ct && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							// URLs are compared after normalizeUrl and ignoring case, so two
							// spellings of one track in different letter case count as the same.
							boolean same = activeItem != null && item.url != null && activeItem.url != null &&
									AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
											AudioItem.normalizeUrl(activeItem.url));
							// Only downloaded items need checking here.
							if (activity.audioCacheService.isItemDownloaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A flagged item whose file is gone, or whose storage is
								// unavailable, loses its flag; an unflagged DOWNLOADED item gains
								// the flag if its file exists or drops back to READY.
								if (cacheItem.flagged) {
									// Make sure the file is still there.
									if (!(useSdcard && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(key, false);
										updateNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									// Make sure the file is still there.
									if (useSdcard && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.READY);
									}
									updateNeeded = true;
								}
								// Start queued downloads when downloading is possible.
								CacheItem.Status itemState = cacheItem.state;
								// Playing or streaming rows that are not the service's current
								// item are set to STOPPED.
								if (downloadQueued && itemState == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.enqueueDownload(item.url);
									}
								} else if ((itemState == CacheItem.Status.PLAYING ||
										itemState == CacheItem.Status.STREAMING) &&
										(!matchesAudio || !same)) {
									// This item is no longer the one being played
									activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
									updateNeeded = true;
								}
							}
							// Set the active track's state from the audio service.
							if (matchesAudio && same) {
								// The service's current item gets STREAMING or PLAYING while it
								// plays and PAUSED while paused.
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(key,
											activity.audioService.isStreaming() ?
													CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
									updateNeeded = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key,
											CacheItem.Status.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback states are left
					// as they are.
					int ct = activity.playlist.size();
					for (int i = 0; i < ct && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (activity.audioCacheService.isItemDownloaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.flagged) {
									if (useSdcard && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(key, false);
								} else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (useSdcard && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.READY);
									}
								}
								updateNeeded = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can cast the Object result back and unbox it.
			return new Boolean(updateNeeded);
		}
		@Override
		protected void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean)result;
			// A task cancelled by onStop does not touch the list.
			if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCancelled() {
			;
		}
	}
}
