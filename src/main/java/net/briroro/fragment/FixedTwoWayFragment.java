/*
 * Builds one home-screen section from a title and a JSON array of apps, adding one inflated app
 * view per array element. newInstance stores both values as strings in the arguments, and
 * onCreateView parses the list back. appView, also used by FragmentGrid, makes each tile and
 * starts DetailViewActivity with the app's JSON under "data".
 */
package net.briroro.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import net.briroro.R;
import net.briroro.activity.DetailViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One section of the home screen: its title and its apps side by side.
public class FixedTwoWayFragment extends Fragment {

    public static FixedTwoWayFragment newInstance(Map<String, Object> map) {
        FixedTwoWayFragment fragment = new FixedTwoWayFragment();
        Bundle args = new Bundle();
        // Both values are stored by toString, so list must be something whose text form is a JSON
        // array, such as a JSONArray; a missing key throws here.
        args.putString("title", map.get("title").toString());
        args.putString("list", map.get("list").toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_section, container, false);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(getArguments().getString("title"));

        LinearLayout ll_apps = view.findViewById(R.id.ll_apps);
        try {
            JSONArray list = new JSONArray(getArguments().getString("list"));
            for (int i = 0; i < list.length(); i++) {
                ll_apps.addView(appView(inflater, ll_apps, list.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // A malformed list is only logged: apps added before the bad element stay, and the
            // section shows with what it has.
            e.printStackTrace();
        }
        return view;
    }

    // An app's icon and name; a tap opens its page with the app's JSON.
    static View appView(LayoutInflater inflater, ViewGroup parent, final JSONObject app) {
        View view = inflater.inflate(R.layout.item_app, parent, false);
        // The data URL prefix is stripped before decoding; a missing icon gives zero bytes,
        // decodeByteArray then returns null and the tile shows no image.
        byte[] icon = Base64.decode(app.optString("icon").replace("data:image/png;base64,", ""), Base64.DEFAULT);
        ImageView iv_icon = view.findViewById(R.id.iv_icon);
        iv_icon.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
        TextView tv_subject = view.findViewById(R.id.tv_subject);
        tv_subject.setText(app.optString("subject"));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(v.getContext(), DetailViewActivity.class);
                // The app's full JSON travels as text under "data", the key the detail screen is
                // opened with.
                it.putExtra("data", app.toString());
                v.getContext().startActivity(it);
            }
        });
        return view;
    }
}
