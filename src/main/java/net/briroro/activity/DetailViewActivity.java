/*
 * Shows one catalogue entry, passed as a JSON string in the "data" intent extra, and lets the user
 * add or remove a home-screen shortcut to its URL and write or edit a review. onCreate fills the
 * views from that JSON and starts getReviewData, whose result decides whether the user's own
 * review panel (rl_review) or the add-review panel (ll_review) appears. Install state is kept in
 * TinyDB under the entry's subject, and both the install button and the review lookup read it.
 * Shortcut and review network work runs in AsyncTasks kept in mAsyncTask, and onDialogFinished
 * updates the review panel when SendReviewFragment calls back.
 */
package net.briroro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import net.briroro.R;
import net.briroro.data.TinyDB;
import net.briroro.fragment.SendReviewFragment;
import net.briroro.utils.ConnectionUtil;
import net.briroro.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailViewActivity extends AppCompatActivity implements SendReviewFragment.ReviewDialogListener {
    private  ProgressBar marker_progress;

    /**
     * Server id of the entry, read from the "seq" key; used for the own-review lookup, the review
     * list screen, the add-review dialog and the install-count update.
     */
    private String seq;
    private RatingBar rb_review;
    private Button btn_desc, btn_review_detail, btn_review_edit;
    private LinearLayout ll_desc, ll_review;
    private RelativeLayout rl_review;
    private TinyDB tinydb;
    private Button btn_install;
    private Context ctx;
    /**
     * Decoded icon, shown in the header and reused as the shortcut icon in both the install and
     * the uninstall broadcast.
     */
    private Bitmap bm;
    private String subject, loca;

    /**
     * Holds whichever task was started last; each of getReviewData, addShortcut and removeShortcut
     * replaces the reference.
     */
    private AsyncTask<String, String, String> mAsyncTask;
    private ConnectionUtil connectionUtil;
    /**
     * First object of the my_review response, written on the background thread and read in
     * onPostExecute; null when the response array is empty.
     */
    private JSONObject review_json;
    /**
     * Id, text and rating (frating) of the user's own review, kept so the edit button can prefill
     * SendReviewFragment; set from the server reply or from onDialogFinished.
     */
    private String review_seq, review_contents;
    private float frating;

    private String url, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_view);

        ctx = this;
        tinydb = new TinyDB(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the up arrow that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_detail));

        marker_progress = findViewById(R.id.marker_progress);
        marker_progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);

        connectionUtil = new ConnectionUtil();

        /** language code **/
        Locale locale             = getResources().getConfiguration().locale;
        // Keeps the first two characters of the locale string, e.g. "ko_KR" gives "ko"; a locale
        // string shorter than two characters would make substring throw.
        loca                      = locale.toString().substring(0, 2);

        ll_desc = findViewById(R.id.ll_desc);
        ll_review = findViewById(R.id.ll_review);
        rl_review = findViewById(R.id.rl_review);
        btn_desc = findViewById(R.id.btn_desc);
        btn_review_detail = findViewById(R.id.btn_review_detail);
        btn_review_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full review list for this entry, passing the entry seq rather than a
                // review seq.
                Intent it = new Intent(ctx, ReviewListActivity.class);
                it.putExtra("seq", seq);
                startActivity(it);
            }
        });
        btn_review_edit = findViewById(R.id.btn_review_edit);
        // Edit mode: passes review_seq and the cached text and rating, so the dialog opens
        // prefilled with the user's existing review.
        btn_review_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendReviewFragment dialog = new SendReviewFragment();
                Bundle args = new Bundle();
                args.putString("seq", review_seq);
                args.putString("action", "update_review");
                args.putString("review_contents", review_contents);
                args.putString("review_name", StringUtil.getUserName(ctx));
                args.putString("review_email", StringUtil.getEmailAccount(ctx));
                args.putFloat("rating", frating);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "SendReviewFragment");
            }
        });
        rb_review = findViewById(R.id.rb_review);
        // Any rating change on rb_review opens the dialog in add mode with the entry seq, empty
        // text and the chosen rating, e.g. tapping the fourth star passes 4.0.
        rb_review.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                SendReviewFragment dialog = new SendReviewFragment();
                Bundle args = new Bundle();
                args.putString("seq", seq);
                args.putString("action", "add_review");
                args.putString("review_contents", "");
                args.putString("review_name", StringUtil.getUserName(ctx));
                args.putString("review_email", StringUtil.getEmailAccount(ctx));
                args.putFloat("rating", rating);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "SendReviewFragment");
            }
        });

        try {

            // Every field comes from this JSON; a missing key throws JSONException, which skips
            // all view setup after that point and leaves those views as the layout defines them.
            JSONObject json = new JSONObject(getIntent().getStringExtra("data"));

            seq = json.get("seq").toString();

            /**
             * check reviews
             */
            marker_progress.setVisibility(View.VISIBLE);
            // Item format is seq&account&0&1, e.g. entry 42 gives "42&<account>&0&1". The result
            // arrives in onPostExecute on the UI thread after onCreate returns, so subject,
            // assigned below, is already set whenever parsing reached it.
            getReviewData(seq + "&" + StringUtil.getEmailAccount(this) + "&0&1", "my_review", ctx);

            String base64str = json.get("icon").toString();
            // The icon may come as a data URI; removing the prefix leaves the bare Base64 payload
            // that Base64.decode expects.
            base64str = base64str.replace("data:image/png;base64,", "");
            byte[] decodedString = Base64.decode(base64str, Base64.DEFAULT);
            bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            final ImageView iv_icon = findViewById(R.id.iv_icon);
            iv_icon.setImageBitmap(bm);

            TextView tv_subject = findViewById(R.id.tv_subject);
            subject = json.get("subject").toString();
            tv_subject.setText(subject);

            btn_install = findViewById(R.id.btn_install);
            // TinyDB holds subject -> subject while a shortcut exists and subject -> "" after
            // removal, so a stored value equal to the subject means installed.
            if(subject.equals(tinydb.getString(subject))) btn_install.setText(getString(R.string.btn_remove));
            btn_install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until the task's onPostExecute re-enables it, so a second tap
                    // cannot start an overlapping add or remove.
                    btn_install.setEnabled(false);
                    if(subject.equals(tinydb.getString(subject))) {
                        btn_install.setText(getString(R.string.btn_removeing));
                        removeShortcut(v);
                    } else {
                        btn_install.setText(getString(R.string.btn_installing));
                        addShortcut(v);
                    }
                }
            });

            TextView tv_author = findViewById(R.id.tv_author);
            tv_author.setText(json.get("member_name").toString());

            // Only "gold" authors get a badge; the level_1 string resource holds Base64 image
            // data, decoded the same way as the icon.
            if(json.get("user_type").toString().equals("gold")) {
                String level = getString(R.string.level_1);
                byte[] blevel = Base64.decode(level, Base64.DEFAULT);
                Bitmap bmlevel = BitmapFactory.decodeByteArray(blevel, 0, blevel.length);
                final ImageView iv_level = findViewById(R.id.iv_level);
                iv_level.setImageBitmap(bmlevel);
            }

            TextView tv_install_count = findViewById(R.id.tv_install_count);
            // Shows the next power of ten above the count as a bucket: 57 gives "100", exactly 10
            // also gives "100", 5 or any negative count gives "10", and 10,000,000 or more gives
            // "100,000,000".
            int install_cnt = Integer.parseInt(json.get("install_cnt").toString());
            if(install_cnt < 10) tv_install_count.setText("10");
            else if(install_cnt >= 10 && install_cnt < 100) tv_install_count.setText("100");
            else if(install_cnt >= 100 && install_cnt < 1000) tv_install_count.setText("1,000");
            else if(install_cnt >= 1000 && install_cnt < 10000) tv_install_count.setText("10,000");
            else if(install_cnt >= 10000 && install_cnt < 100000) tv_install_count.setText("100,000");
            else if(install_cnt >= 100000 && install_cnt < 1000000) tv_install_count.setText("1,000,000");
            else if(install_cnt >= 1000000 && install_cnt < 10000000) tv_install_count.setText("10,000,000");
            else tv_install_count.setText("100,000,000");

            TextView tv_rating_avg = findViewById(R.id.tv_rating_avg);
            tv_rating_avg.setText(json.get("rating").toString());

            RatingBar rb_avg = findViewById(R.id.rb_avg);
            rb_avg.setRating(Float.parseFloat(json.get("rating").toString()));

            TextView tv_rv_count = findViewById(R.id.tv_rv_count);
            tv_rv_count.setText(json.get("rv_count").toString());
            // The review list button is usable only when the entry has at least one review.
            if(Integer.parseInt(json.get("rv_count").toString()) > 0) {
                btn_review_detail.setEnabled(true);
            } else {
                btn_review_detail.setEnabled(false);
            }

            TextView tv_summary = findViewById(R.id.tv_summary);
            tv_summary.setText(json.get("summary").toString());

            TextView tv_description = findViewById(R.id.tv_description);
            tv_description.setText(json.get("description").toString());

            TextView tv_url = findViewById(R.id.tv_url);
            url = json.get("url").toString();
            tv_url.setText(url);

            TextView tv_email = findViewById(R.id.tv_email);
            email = json.get("contact_email").toString();
            tv_email.setText(email);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow closes this screen and returns to whatever launched it.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Toggles the description block; any state other than GONE, including INVISIBLE, collapses it.
     */
    public void showDesc(View v) {
        if(ll_desc.getVisibility() == View.GONE) {
            ll_desc.setVisibility(View.VISIBLE);

            btn_desc.setText(getString(R.string.description_collapse));
        } else {
            ll_desc.setVisibility(View.GONE);

            btn_desc.setText(getString(R.string.description_expand));
        }
    }

    public void callUrl(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    public void callEmail(View v) {
        // A mailto URI with ACTION_SENDTO limits the choice to apps that handle email.
        String email_str = "mailto:" + email;
        Uri uri = Uri.parse(email_str);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(it);
    }

    /**
     * Looks up the user's own review with the given item and method. In the background it keeps
     * the first array element; a null array throws inside the try and leaves result as "fail",
     * while an empty array gives "pass" with a null review_json, so onPostExecute checks both.
     */
    private void getReviewData(String item, String method, final Context context) {

        mAsyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... arg0) {

                JSONArray jsonArr = connectionUtil.getConnection(item, method, context);

                String result = "fail";
                try {
                    review_json = jsonArr.optJSONObject(0);
                    result = "pass";
                } catch(Exception e) {

                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                marker_progress.setVisibility(View.GONE);

                // A found review replaces the add panel with rl_review and caches its id, text and
                // rating for the edit button.
                if(result.equals("pass") && review_json != null) {
                    ll_review.setVisibility(View.GONE);
                    rl_review.setVisibility(View.VISIBLE);
                    TextView tv_reviewer1 = findViewById(R.id.tv_reviewer1);
                    tv_reviewer1.setText(StringUtil.getUserName(ctx));

                    try {
                        RatingBar rb_myrating = findViewById(R.id.rb_myrating);
                        rb_myrating.setRating(Float.parseFloat(review_json.getString("rating")));
                        TextView tv_update_date = findViewById(R.id.tv_update_date);
                        tv_update_date.setText(review_json.getString("review_datetime"));
                        review_seq = review_json.getString("seq");
                        frating = Float.parseFloat(review_json.getString("rating"));
                        review_contents = review_json.getString("review_contents");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // Without a review, the add-review panel is offered only when TinyDB records
                    // the shortcut as installed.
                    if(subject.equals(tinydb.getString(subject))) {
                        ll_review.setVisibility(View.VISIBLE);
                        TextView tv_reviewer = findViewById(R.id.tv_reviewer);
                        tv_reviewer.setText(StringUtil.getUserName(ctx));
                    }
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
     * Broadcasts the launcher's install-shortcut intent for a shortcut that opens url, named
     * subject, with icon bm. Then it records the install in TinyDB and reports it to the server
     * with update_install_count; an exception in any step skips the steps after it.
     */
    public void addShortcut(View v) {

        mAsyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... params) {

                try {
                    Intent shortcutIntent = new Intent();
                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                    shortcutIntent.setData(Uri.parse(url));
                    Intent addIntent = new Intent();
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, subject);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bm);
                    // False asks the launcher not to add a second shortcut with the same name.
                    addIntent.putExtra("duplicate", false);
                    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    ctx.sendBroadcast(addIntent);

                    tinydb.putString(subject, subject);
                    connectionUtil.getConnection(seq, "update_install_count", ctx);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The two-second pause keeps the "installing" label visible and the button
                    // disabled for at least that long, whether or not the steps above succeeded.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                btn_install.setEnabled(true);
                // The label switches to remove even if the broadcast or the TinyDB write threw.
                btn_install.setText(getString(R.string.btn_remove));
            }

            @Override
            protected void onCancelled() {

            }
        };
        mAsyncTask.execute();
    }

    /**
     * Mirrors addShortcut with the uninstall action, building the same name and target intent as
     * at install. It clears the TinyDB entry but sends nothing to the server.
     */
    public void removeShortcut(View v) {

    mAsyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... params) {

                try {
                    Intent shortcutIntent = new Intent();
                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                    shortcutIntent.setData(Uri.parse(url));
                    Intent removeIntent = new Intent();
                    removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, subject);
                    removeIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bm);
                    removeIntent.putExtra("duplicate", false);
                    removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                    sendBroadcast(removeIntent);

                    // Stored as "" rather than deleted; "" never equals a non-empty subject, so
                    // the entry reads as not installed.
                    tinydb.putString(subject, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                btn_install.setEnabled(true);
                btn_install.setText(getString(R.string.btn_install));
            }

            @Override
            protected void onCancelled() {

            }
        };
        mAsyncTask.execute();
    }

    @Override
    public void onDialogFinished(String review_seq, float rating, String contents) {
        ll_review.setVisibility(View.GONE);
        rl_review.setVisibility(View.VISIBLE);
        TextView tv_reviewer1 = findViewById(R.id.tv_reviewer1);
        tv_reviewer1.setText(StringUtil.getUserName(ctx));

        RatingBar rb_myrating = findViewById(R.id.rb_myrating);
        rb_myrating.setRating(rating);

        TextView tv_update_date = findViewById(R.id.tv_update_date);
        tv_update_date.setText(StringUtil.getTodayString());

        frating = rating;

        this.review_seq = review_seq;
        review_contents = contents;
    }
}
