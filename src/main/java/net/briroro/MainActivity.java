/*
 * Main screen that loads JSON lists from a server through ConnectionUtil and shows them as
 * fragments: start-up sections, keyword search results and per-category lists. Requests start from
 * the search box (typed or spoken, with a three-entry history kept in TinyDB), the floating action
 * menu or the navigation drawer. Each request runs an AsyncTask whose background step parses the
 * reply into maps and whose onPostExecute, on the main thread, hides the spinner and fills or
 * replaces the container. Callers show marker_progress before starting a request, because only
 * onPostExecute and onCancelled hide it. The back key pops the framework fragment back stack
 * before handing off to BackPressCloseHandler.
 */
package net.briroro;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.briroro.data.TinyDB;
import net.briroro.fragment.FixedTwoWayFragment;
import net.briroro.fragment.FragmentGrid;
import net.briroro.fragment.NoResultFragment;
import net.briroro.fragment.QuestionFragment;
import net.briroro.utils.BackPressCloseHandler;
import net.briroro.utils.ConnectionUtil;
import net.briroro.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	private FrameLayout fragContainer;
	/**
	 * Vertical holder built in code and given the resource id lid, so the start-up section
	 * fragments can be added to it by id before it is attached to fragContainer.
	 */
	private LinearLayout ll;
	private SearchBox search;
	/**
	 * Holds only the most recently started request; each new request overwrites it, and earlier
	 * tasks still run to completion.
	 */
	private AsyncTask<String, String, String> mAsyncTask;
	/**
	 * Two-letter prefix of the device locale, e.g. "en_US" becomes "en". It is sent with every
	 * request.
	 */
	private String loca;
	private Context context;
	private ConnectionUtil connectionUtil;

	private BackPressCloseHandler backPressCloseHandler;
	private ProgressBar marker_progress;
	private ScrollView scrollView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.context = this;

		final TinyDB tinydb = new TinyDB(this);
		backPressCloseHandler = new BackPressCloseHandler(this);
		scrollView = findViewById(R.id.sv_view);

		marker_progress = findViewById(R.id.marker_progress);
		marker_progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY );
		connectionUtil = new ConnectionUtil();

		fragContainer = findViewById(R.id.container);

		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setId(R.id.lid);

		android.content.res.Configuration config = getResources().getConfiguration();
		loca = config.locale.toString().substring(0,2);

		final RelativeLayout rl_fab = findViewById(R.id.rl_fab);

		marker_progress.setVisibility(View.VISIBLE);

		// Runs before the listeners below are set, but the result is shown in onPostExecute on the
		// main thread, which can only run after onCreate returns.
		getServerData(loca, "main_list", this.context);

		final FloatingActionsMenu menuMultipleActions = findViewById(R.id.multiple_actions);
		fab_init(menuMultipleActions);

		menuMultipleActions.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			@Override
			public void onMenuExpanded(){
				// Alpha 150 of 255 gives roughly 59 percent black behind the expanded menu.
				// Collapsing it restores transparency.
				rl_fab.setBackgroundColor(Color.argb(150, 0, 0, 0));
			}

			@Override
			public void onMenuCollapsed(){
				rl_fab.setBackgroundColor(Color.TRANSPARENT);
			}
		});

		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		// Makes the drawer indicator match the drawer's current open or closed state once the
		// toggle is attached.
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		TextView tv_account_mail = navigationView.getHeaderView(0).findViewById(R.id.tv_account_mail);
		tv_account_mail.setText(StringUtil.getEmailAccount(this));

		TextView tv_account_name = navigationView.getHeaderView(0).findViewById(R.id.tv_account_name);
		tv_account_name.setText(StringUtil.getUserName(this));

		search = findViewById(R.id.searchbox);
		// Saved history is loaded once here and offered as suggestions before the user types
		// anything.
		ArrayList<String> search_log = tinydb.getListString("search_log");
		updateSearchLog(search_log);

		search.enableVoiceRecognition(this);
		search.setMenuListener(new SearchBox.MenuListener()
		{
			@Override
			public void onMenuClick() {
				drawer.openDrawer(Gravity.LEFT);
			}
		});
		search.setSearchListener(new SearchBox.SearchListener()
		{
			@Override
			public void onSearchOpened()
			{}

			@Override
			public void onSearchCleared()
			{}

			@Override
			public void onSearchTermChanged(String searchTerm)
			{}

			@Override
			public void onSearch(String searchTerm)
			{
				// Runs the search first, then reads the stored log fresh, appends the term, saves
				// it and adds the updated entries to the suggestions.
				marker_progress.setVisibility(View.VISIBLE);
				searchData(loca, searchTerm, "search_data", context);
				scrollView.smoothScrollTo(0, 0);

				ArrayList<String> search_log = tinydb.getListString("search_log");
				ArrayList<String> new_log = addSearchLog(search_log, searchTerm);
				tinydb.putListString("search_log", new_log);

				updateSearchLog(new_log);
			}

			@Override
			public void onResultClick(SearchResult result)
			{
				marker_progress.setVisibility(View.VISIBLE);
				// Picking a suggestion searches again with its text but does not add it to the
				// log.
				searchData(loca, result.toString(), "search_data", context);
				scrollView.smoothScrollTo(0, 0);
			}
		});
	}

	/**
	 * Wires six buttons to category ids "1" to "6", the same ids the drawer items use. Each shows
	 * the spinner, starts the category request and collapses the menu.
	 */
	private void fab_init(final FloatingActionsMenu menu) {
		final FloatingActionButton fabutton_game = findViewById(R.id.fabutton_game);
		fabutton_game.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				marker_progress.setVisibility(View.VISIBLE);
				searchCategory(loca, "1", "category_list", context);
				menu.collapse();
			}
		});

		final FloatingActionButton fabutton_business = findViewById(R.id.fabutton_business);
		fabutton_business.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				marker_progress.setVisibility(View.VISIBLE);
				searchCategory(loca, "2", "category_list", context);
				menu.collapse();
			}
		});

		final FloatingActionButton fabutton_tools = findViewById(R.id.fabutton_tools);
		fabutton_tools.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				marker_progress.setVisibility(View.VISIBLE);
				searchCategory(loca, "3", "category_list", context);
				menu.collapse();
			}
		});

		final FloatingActionButton fabutton_education = findViewById(R.id.fabutton_education);
		fabutton_education.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				marker_progress.setVisibility(View.VISIBLE);
				searchCategory(loca, "4", "category_list", context);
				menu.collapse();
			}
		});

		final FloatingActionButton fabutton_sports = findViewById(R.id.fabutton_sports);
		fabutton_sports.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				marker_progress.setVisibility(View.VISIBLE);
				searchCategory(loca, "5", "category_list", context);
				menu.collapse();
			}
		});

		final FloatingActionButton fabutton_etc = findViewById(R.id.fabutton_etc);
		fabutton_etc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				marker_progress.setVisibility(View.VISIBLE);
				searchCategory(loca, "6", "category_list", context);
				menu.collapse();
			}
		});
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Category items follow the same steps as the floating buttons. Share and send open a
		// chooser or a dialog instead of loading data.
		if (id == R.id.nav_home) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appshop.example/"));
			startActivity(browserIntent);
		} else if (id == R.id.nav_game) {
			marker_progress.setVisibility(View.VISIBLE);
			searchCategory(loca, "1", "category_list", context);
		} else if (id == R.id.nav_business) {
			marker_progress.setVisibility(View.VISIBLE);
			searchCategory(loca, "2", "category_list", context);
		} else if (id == R.id.nav_tools) {
			marker_progress.setVisibility(View.VISIBLE);
			searchCategory(loca, "3", "category_list", context);
		} else if (id == R.id.nav_education) {
			marker_progress.setVisibility(View.VISIBLE);
			searchCategory(loca, "4", "category_list", context);
		} else if (id == R.id.nav_sports) {
			marker_progress.setVisibility(View.VISIBLE);
			searchCategory(loca, "5", "category_list", context);
		} else if (id == R.id.nav_etc) {
			marker_progress.setVisibility(View.VISIBLE);
			searchCategory(loca, "6", "category_list", context);
		} else if (id == R.id.nav_share) {
			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_app_share));
			msg.setType("text/plain");
			startActivity(Intent.createChooser(msg, getString(R.string.side_menu2)));
		} else if (id == R.id.nav_send) {
			QuestionFragment dialog = new QuestionFragment();
			dialog.show(getSupportFragmentManager(), "QuestionFragment");
		}

		// Reached for every item, so the drawer closes whichever entry was chosen. Returning true
		// marks the item as selected.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);

		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1234 is the request code used by the search box's voice recognition
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			// Recognizer results are ordered by confidence, so index 0 is the best match and goes
			// into the search field.
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			search.populateEditText(matches.get(0));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the log as a queue of at most three terms. For example [a, b, c] plus d drops a and
	 * becomes [b, c, d]. The same list is changed in place and returned.
	 */
	private ArrayList<String> addSearchLog(ArrayList<String> search_log, String value) {
		if (search_log.size() < 3) {
			search_log.add(value);
		}
		else {
			search_log.remove(0);
			search_log.add(value);
		}

		return search_log;
	}

	/**
	 * Adds each stored term as a history suggestion in the order given.
	 */
	private void updateSearchLog(ArrayList<String> search_log) {
		// Add a search item
		for (String str : search_log) {
			SearchResult option = new SearchResult(str, getResources().getDrawable(R.drawable.ic_history));
			search.addSearchable(option);
		}
	}

	/**
	 * When the soft keyboard is active, back first closes an open search box. The event is still
	 * passed on to super, so onKeyDown may also handle it.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()) {
			switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK: {
					if (search.searchOpen) {
						search.closeSearch();
					}
					break;
				}
				default:
					break;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// Only the framework fragment manager's stack is counted here, which holds the
				// grid and no-result screens. The start-up sections are added through the support
				// manager without a back stack, so they are not popped by this.
				int count = getFragmentManager().getBackStackEntryCount();
				if (count > 0) {
					getFragmentManager().popBackStack();
				}
				else {
					backPressCloseHandler.onBackPressed();
				}

				// Back is always consumed here. Leaving the app is left to BackPressCloseHandler.
				return true;
			}
			default: {
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	/**
	 * Loads the start-up sections. Here item is the locale code alone, not a locale-and-term pair.
	 */
	private void getServerData(final String item, final String method, final Context context) {
		mAsyncTask = new AsyncTask<String, String, String>() {
			// each task fills and shows its own list, so that a later task can't replace it under this one
			private ArrayList<Map<String, Object>> mItemList;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				// The returned string is ignored by onPostExecute; only mItemList decides what is
				// shown.
				String js_result = "";
				mItemList = new ArrayList<>();

				JSONArray jsonArr = connectionUtil.getConnection(item, method, context);
				if (jsonArr != null) {
					try {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject json_items = jsonArr.optJSONObject(i);

							Map<String, Object> map = new HashMap<>();

							String title = json_items.getString("title");
							map.put("title", title);

							// The raw value is stored and later cast to JSONArray, so each
							// section's "list" must be a JSON array.
							Object array = json_items.get("list");
							map.put("list", array);

							mItemList.add(map);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						// A failure partway through still leaves the sections parsed so far in
						// mItemList, and onPostExecute shows them.
						return "Error";
					}
					catch (Exception e) {
						return "Error";
					}
				}

				return js_result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				marker_progress.setVisibility(View.GONE);

				// Sections appear only if at least one of them has entries; otherwise a single
				// no-result screen with a fixed key replaces the container.
				if (mItemList != null && mItemList.size() > 0 && hasNonEmptyList(mItemList)) {
					for (Map<String, Object> map : mItemList) {
						JSONArray array = (JSONArray) map.get("list");
						if (array.length() > 0) {
							// One FixedTwoWayFragment per non-empty section, stacked in response
							// order inside ll. Sections with empty lists are skipped.
							getSupportFragmentManager().beginTransaction().add(ll.getId(), FixedTwoWayFragment.newInstance(map)).commitAllowingStateLoss();
						}
					}

					// Commits run later on the main thread, so ll is in the view tree by the time
					// the fragments are created inside it.
					fragContainer.addView(ll);
				}
				else {
					// Uses the framework fragment manager and adds the screen to the back stack,
					// so back returns from it.
					Fragment newFragment = NoResultFragment.newInstance("NoItemAdded");
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.container, newFragment);
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}
			}

			@Override
			protected void onCancelled() {
				marker_progress.setVisibility(View.GONE);
			}
		};

		mAsyncTask.execute();
	}

	/**
	 * Returns true at the first section whose list has any entries. An empty input gives false.
	 */
	private boolean hasNonEmptyList(ArrayList<Map<String, Object>> alist) {
		boolean flag = false;

		for (Map<String, Object> map : alist) {
			JSONArray array = (JSONArray) map.get("list");
			if (array.length() > 0) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	/**
	 * Searches by keyword and shows the hits in a grid titled with the search term, or a no-result
	 * screen named after that term.
	 */
	private void searchData(final String loca, final String item, final String method, final Context context) {
		mAsyncTask = new AsyncTask<String, String, String>() {
			// each task fills and shows its own list, so that a later task can't replace it under this one
			private ArrayList<Map<String, Object>> mItemList;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				String js_result = "";
				mItemList = new ArrayList<>();

				// Request key is locale and term joined by "&", e.g. "en&chess".
				String items = loca + "&" + item;
				JSONArray jsonArr = connectionUtil.getConnection(items, method, context);
				if (jsonArr != null) {
					try {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject json_items = jsonArr.optJSONObject(i);

							Map<String, Object> map = new HashMap<>();
							// Each hit is copied into a map of fifteen string fields. A missing
							// field throws, so parsing stops and only earlier hits are kept.
							map.put("seq", json_items.getString("seq"));
							map.put("install_cnt", json_items.getString("install_cnt"));
							map.put("category", json_items.getString("category"));
							map.put("member_name", json_items.getString("member_name"));
							map.put("member_id",json_items.getString("member_id"));
							map.put("contact_email", json_items.getString("contact_email"));
							map.put("update_date", json_items.getString("update_date"));
							map.put("subject", json_items.getString("subject"));
							map.put("summary", json_items.getString("summary"));
							map.put("description", json_items.getString("description"));
							map.put("icon", json_items.getString("icon"));
							map.put("url", json_items.getString("url"));
							map.put("rating", json_items.getString("rating"));
							map.put("rv_count", json_items.getString("rv_count"));
							map.put("user_type", json_items.getString("user_type"));

							mItemList.add(map);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						return "Error";
					}
					catch (Exception e) {
						return "Error";
					}
				}

				return js_result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				marker_progress.setVisibility(View.GONE);

				if (mItemList != null && mItemList.size() > 0) {
					// Both branches replace the container and push onto the back stack, so each
					// search adds one back step.
					Fragment newFragment = FragmentGrid.newInstance(mItemList, item);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.container, newFragment);
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}
				else {
					Fragment newFragment = NoResultFragment.newInstance(item);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.container, newFragment);
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}
			}

			@Override
			protected void onCancelled() {
				marker_progress.setVisibility(View.GONE);
			}
		};

		mAsyncTask.execute();
	}

	/**
	 * Loads one category. The category title from the reply is passed on as the task result and
	 * becomes the grid or no-result title.
	 */
	private void searchCategory(final String loca, final String item, final String method, final Context context) {
		mAsyncTask = new AsyncTask<String, String, String>() {
			// each task fills and shows its own list, so that a later task can't replace it under this one
			private ArrayList<Map<String, Object>> mItemList;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				String js_result = "";
				mItemList = new ArrayList<>();

				String items = loca + "&" + item;
				JSONArray jsonArr = connectionUtil.getConnection(items, method, context);
				if (jsonArr != null) {
					try {
						// Only the first element of the reply is read. An empty reply makes
						// json_obj null, and the resulting exception is caught below, which
						// returns "".
						JSONObject json_obj = jsonArr.optJSONObject(0);
						// The title is stored before the list is parsed, but the catch blocks
						// return "", so any parse failure drops it while keeping the hits already
						// added.
						js_result = json_obj.getString("title");
						JSONArray json_arr = (JSONArray) json_obj.get("list");

						if (json_arr != null) {
							for (int i = 0; i < json_arr.length(); i++) {
								JSONObject json_items = json_arr.optJSONObject(i);

								Map<String, Object> map = new HashMap<>();
								map.put("seq", json_items.getString("seq"));
								map.put("install_cnt", json_items.getString("install_cnt"));
								map.put("category", json_items.getString("category"));
								map.put("member_name", json_items.getString("member_name"));
								map.put("member_id",json_items.getString("member_id"));
								map.put("contact_email", json_items.getString("contact_email"));
								map.put("update_date", json_items.getString("update_date"));
								map.put("subject", json_items.getString("subject"));
								map.put("summary", json_items.getString("summary"));
								map.put("description", json_items.getString("description"));
								map.put("icon", json_items.getString("icon"));
								map.put("url", json_items.getString("url"));
								map.put("rating", json_items.getString("rating"));
								map.put("rv_count", json_items.getString("rv_count"));
								map.put("user_type", json_items.getString("user_type"));

								mItemList.add(map);
							}
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						return "";
					}
					catch (Exception e) {
						e.printStackTrace();
						return "";
					}
				}

				return js_result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				marker_progress.setVisibility(View.GONE);

				if (mItemList != null && mItemList.size() > 0) {
					// result carries the title from doInBackground, e.g. a reply whose first
					// object has title "Games" gives a grid titled "Games".
					Fragment newFragment = FragmentGrid.newInstance(mItemList, result);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.container, newFragment);
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}
				else {
					Fragment newFragment = NoResultFragment.newInstance(result);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.container, newFragment);
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}
			}

			@Override
			protected void onCancelled() {
				marker_progress.setVisibility(View.GONE);
			}
		};

		mAsyncTask.execute();
	}
}
