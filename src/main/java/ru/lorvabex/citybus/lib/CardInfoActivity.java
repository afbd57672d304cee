/*
 * Shows one card's history from a JSON string passed in the intent, split into a debit list and a
 * credit list. onCreate parses that string once into the arrays under "Debet" and "Credit" and
 * takes the subtitle from "Number"; a parse failure is only logged, leaving the arrays null and
 * the list empty. setSelectedTab is the one place that switches tabs: it marks one button and
 * hands the matching array to the adapter, and it is reached from both button handlers and from
 * horizontal flings. The adapter reads the current tab both to pick a row layout and to choose
 * which JSON fields fill each row.
 */
package ru.lorvabex.citybus.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardInfoActivity extends LorvaBexActivity {
	/**
	 * Intent key for the card state as a JSON string; "Number" is read with getString, while
	 * "Debet" and "Credit" are optional arrays.
	 */
	public static final String EXTRA_CARDSTATE = "EXTRA_CARDSTATE";

	private static final String TAG = "CardInfoActivity";

	private DataAdapter mListAdapter;

	private ListView mListView;
	private Button mButtonDebet;
	private Button mButtonCredit;

	/**
	 * Also serves as the adapter's view type, so its values must stay below getViewTypeCount().
	 */
	private int mSelectedTab = TAB_DEBET;

	private static final int TAB_DEBET = 0;
	private static final int TAB_CREDIT = 1;

	private JSONObject mState;
	private JSONArray mDebet;
	private JSONArray mCredit;

	private GestureDetectorCompat mDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_info);

		mDetector = new GestureDetectorCompat(this, new ScrollGestureListener());

		mListAdapter = new DataAdapter(getContext());

		mButtonDebet = (Button) findViewById(R.id.buttonTabDebet);
		mButtonCredit = (Button) findViewById(R.id.buttonTabCredit);

		mListView = (ListView) findViewById(R.id.listView);

		mListView.setAdapter(mListAdapter);
		setupActionBar();

		try {
			String stateString = getIntent().getStringExtra(EXTRA_CARDSTATE);

			mState = new JSONObject(stateString);

			// optJSONArray yields null for a missing key, which the adapter shows as zero rows.
			mDebet = mState.optJSONArray("Debet");
			mCredit = mState.optJSONArray("Credit");

			// getString throws when "Number" is missing; the catch then leaves the subtitle unset
			// but keeps the arrays already read.
			m_Subtitle.setText(mState.getString("Number"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even after a parse failure, so the debit tab still opens, just empty.
		setSelectedTab(TAB_DEBET);

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayoutRoot);
		showAdvertising(frameLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.card_info, menu);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Each touch goes to the fling detector first and is still dispatched normally, so list
		// taps and scrolling keep working.
		this.mDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	protected void setSelectedTab(int index) {
		mSelectedTab = index;

		// Both buttons are cleared first so that exactly one ends up selected.
		mButtonDebet.setSelected(false);
		mButtonCredit.setSelected(false);

		if (mSelectedTab == TAB_DEBET) {
			mButtonDebet.setSelected(true);

			mListAdapter.setData(mDebet);
		} else {
			mButtonCredit.setSelected(true);

			mListAdapter.setData(mCredit);
		}
	}

	public void actionShowDebet(View view) {
		setSelectedTab(TAB_DEBET);
	}

	public void actionShowCredit(View view) {
		setSelectedTab(TAB_CREDIT);
	}

	/**
	 * Turns a horizontal fling of at least 200 pixels into a tab switch: rightwards opens debit,
	 * leftwards opens credit. Example: a move from x=500 to x=250 gives deltaX -250, so the credit
	 * tab opens; a 150-pixel move changes nothing.
	 */
	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final String DEBUG_TAG = "Gestures";
		private static final float FLING_TRESHHOLD = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The fling is reported as handled even when it is too short to switch tabs.
			boolean result = true;

			float deltaX = e2.getX() - e1.getX();
			float deltaAbs = Math.abs(deltaX);

			if (!(deltaAbs < FLING_TRESHHOLD)) {
				if (deltaX > 0) {
					setSelectedTab(TAB_DEBET);
				} else {
					setSelectedTab(TAB_CREDIT);
				}
			}

			return result;
		}
	}

	private class DataAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private JSONArray mData;

		public DataAdapter(Context context) {
			mContext = context;
			mInflater = getLayoutInflater();
		}

		public void setData(JSONArray data) {
			mData = data;

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null array, from a missing key or a failed parse, counts as no rows.
			return mData == null ? 0 : mData.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject result = null;

			try {
				result = mData.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View result;

			// A recycled view only comes from the same view type, so its layout already matches
			// the current tab.
			if (view == null) {
				if (mSelectedTab == TAB_DEBET) {
					result = mInflater.inflate(R.layout.row_card_debet, parent, false);
				} else {
					result = mInflater.inflate(R.layout.row_card_credit, parent, false);
				}
			} else {
				result = view;
			}

			TextView textViewSuplier = (TextView) result.findViewById(R.id.textViewSender);
			TextView textViewDate = (TextView) result.findViewById(R.id.textViewPeriod);
			TextView textViewValue = (TextView) result.findViewById(R.id.textViewValue);

			try {
				JSONObject object = mData.getJSONObject(position);

				// Debit rows show sender, time stamp and a total description; credit rows show the
				// stamp and two formatted integers, the trip count and the total.
				if (mSelectedTab == TAB_DEBET) {
					textViewSuplier.setText(object.getString("Sender"));
					textViewDate.setText(object.getString("StampString"));
					textViewValue.setText(object.getString("TotalDescription"));
				} else {
					textViewSuplier.setText(object.getString("StampString"));
					textViewDate.setText(getString(R.string.text_trips_in_period, object.getInt("TotalTrips")));
					textViewValue.setText(getString(R.string.text_d_t_e, object.getInt("Total")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The background depends on position: a single row gets the alone shape, otherwise
			// first, middle or last. Example: with 3 rows, positions 0, 1 and 2 get first, middle
			// and last.
			if (getCount() == 1) {
				result.setBackgroundResource(R.drawable.row_white_alone);
			} else {
				if (position == 0) {
					result.setBackgroundResource(R.drawable.row_white_first);
				} else if (position == getCount() - 1) {
					result.setBackgroundResource(R.drawable.row_white_last);
				} else {
					result.setBackgroundResource(R.drawable.row_white_middle);
				}
			}

			return result;
		}

		@Override
		public int getItemViewType(int position) {
			// The tab index doubles as the view type, keeping debit and credit row layouts in
			// separate recycle pools.
			return mSelectedTab;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
}
