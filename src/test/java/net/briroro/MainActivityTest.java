/*
 * Drives MainActivity from its launcher start: home sections are support fragments, while search,
 * category and empty-result pages are framework fragments swapped into R.id.container. The tests
 * cover opening apps from tiles, search with its log and suggestions, the category buttons and
 * drawer entries, the drawer's account header and links, the question dialog, back-key handling,
 * results that arrive while the activity is stopped, and voice input.
 */
package net.briroro;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.quinny898.library.persistentsearch.SearchBox;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import net.briroro.activity.DetailViewActivity;
import net.briroro.data.TinyDB;
import net.briroro.fragment.QuestionFragment;
import net.briroro.stub.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private static View shown(MainActivity activity) {
        // Container pages are framework fragments, apart from the support-library sections, so
        // they are found through getFragmentManager.
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
        return fragment.getView();
    }

    private static void search(MainActivity activity, String term) throws Exception {
        EditText field = find(activity.findViewById(R.id.searchbox), EditText.class);
        // Focused first, as a tap on the field would, before the term is typed and the IME search
        // action fires.
        field.requestFocus();
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private static String opened(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each tile must start DetailViewActivity; the subject is read back from the JSON it
        // carried under "data".
        assertEquals(DetailViewActivity.class.getName(), intent.getComponent().getClassName());
        return new JSONObject(intent.getStringExtra("data")).getString("subject");
    }

    @Test
    public void homeShowsASectionPerCategoryWithAppsAndATapOpensTheApp() throws Exception {
        MainActivity activity = launch();
        List<android.support.v4.app.Fragment> sections = activity.getSupportFragmentManager().getFragments();
        // Four section fragments, one per category in the home list, with Games first and
        // Education last.
        assertEquals(4, sections.size());
        assertEquals("Games", text(sections.get(0).getView().findViewById(R.id.tv_title)));
        assertEquals("Education", text(sections.get(3).getView().findViewById(R.id.tv_title)));
        ViewGroup games = sections.get(0).getView().findViewById(R.id.ll_apps);
        assertEquals(2, games.getChildCount());
        // The second Games tile is Star Jump; tiles keep the list's order.
        games.getChildAt(1).performClick();
        assertEquals("Star Jump", opened(activity));
    }

    @Test
    @Config(qualifiers = "fr")
    public void homeWithoutAppsSaysNoneWasAdded() throws Exception {
        MainActivity activity = launch();
        // Under the fr qualifier the home list comes back empty, so NoResultFragment's
        // "NoItemAdded" message fills the container.
        assertEquals(activity.getString(R.string.no_item_added), text(shown(activity)));
    }

    @Test
    public void searchShowsMatchesAndOffersTheTermAgain() throws Exception {
        MainActivity activity = launch();
        search(activity, "drop");
        assertEquals("drop", text(shown(activity).findViewById(R.id.tv_title)));
        ViewGroup apps = shown(activity).findViewById(R.id.gl_apps);
        // "drop" matches only Block Drop, and the grid's title is the term itself.
        assertEquals(1, apps.getChildCount());
        apps.getChildAt(0).performClick();
        assertEquals("Block Drop", opened(activity));

        search(activity, "nothing like it");
        // A term with no match shows NoResultFragment with the term in its message.
        assertEquals(activity.getString(R.string.no_result, "nothing like it"), text(shown(activity)));

        find(activity.findViewById(R.id.searchbox), EditText.class).requestFocus();
        // Refocusing the field lists past terms in the box's second child; the first is "drop",
        // and tapping it runs that search again.
        ViewGroup suggestions = (ViewGroup) ((SearchBox) activity.findViewById(R.id.searchbox)).getChildAt(1);
        assertEquals("drop", text(suggestions.getChildAt(0)));
        suggestions.getChildAt(0).performClick();
        settle();
        assertEquals("drop", text(shown(activity).findViewById(R.id.tv_title)));
    }

    @Test
    public void searchLogKeepsTheLastThreeTerms() throws Exception {
        MainActivity activity = launch();
        // After four searches only the last three stay in search_log, oldest first.
        for (String term : new String[] {"a", "b", "c", "d"}) search(activity, term);
        assertEquals(Arrays.asList("b", "c", "d"), new TinyDB(activity).getListString("search_log"));
    }

    @Test
    public void eachCategoryButtonAndDrawerEntryShowsItsCategory() throws Exception {
        MainActivity activity = launch();
        FloatingActionsMenu menu = activity.findViewById(R.id.multiple_actions);
        View rl_fab = activity.findViewById(R.id.rl_fab);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        int[] buttons = {R.id.fabutton_game, R.id.fabutton_business, R.id.fabutton_tools, R.id.fabutton_education, R.id.fabutton_sports, R.id.fabutton_etc};
        int[] entries = {R.id.nav_game, R.id.nav_business, R.id.nav_tools, R.id.nav_education, R.id.nav_sports, R.id.nav_etc};
        String[] titles = {"Games", "Business", "Tools", "Education", "Sports", "Etc"};
        // Expected tile counts per category; Sports and Etc have none and show the no-result
        // message with the category name.
        int[] apps = {2, 1, 1, 1, 0, 0};
        for (int i = 0; i < 6; i++) {
            menu.expand();
            // An expanded menu dims the layer behind it to black at alpha 150; a pick collapses
            // the menu and clears the dim.
            assertEquals(Color.argb(150, 0, 0, 0), ((ColorDrawable) rl_fab.getBackground()).getColor());
            activity.findViewById(buttons[i]).performClick();
            assertFalse(menu.isExpanded());
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) rl_fab.getBackground()).getColor());
            // Round 0 checks the page the button opened and round 1 the page the drawer entry
            // opened; the drawer pick after round 1 only shows the same category again before the
            // next button.
            for (int pick = 0; pick < 2; pick++) {
                settle();
                if (apps[i] > 0) {
                    assertEquals(titles[i], text(shown(activity).findViewById(R.id.tv_title)));
                    assertEquals(apps[i], ((ViewGroup) shown(activity).findViewById(R.id.gl_apps)).getChildCount());
                } else {
                    assertEquals(activity.getString(R.string.no_result, titles[i]), text(shown(activity)));
                }
                nav.getMenu().performIdentifierAction(entries[i], 0);
            }
        }
    }

    @Test
    public void drawerShowsTheAccountAndItsEntriesWork() throws Exception {
        MainActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The header shows the device account's e-mail, and the part before its '@' as the name.
        assertEquals("jane@example.com", text(nav.getHeaderView(0).findViewById(R.id.tv_account_mail)));
        assertEquals("jane", text(nav.getHeaderView(0).findViewById(R.id.tv_account_name)));

        // The home entry opens the site's address.
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertEquals("http://appshop.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Share opens a chooser titled side_menu2 around a text share of msg_app_share.
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.side_menu2), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.msg_app_share), share.getStringExtra(Intent.EXTRA_TEXT));

        // The send entry opens QuestionFragment; its text reaches the server joined with the
        // account's e-mail.
        nav.getMenu().performIdentifierAction(R.id.nav_send, 0);
        settle();
        QuestionFragment question = (QuestionFragment) activity.getSupportFragmentManager().findFragmentByTag("QuestionFragment");
        AlertDialog dialog = (AlertDialog) question.getDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Can I publish my app?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // ApiServer records each question as "e-mail: text".
        assertTrue(ApiServer.questions.contains("jane@example.com: Can I publish my app?"));
    }

    @Test
    public void backClosesSearchThenPagesThenWarnsBeforeClosing() throws Exception {
        MainActivity activity = launch();
        SearchBox box = activity.findViewById(R.id.searchbox);
        find(box, EditText.class).requestFocus();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the field focused, back closes the search box first.
        activity.dispatchKeyEvent(back);
        assertFalse(box.searchOpen);

        search(activity, "drop");
        // Back then pops the search page, leaving an empty back stack.
        activity.dispatchKeyEvent(back);
        settle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

        // Three seconds pass so the next press is more than two seconds after any earlier one and
        // only warns.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        ShadowToast.reset();
        activity.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.msg_back_press), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press within two seconds finishes the activity.
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void picksMadeQuicklyAndWhileAwayEachShowTheirOwnAppsOnReturn() throws Exception {
        // The tasks' background work waits until the home list, Games and a search are asked for and the app is left.
        CountDownLatch held = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocked task holds every task queued
        // after it until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> { held.await(); return null; }));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.fabutton_game).performClick();
        EditText field = find(activity.findViewById(R.id.searchbox), EditText.class);
        field.setText("drop");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The app is left before any result arrives, with instance state saved as Android does on
        // stop.
        controller.pause().saveInstanceState(new Bundle()).stop();
        held.countDown();
        // The results now arrive while the activity is stopped.
        settle();
        controller.start().resume();
        // On return all four home sections are there, with the search page on top and the Games
        // page beneath it.
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
        assertEquals("drop", text(shown(activity).findViewById(R.id.tv_title)));
        activity.getFragmentManager().popBackStackImmediate();
        assertEquals("Games", text(shown(activity).findViewById(R.id.tv_title)));
        assertEquals(2, ((ViewGroup) shown(activity).findViewById(R.id.gl_apps)).getChildCount());
    }

    @Test
    public void voiceResultFillsTheSearchBox() throws Exception {
        MainActivity activity = launch();
        ((ViewGroup) ((SearchBox) activity.findViewById(R.id.searchbox)).getChildAt(0)).getChildAt(2).performClick();
        // The click above asked for speech recognition through startActivityForResult.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("word quiz", "world quiz")));
        // Of the recognizer's candidates, the first fills the field.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
        assertEquals("word quiz", text(find(activity.findViewById(R.id.searchbox), EditText.class)));
    }
}
