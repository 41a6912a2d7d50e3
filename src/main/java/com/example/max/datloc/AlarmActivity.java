/*
 * Shows an alarm screen that lists zones from the signed-in user's stored alarm JSON, holds a
 * looping alarm sound, and opens a full-screen slideshow of camera images. onCreate loads the JSON
 * text from SQLite and wires up the views. The adapter then calls back through AlarmCallback:
 * onQueueEmpty parses the JSON into the adapter's parallel lists, onImageRequested shows a
 * progress view, and showImages turns cached bitmaps into frames. showImage draws one frame and
 * schedules itself on a static Timer, which stopTimer cancels on taps, back, pause and destroy.
 * The drawer can leave alarm mode, restarting the task at the login or main screen.
 */
package com.example.max.datloc;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends AppCompatActivity implements AlarmZoneAdapter.AlarmCallback,
		NavigationView.OnNavigationItemSelectedListener
{

	/**
	 * Static, so a later instance of this screen can release the player of an earlier one before
	 * it creates its own.
	 */
	public static MediaPlayer alarmPlayer;
	/**
	 * Set true in onResume and false in onPause, so it tells whether this screen is in the
	 * foreground.
	 */
	public static boolean isResumed = false;
	/**
	 * The sound control button clears and sets this flag, and the player is stopped when it is
	 * cleared.
	 */
	public static boolean soundEnabled = true;
	private AlarmZoneAdapter adapter;
	/**
	 * True from showImages until back is pressed; onResume and onBackPressed use it to tell
	 * whether the image viewer is open.
	 */
	private boolean showingImages = false;
	/**
	 * JSON array text from the user's alarm_data column; empty when the column is null or no user
	 * row matched.
	 */
	private String alarmData = "";
	private LinearLayout camViewContainer;
	private View progressView;
	private ImageView camView;
	/**
	 * Decoded frames of the current slideshow; a new list replaces it on each showImages call and
	 * on back.
	 */
	private ArrayList<Bitmap> images;
	private int imageIndex = 0;
	/**
	 * Milliseconds between frames after the first: 200 normally, 1000 after a long press.
	 */
	private int frameDelay = 200;
	/**
	 * Set when the launching intent carries "start_login"; it picks the screen that the drawer's
	 * leave action opens.
	 */
	private boolean startWithLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		assert getSupportActionBar() != null;
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		if (getIntent().hasExtra("start_login"))
		{
			startWithLogin = true;
		}

		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		// The session user id comes from the main table; if there are several rows the last one
		// wins, and with no rows the id stays 0.
		Cursor cursor = database.query("main", null, null, null, null, null, null);
		int userId = 0;
		while (cursor.moveToNext())
		{
			userId = cursor.getInt(cursor.getColumnIndex("session_user"));
		}
		cursor.close();

		String alarmData = "";
		// Looks up that user's alarm data; with id 0 or no match, alarmData keeps its empty
		// default.
		Cursor cursorUser =
				database.query("users", null, "_id = ?", new String[]{String.valueOf(userId)}, null, null, null);

		while (cursorUser.moveToNext())
		{
			alarmData = cursorUser.getString(cursorUser.getColumnIndex("alarm_data"));
		}
		cursorUser.close();
		databaseHelper.close();
		database.close();

		this.alarmData = alarmData != null ? alarmData : "";

		camViewContainer = findViewById(R.id.cam_view_container);

		progressView = findViewById(R.id.images_download_progress);
		camView = findViewById(R.id.cam_view);
		// true here means the slideshow is running, so the next tap pauses it.
		camView.setTag(R.id.fullscreen_image_stop_state, true);
		camView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap toggles pause: while running it cancels the timer and leaves the current
				// frame shown, and while paused it resumes from the next frame.
				boolean stop =
						Boolean.parseBoolean(v.getTag(R.id.fullscreen_image_stop_state).toString());

				// Every tap resets the pace, so a tap after a long press returns to 200 ms frames.
				frameDelay = 200;
				if (stop)
				{
					v.setTag(R.id.fullscreen_image_stop_state, false);
					stopTimer();
				} else
				{
					v.setTag(R.id.fullscreen_image_stop_state, true);
					showImage(false);
				}
			}
		});
		camView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press restarts the slideshow from the next frame at one frame per second
				// and marks it running; the old timer is cancelled first so two schedules do not
				// overlap.
				frameDelay = 1000;
				v.setTag(R.id.fullscreen_image_stop_state, true);
				stopTimer();
				showImage(false);

				// consumed, so the tap handler does not run after it and undo the slower pace
				return true;
			}
		});
		images = new ArrayList<>();

		ImageView soundControl = findViewById(R.id.sound_control);
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			soundControl.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),
					android.R.drawable.ic_lock_silent_mode_off));
		} else
		{
			soundControl.setBackground(ContextCompat.getDrawable(getApplicationContext(),
					android.R.drawable.ic_lock_silent_mode_off));
		}
		// Tag 1 means sound on and 0 means muted; each tap flips it and swaps the icon.
		soundControl.setTag(R.id.sound_state, 1);
		soundControl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int state =
						Integer.parseInt(v.getTag(R.id.sound_state).toString());

				if (state == 1)
				{
					soundEnabled = false;
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
						v.setBackgroundDrawable(
								ContextCompat.getDrawable(getApplicationContext(),
										android.R.drawable.ic_lock_silent_mode));
					} else
					{
						v.setBackground(
								ContextCompat.getDrawable(getApplicationContext(),
										android.R.drawable.ic_lock_silent_mode));
					}
					state = 0;
					// Muting stops the player; unmuting only sets the flag and does not restart
					// playback here.
					if (alarmPlayer.isPlaying())
					{
						alarmPlayer.stop();
					}
				} else
				{
					soundEnabled = true;
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
						v.setBackgroundDrawable(
								ContextCompat.getDrawable(getApplicationContext(),
										android.R.drawable.ic_lock_silent_mode_off));
					} else
					{
						v.setBackground(
								ContextCompat.getDrawable(getApplicationContext(),
										android.R.drawable.ic_lock_silent_mode_off));
					}
					state = 1;
				}

				v.setTag(R.id.sound_state, state);
			}
		});

		// the player of an earlier alarm screen is released before it is replaced
		if (alarmPlayer != null)
		{
			alarmPlayer.release();
		}
		// create returns a prepared player that is not started; nothing in this class starts it,
		// and the completion listener below keeps it looping once it plays.
		alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
		// Loop the alarm sound by restarting it whenever it finishes
		alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mediaPlayer)
			{
				mediaPlayer.start();
			}
		});


		RecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The adapter gets this activity as its AlarmCallback, which is how onQueueEmpty,
		// onImageRequested and showImages are reached.
		adapter = new AlarmZoneAdapter(this);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Hides the action bar and status bar for the viewer, or restores them; any exception, such as
	 * one from a missing action bar, is ignored.
	 */
	private void setFullscreen(boolean fullscreen)
	{
		try
		{
			if (fullscreen)
			{
				getSupportActionBar().hide();
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else
			{
				getSupportActionBar().show();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Shows frame imageIndex and schedules the next call on the shared timer, so frames keep
	 * cycling until stopTimer runs. With resetIndex the viewer is made visible, any old schedule
	 * is cancelled and fullscreen is entered; the index itself is not reset here.
	 */
	private void showImage(boolean resetIndex)
	{
		if (resetIndex)
		{
			camViewContainer.setVisibility(View.VISIBLE);
			stopTimer();
			setFullscreen(true);
		}

		// An index past the end wraps to 0. With 3 frames, index 3 returns to frame 0, which shows
		// for 1000 ms before frames 1 and 2 at frameDelay each.
		if (imageIndex < 0 || imageIndex >= images.size())
		{
			imageIndex = 0;
		}
		// none of the images could be loaded: nothing to show
		if (images.isEmpty())
		{
			return;
		}

		camView.setImageBitmap(images.get(imageIndex));
		// The first frame stays longer on screen
		int dl = frameDelay;
		if (imageIndex == 0)
		{
			dl = 1000;
		}
		// The index advances only after the delay is chosen, so the 1000 ms rule applies to the
		// frame just drawn.
		imageIndex++;

		// A cancelled Timer cannot take new tasks, so stopTimer drops it and a fresh one is made
		// here.
		if (slideshowTimer == null)
		{
			slideshowTimer = new Timer();
		}
		slideshowTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// The timer task runs on the timer's own thread, and views may only be touched on
				// the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showImage(false);
					}
				});
			}
		}, dl);
	}

	/**
	 * Static, so it is shared by all instances and outlives any one of them; onPause and onDestroy
	 * cancel it.
	 */
	private static Timer slideshowTimer;

	private static void stopTimer()
	{
		if (slideshowTimer != null)
		{
			slideshowTimer.cancel();
			slideshowTimer = null;
		}
	}

	/**
	 * Builds frames from the adapter's image cache, keyed by the SHA-256 hex of each image string.
	 * Entries that are missing from the cache or come back null are skipped, so the slideshow may
	 * hold fewer frames than requested, or none. The view work is posted to the UI thread.
	 */
	@Override
	public void showImages(ArrayList<String> images)
	{

		showingImages = true;
		this.images = new ArrayList<>();

		for (int i = 0; i < images.size(); i++)
		{
			ImageDownloader imageLoader = adapter.imageLoader;
			String key = ImageDiskCache.sha256Hex(images.get(i));
			Bitmap bm = null;
			if (imageLoader.cache.contains(key))
			{
				bm = imageLoader.cache.get(key);
			}
			if (bm != null)
			{
				this.images.add(bm);
			}
		}

		imageIndex = 0;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
				showImage(true);
			}
		});
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Leaving alarm mode stores app_type 0 for the session user, when there is one, before
		// switching screens.
		if (id == R.id.alarm_to_monitoring)
		{
			DatabaseHelper databaseHelper = new DatabaseHelper(this);
			SQLiteDatabase db = databaseHelper.getWritableDatabase();

			Cursor cursor = db.query("main", null, null, null, null, null, null);
			int userId = 0;
			while (cursor.moveToNext())
			{
				userId = cursor.getInt(cursor.getColumnIndex("session_user"));
			}
			cursor.close();

			if (userId != 0)
			{
				ContentValues values = new ContentValues();
				values.put("app_type", 0);
				db.update("users", values, "_id = ?", new String[]{String.valueOf(userId)});
			}

			Intent intent;
			int flags;
			// When started with "start_login", login opens. Otherwise the main screen is opened.
			// Both start a new task and clear the back stack (CLEAR_TASK needs NEW_TASK).
			if (startWithLogin)
			{
				intent = new Intent(this, LoginActivity.class);
				flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK;
			} else
			{
				intent = new Intent(this, MainActivity.class);
				flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK;
			}

			intent.addFlags(flags);
			startActivity(intent);
			this.finish();
		}

		// The drawer is closed and true is returned for every item, including items with no
		// action.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawers();

		return true;
	}

	@Override
	public void onImageRequested() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onQueueEmpty()
	{
		// Parses alarmData into the adapter's parallel lists, one entry per object: imei as the
		// id, name as the title, and state 1 when an "alarm" key exists, else 0.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A JSONException, such as a missing "sensors" key, ends parsing silently; rows
				// added before it stay in the lists and the refresh is skipped.
				try
				{
					JSONArray cs = new JSONArray(alarmData);

					// The lists are cleared only for a non-empty array, so an empty array leaves
					// the previous rows in place.
					if (cs.length() > 0)
					{
						adapter.itemIds.clear();
						adapter.titles.clear();
						adapter.states.clear();
						adapter.zoneCodes.clear();
						adapter.imageLists.clear();
						adapter.imageViews.clear();
					}

					for (int i = 0; i < cs.length(); i++)
					{
						JSONObject object = cs.getJSONObject(i);

						new StringBuilder().append("name ").append(object.getString("name"))
								.append(" imei ").append(object.getString("imei"));

						adapter.itemIds.add(object.getString("imei"));
						adapter.titles.add(object.getString("name"));
						adapter.states.add(object.has("alarm") ? 1 : 0);

						JSONArray sensors = object.getJSONArray("sensors");

						ArrayList<String[]> sensorsList = new ArrayList<>();
						ArrayList<ArrayList<ArrayList<String>>> camsList = new ArrayList<>();

						if (sensors.length() > 0)
						{
							for (int j = 0; j < sensors.length(); j++)
							{
								// Each sensor becomes a pair padded with "": ["12"] gives {"12",
								// ""}, and any entries past the second are dropped.
								String[] sensor = new String[]{"", ""};
								for (int k = 0; k < 2; k++)
								{
									if (k < sensors.getJSONArray(j).length())
									{
										sensor[k] = sensors.getJSONArray(j).getString(k);
									}
								}

								sensorsList.add(sensor);
							}


							// Cameras are read only when sensors is non-empty; each camera is a
							// list of images, and each image a list of strings. With no sensors,
							// the zone gets empty sensor and camera lists.
							JSONArray cams = object.getJSONArray("cam");

							for (int j = 0; j < cams.length(); j++)
							{
								ArrayList<ArrayList<String>> cam = new ArrayList<>();
								for (int k = 0; k < cams.getJSONArray(j).length(); k++)
								{
									ArrayList<String> image = new ArrayList<>();
									for (int l = 0; l < cams.getJSONArray(j).getJSONArray(k).length(); l++)
									{
										image.add(cams.getJSONArray(j).getJSONArray(k).getString(l));
									}

									cam.add(image);
								}

								camsList.add(cam);
							}
						}

						adapter.zoneCodes.add(sensorsList);
						adapter.imageLists.add(camsList);
					}

					adapter.notifyDataSetChanged();
				} catch (JSONException e)
				{
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open viewer, stopping the slideshow and leaving fullscreen; only a
		// second back leaves the screen.
		if (showingImages)
		{
			camViewContainer.setVisibility(View.GONE);
			showingImages = false;

			stopTimer();
			setFullscreen(false);

			images = new ArrayList<>();
		} else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		stopTimer();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isResumed = false;
		stopTimer();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isResumed = true;
		// A viewer that was open before the pause restarts its slideshow from the current frame,
		// since onPause cancelled the timer.
		if (showingImages)
		{
			showImage(true);
		}
	}
}
