package jf.twitultimate.application.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import jf.twitultimate.application.R;
import jf.twitultimate.application.app.AppController;
import jf.twitultimate.application.app.AppSettings;
import jf.twitultimate.application.mediaplayer.LocalLivePlayerActivity;
import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;
import jf.twitultimate.application.model.Grid;

/**
 * The show grid of an activity, backed by the caller's list: call notifyDataSetChanged after
 * changing it. The "TWiT Live Stream" row opens the live player, every other row the show's
 * episodes.
 */
public class CustomGridAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Grid> GridItems;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public CustomGridAdapter(Activity activity, List<Grid> gridItems) {
        this.activity = activity;
        this.GridItems = gridItems;
    }

    @Override
    public int getCount() {
        return GridItems.size();
    }

    @Override
    public Object getItem(int location) {
        return GridItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = convertView == null ? inflater.inflate(R.layout.grid_row, null) : convertView;

        final NetworkImageView thumbNail = (NetworkImageView) row.findViewById(R.id.thumbnail);
        final TextView id = (TextView) row.findViewById(R.id.id);
        final TextView title = (TextView) row.findViewById(R.id.title);

        Grid m = GridItems.get(position);
        thumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);
        id.setText(m.getId());
        title.setText(m.getTitle());

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (title.getText().toString().equals("TWiT Live Stream")) {
                    intent = new Intent(activity, LocalLivePlayerActivity.class);
                    intent.putExtra("Show_id", id.getText().toString());
                    intent.putExtra("show_label", title.getText().toString());
                    intent.putExtra("show_image", AppSettings.getDomain(activity) + "/twit/live%20image.jpg");
                    intent.putExtra("videoUrl", "http://iphone-streaming.ustream.tv/uhls/1524/streams/live/iphone/playlist.m3u8");
                    intent.putExtra("shouldStart", false);
                    intent.putExtra("activity", "gridAdapter");
                    activity.startActivity(intent, ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
                } else {
                    intent = new Intent(activity, LocalPlayerActivity.class);
                    intent.putExtra("Show_id", id.getText().toString());
                    intent.putExtra("show_label", title.getText().toString());
                    intent.putExtra("shouldStart", false);
                    // The thumbnail and the bar backgrounds, where there are any, are shared with
                    // the player.
                    List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();
                    if (activity.findViewById(android.R.id.statusBarBackground) != null) {
                        pairs.add(Pair.create(activity.findViewById(android.R.id.statusBarBackground), "android:status:background"));
                    }
                    if (activity.findViewById(android.R.id.navigationBarBackground) != null) {
                        pairs.add(Pair.create(activity.findViewById(android.R.id.navigationBarBackground), "android:navigation:background"));
                    }
                    pairs.add(Pair.create((View) thumbNail, "shows_transition"));
                    activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                            pairs.toArray(new Pair[pairs.size()])).toBundle());
                }
            }
        });
        return row;
    }
}
