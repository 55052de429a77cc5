/*
 * Stand-in for SearchResult of the persistentsearch library, which no registry serves:
 * a suggestion of the SearchBox stand-in, a title with an icon.
 */
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

public class SearchResult {
    public String title;
    public Drawable icon;

    public SearchResult(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return title;
    }
}
