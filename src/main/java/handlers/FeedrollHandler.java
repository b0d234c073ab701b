/*
 * Keeps one shared registry of feedroll views, keyed by grid cell as "row_col" text, so the cell
 * at row 2, column 3 is stored under "2_3". Creating a view builds it with the current lobby
 * activity and requests its ad, and releases any view it displaces. Pausing, resuming and the
 * focus check walk the whole map, using each view's on-screen y position to judge whether it is
 * shown. Releasing everything empties the map, and a flag makes single-cell removals do nothing
 * while that runs.
 */
package handlers;

import activities.LobbyActivity;

import java.util.HashMap;
import java.util.Map;

import stuff.Utils.Utils;

import video.FeedrollView;

public class FeedrollHandler {

    /**
     * Row 0, column 0 in the "row_col" key form, which hasTopFeedroll looks up.
     */
    public static final String TOP_FEEDROLL_KEY = "0_0";
    private LobbyActivity mActivity;
    /**
     * The underscore keeps keys distinct, so row 1, column 23 gives "1_23" and row 12, column 3
     * gives "12_3".
     */
    private HashMap<String, FeedrollView> mFeedrollView = new HashMap<>();
    private static FeedrollHandler instance;

    /**
     * False only while releaseAllFeedrolls is running, and removeFeedrollView skips its removal
     * during that window.
     */
    private boolean doneRelease = true;

    private FeedrollHandler(LobbyActivity activity) {
        mActivity = activity;
    }

    /**
     * The most recent non-null activity passed in is kept and used for views created afterwards.
     */
    public static FeedrollHandler getInstance(LobbyActivity activity) {
        // The first call stores its activity even when that activity is null, and creating views
        // later uses whatever is stored.
        if (instance == null) {
            instance = new FeedrollHandler(activity);
        } else if (activity != null) {
            instance.mActivity = activity;
        }
        return instance;
    }

    public boolean hasTopFeedroll() {
        return mFeedrollView.containsKey(TOP_FEEDROLL_KEY);
    }

    public FeedrollView getFeedrollView(int row, int col) {
        String key = row + "_" + col;
        return mFeedrollView.get(key);
    }

    /**
     * A view already stored for the same cell is released and replaced in the map.
     */
    public FeedrollView createFeedrollViewAndRequestAd(int row, int col) {
        FeedrollView feedrollView = new FeedrollView(mActivity);
        feedrollView.createFeedrollViewAndRequestAd(mActivity, row, col, mActivity);
        String key = row + "_" + col;
        // put returns the previous view for this key, so a second request for the same cell
        // releases the earlier view's video instead of losing track of it.
        FeedrollView oldFeedrollView = mFeedrollView.put(key, feedrollView);
        if (oldFeedrollView != null) {
            oldFeedrollView.releaseVideo();
        }
        return feedrollView;
    }

    public void removeFeedrollView(int row, int col) {
        // Only drops the map entry and does not release the view's video, unlike the replacement
        // path in createFeedrollViewAndRequestAd.
        if (doneRelease) {
            String key = row + "_" + col;
            if (mFeedrollView.containsKey(key)) {
                mFeedrollView.remove(key);
            }
        }
    }

    public void resumeFeedroll() {
        if (mFeedrollView.size() > 0) {
            for (Map.Entry<String, FeedrollView> entry : mFeedrollView.entrySet()) {
                FeedrollView feedrollView = entry.getValue();
                int[] positionXY = Utils.getXYPositionOnScreen(feedrollView);
                // A y of 0 is taken to mean the view is not on screen, so only views with a
                // nonzero y are resumed; checkIfFeedrollLostFocus uses the same test but also
                // pauses the rest.
                if (positionXY[1] != 0) {
                    feedrollView.resumeVideo();
                }
            }
        }
    }

    public void pauseFeedroll() {
        if (mFeedrollView.size() > 0) {
            for (Map.Entry<String, FeedrollView> entry : mFeedrollView.entrySet()) {
                FeedrollView feedrollView = entry.getValue();
                // Pauses every stored view whatever its screen position.
                feedrollView.pauseVideo();
            }
        }
    }

    public void checkIfFeedrollLostFocus() {
        if (mFeedrollView.size() > 0) {
            for (Map.Entry<String, FeedrollView> entry : mFeedrollView.entrySet()) {
                FeedrollView feedrollView = entry.getValue();
                int[] positionXY = Utils.getXYPositionOnScreen(feedrollView);
                if (positionXY[1] == 0) {
                    feedrollView.pauseVideo();
                } else {
                    feedrollView.resumeVideo();
                }
            }
        }
    }

	public void releaseAllFeedrolls() {
        // An empty map leaves the flag untouched. Otherwise each stored view's video is released
        // before the map is cleared, so no view stays registered after its video is gone.
        if (mFeedrollView.size() > 0) {
            doneRelease = false;
            for (Map.Entry<String, FeedrollView> entry : mFeedrollView.entrySet()) {
                FeedrollView feedrollView = mFeedrollView.get(entry.getKey());
                if (feedrollView != null) {
                    feedrollView.releaseVideo();
                }
            }
            mFeedrollView.clear();
            doneRelease = true;
        }
    }

}
