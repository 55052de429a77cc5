/*
 * Shows a dialog with one text field; on the send button the text is joined after the device
 * account's e-mail and posted to the add_question method on a background task.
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

import net.briroro.R;
import net.briroro.utils.ConnectionUtil;
import net.briroro.utils.StringUtil;

// Sends the user's question, with the account's e-mail, to the web API.
public class QuestionFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context is kept, not the activity, because the task can still be running
        // after the dialog and activity are gone.
        final Context ctx = getActivity().getApplicationContext();
        final EditText et_question = new EditText(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.side_menu3)
                .setView(et_question)
                .setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendQuestion(StringUtil.getEmailAccount(ctx) + "&" + et_question.getText(), ctx);
                    }
                })
                .create();
    }

    private void sendQuestion(final String items, final Context ctx) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The reply is ignored, so a failed send, which returns null, is not reported to
                // the user.
                new ConnectionUtil().getConnection(items, "add_question", ctx);
                return null;
            }
        }.execute();
    }
}
