/*
 * Lists the reviews of one entry, whose seq comes from the launching intent. onCreate sets up a
 * vertical RecyclerView and starts getReviewData. Its background step turns each server JSON
 * object into a string map, and onPostExecute hides the spinner and hands the finished list to a
 * new ReviewAdapter.
 */
package net.briroro.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.briroro.R;
import net.briroro.adapter.ReviewAdapter;
import net.briroro.utils.ConnectionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewListActivity extends AppCompatActivity {
    private  ProgressBar marker_progress;

    private RecyclerView rv;
    /**
     * Rows built in the background and read in onPostExecute; each map uses the keys
     * reviewer_name, review_contents, rating, review_datetime, member_name, reply_contents and
     * reply_date.
     */
    private ArrayList<Map<String, String>> mItems;

    private ConnectionUtil connectionUtil;

    private AsyncTask<String, String, String> mAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.review_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.review_list));
        marker_progress = findViewById(R.id.marker_progress);
        marker_progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);

        connectionUtil = new ConnectionUtil();

        rv = findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        // Tells RecyclerView that its own size does not depend on the adapter contents, so changes
        // to the rows need no relayout of the list itself.
        rv.setHasFixedSize(true);

        marker_progress.setVisibility(View.VISIBLE);
        // Item format is seq&0&50, e.g. entry 42 gives "42&0&50", sent with the review_list
        // method.
        getReviewData(getIntent().getStringExtra("seq") + "&0&50", "review_list", this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void getReviewData(String item, String method, final Context context) {

        mAsyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... arg0) {

                // A fresh list on each run, so the adapter never sees rows from an earlier call.
                mItems = new ArrayList<>();
                JSONArray jsonArr = connectionUtil.getConnection(item, method, context);

                String result = "";
                try {
                    JSONObject json_items = null;
                    // A null response leaves the list empty, and the adapter then shows no rows.
                    if(jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            json_items = jsonArr.optJSONObject(i);

                            Map<String, String> map = new HashMap<>();
                            map.put("reviewer_name", json_items.getString("reviewer_name"));
                            map.put("review_contents", json_items.getString("review_contents"));
                            map.put("rating", json_items.getString("rating"));
                            map.put("review_datetime", json_items.getString("review_datetime"));
                            // The reply header is the member name followed by the msg_of_reply
                            // string resource.
                            map.put("member_name", json_items.getString("member_name") + getString(R.string.msg_of_reply));
                            map.put("reply_contents", json_items.getString("reply_contents"));
                            map.put("reply_date", json_items.getString("reply_date"));

                            mItems.add(map);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a missing key the loop stops; rows added before it stay in the list, and
                    // onPostExecute binds them anyway because it does not check result.
                    result = "Error";
                } catch(Exception e) {
                    result = "Error";
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                marker_progress.setVisibility(View.GONE);

                // A new adapter is set on each load rather than an existing one being updated.
                ReviewAdapter adapter = new ReviewAdapter(mItems);
                rv.setAdapter(adapter);
            }

            @Override
            protected void onCancelled() {
                marker_progress.setVisibility(View.GONE);
            }
        };
        mAsyncTask.execute();
    }
}
