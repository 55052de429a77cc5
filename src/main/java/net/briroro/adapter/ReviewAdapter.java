/*
 * Binds a list of review maps to RecyclerView rows, one inflated review_item row per map. Each map
 * is read by fixed string keys, so the caller must fill reviewer_name, rating, review_datetime,
 * review_contents, reply_contents, member_name and reply_date. The adapter keeps the list it was
 * given and reads it only when a row is bound or counted.
 */
package net.briroro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import net.briroro.R;

// A row a review: reviewer, rating, date, text, and the developer's reply when there is one.
public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held as given, not copied, so changes to the caller's list show only after the adapter is
     * notified.
     */
    private ArrayList<Map<String, String>> mItems;

    public ReviewAdapter(ArrayList<Map<String, String>> items) {
        mItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows need no holder fields: the empty anonymous ViewHolder only keeps the inflated view,
        // and binding looks each view up by id on every call.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.review_item, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The rating value must parse as a float, e.g. "5" fills five stars.
        Map<String, String> item = mItems.get(position);
        View v = holder.itemView;
        ((TextView) v.findViewById(R.id.tv_reviewer_name)).setText(item.get("reviewer_name"));
        ((RatingBar) v.findViewById(R.id.rb_rating)).setRating(Float.parseFloat(item.get("rating")));
        ((TextView) v.findViewById(R.id.tv_review_date)).setText(item.get("review_datetime"));
        ((TextView) v.findViewById(R.id.tv_review_contents)).setText(item.get("review_contents"));
        // The reply block is hidden when reply_contents is the empty string; the reply fields
        // below are still set on every bind, so a recycled row takes this review's values.
        v.findViewById(R.id.ll_reply).setVisibility(item.get("reply_contents").isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) v.findViewById(R.id.tv_member_name)).setText(item.get("member_name"));
        ((TextView) v.findViewById(R.id.tv_reply_contents)).setText(item.get("reply_contents"));
        ((TextView) v.findViewById(R.id.tv_reply_date)).setText(item.get("reply_date"));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
