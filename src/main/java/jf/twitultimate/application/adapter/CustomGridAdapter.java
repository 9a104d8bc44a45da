/*
 * Supplies the rows of the show grid: each row binds one Grid item's thumbnail (loaded through the
 * shared Volley ImageLoader), id and title, and gets a click listener that opens a player. A row
 * titled exactly "TWiT Live Stream" opens LocalLivePlayerActivity with a fixed stream URL and an
 * image from the configured domain; any other row opens LocalPlayerActivity with only its id and
 * label. On Jelly Bean and later the live launch scales up from the tapped tile; on Lollipop and
 * later the other launch shares the thumbnail in a scene transition.
 */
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
 * Backs the grid directly with the caller's list. Callers must call notifyDataSetChanged
 * after changing that list.
 */
public class CustomGridAdapter extends BaseAdapter {
    /**
     * Used for the inflater service, for finding the system bar backgrounds and as the source
     * activity of the scene transition.
     */
    private Activity activity;
    private List<Grid> GridItems;

    public CustomGridAdapter(Activity activity, List<Grid> gridItems) {
        this.activity = activity;
        this.GridItems = gridItems;
    }

    @Override
    public int getCount() {
        // A null list throws here, as nothing checks it.
        return GridItems.size();
    }

    @Override
    public Object getItem(int location) {
        return GridItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so once the list is reordered the same id names a different
        // show.
        return position;
    }

    /**
     * Fetched on the first getView and kept for later rows.
     */
    private LayoutInflater inflater;
    /**
     * Taken from the AppController singleton when the adapter is built; getView fetches it again
     * if it was null then.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * Holds only the thumbnail URL of the row bound last, as each getView overwrites it.
     */
    String ViewImage;

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row;

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is; every view below is rebound and its click listener
        // replaced, so nothing from its previous show remains.
        if (convertView == null)
            row = inflater.inflate(R.layout.grid_row, null);
        else
            row = convertView;

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        final NetworkImageView thumbNail = (NetworkImageView) row
                .findViewById(R.id.thumbnail);
        final TextView id = (TextView) row.findViewById(R.id.id);
        final TextView title = (TextView) row.findViewById(R.id.title);

        // getting grid data for the row
        final Grid m = GridItems.get(position);

        // thumbnail image
        thumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);

        ViewImage = m.getThumbnailUrl();

        // show id
        id.setText((m.getId()));

        // title
        title.setText(m.getTitle());


        // The listener reads the id and title back from the row's text views, so it launches
        // whatever show the row displays at click time.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                // The live branch is chosen by exact text: "TWiT Live Stream" goes live, while
                // "TWiT live stream" opens the on-demand player.
                if (title.getText().toString().equals("TWiT Live Stream")){
                    String liveStreamUrl = "http://iphone-streaming.ustream.tv/uhls/1524/streams/live/iphone/playlist.m3u8";

                    String show_image = AppSettings.getDomain(parent.getContext()) + "/twit/live%20image.jpg";

                    intent = new Intent(parent.getContext(), LocalLivePlayerActivity.class);
                    intent.putExtra("Show_id", id.getText().toString());
                    intent.putExtra("show_label", title.getText().toString());
                    intent.putExtra("show_image", show_image);
                    intent.putExtra("videoUrl", liveStreamUrl);
                    intent.putExtra("shouldStart", false);
                    intent.putExtra("activity", "gridAdapter");

                    // Context.startActivity with an options Bundle exists only from Jelly Bean, so
                    // older versions start without animation.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

                        // The scale-up starts from the whole tile, from its top-left corner (0, 0)
                        // to its full width and height.
                        ActivityOptionsCompat opts =
                                ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0,v.getWidth(), v.getHeight());
                        parent.getContext().startActivity(intent, opts.toBundle()); //Starts transition
                    }else {
                        parent.getContext().startActivity(intent);
                    }
                }else {
                    intent = new Intent(parent.getContext(), LocalPlayerActivity.class);
                    intent.putExtra("Show_id", id.getText().toString());
                    intent.putExtra("show_label", title.getText().toString());
                    intent.putExtra("shouldStart", false);
                    // Scene transitions need Lollipop; older versions start the player plainly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();
                        // The status and navigation bar backgrounds join the shared elements only
                        // when the window has them, since the lookup returns null otherwise.
                        if (activity.findViewById(android.R.id.statusBarBackground) != null) {
                            pairs.add(Pair.create(activity.findViewById(android.R.id.statusBarBackground),
                                    "android:status:background"));
                        }
                        if (activity.findViewById(android.R.id.navigationBarBackground) != null) {
                            pairs.add(Pair.create(activity.findViewById(android.R.id.navigationBarBackground),
                                    "android:navigation:background"));
                        }
                        // The thumbnail travels to the next activity under the transition name
                        // "shows_transition", and that activity must be started from the same
                        // activity passed to makeSceneTransitionAnimation, as done below.
                        pairs.add(Pair.create((View) thumbNail, "shows_transition"));
                        // Setup the transition to the second Activity
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(activity,
                                        pairs.toArray(new Pair[pairs.size()]));

                        // Start the second Activity
                        activity.startActivity(intent, options.toBundle());

                    } else {
                        parent.getContext().startActivity(intent);
                    }
                }
            }
        });


        return row;
    }
}
