/*
 * Drives DetailViewActivity with app JSON fetched from the web API, the same JSON the home and
 * search tiles pass on under "data". The tests cover the page's fields and links, the
 * install-count buckets, adding and removing the launcher shortcut with its TinyDB mark and server
 * count, the own-review and rate panels, sending and editing a review through SendReviewFragment,
 * and the review list. settle() after each step lets the activity's AsyncTasks end and post their
 * results before anything is checked.
 */
package net.briroro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.briroro.activity.DetailViewActivity;
import net.briroro.activity.ReviewListActivity;
import net.briroro.data.TinyDB;
import net.briroro.fragment.SendReviewFragment;
import net.briroro.utils.ConnectionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailViewActivityTest extends AppTest {

    // The app's JSON as the web API serves it to the screens that hand it on.
    private JSONObject appNamed(String subject) throws Exception {
        // Looks the app up with search_data and a language prefix and takes the first match; a
        // failed call leaves null and the lookup throws.
        return new ConnectionUtil().getConnection("en&" + subject, "search_data", app).getJSONObject(0);
    }

    private DetailViewActivity open(JSONObject json) throws Exception {
        Intent intent = new Intent(app, DetailViewActivity.class).putExtra("data", json.toString());
        DetailViewActivity activity = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        // Lets any tasks started during setup end and post to the views before the checks.
        settle();
        return activity;
    }

    private static float rating(View view) {
        return ((RatingBar) view).getRating();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    // Runs the task under way to its end, and says how many ms its result held the main thread.
    private static long mainThreadHeld() throws Exception {
        // Background work is run out first, so only the time spent applying its result on the main
        // thread is measured.
        finishTasks();
        long start = System.currentTimeMillis();
        settle();
        return System.currentTimeMillis() - start;
    }

    private static void sendReview(DetailViewActivity activity, String contents) throws Exception {
        // Settled first so the dialog fragment opened by the last click is attached before it is
        // looked up.
        settle();
        SendReviewFragment dialog = (SendReviewFragment) activity.getSupportFragmentManager().findFragmentByTag("SendReviewFragment");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The review dialog has one EditText, the first found depth first.
        find(alert.getWindow().getDecorView(), EditText.class).setText(contents);
        // The send click starts the review task; the settle after it runs the task and the
        // listener callback.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void pageShowsTheAppAndItsLinks() throws Exception {
        DetailViewActivity activity = open(appNamed("Block Drop"));
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_icon)).getDrawable()).getBitmap());
        assertEquals("Block Drop", text(activity.findViewById(R.id.tv_subject)));
        assertEquals("Briroro", text(activity.findViewById(R.id.tv_author)));
        assertEquals("Stack the falling blocks", text(activity.findViewById(R.id.tv_summary)));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_level)).getDrawable());
        // The count shows as a bucket with thousands separators, not the raw number, as the bucket
        // test spells out.
        assertEquals("10,000", text(activity.findViewById(R.id.tv_install_count)));
        assertEquals("4.5", text(activity.findViewById(R.id.tv_rating_avg)));
        assertEquals(4.5f, rating(activity.findViewById(R.id.rb_avg)), 0);
        assertEquals("2", text(activity.findViewById(R.id.tv_rv_count)));
        // Enabled because Block Drop has reviews, two of them per tv_rv_count.
        assertTrue(activity.findViewById(R.id.btn_review_detail).isEnabled());

        activity.findViewById(R.id.btn_desc).performClick();
        assertEquals(View.VISIBLE, shown(activity, R.id.ll_desc));
        // While open, the toggle reads description_collapse; a second click hides the text again.
        assertEquals(activity.getString(R.string.description_collapse), text(activity.findViewById(R.id.btn_desc)));
        activity.findViewById(R.id.btn_desc).performClick();
        assertEquals(View.GONE, shown(activity, R.id.ll_desc));

        activity.findViewById(R.id.tv_url).performClick();
        // The app's url link starts an intent whose data is the app's address; the e-mail link
        // starts a SENDTO mailto intent.
        assertEquals("http://blockdrop.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.tv_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dev@briroro.example", mail.getDataString());

        // The up button finishes the page.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installCountShowsItsBucketAndAPlainAppItsIconWithoutBadgeNorReviewList() throws Exception {
        JSONObject json = appNamed("Unit Converter");
        // Each count maps to the smallest power of ten above it: 9 gives 10, 10 gives 100, 99
        // gives 100, 100000 gives 1,000,000.
        int[] counts = {9, 10, 99, 100, 99999, 100000, 9999999, 10000000};
        String[] buckets = {"10", "100", "100", "1,000", "100,000", "1,000,000", "10,000,000", "100,000,000"};
        for (int i = 0; i < counts.length; i++) {
            // json.put changes and returns the same object, so each round opens the page with the
            // next count.
            DetailViewActivity activity = open(json.put("install_cnt", String.valueOf(counts[i])));
            assertEquals(buckets[i], text(activity.findViewById(R.id.tv_install_count)));
            assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_icon)).getDrawable()).getBitmap());
            // A plain app shows no level drawable and a disabled review-list button.
            assertNull(((ImageView) activity.findViewById(R.id.iv_level)).getDrawable());
            assertFalse(activity.findViewById(R.id.btn_review_detail).isEnabled());
        }
    }

    @Test
    public void installAddsTheShortcutAndRemoveTakesItAway() throws Exception {
        JSONObject json = appNamed("Star Jump");
        // Read before installing so the server's count can be checked to rise by one.
        int installs = json.getInt("install_cnt");
        DetailViewActivity activity = open(json);
        Button btn_install = activity.findViewById(R.id.btn_install);
        btn_install.performClick();
        // Once its background part is done, the click's work must hold the main thread for less
        // than a second.
        assertTrue(mainThreadHeld() < 1000);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The latest broadcast is the launcher install request, carrying the name, an intent for
        // the app's address and an icon.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Star Jump", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("http://starjump.example/", ((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
        assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        // An installed app is marked in TinyDB with its subject as both key and value.
        assertEquals("Star Jump", new TinyDB(app).getString("Star Jump"));
        assertEquals(installs + 1, appNamed("Star Jump").getInt("install_cnt"));
        assertEquals(activity.getString(R.string.btn_remove), btn_install.getText().toString());

        // Reopening with the same unchanged JSON shows remove, so the button state comes from the
        // TinyDB mark, not the JSON.
        activity = open(json);
        btn_install = activity.findViewById(R.id.btn_install);
        assertEquals(activity.getString(R.string.btn_remove), btn_install.getText().toString());
        btn_install.performClick();
        assertTrue(mainThreadHeld() < 1000);
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(sent.size() - 1).getAction());
        // Removal clears the mark to "", the value a never-written key also reads as.
        assertEquals("", new TinyDB(app).getString("Star Jump"));
        assertEquals(activity.getString(R.string.btn_install), btn_install.getText().toString());
    }

    @Test
    public void myReviewShowsElseTheRatePanelOnceInstalled() throws Exception {
        DetailViewActivity activity = open(appNamed("Block Drop"));
        // Block Drop already has the account's review, so its own-review panel shows instead of
        // the rate panel.
        assertEquals(View.VISIBLE, shown(activity, R.id.rl_review));
        assertEquals(View.GONE, shown(activity, R.id.ll_review));
        assertEquals(4f, rating(activity.findViewById(R.id.rb_myrating)), 0);
        assertEquals("2026-11-25", text(activity.findViewById(R.id.tv_update_date)));

        JSONObject quiz = appNamed("Word Quiz");
        activity = open(quiz);
        // Word Quiz has no review from the account and no TinyDB mark, so neither panel shows.
        assertEquals(View.GONE, shown(activity, R.id.rl_review));
        assertEquals(View.GONE, shown(activity, R.id.ll_review));
        // Marking it installed by hand, as install does, makes the rate panel appear under the
        // account's user name.
        new TinyDB(app).putString("Word Quiz", "Word Quiz");
        activity = open(quiz);
        assertEquals(View.VISIBLE, shown(activity, R.id.ll_review));
        assertEquals("jane", text(activity.findViewById(R.id.tv_reviewer)));
    }

    @Test
    public void aWrittenReviewShowsAndItsEditReachesIt() throws Exception {
        // Marked installed first so the rate panel is there to use.
        new TinyDB(app).putString("Invoice Pad", "Invoice Pad");
        JSONObject json = appNamed("Invoice Pad");
        DetailViewActivity activity = open(json);
        ((RatingBar) activity.findViewById(R.id.rb_review)).setRating(4);
        // With 4 stars set on the page's bar, sending makes the own-review panel show 4 and
        // today's date.
        sendReview(activity, "Handy & quick");
        assertEquals(View.VISIBLE, shown(activity, R.id.rl_review));
        assertEquals(4f, rating(activity.findViewById(R.id.rb_myrating)), 0);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals(today, text(activity.findViewById(R.id.tv_update_date)));

        // Edit reopens the dialog; sending again must replace the review, leaving one review with
        // the new text and rv_count of 1.
        activity.findViewById(R.id.btn_review_edit).performClick();
        sendReview(activity, "Handy, quick");
        // my_review is queried with the app's seq and the account's e-mail.
        JSONArray mine = new ConnectionUtil().getConnection(json.getString("seq") + "&jane@example.com&0&9", "my_review", app);
        assertEquals(1, mine.length());
        assertEquals("Handy, quick", mine.getJSONObject(0).getString("review_contents"));
        assertEquals("1", appNamed("Invoice Pad").getString("rv_count"));
    }

    @Test
    public void reviewListShowsEachReviewWithTheDevelopersReply() throws Exception {
        DetailViewActivity page = open(appNamed("Block Drop"));
        page.findViewById(R.id.btn_review_detail).performClick();
        // The review list is built from the intent the page started, so it gets the extras the
        // page sent.
        ReviewListActivity activity = Robolectric.buildActivity(ReviewListActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        settle();
        RecyclerView rv = activity.findViewById(R.id.recycler_view);
        // Block Drop's two reviews: kim's with a developer reply first, then one without.
        assertEquals(2, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(0);
        assertEquals("kim", text(row.findViewById(R.id.tv_reviewer_name)));
        assertEquals(5f, rating(row.findViewById(R.id.rb_rating)), 0);
        assertEquals("2026-11-20", text(row.findViewById(R.id.tv_review_date)));
        assertEquals("Great fun.", text(row.findViewById(R.id.tv_review_contents)));
        // The reply's author is the developer name followed by msg_of_reply.
        assertEquals("Briroro" + activity.getString(R.string.msg_of_reply), text(row.findViewById(R.id.tv_member_name)));
        assertEquals("Thank you!", text(row.findViewById(R.id.tv_reply_contents)));
        assertEquals("2026-11-21", text(row.findViewById(R.id.tv_reply_date)));
        // The second review has no reply, so the adapter hides its reply block.
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.ll_reply).getVisibility());
    }
}
