/*
 * Lets the user choose the app's background image, either from a remote catalog shown as a
 * thumbnail grid or from any image picked through the system chooser. On create, _loadImagesList
 * shows a locally cached JSON catalog at once and then refetches it. Every catalog text goes
 * through ParseTask into ImageAdapter, whose rows fetch thumbnails on worker threads. Choosing a
 * grid item stores the target file path in preferences and either applies it or starts a download
 * service, whose completion comes back through onActivityResult; a picked image is copied to a
 * fixed file instead. The progress bar's visibility doubles as the flag that the list has not
 * loaded yet, which onResume reads.
 */
package ru.lorvabex.citybus.lib.settings;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.LorvaBexActivity;
import ru.lorvabex.citybus.lib.dialogs.ErrorDialogFragment;
import ru.lorvabex.citybus.lib.helpers.SoftCIOHelper;
import ru.lorvabex.citybus.lib.services.LorvaBexDownloadService;
import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexRequestCallback;

public class BackgroundSettingsActivity extends LorvaBexActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request codes that onActivityResult uses to tell the download service's pending result apart
	 * from the image chooser's result.
	 */
	private static final int CODE_DOWNLOAD = 1;
	private static final int CODE_PICKIMAGE = 2;
	private GridView m_GridView;
	private View m_ProgressBar;
	private ImageAdapter m_Adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background_settings);
		setupActionBar();
		m_Subtitle.setText(R.string.text_settings_background);
		m_GridView = (GridView) findViewById(R.id.gridView);
		m_ProgressBar = findViewById(R.id.progressBarProcess);
		m_Adapter = new ImageAdapter();
		m_GridView.setAdapter(m_Adapter);
		m_GridView.setOnItemClickListener(this);
		
		_loadImagesList();
	}

	/**
	 * The catalog request now running, or null when none is; onPause and onResume both depend on
	 * that null.
	 */
	private LorvaBexHttpLoader mImagesListLoader;

	@Override
	protected void onPause() {
		// cancel(false) stops the loader without interrupting it, and clearing the field marks the
		// list as needing a restart.
		if (mImagesListLoader != null) {
			mImagesListLoader.cancel(false);
			mImagesListLoader = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the list's loader that onPause cancelled before it ended starts again
		if (mImagesListLoader == null && m_ProgressBar.getVisibility() == View.VISIBLE)
			_loadImagesList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_background, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Lets the user choose an image from any other app; the result comes back with
		// CODE_PICKIMAGE.
		if (item.getItemId() == R.id.action_other) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent,
							getString(R.string.text_select_image)),
					CODE_PICKIMAGE);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The preference already points at the downloaded file, set in onItemClick before the
		// service started, so only the background has to be applied here.
		if ((requestCode == CODE_DOWNLOAD) && (resultCode == RESULT_OK)) {
			Toast.makeText(this, R.string.text_background_download_complete,
					Toast.LENGTH_SHORT).show();
			setBackground(true);
		} else if ((requestCode == CODE_PICKIMAGE) && (resultCode == RESULT_OK)) {
			Uri fileUri = data.getData();
			Log.d(getClass().getSimpleName(), fileUri.toString());
			// Only the DATA column is requested, so column index 0 below holds the file path.
			Cursor cursor = getContentResolver().query(fileUri,
					new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null,
					null, null);
			try {
				// a provider may give no cursor, or no file path for its image
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
					String imageFilePath = cursor.getString(0);
					Log.d(getClass().getSimpleName(), imageFilePath);
					_setBackgroundImage(imageFilePath);
				} else {
					Toast.makeText(this, R.string.toast_can_not_do_operation, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This is reached only through a click on a row, so the adapter's data is non-null here.
		final ImageItem item = (ImageItem) m_Adapter.getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_question);
		builder.setMessage(getString(R.string.text_set_image_s_background, item.Name));
		builder.setNegativeButton(R.string.text_no, null);
		builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Full images go to the external files dir while thumbnails go to the external
				// cache dir, so both can be named hash+".png" without clashing.
				File cacheDir = getExternalFilesDir(null);
				if (cacheDir == null) {
					ErrorDialogFragment errorDialog = new ErrorDialogFragment();
					errorDialog.setMessage(getString(R.string.text_sdcard_needed_for_image_download));
					errorDialog.show(getSupportFragmentManager(), "error");
				} else {
					File cacheFile = _cacheFile(cacheDir, item.Hash);
					if (cacheFile == null) {
						Toast.makeText(BackgroundSettingsActivity.this, R.string.toast_can_not_do_operation,
								Toast.LENGTH_SHORT).show();
						return;
					}

					// The path is saved before the download, so the preference names the file even
					// while it is still arriving; commit writes synchronously.
					m_Preferences.edit()
							.putString("ru.lorvabex.krasbus.PROPERTY_GENERAL_BACKGROUND", cacheFile.getPath())
							.commit();
					if (!cacheFile.exists()) {
						Toast.makeText(BackgroundSettingsActivity.this, R.string.text_download_started,
								Toast.LENGTH_SHORT).show();
						// createPendingResult lets the service report back through
						// onActivityResult with CODE_DOWNLOAD.
						PendingIntent pendingIntent = createPendingResult(CODE_DOWNLOAD,
								new Intent(), 0);
						startService(new Intent(BackgroundSettingsActivity.this,
								LorvaBexDownloadService.class)
								.putExtra("ru.lorvabex.krasbus.EXTRA_INTENT", pendingIntent)
								.putExtra("ru.lorvabex.krasbus.EXTRA_NAME", cacheFile.getPath())
								.putExtra("ru.lorvabex.krasbus.EXTRA_URL", item.FullImage));
					} else {
						setBackground(true);
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * Holds the parsed catalog; each row's thumbnail is kept on its ImageItem, so later views
	 * reuse the bitmap without another load.
	 */
	private class ImageAdapter extends BaseAdapter {

		private ImageItem[] m_Data;

		public void setData(ImageItem[] data) {
			m_Data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return m_Data == null ? 0 : m_Data.length;
		}

		@Override
		public Object getItem(int position) {
			return m_Data[position];
		}

		@Override
		public long getItemId(int position) {
			// All rows share id 0; nothing here looks rows up by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// Rows are inflated once and then recycled, and the holder stored in the tag avoids
			// repeated findViewById calls.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_named_image, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.imageViewImage);
				holder.titleView = (TextView) view.findViewById(R.id.textViewTitle);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBarProcess);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.item = m_Data[position];

			if (holder.item.CachedImage != null) {
				holder.imageView.setImageBitmap(holder.item.CachedImage);
				holder.titleView.setText(holder.item.Name);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.titleView.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
			} else {
				// Until a bitmap exists the row shows only its spinner; every getView for an
				// unloaded item starts a new thread, and the lock below serializes those threads.
				holder.imageView.setVisibility(View.INVISIBLE);
				holder.titleView.setVisibility(View.INVISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				// the row's holder may be given to another item while this one loads
				final ImageItem item = holder.item;
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						// one download per file: a second thread for the same image waits here, then reads the cached file
						synchronized (item.Hash.intern()) {
							try {
								File cacheDir = getExternalCacheDir();
								if (cacheDir != null) {
									File cacheFile = _cacheFile(cacheDir, item.Hash);
									if (cacheFile == null) {
										throw new IOException(item.Hash);
									}
									// The check runs inside the lock, so a thread that waited
									// finds the file the first thread wrote and only decodes it.
									if (cacheFile.exists()) {
										item.CachedImage = BitmapFactory.decodeFile(cacheFile
												.getPath());
									} else {
										FileOutputStream fos;
										InputStream inputStream = new java.net.URL(
												item.SmallImage).openStream();
										fos = new FileOutputStream(cacheFile);
										try {
											byte[] buffer = new byte[4096];
											int n = 0;
											while ((n = inputStream.read(buffer)) != -1) {
												fos.write(buffer, 0, n);
											}
											fos.close();
										} catch (Exception e) {
											fos.close();
											cacheFile.delete();
										}
									
										// If the download failed the file is gone, decodeFile
										// yields null, CachedImage stays null, and the next
										// getView for this item tries again.
										item.CachedImage = BitmapFactory.decodeFile(cacheFile
												.getPath());
									}
								} else {
									// no external cache: decode straight from the network
									InputStream inputStream = new java.net.URL(
											item.SmallImage).openStream();
									item.CachedImage = BitmapFactory.decodeStream(inputStream);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs whether or not the load worked; with a null bitmap the row simply
						// shows an empty image and its title.
						try {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// A recycled row that now shows another item is left alone;
									// this item's bitmap is still kept for its next getView.
									if (holder.item != item)
										return;
									holder.imageView.setImageBitmap(item.CachedImage);
									holder.titleView.setText(item.Name);
									holder.imageView.setVisibility(View.VISIBLE);
									holder.titleView.setVisibility(View.VISIBLE);
									holder.progressBar.setVisibility(View.GONE);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}

			return view;
		}

		class ViewHolder {
			ImageItem item;
			ImageView imageView;
			TextView titleView;
			ProgressBar progressBar;
		}
	}

	private void _loadImagesList() {
		final File cachedData = new File(getCacheDir(), "images.json");
		// The cached copy is parsed first so the grid can fill at once, and the network text is
		// parsed again once it arrives.
		if (cachedData.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(cachedData)));

				try {
					StringBuilder buffer = new StringBuilder();
					String line;
					// readLine drops line breaks, which the JSON parser does not need.
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}

					_parseImagesList(buffer.toString());
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only one catalog request runs at a time, so an earlier one is cancelled first.
		if (mImagesListLoader != null) {
			mImagesListLoader.cancel(false);
		}
		mImagesListLoader = new LorvaBexHttpLoader();
		mImagesListLoader.setDelegate(new LorvaBexRequestCallback() {

			@Override
			public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
				try {
					OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(
							cachedData));

					try {
						writer.write(result);
					} finally {
						writer.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The fresh text is parsed even if writing the cache failed.
				_parseImagesList(result);
				mImagesListLoader = null;
			}

			@Override
			public void onRequestStarted(AsyncTask<?, ?, ?> task) {
				m_ProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onRequestError(AsyncTask<?, ?, ?> task, Exception exception) {
				ErrorDialogFragment dialog = new ErrorDialogFragment()
						.setMessage(getString(R.string.text_no_connection_short));
				dialog.show(getSupportFragmentManager(), "error");
				// Hiding the bar on error also stops onResume from retrying.
				m_ProgressBar.setVisibility(View.GONE);
				mImagesListLoader = null;
			}
		});
		supportExecuteAsyncTask(mImagesListLoader, new String[] { "http://backgrounds.example/images.json" });
	}

	/**
	 * Returns the file hash+".png" inside dir, or null when its canonical path leaves dir. For
	 * example, dir /d with hash "ab" gives /d/ab.png, which starts with "/d/", while hash "../ab"
	 * resolves to /ab.png and gives null. The trailing separator keeps a sibling such as /dx from
	 * passing.
	 */
	private File _cacheFile(File dir, String hash) {
		try {
			File file = new File(dir, hash + ".png");
			String base = dir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(base)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void _parseImagesList(String contents) {
		// Parsing runs off the UI thread, and the adapter is updated in onPostExecute.
		supportExecuteAsyncTask(new ParseTask(), new String[] { contents });
	}

	/**
	 * One catalog entry: display name, thumbnail URL, full image URL and the hash that names its
	 * files; CachedImage is filled in by row threads and read on the UI thread.
	 */
	private class ImageItem {
		public final String Name;
		public final String SmallImage;
		public final String FullImage;
		public final String Hash;
		public Bitmap CachedImage;

		public ImageItem(String name, String smallImage, String fullImage, String hash) {
			Name = name;
			SmallImage = smallImage;
			FullImage = fullImage;
			Hash = hash;
		}
	}

	private class ParseTask extends AsyncTask<String, Void, ImageItem[]> {

		@Override
		protected ImageItem[] doInBackground(String... params) {
			try {
				ArrayList<ImageItem> result = new ArrayList<ImageItem>();

				JSONArray jsonArray = new JSONArray(params[0]);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);

					// getString throws when any key is missing, so one bad entry makes the whole
					// list null.
					result.add(new ImageItem(object.getString("name"),
							object.getString("small_image"),
							object.getString("full_image"),
							object.getString("hash")));
				}

				return result.toArray(new ImageItem[] {});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ImageItem[] result) {
			// A null result leaves the old data and keeps the progress bar visible, so onResume
			// will fetch the list again.
			if (result == null) {
				Log.d(getClass().getSimpleName(), "result is null");
			} else {
				m_Adapter.setData(result);
				m_ProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Copies the picked image into a fixed background.png in the external files dir, so each pick
	 * replaces the last one; the preference changes only after the copy succeeds.
	 */
	private void _setBackgroundImage(String path) {
		File cacheDir = getExternalFilesDir(null);
		if (cacheDir == null) {
			ErrorDialogFragment errorDialog = new ErrorDialogFragment();
			errorDialog.setMessage(getString(R.string.text_sdcard_needed_for_image_download));
			errorDialog.show(getSupportFragmentManager(), "error");
		} else {
			File cacheFile = new File(cacheDir, "background.png");
			File file = new File(path);
			try {
				SoftCIOHelper.copy(file, cacheFile);
			} catch (Exception e) {
				Toast.makeText(this, R.string.toast_can_not_do_operation, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			}
			
			m_Preferences.edit()
					.putString("ru.lorvabex.krasbus.PROPERTY_GENERAL_BACKGROUND", cacheFile.getPath())
					.commit();
			setBackground(true);
		}
	}
}
