/*
 * Looks up the views of one video-feed row a single time, so that an adapter can keep them with
 * the row and fill them later without searching the row again.
 */
package videoFeed.simpleVideoView;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovan.foodApp.R;

import video.AdEnabledVideoPlayer;

/**
 * The views of one video-feed row (layout video_item).
 */
public class Holders {
    public final TextView mTopTitle;
    public final TextView mSubTitle;
    public final TextView mTagName;
    public final TextView mNumViews;
    public final ImageView mCover;
    public final AdEnabledVideoPlayer mPlayer;
    public final View mShare;
    public final View mArticle;

    public Holders(View row) {
        mTopTitle = row.findViewById(R.id.topTitle);
        mSubTitle = row.findViewById(R.id.subTitle);
        mTagName = row.findViewById(R.id.tagName);
        mNumViews = row.findViewById(R.id.numViews);
        mCover = row.findViewById(R.id.cover);
        // The generic findViewById casts to the field's type, so a view of another type under this
        // id fails here with ClassCastException.
        mPlayer = row.findViewById(R.id.player);
        mShare = row.findViewById(R.id.share);
        mArticle = row.findViewById(R.id.article);
    }
}
