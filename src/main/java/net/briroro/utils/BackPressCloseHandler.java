/*
 * Turns back presses into a two-step exit, timed with elapsedRealtime.
 */
package net.briroro.utils;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import net.briroro.R;

public class BackPressCloseHandler {
    private static final long INTERVAL = 2000;
    /**
     * Set to -INTERVAL so the very first press warns, since any positive now exceeds -2000 + 2000.
     */
    private long backKeyPressedTime = -INTERVAL;
    private Activity activity;
    private Toast toast;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    // The first press warns; a second within two seconds closes the activity.
    public void onBackPressed() {
        long now = SystemClock.elapsedRealtime();
        // A warning at 5000 ms lets a press up to 7000 close the activity; one at 7500 warns again
        // and restarts the window.
        if (now > backKeyPressedTime + INTERVAL) {
            backKeyPressedTime = now;
            toast = Toast.makeText(activity, R.string.msg_back_press, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            toast.cancel();
            activity.finish();
        }
    }
}
