package net.briroro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

// Starts AppShop from the manifest's launcher entry under Robolectric, with the web API stand-in
// running, and prints the texts that the home screen shows: mvn test -Dtest=StartApp
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        print(launch().findViewById(R.id.container));
    }

    /**
     * Prints every TextView's text, depth-first in child order.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        // For a view that is not a ViewGroup the loop ends before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
