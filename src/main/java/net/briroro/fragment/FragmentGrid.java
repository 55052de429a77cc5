/*
 * Shows a titled grid of app tiles from a list of maps. Each map is wrapped in a JSONObject so the
 * same tile builder as the home sections can read it.
 */
package net.briroro.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import net.briroro.R;

import org.json.JSONObject;

// Apps found by a search or in a category, under a title.
public class FragmentGrid extends Fragment {

    public static FragmentGrid newInstance(ArrayList<Map<String, Object>> list, String title) {
        FragmentGrid fragment = new FragmentGrid();
        Bundle args = new Bundle();
        // Stored as a Serializable, so the list and each of its maps must be serializable for the
        // arguments to survive being saved.
        args.putSerializable("list", list);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(getArguments().getString("title"));

        GridLayout gl_apps = view.findViewById(R.id.gl_apps);
        for (Map<String, Object> map : (ArrayList<Map<String, Object>>) getArguments().getSerializable("list")) {
            // new JSONObject(map) exposes the map's icon and subject entries under the same keys
            // appView reads.
            gl_apps.addView(FixedTwoWayFragment.appView(inflater, gl_apps, new JSONObject(map)));
        }
        return view;
    }
}
