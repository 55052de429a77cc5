/*
 * Builds a padded white text view in code, with no layout, whose message depends on the term given
 * to newInstance.
 */
package net.briroro.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.briroro.R;

// Says that nothing was found for a term, or, for "NoItemAdded", that no app has been added.
public class NoResultFragment extends Fragment {

    public static NoResultFragment newInstance(String term) {
        NoResultFragment fragment = new NoResultFragment();
        Bundle args = new Bundle();
        args.putString("term", term);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String term = getArguments().getString("term");
        TextView tv_message = new TextView(getActivity());
        tv_message.setBackgroundColor(Color.WHITE);
        tv_message.setPadding(32, 32, 32, 32);
        // The sentinel is compared with equals on the literal, so a null term falls to no_result;
        // any other term is put into no_result's format, e.g. "drop" gives that message with drop
        // filled in.
        tv_message.setText("NoItemAdded".equals(term) ? getString(R.string.no_item_added) : getString(R.string.no_result, term));
        return tv_message;
    }
}
