/*
 * Builds a dialog with a five-star bar and a text box, both preset from the arguments so an edit
 * starts from the earlier review. On send, an AsyncTask posts the review to the method named in
 * the action argument and reads the saved review's seq from the reply. Back on the main thread it
 * hands seq, rating and text to the host activity.
 */
package net.briroro.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import net.briroro.R;
import net.briroro.utils.ConnectionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

// Takes the review's text and rating and sends them to the web API (args: seq, action, review_contents,
// review_name, review_email, rating); the activity hears of the saved review through ReviewDialogListener.
public class SendReviewFragment extends DialogFragment {

    /**
     * Implemented by the host activity, which is cast to it when the dialog is built.
     */
    public interface ReviewDialogListener {
        void onDialogFinished(String review_seq, float rating, String contents);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // A host activity that does not implement the interface makes this cast throw
        // ClassCastException.
        final ReviewDialogListener listener = (ReviewDialogListener) getActivity();
        final Context ctx = getActivity().getApplicationContext();

        LinearLayout ll_review = new LinearLayout(getActivity());
        ll_review.setOrientation(LinearLayout.VERTICAL);
        final RatingBar rb_rating = new RatingBar(getActivity());
        rb_rating.setNumStars(5);
        // Step size 1 keeps the rating to whole stars; as a float it is sent as text such as 4.0.
        rb_rating.setStepSize(1);
        // A missing rating argument reads as 0, an empty bar.
        rb_rating.setRating(args.getFloat("rating"));
        ll_review.addView(rb_rating, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final EditText et_review = new EditText(getActivity());
        et_review.setText(args.getString("review_contents"));
        ll_review.addView(et_review);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.review_write)
                .setView(ll_review)
                .setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReview(args, rb_rating.getRating(), et_review.getText().toString(), listener, ctx);
                    }
                })
                .create();
    }

    private void sendReview(final Bundle args, final float rating, final String contents, final ReviewDialogListener listener, final Context ctx) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                String items = args.getString("seq") + "&" + args.getString("review_name") + "&" + args.getString("review_email") + "&" + rating + "&" + contents;
                JSONArray jsonArr = new ConnectionUtil().getConnection(items, args.getString("action"), ctx);
                // A null response, an empty array or a first element without seq all end in null.
                JSONObject review = jsonArr == null ? null : jsonArr.optJSONObject(0);
                return review == null ? null : review.optString("seq", null);
            }

            @Override
            protected void onPostExecute(String review_seq) {
                // Runs on the main thread; the listener is called only when the server answered
                // with a seq, so a failed send makes no call.
                if (review_seq != null) listener.onDialogFinished(review_seq, rating, contents);
            }
        }.execute();
    }
}
