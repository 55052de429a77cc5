package net.briroro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.inputmethod.InputMethodManager;

import net.briroro.stub.ApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

// Runs AppShop under Robolectric against the web API stand-in, with the account jane@example.com on the device.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowIme.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ApiServer listens at the URL the app reads, before any activity starts.
        ApiServer.start(app.getString(R.string.server_url));
        // This account is what getEmailAccount and getUserName return in every test.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@example.com", "com.google"));
    }

    // Starts the activity that the manifest names as launcher, as Android does.
    protected MainActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast below fails if the launcher is not MainActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        settle();
        return activity;
    }

    // Waits for the AsyncTasks under way, then runs what they post to the main thread.
    protected static void settle() throws Exception {
        // There are three rounds because a posted result can start another task. A chain deeper
        // than that is not waited for.
        for (int i = 0; i < 3; i++) {
            finishTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Waits for the AsyncTasks under way to end their background work.
    protected static void finishTasks() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        // The serial executor runs tasks in order, so this no-op ends only after every task queued
        // before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // A hung task fails the test after 30 s instead of blocking it.
        done.get(30, TimeUnit.SECONDS);
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // The first view of the type in the tree, depth first.
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        // Only view groups are searched below; a leaf ends the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    // As on a device, the input method is active while the soft keyboard shows (Robolectric's says never).
    @Implements(InputMethodManager.class)
    public static class ShadowIme extends ShadowInputMethodManager {
        @Implementation
        protected boolean isActive() {
            return isSoftInputVisible();
        }
    }
}
