/*
 * Lets the user search a place by text and hand it back to the caller. onCreate wires the search
 * button, the keyboard search action and, with AutoComplete, each edit of two or more characters
 * to searchPlace, which runs a SearchPlaceTask. Its reply replaces both places and the list rows,
 * and a tap picks the place at the same position and ends the screen with its name and
 * coordinates.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

/**
 * 選擇其它地點: 輸入地名或地址查詢 (Google Places text search), 點選一個結果後傳回
 * ShortAddress (地點名稱)、lagitude、logitude. Extras: Title, Language, AutoComplete (true 時邊輸入邊查).
 */
public class ChoosePlaceActivity extends Activity {
	public String mLanguage;
	public boolean mAutoComplete;
	EditText edPlace;
	ListView lvPlace;
	ArrayList<NearbyInfo> places = new ArrayList<NearbyInfo>();
	/**
	 * The latest search; a new search cancels it so an older reply cannot overwrite newer results.
	 */
	SearchPlaceTask searchTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_place);
		ActivityUtil.setActionBar(this);

		Intent intent = getIntent();
		mLanguage = ActivityUtil.getLanguage(intent);
		mAutoComplete = intent.getBooleanExtra("AutoComplete", false);
		String title = intent.getStringExtra("Title");
		getActionBar().setTitle(title != null ? title : Translation.translation(mLanguage, "輸入地點", "Enter a Place"));

		edPlace = (EditText) findViewById(R.id.edChoosePlace);
		edPlace.setHint(Translation.translation(mLanguage, "地名或地址", "Place name or address"));
		lvPlace = (ListView) findViewById(R.id.lvChoosePlace);
		Button btnSearch = (Button) findViewById(R.id.btnChoosePlaceSearch);
		btnSearch.setText(Translation.translation(mLanguage, "搜尋", "Search"));
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace();
			}
		});
		edPlace.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the Search and Done keyboard keys start a search; other actions fall
				// through to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					searchPlace();
					return true;
				}
				return false;
			}
		});
		if (mAutoComplete) {
			edPlace.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// Each edit of two or more characters starts a new search, cancelling the one
					// before.
					if (s.length() >= 2) {
						searchPlace();
					}
				}
			});
		}
		lvPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index places directly because both places and the rows are filled in
				// the same loop.
				if (position < places.size()) {
					choosePlace(places.get(position));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.finishOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	public void searchPlace() {
		String text = edPlace.getText().toString().trim();
		// Empty or blank text neither searches nor cancels the running search.
		if (text.isEmpty()) {
			return;
		}
		if (searchTask != null) {
			// cancel(false) lets the request finish in the background but keeps its result from
			// reaching the list.
			searchTask.cancel(false);
		}
		searchTask = new SearchPlaceTask();
		searchTask.execute(text);
	}

	public void choosePlace(NearbyInfo place) {
		Intent data = new Intent();
		data.putExtra("ShortAddress", place.name);
		// The extra keys keep the spelling "lagitude"/"logitude", which LocationRouteActivity also
		// reads.
		data.putExtra("lagitude", place.lat);
		data.putExtra("logitude", place.log);
		setResult(RESULT_OK, data);
		finish();
	}

	private class SearchPlaceTask extends AsyncTask<String, Void, NearbyQueryInfo> {
		@Override
		protected NearbyQueryInfo doInBackground(String... text) {
			return new NearbyAPI(mLanguage).queryPlace(text[0]);
		}

		@Override
		protected void onPostExecute(NearbyQueryInfo result) {
			// Second guard so a cancelled search never reaches the list.
			if (isCancelled()) {
				return;
			}
			// A fresh list replaces places, and each row gets the name plus, when present, the
			// vicinity on a second line.
			places = new ArrayList<NearbyInfo>();
			ArrayList<String> lines = new ArrayList<String>();
			if (result != null && result.nearbyInfoList != null) {
				for (NearbyInfo place : result.nearbyInfoList) {
					places.add(place);
					lines.add(place.name + (place.vicinity == null || place.vicinity.isEmpty() ? "" : "\n" + place.vicinity));
				}
			}
			// An empty reply, null included, shows a toast and clears the list.
			if (places.isEmpty()) {
				ToastCompat.makeText(ChoosePlaceActivity.this, Translation.translation(mLanguage, "找不到這個地點", "No place found"),
						Toast.LENGTH_SHORT).show();
			}
			lvPlace.setAdapter(new ArrayAdapter<String>(ChoosePlaceActivity.this, android.R.layout.simple_list_item_1, lines));
		}
	}
}
