/*
 * Stand-in for SearchBox of the persistentsearch library, which no registry serves: a working
 * search field built in code with only what AppShop calls: the menu button, the text field and the
 * voice button, and below them the suggestions while the search is open.
 */
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Builds the field in code as a vertical layout: a bar with the menu button, the text field and
 * the voice button (hidden until enableVoiceRecognition), then a column of suggestions. Focus on
 * the field opens the search and shows the keyboard; the keyboard's search action or a tapped
 * suggestion closes the search first and then tells the listener. Suggestions are listed only
 * while searchOpen is true, are rebuilt on each open, close or add, and a suggestion whose title
 * is already listed is skipped.
 */
public class SearchBox extends LinearLayout {
    public boolean searchOpen;
    private final EditText search;
    private final ImageButton mic;
    private final LinearLayout results;
    private final ArrayList<SearchResult> searchables = new ArrayList<>();
    private MenuListener menuListener;
    private SearchListener listener;

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();
        void onSearchCleared();
        void onSearchTermChanged(String term);
        void onSearch(String term);
        void onResultClick(SearchResult result);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        ImageButton menu = new ImageButton(context);
        menu.setImageResource(android.R.drawable.ic_menu_sort_by_size);
        menu.setOnClickListener(v -> menuListener.onMenuClick());
        bar.addView(menu);

        search = new EditText(context);
        search.setSingleLine();
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !searchOpen) {
                searchOpen = true;
                imm().showSoftInput(search, 0);
                listener.onSearchOpened();
                updateResults();
            }
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            String term = search.getText().toString();
            closeSearch();
            listener.onSearch(term);
            return true;
        });
        bar.addView(search, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mic = new ImageButton(context);
        mic.setImageResource(android.R.drawable.ic_btn_speak_now);
        mic.setVisibility(GONE);
        bar.addView(mic);
        addView(bar);

        results = new LinearLayout(context);
        results.setOrientation(VERTICAL);
        addView(results);
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public void addSearchable(SearchResult result) {
        for (SearchResult r : searchables) {
            if (r.title.equals(result.title)) return;
        }
        searchables.add(result);
        updateResults();
    }

    public void populateEditText(String text) {
        search.setText(text);
        search.setSelection(text.length());
    }

    // The voice button asks the speech recognizer; the activity gets its answer under request 1234.
    public void enableVoiceRecognition(final Activity activity) {
        mic.setVisibility(VISIBLE);
        mic.setOnClickListener(v -> activity.startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 1234));
    }

    public void closeSearch() {
        searchOpen = false;
        search.clearFocus();
        imm().hideSoftInputFromWindow(search.getWindowToken(), 0);
        updateResults();
    }

    private InputMethodManager imm() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void updateResults() {
        results.removeAllViews();
        if (!searchOpen) return;
        for (final SearchResult r : searchables) {
            TextView row = new TextView(getContext());
            row.setText(r.title);
            row.setCompoundDrawablesWithIntrinsicBounds(r.icon, null, null, null);
            row.setOnClickListener(v -> {
                closeSearch();
                listener.onResultClick(r);
            });
            results.addView(row);
        }
    }
}
