/*
 * Runs a data update and blocks leaving until it ends. On creation, and on the repeat menu item,
 * it asks the settings helper to refresh cities, then runs LorvaBexUpdateHelper as an async task
 * whether that request succeeds or fails; the helper reports progress and completion back through
 * the UpdateCallback methods here. m_InProgress is set when the request starts and cleared on
 * finish; while set, Back and Up show a toast instead of closing and the repeat item is hidden. A
 * failed update shows an error state and switches the server before the user retries.
 */
package ru.lorvabex.citybus.lib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.lorvabex.citybus.lib.helpers.LorvaBexUpdateHelper;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.net.LorvaBexRequestCallback;

public class UpdateActivity extends LorvaBexActivity implements LorvaBexUpdateHelper.UpdateCallback {
	private static final String TAG = UpdateActivity.class.getSimpleName();
	
	private ProgressBar progressBarProcess;
	private ProgressBar progressBarProgress;
	private ImageView imgErrorLogo;
	private TextView textViewDescription;
	/**
	 * True from the start of the city request until onUpdateFinished; gates closing and the repeat
	 * menu item.
	 */
	private boolean m_InProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		// Show the Up button in the action bar.
		setupActionBar();
		
		progressBarProcess = (ProgressBar)findViewById(R.id.progressBarProcess);
		progressBarProgress = (ProgressBar)findViewById(R.id.progressBarProgress);
		textViewDescription = (TextView)findViewById(R.id.textViewDescription);
		imgErrorLogo = (ImageView)findViewById(R.id.imageViewErrorLogo);
		
		// Начать обновление
		_doUpdate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.update, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Включить/выключить соответствующие пункты меню
		MenuItem item_repeat = menu.findItem(R.id.action_repeat);
		
		// Menu visibility is re-evaluated through supportInvalidateOptionsMenu whenever the flag
		// changes.
		item_repeat.setVisible(!m_InProgress);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Up goes through the same guard as Back.
		if(itemId == android.R.id.home) {
			_doCancel();
		}
		else if(itemId == R.id.action_repeat) {
			// Обновить
			_doUpdate();
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		_doCancel();
	}
	
	private void _doCancel() {
		if(!m_InProgress) {
			// Закрыть
			finish();
		}
		else {
			Toast.makeText(this, "Невозможно прервать операцию", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void _doUpdate() {
		// Обновляем базу
		LorvaBexSettingsHelper.getInstance(this).refreshCities(this, new LorvaBexRequestCallback() {
			@Override
			public void onRequestSuccess(AsyncTask<?, ?, ?> task, String response) {
				// Обновляем данные
				LorvaBexUpdateHelper updater = new LorvaBexUpdateHelper(UpdateActivity.this, UpdateActivity.this);
				// The activity itself receives the updater's progress and finish callbacks.
				supportExecuteAsyncTask(updater, null);
			}
			
			@Override
			public void onRequestStarted(AsyncTask<?, ?, ?> task) {
				// Показать прогрессы
				progressBarProcess.setVisibility(View.VISIBLE);
				progressBarProgress.setVisibility(View.VISIBLE);
				imgErrorLogo.setVisibility(View.INVISIBLE);
				textViewDescription.setText(R.string.text_loading_update);
				// Обновление
				m_InProgress = true;
				supportInvalidateOptionsMenu();
			}
			
			@Override
			public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
				// Перейти к обновлению с имеющимися данными
				onRequestSuccess(task, null);
			}
		});
	}

	@Override
	public void onUpdateStarted() {
	}

	@Override
	public void onUpdateProgress(int progress, String description) {
		progressBarProgress.setProgress(progress);
		textViewDescription.setText(description);
	}

	@Override
	public void onUpdateFinished(boolean success) {
		// Cleared before _doCancel so the success path passes its guard and closes the screen.
		m_InProgress = false;
		if(success) {
			// Всё в порядке, закрыть окно
			_doCancel();
		}
		else {
			// Ошибка обновления - возможно нет связи с сервером или некорректный файл
			progressBarProcess.setVisibility(View.INVISIBLE);
			progressBarProgress.setVisibility(View.INVISIBLE);
			imgErrorLogo.setVisibility(View.VISIBLE);
			textViewDescription.setText(R.string.text_no_connection);
			// Сменить сервер
			LorvaBexSettingsHelper.getInstance(this).rotateServer(this);
			
			supportInvalidateOptionsMenu();
		}
	}
}
