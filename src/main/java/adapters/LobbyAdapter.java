/*
 * Supplies an ExpandableListView with a feed of groups (HPChannels) and their child item maps
 * (XmlHashtable). Groups get header rows from getGroupView, and children get rows whose layout
 * getChildType picks from the keys each item carries. getChildView inflates or recycles a holder
 * for that layout, then binds text, Glide images, recipe details, favorites, an inline video
 * player, cached iframe WebViews, banner WebViews and feedroll views. Before any of this, getChild
 * merges one of the item's variants into the item, remembering the choice in SharedPreferences.
 * Fields shared across calls hold the single video teaser, iframe caches by URL, show-more flags
 * and sticky-header holders for the activity to read. addGroup, addItemsToList and the remove
 * methods edit the channel list and then notify the list.
 */
package adapters;

import activities.LobbyActivity;
import activities.MakoWebViewClient;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import base.App;
import base.ArticlesHandler;
import base.ChromeCustomTabsApi;
import base.MakoLogger;
import base.OnJavascriptStuff;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.facebook.FacebookSdk;
import com.jalnovan.foodApp.R;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Viewability.OBTextView;

import handlers.EMVideoViewWrapper;
import handlers.FeedrollHandler;
import handlers.VideoAdSurface;
import handlers.VideoInFeedSurface;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import listeners.IFavoriteButtonListener;

import objects.AnimatedHeaderData;
import objects.HPChannels;
import objects.VisitedArticleParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPImageResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;
import stuff.Widgets.MakoWebView;

import video.FeedrollView;

import widgets.CustomTextView;
import widgets.HorizontalListView;
import widgets.VirtualOrderingSlider;

public class LobbyAdapter extends BaseExpandableListAdapter {
	public static final int KEY_VIEW_TYPE = 1000;

	/**
	 * Child view types returned by getChildType. The list keeps one recycle pool per value, so
	 * every value must stay below the 50 that getChildTypeCount reports. The video teaser shares
	 * the big layout with CHILD_TYPE_BIG but keeps its own pool.
	 */
	public static final int CHILD_TYPE_NORMAL = 0;
	public static final int CHILD_TYPE_MORE = 1;
	public static final int CHILD_TYPE_VIDEO_TEASER = 2;
	public static final int CHILD_TYPE_BANNER_AD = 3;
	public static final int CHILD_TYPE_SPONSORED_AD = 4;
	public static final int CHILD_TYPE_BIG = 5;
	public static final int CHILD_TYPE_GENERIC = 6;
	public static final int CHILD_TYPE_FEEDROLL = 7;
    public static final int CHILD_TYPE_LOBBY_FREE_TEXT = 8;
	public static final int CHILD_TYPE_SPONSORED_MONSTER_AD = 9;
	public static final int CHILD_IFRAME_TEASER = 10;
    public static final int CHILD_TYPE_TEASER_MAGAZIN = 11;


	/**
	 * Keys looked up in a child item map. getChildType tests KEY_IFRAME first and then this video
	 * flag, so an item carrying several of these keys is typed by the first match in that order.
	 */
	public static final String KEY_PLAY_VID_IN_TEASER = "PlayVidInTeaser";
	public static final String KEY_MORE_ITEMS = "more_items";
	public static final String KEY_BANNER_AD = "banner_ad";
	public static final String KEY_SPONSORED_AD = "sponsored_ad";
	public static final String KEY_SPONSORED_MONTER_AD = "sponsored_monster_ad";
    public static final String KEY_LOBBY_FREE_TEXT = "lobby_free_text";
	public static final String KEY_FEEDROLL = "feedroll";
	public static final String KEY_READ_STATE = "read_state";
	public static final String KEY_IFRAME = "iframe_teaser";
	private Hashtable<String, View> headerEmptyView = new Hashtable<String, View>();

	/**
	 * Set through setHasTopBanner and read only when binding a sponsored ad at group 0, child 0,
	 * where it turns on the separator line above that row.
	 */
	private boolean hasTopBanner = false;

	private LayoutInflater mInflater;
	/**
	 * Stored as passed, not copied, so addGroup, removeItem and the other editing methods change
	 * the caller's list and this adapter's data together.
	 */
	private ArrayList<HPChannels> mChannels;
	private Hashtable<Integer,VideoInFeedSurface> videosInFeed;
	private LobbyActivity mContext;
	private ExpandableListView mListView;
    private LobbyActivity lobbyActivity;

	public boolean isStoriesSpacerAdded = false;

	private IFavoriteButtonListener favoriteButtonListener;

	private boolean isMoreVisible;
	private int moreVisibleGroupId;
	/**
	 * Maps a group position, written as a string, to "true" or "false" for whether that group last
	 * showed a show-more control. The more-row, sponsored-ad and header paths all write here;
	 * isMoreVisible and moreVisibleGroupId keep only the latest write.
	 */
	private HashMap<String, String> moreVisibleMap = new HashMap<String, String>();
	/**
	 * Keyed by the load listener object itself, so each iframe's IWebviewLoaded can find its own
	 * progress bar with get(this) when its page reports it has loaded.
	 */
	private HashMap<MakoWebViewClient.IWebviewLoaded, ProgressBar> iframeProgressBar = new HashMap<MakoWebViewClient.IWebviewLoaded, ProgressBar>();
	/**
	 * Built iframe rows, keyed by URL. Once a row exists for a URL, later binds return that same
	 * view instead of building a new WebView and loading the page again, so the page keeps its
	 * state while the row scrolls in and out.
	 */
	private HashMap<String, View> iframeLayouts = new HashMap<String, View>();
	/**
	 * The child map being bound. getChildView overwrites it on every call, so only code running
	 * within that call can rely on its value.
	 */
	private XmlHashtable item;
	private boolean updateReadItem;
	private View storiesLayout;

	/**
	 * lobbyActivity is set only when the context's class is exactly LobbyActivity, not a subclass.
	 * Otherwise it stays null; the smart-carousel iframe branch of getChildView uses mContext
	 * instead.
	 */
	public LobbyAdapter(LobbyActivity mContext, ArrayList<HPChannels> channels, IFavoriteButtonListener favoriteButtonListener, ExpandableListView listView) {
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
		mChannels = channels;
		mListView = listView;
		if (mContext.getClass().equals(LobbyActivity.class))
			this.lobbyActivity = mContext;
		videosInFeed = new Hashtable<>();
		this.favoriteButtonListener = favoriteButtonListener;
	}

	public void setHasTopBanner(boolean flag) {
		hasTopBanner = flag;
	}

	/**
	 * Id of the one item whose recommendation strip may survive view recycling. getChildView hides
	 * and empties the strip on any recycled row whose GUID or id differs, so with the empty
	 * default every recycled row that has an id is cleared.
	 */
	public String getRecommendations_teaser_vcm_id() {
		return recommendations_teaser_vcm_id;
	}

	public void setRecommendations_teaser_vcm_id(String recommendations_teaser_vcm_id) {
		this.recommendations_teaser_vcm_id = recommendations_teaser_vcm_id;
	}

	private String recommendations_teaser_vcm_id = "";

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// getChild merges the selected variant into the item first, so the type is decided from
		// the merged values.
		XmlHashtable item = getChild(groupPosition, childPosition);
		// Iframe teasers are tested before all other keys, so an iframe item is never treated as a
		// video, more or ad row, whatever else it carries.
		if(item.containsKey(KEY_IFRAME)) return CHILD_IFRAME_TEASER;
		Object playVidInTeaser = item.get(KEY_PLAY_VID_IN_TEASER);
		// The flag is compared through toString, so a value stored as the string "1" or as the
		// number 1 both match, while "true" does not.
		if (playVidInTeaser != null && playVidInTeaser.toString().equals("1")) {
			return CHILD_TYPE_VIDEO_TEASER;
		}
		if (item.containsKey(KEY_MORE_ITEMS)) {
			return CHILD_TYPE_MORE;
		}
		if (item.containsKey(KEY_BANNER_AD)) {
			return CHILD_TYPE_BANNER_AD;
		}

		if (item.containsKey(KEY_SPONSORED_AD)) {
			return CHILD_TYPE_SPONSORED_AD;
		}

		// BigItem must be the text "true". Any other value falls through to the checks below.
		if (item.containsKey("BigItem") && item.get("BigItem").toString().equals("true")) {
			return CHILD_TYPE_BIG;
		}

		if (item.containsKey("ItemName") && item.getString("ItemName").equals("GenericFiles")) {
			return CHILD_TYPE_GENERIC;
		}

		if (item.containsKey(KEY_FEEDROLL)) {
			return CHILD_TYPE_FEEDROLL;
		}

        if (item.containsKey(KEY_LOBBY_FREE_TEXT)) {
            return CHILD_TYPE_LOBBY_FREE_TEXT;
        }

		if (item.containsKey(KEY_SPONSORED_MONTER_AD)) {
			return CHILD_TYPE_SPONSORED_MONSTER_AD;
		}

		// An item with none of the recognised keys is a standard teaser, drawn with the same
		// layout that more rows and sponsored ads use.
		return CHILD_TYPE_NORMAL;
	}

	@Override
	public int getChildTypeCount() {
		// Must exceed every value getChildType can return, because the list allocates one recycle
		// pool per type up to this count.
		return 50;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// The button-row check comes first, so a group flagged both as a button row and as
		// scrollable is given type 0. All other headers share type 2.
		HPChannels channel = getGroup(groupPosition);

		if (channel.isButtonRow())
			return 0;

		if (channel.isScrollable())
			return 1;

		return 2;
	}

	@Override
	public int getGroupTypeCount() {
		return 3;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Only the single player kept in videoTeaser is affected. Once it finishes, its completion
	 * listener clears the field, and this method, activityDestroyed and startAllVideos then do
	 * nothing.
	 */
	public void stopAllVideos() {
		if (videoTeaser != null) {
			videoTeaser.pause();
		}
	}

	public void activityDestroyed() {
		if (videoTeaser != null) {
			videoTeaser.activityDestroyed();
		}
	}

	/**
	 * Makes the same checkYourself call that getChildView makes on every bind, but with true as
	 * the first flag. bringToFront then raises the player above its siblings in the teaser
	 * container.
	 */
	public void startAllVideos() {
		if (videoTeaser != null) {
			videoTeaser.checkYourself(true, false);
			videoTeaser.bringToFront();
		}
	}

	/**
	 * The row view of the current getChildView call. The branches and updateReadItem work on it,
	 * and the feedroll branch replaces it with the handler's view before it is returned.
	 */
	private View convertView;
	/**
	 * At most one inline player exists for the whole adapter. Each bind of a video row replaces
	 * it, and its completion listener sets it back to null.
	 */
	private EMVideoViewWrapper videoTeaser = null;
	/**
	 * Touch-down coordinates shared by all iframe touch listeners. Each gesture overwrites them on
	 * ACTION_DOWN before any comparison reads them.
	 */
	private float downX = 0, downY = 0;
	/**
	 * Maps a group GUID to the header holder for each group listed in the stickyHeaderArray
	 * config. setChannelHeader fills it for the activity to use.
	 */
	public HashMap<String, GroupViewHolder> stickyHeaderViewList = new HashMap<String, GroupViewHolder>();
	/**
	 * Holds the header built just after a sticky group, stored under that sticky group's GUID, so
	 * the end of the sticky section can be found.
	 */
	public HashMap<String, GroupViewHolder> stickyHeaderViewEndList = new HashMap<String, GroupViewHolder>();
	public ArrayList groupHeight = new ArrayList<>();
	/**
	 * One past the position of the last sticky group seen (groupPos + 1), or 0 before any. A
	 * header built at this position is recorded in stickyHeaderViewEndList.
	 */
	private int stickyHeaderGroupPosition;
	private String stickyHeaderGuid;
	/**
	 * Passed between getGroupView and setChannelHeader while they scan the sticky list. True means
	 * the current header is sticky and must not be tagged for reuse; setChannelHeader resets it to
	 * false before returning.
	 */
	private boolean guidIsInStickyHeaderViewList;

	private int currentVisibleGroupPos;

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		// Every child bind, whatever its type, makes the current player run checkYourself with
		// both flags false.
		if (videoTeaser != null) {
            videoTeaser.checkYourself(false, false);
        }

        // Records the group of the most recently bound child, which getVisibleGroupPos returns.
        // While scrolling this is whichever row the list asked for last, not necessarily the
        // topmost row on screen.
        this.currentVisibleGroupPos = groupPosition;
		ChildViewHolder holder;

		final HPChannels group = getGroup(groupPosition);
		item = getChild(groupPosition, childPosition);

		int type = getChildType(groupPosition, childPosition);
		if (type > 100) {
			type = CHILD_TYPE_VIDEO_TEASER;
		}

		holder = null;

		this.convertView = convertView;

		// A recycled row may still hold another item's recommendation strip. The strip is hidden
		// and emptied unless this item is the one named by recommendations_teaser_vcm_id; items
		// with neither GUID nor id skip this step.
		if (this.convertView != null) {
            String itemGuid;
            if (item.containsKey("GUID")) {
                itemGuid = item.getString("GUID");
            } else {
                itemGuid = item.getString("id");
            }

            if (itemGuid != null) {
                if (!itemGuid.equals(recommendations_teaser_vcm_id)) {
                    View scrollVewContainer = (View) this.convertView.findViewById(R.id.recommendationsScrollViewContainer);
                    if (scrollVewContainer != null) {
                        scrollVewContainer.setVisibility(View.GONE);
                    }
                    HorizontalScrollView scrollVew = (HorizontalScrollView) this.convertView.findViewById(R.id.recommendationsScrollView);
                    if (scrollVew != null) {
                        scrollVew.setVisibility(View.GONE);
                    }
                    LinearLayout recommendationsContainer = (LinearLayout) this.convertView.findViewById(R.id.recommendationsContainer);
                    if (recommendationsContainer != null) {
                        recommendationsContainer.removeAllViews();
                    }
                }
            }
		}

		// Banner and feedroll rows supply their own views, so no holder is made for them and
		// holder stays null on those paths.
		if (type != CHILD_TYPE_BANNER_AD && type != CHILD_TYPE_FEEDROLL){
			// With no recycled view, a layout is inflated according to the type and its holder is
			// stored as the tag. The final else covers normal, more, sponsored-ad and iframe rows
			// with the standard teaser layout.
			if (this.convertView == null) {
				if ( type == CHILD_TYPE_GENERIC) {
					holder = new ChildViewHolder();
					this.convertView = mInflater.inflate(R.layout.teezer_generic, null);
					holder.mImage = (ImageView) this.convertView.findViewById(R.id.image);
					holder.mVisitedArticleImage = (ImageView) this.convertView.findViewById(R.id.visitedArticleImage);
					this.convertView.setTag(holder);
				} else if (type == CHILD_TYPE_LOBBY_FREE_TEXT) {
					holder = new ChildViewHolder();
					this.convertView = mInflater.inflate(R.layout.teezer_free_text, null);
					holder.mTitle = (CustomTextView) this.convertView.findViewById(R.id.lobbyTitle);
					holder.mDesc = (CustomTextView) this.convertView.findViewById(R.id.lobbySubtitle);
					this.convertView.setTag(holder);
				}else if (type == CHILD_TYPE_SPONSORED_MONSTER_AD) {
					holder = new ChildViewHolder();
					this.convertView = mInflater.inflate(R.layout.teezer_sponsored_monster_ad, null);
					holder.mImage = (ImageView) this.convertView.findViewById(R.id.image);
					this.convertView.setTag(holder);

				} else if (type == CHILD_TYPE_BIG || type == CHILD_TYPE_VIDEO_TEASER) {
					holder = new ChildViewHolder();
					this.convertView = mInflater.inflate(R.layout.teezer_big, null);

					holder.mDesc = (CustomTextView) this.convertView.findViewById(R.id.desc);
					holder.mAdvertisingMessage = (CustomTextView) this.convertView.findViewById(R.id.advertising_message);
					holder.mReadingTimeContainer = this.convertView.findViewById(R.id.reading_time_container);
					holder.mTitle = (CustomTextView) this.convertView.findViewById(R.id.title);
					holder.mImage = (ImageView) this.convertView.findViewById(R.id.image);
					holder.mImageContainer = (FrameLayout)this.convertView.findViewById(R.id.imageContainer);
					holder.outbrain_rec_disclosure_image_view = (ImageView)this.convertView.findViewById(R.id.outbrain_rec_disclosure_image_view);
					holder.mVisitedArticleImage = (ImageView) this.convertView.findViewById(R.id.visitedArticleImage);
					holder.mReadingTime = (CustomTextView) this.convertView.findViewById(R.id.reading_time);
					holder.mShareBtns = this.convertView.findViewById(R.id.share_btns);
					holder.mRedFlah = this.convertView.findViewById(R.id.red_flah);
					holder.mRedFlahText = (CustomTextView) this.convertView.findViewById(R.id.red_flah_text);

					holder.icon = this.convertView.findViewById(R.id.icon);
					holder.footer = this.convertView.findViewById(R.id.footer);
					holder.footerContainer = this.convertView.findViewById(R.id.footerContainer);
					holder.flahContainer = this.convertView.findViewById(R.id.flah);
					holder.flah = this.convertView.findViewById(R.id.flah_text);

					// Example: on a 1080 px wide screen where 20 dp is 60 px, the image is 1020 x
					// 626 px, since 1020 / 1.6292428 is cut to 626. With sBigItemStretchImage it
					// spans the full 1080 px and is 662 px tall.
					int margins = Utils.convertDipToPixels(mContext, 20);
					// set width and height
					int imageWidth = App.sBigItemStretchImage ? Utils.getScreenWidth(mContext) :
							Utils.getScreenWidth(mContext) - margins;
					int imageHeight = (int) (imageWidth / 1.6292428F);
					holder.mImage.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));

					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mImageContainer
							.getLayoutParams();
                    if(App.sBigItemStretchImage && holder.mImageContainer != null){
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = 0;
                    }
					// The image container's params are cast to LinearLayout params, so its parent
					// in the layout must be a LinearLayout. The container is forced to exactly the
					// image's size.
					layoutParams.height = imageHeight;
					layoutParams.width = imageWidth;
					holder.mImageContainer.setLayoutParams(layoutParams);

					// set text size
					if (Utils.isDensityXHigh(mContext)) {
						holder.mDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
						holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
					} else if (Utils.isDensityXXHigh(mContext)) {
						holder.mDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
						holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
					}

					this.convertView.setTag(holder);
				} else {
					holder = new ChildViewHolder();
					this.convertView = mInflater.inflate(R.layout.teezer, null);
                    holder.mTeezer = this.convertView.findViewById(R.id.teezer);
					holder.mAdvertisingMessage = (CustomTextView) this.convertView.findViewById(R.id.advertising_message);
					holder.mReadingTimeContainer = this.convertView.findViewById(R.id.reading_time_container);
					holder.mDesc = (CustomTextView) this.convertView.findViewById(R.id.desc);
					holder.mMore = this.convertView.findViewById(R.id.more);
					holder.mStoriesSpacer = (LinearLayout) this.convertView.findViewById(R.id.storiesSpacer);
					holder.mMoreText = (CustomTextView) this.convertView.findViewById(R.id.more_text);
					holder.mCaption = (CustomTextView) this.convertView.findViewById(R.id.caption);
					holder.mTitle = (CustomTextView) this.convertView.findViewById(R.id.title);
					holder.mImage = (ImageView) this.convertView.findViewById(R.id.image);
					holder.outbrain_rec_disclosure_image_view = (ImageView)this.convertView.findViewById(R.id.outbrain_rec_disclosure_image_view);
					holder.mVisitedArticleImage = (ImageView) this.convertView.findViewById(R.id.visitedArticleImage);
					holder.mAdBg = this.convertView.findViewById(R.id.ad_bg);
					holder.mReadingTime = (CustomTextView) this.convertView.findViewById(R.id.reading_time);
					holder.mUpperLine = this.convertView.findViewById(R.id.upper_line);
					holder.mShareBtns = this.convertView.findViewById(R.id.share_btns);
					holder.recipeDetailsContainer = this.convertView.findViewById(R.id.recipeDetailsContainer);
					holder.writer = this.convertView.findViewById(R.id.writer);
					holder.totalCookingTime = this.convertView.findViewById(R.id.totalCookingTime);
					holder.totalCookingTimeTitle = this.convertView.findViewById(R.id.totalCookingTimeTitle);
					holder.difficultyLevelTitle = this.convertView.findViewById(R.id.difficultyLevelTitle);
					holder.difficultyLevel = this.convertView.findViewById(R.id.difficultyLevel);
					holder.favoriteBtn = this.convertView.findViewById(R.id.favoriteBtn);
					holder.removeFavoriteSelectionContainer = this.convertView.findViewById(R.id.undoRemoveBtn);
					holder.removeFavoriteSelectionText = this.convertView.findViewById(R.id.undoRemoveText);

					holder.icon = this.convertView.findViewById(R.id.icon);
					holder.footer = this.convertView.findViewById(R.id.footer);
					holder.footerContainer = this.convertView.findViewById(R.id.footerContainer);
					holder.flahContainer = this.convertView.findViewById(R.id.flah);
					holder.flah = this.convertView.findViewById(R.id.flah_text);


					// set width and height
					int width = (int)(Utils.getScreenWidth(mContext) * 0.4375);
					// Example: on a 1080 px screen the image is 472 px wide (43.75 percent,
					// truncated) and 359 px tall (472 / 1.3125, truncated).
					int height = (int)(width / 1.3125);
					holder.mImage.setLayoutParams(new FrameLayout.LayoutParams(width, height));

					// The ad background is the image height plus 19 dp. If 19 dp is 57 px, the
					// example image gives a 416 px background, inset 10 dp left and right and 4 dp
					// top and bottom.
					int adBgExtraPadding = Utils.convertDipToPixels(mContext, 19);
					int adBgMarginVertical = Utils.convertDipToPixels(mContext, 4);
					int adBgMarginHorizontal = Utils.convertDipToPixels(mContext, 10);
					RelativeLayout.LayoutParams adBgLp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, height + adBgExtraPadding);
					adBgLp.setMargins(adBgMarginHorizontal, adBgMarginVertical, adBgMarginHorizontal, adBgMarginVertical);
					holder.mAdBg.setLayoutParams(adBgLp);

					// set text size
					if (Utils.isDensityXHigh(mContext)) {
						holder.mDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
					} else if (Utils.isDensityXXHigh(mContext)) {
						holder.mDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
					}

					this.convertView.setTag(holder);
				}
			} else {
				// The list only offers back a recycled view that was built for a row of the same
				// child type, so the tag, when there is one, is the holder built for this same
				// layout.
				holder = (ChildViewHolder) this.convertView.getTag();
			}
		}

		// The separator line is hidden on every bind of a row that has one. Only the first
		// sponsored ad under a top banner turns it back on.
		if (holder != null && holder.mUpperLine != null) {
			holder.mUpperLine.setVisibility(View.GONE);
		}

		// More rows hide the teaser body and show the group's show-more control instead. A group
		// without a GUID gets neither, and moreVisibleMap records which case applied.
		if (type == CHILD_TYPE_MORE) {
			isMoreVisible = true;
			moreVisibleMap.put(String.valueOf(groupPosition), "true");
			moreVisibleGroupId = groupPosition;
			HPChannels moreGroup = getGroup(groupPosition);
			String guid = moreGroup.getGuid();

			if (guid == null || guid.length() == 0) {
				holder.mMore.setVisibility(View.GONE);
				isMoreVisible = false;
				moreVisibleMap.put(String.valueOf(groupPosition), "false");
			} else {

				// footerImage is looked up on the row at each bind rather than kept in the holder.
				ImageView imageView = this.convertView.findViewById(R.id.footerImage);
				imageView.setVisibility(View.GONE);
				holder.mMore.setVisibility(View.VISIBLE);

				isMoreVisible = true;
				moreVisibleMap.put(String.valueOf(groupPosition), "true");

			}

			holder.mTeezer.setVisibility(View.GONE);
			// The same fixed Hebrew prefix is used either way. A hyphen is added before names that
			// contain no Hebrew characters, such as a Latin channel name.
			if (Utils.hasHebChars(moreGroup.getChannelName())) {
				holder.mMoreText.setHebText("עוד ב" + moreGroup.getChannelName(), "fonts/fbreformanarrow_regularRg.ttf");
			} else {
				holder.mMoreText.setHebText("עוד ב-" + moreGroup.getChannelName(), "fonts/fbreformanarrow_regularRg.ttf");

			}

		}

		// Final copy of the holder, needed by the generic image callback, which runs after this
		// method has returned.
		final ChildViewHolder tmp = holder;
		String imageUrl;
		switch (type) {
		// Standard teaser. Most views here are set to visible or gone on every bind, because a
		// recycled row may still carry another item's state. Title wins over recipeTitle; if
		// neither key exists, the old title text stays.
		case CHILD_TYPE_NORMAL:
			holder.mMore.setVisibility(View.GONE);
			holder.mTeezer.setVisibility(View.VISIBLE);

			updateReadItem = false;
			//set title
			if (item.containsKey("Title")){
				String title = item.getString("Title");
				holder.mTitle.setHebText(title, "fonts/fbreformanarrow_regularRg.ttf");
			}
			else {
				if (item.containsKey("recipeTitle")){
					holder.mTitle.setHebText(item.getString("recipeTitle"), "fonts/fbreformanarrow_regularRg.ttf");
				}
			}
			//favorite button
            if((item.containsKey("id")) && (ArticlesHandler.isArticleInFavoriteList(item.getString("id")))) {
				// Only articles already in the favorites list get the button. The id and the undo
				// view are stored as tags on the button, and the listeners read them back from the
				// clicked view, so a rebound row acts on the id it was last bound with.
				holder.favoriteBtn.setVisibility(View.VISIBLE);
				String id = item.getString("id");
				holder.favoriteBtn.setTag(R.string.favorite_guid, id);
				holder.favoriteBtn.setTag(R.string.favorite_undo_remove_view, holder.removeFavoriteSelectionContainer);
				holder.removeFavoriteSelectionText.setHebText(App.sFavoritesProperties.getUndoRemoveText(), "fonts/fbreformanarrowmedium.ttf");
				// Removing hides the button, shows the undo control and reports the id to the
				// listener. The undo control reverses both steps and calls onUndoRemove with the
				// same id.
				holder.favoriteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View undoRemovalView = (View)v.getTag(R.string.favorite_undo_remove_view);
						undoRemovalView.setVisibility(View.VISIBLE);
						// hide fav btn
						v.setVisibility(View.GONE);
						String guid = (String)v.getTag(R.string.favorite_guid);
						favoriteButtonListener.onRemove(guid);
					}
				});

				// undo removal btn listener
				holder.removeFavoriteSelectionContainer.setTag(R.string.favorite_guid, id);
				holder.removeFavoriteSelectionContainer.setTag(R.string.favorite_btn_view, holder.favoriteBtn);
				holder.removeFavoriteSelectionContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// hide removal text button
						v.setVisibility(View.GONE);
						// show artilce fav button again.
						View favBtn = (View)v.getTag(R.string.favorite_btn_view);
						favBtn.setVisibility(View.VISIBLE);
						String guid = (String)v.getTag(R.string.favorite_guid);
						favoriteButtonListener.onUndoRemove(guid);
					}
				});
			}
			else {
				holder.favoriteBtn.setVisibility(View.GONE);
			}
			//recipe details
			if (((item.containsKey("Difficulty") && item.containsKey("TotalTime")) ) ||
					((item.containsKey("difficultyLevel") && item.containsKey("totalCookingTime")) )) {
				// Details show only for a complete pair: Difficulty with TotalTime, or
				// difficultyLevel with totalCookingTime. A mixed pair such as Difficulty with
				// totalCookingTime shows nothing. Within a shown pair, each capitalised key is
				// read first.
				holder.recipeDetailsContainer.setVisibility(View.VISIBLE);
				// Recipe details take the place of the reading-time line.
				holder.mReadingTimeContainer.setVisibility(View.GONE);
				holder.difficultyLevelTitle.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
				holder.totalCookingTimeTitle.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
				if (item.containsKey("Difficulty"))
					holder.difficultyLevel.setHebText(item.getString("Difficulty"), "fonts/fbreformanarrow_regularRg.ttf");
				else
					holder.difficultyLevel.setHebText(item.getString("difficultyLevel"), "fonts/fbreformanarrow_regularRg.ttf");

				if (item.containsKey("TotalTime"))
					holder.totalCookingTime.setHebText(item.getString("TotalTime"), "fonts/fbreformanarrow_regularRg.ttf");
				else
					holder.totalCookingTime.setHebText(item.getString("totalCookingTime"), "fonts/fbreformanarrow_regularRg.ttf");

			}else {
				holder.recipeDetailsContainer.setVisibility(View.GONE);
			}

			//Advertising message
			if(holder.mAdvertisingMessage != null) {
				// A missing or empty CustomizationID hides the label.
				if (item.getString("CustomizationID") != null && item.getString("CustomizationID").length() > 0) {
					holder.mAdvertisingMessage.setHebText(item.getString("CustomizationID"), "fonts/AriVuRegularV2.ttf");
					holder.mAdvertisingMessage.setVisibility(View.VISIBLE);
				} else {
					holder.mAdvertisingMessage.setVisibility(View.GONE);
				}
			}

			holder.mDesc.setVisibility(View.GONE);

			// The writer line shows when Author or writer/@name holds something other than the
			// literal text "none". When the Author key is present, its value is the one displayed.
			if ((item.containsKey("Author") && !item.getString("Author").equals("none")) ||
					(item.containsKey("writer/@name") && !item.getString("writer/@name").equals("none"))){
				holder.writer.setVisibility(View.VISIBLE);
				if (item.containsKey("Author"))
					holder.writer.setHebText(item.getString("Author"), "fonts/fbreformanarrow_regularRg.ttf");
				else
					holder.writer.setHebText(item.getString("writer/@name"), "fonts/fbreformanarrow_regularRg.ttf");

			}
			else holder.writer.setVisibility(View.GONE);

			// Items of groups flagged isOutbrain must carry an OBRecommendation object and get no
			// share buttons. Only paid RTB recommendations get the disclosure icon, which opens
			// its click URL in a Chrome custom tab.
			if (group.isOutbrain()){
				holder.mShareBtns.setVisibility(View.GONE);
				final OBRecommendation recommndation = (OBRecommendation)item.get("OBRecommendation");
				if (recommndation.isPaid() && recommndation.isRTB()) {
					Glide.with(FacebookSdk.getApplicationContext()).load(recommndation.getDisclosure().getIconUrl()).into(holder.outbrain_rec_disclosure_image_view);
					holder.outbrain_rec_disclosure_image_view.setVisibility(View.VISIBLE);
					holder.outbrain_rec_disclosure_image_view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ChromeCustomTabsApi chromeCustomTabsApi = new ChromeCustomTabsApi();
							chromeCustomTabsApi.openLinkInChromeCustomTabs(mContext, recommndation.getDisclosure().getClickUrl());
						}
					});
				}else{
					holder.outbrain_rec_disclosure_image_view.setVisibility(View.GONE);
				}
			}else {
				holder.outbrain_rec_disclosure_image_view.setVisibility(View.GONE);
				holder.mShareBtns.setVisibility(View.VISIBLE);
				mContext.setShareButtons(holder.mShareBtns, item);
			}
			// The URL is stored on the ImageView before loading. A later bind of the recycled view
			// overwrites it, so the GIF listener can tell a stale result from a current one.
			imageUrl = getImageUrl(false, item);
			holder.mImage.setTag(R.string.gif_image_url, imageUrl);
			if (imageUrl != null) {
				// GIFs go through a checking listener with source data cached on disk. Other URLs
				// load straight into the view through the application context.
				if (imageUrl.endsWith(".gif")) {
					Glide.with(mContext).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.DATA)
							.listener(new RequestListener<Drawable>() {

                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                            boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                            DataSource dataSource, boolean isFirstResource) {
                                        // Returning true tells Glide the result was handled, so
                                        // the GIF is not set on a view whose tag now names another
                                        // URL. Returning false lets Glide display it.
                                        ImageView imgViewTarget = (ImageView) ((DrawableImageViewTarget) target).getView();
                                        if (imgViewTarget.getTag(R.string.gif_image_url) == null ||
                                                !imgViewTarget.getTag(R.string.gif_image_url).equals(model)) {
                                            return true;
                                        }
                                        return false;
                                    }
                                }).into(holder.mImage);
				} else {
					Glide.with(FacebookSdk.getApplicationContext()).load(imageUrl).into(holder.mImage);
				}

			} else {
				// With no URL at all, the bundled small-teaser placeholder is shown.
				holder.mImage.setImageResource(R.drawable.placeholder_teezer);
			}

			// icon
			if (item.containsKey("teaser_icon_url")) {
				// When teaser_icon_url is present, the four size and margin keys must hold
				// Integers. They are read as dp and converted to pixels. On success the downloaded
				// bitmap is scaled to exactly that width and height and shown; a failure leaves
				// the icon as it was.
				String iconUrl = item.getString("teaser_icon_url");
				final int width = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_icon_width"));
				final int height = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_icon_height"));
				int marginLeft = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_icon_margin_left"));
				int marginTop = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_icon_margin_top"));
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = height;
				layoutParams.setMargins(marginLeft, marginTop, marginLeft, marginTop);
				holder.icon.setLayoutParams(layoutParams);
				final ImageView image = holder.icon;
				Utils.getImageAsync(iconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						image.setVisibility(View.VISIBLE);
						bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
						BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
						image.setImageDrawable(bitmapDrawable);
					}

					@Override
					public void onFailure(String message) {
					}
				});
			} else {
				holder.icon.setVisibility(View.GONE);
			}

			// footer
			if (item.containsKey("teaser_footer_url")) {
				// The footer banner needs Integer width, height and top and bottom margins. Its
				// left and right margins are 15 plain pixels; only top and bottom come from dp.
				// The container becomes visible and clickable only after the image loads, and a
				// click passes teaser_footer_click_url to the activity.
				String footerUrl = item.getString("teaser_footer_url");
				final String clickUrl = item.getString("teaser_footer_click_url");
				final int width = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_footer_width"));
				final int height = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_footer_height"));
				int marginTop = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_footer_margin_top"));
				int marginBottom = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_footer_margin_bottom"));
				final ImageView image = holder.footer;
				final LinearLayout imageContainer = holder.footerContainer;
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.footerContainer.getLayoutParams();
				layoutParams.setMargins(15, marginTop, 15, marginBottom);
				holder.footerContainer.setLayoutParams(layoutParams);
				AsyncHTTPImageResponseHandler loaded;
				Utils.getImageAsync(footerUrl, mContext, false,
						loaded = new AsyncHTTPImageResponseHandler() {
					
					@Override
					public void onSuccess(Bitmap bitmap) {
						imageContainer.setVisibility(View.VISIBLE);
						bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
						BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
						image.setImageDrawable(bitmapDrawable);
						imageContainer.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    mContext.handleExternalAppUrlCalls(clickUrl, mContext.mPartner, null, false);
                                }
                            });
					}

					@Override
					public void onFailure(String message) {}
				});
			} else {
				holder.footerContainer.setVisibility(View.GONE);
			}

			// flah
			String flahText = item.getString("FlahText");
			// A non-blank FlahText is bound, but its container is visible only for recommendation
			// groups, and the description stays hidden. Without FlahText, other groups show the
			// description. The outbrain-flah-size value, when set, must parse as an integer sp
			// size.
			if (flahText != null && flahText.trim().length() > 0) {
				if (group.isOutbrain()) {
					holder.flahContainer.setVisibility(View.VISIBLE);
				} else {
					holder.flahContainer.setVisibility(View.GONE);
				}
				holder.flah.setHebText(flahText, "fonts/fbreformanarrow_regularRg.ttf");
				String flahSize = ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-flah-size");
				if (flahSize != null && ! flahSize.isEmpty()) {
					holder.flah.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(flahSize));
				}
			} else {
				holder.flahContainer.setVisibility(View.GONE);
				if (group.isOutbrain()) {
					holder.mDesc.setVisibility(View.GONE);
				} else {
					holder.mDesc.setVisibility(View.VISIBLE);
				}
			}

			break;

		// Big and video teasers share this binding. The player is added at the end only for
		// CHILD_TYPE_VIDEO_TEASER.
		case CHILD_TYPE_VIDEO_TEASER:
		case CHILD_TYPE_BIG:
			if (item.containsKey("Title")) {
				// A Title is drawn at 40 sp with a 60 px bottom margin. The recipeTitle fallback
				// changes only the text.
				holder.mTitle.setHebText(item.getString("Title"), "fonts/fbreformanarrowlight.ttf");
				holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.mTitle.getLayoutParams();
				layoutParams.bottomMargin = 60;
				holder.mTitle.setLayoutParams(layoutParams);
			}
			else
				holder.mTitle.setHebText(item.getString("recipeTitle"), "fonts/fbreformanarrowlight.ttf");

			holder.mDesc.setVisibility(View.GONE);
			holder.mReadingTimeContainer.setVisibility(View.GONE);
			holder.mRedFlah.setVisibility(View.GONE);
			if (group.isOutbrain()){
				holder.mShareBtns.setVisibility(View.GONE);
			}else {
				holder.mShareBtns.setVisibility(View.VISIBLE);
				mContext.setShareButtons(holder.mShareBtns, item);
			}

			// Uses the big-teaser fallback key list, and shows placeholder_i when no URL is found.
			imageUrl = getImageUrl(true, item);
			holder.mImage.setTag(R.string.gif_image_url, imageUrl);
			if (imageUrl != null) {
				String imageUrlx4 = item.getString("Image_X4");

				if (imageUrl.endsWith(".gif")) {
					Glide.with(mContext).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.DATA)
							.listener(new RequestListener<Drawable>() {

                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                            boolean isFirstResource) {
                                        MakoLogger.error("ERROR", e != null ? e.getMessage() : "Glide:onException");
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                            DataSource dataSource, boolean isFirstResource) {
                                        ImageView imgViewTarget = (ImageView) ((DrawableImageViewTarget) target).getView();
                                        if (imgViewTarget.getTag(R.string.gif_image_url) == null ||
                                                !imgViewTarget.getTag(R.string.gif_image_url).equals(model)) {
                                            return true;
                                        }
                                        return false;
                                    }
                                }).into(holder.mImage);

				} else {
					Glide.with(FacebookSdk.getApplicationContext()).load(imageUrl).into(holder.mImage);
				}

			} else {
				holder.mImage.setImageResource(R.drawable.placeholder_i);
			}

			// icon
			if (item.containsKey("teaser_icon_url")) {
				String iconUrl = item.getString("teaser_icon_url");
				final int width = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_icon_width"));
				final int height = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_icon_height"));
				int marginLeft = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_icon_margin_left"));
				int marginTop = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_icon_margin_top"));
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = height;
				layoutParams.setMargins(marginLeft, marginTop, marginLeft, marginTop);
				holder.icon.setLayoutParams(layoutParams);
				final ImageView image = holder.icon;
				Utils.getImageAsync(iconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						image.setVisibility(View.VISIBLE);
						bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
						BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
						image.setImageDrawable(bitmapDrawable);
					}

					@Override
					public void onFailure(String message) {
					}
				});
			} else {
				holder.icon.setVisibility(View.GONE);
			}

			// footer
			if (item.containsKey("teaser_footer_url")) {
				String footerUrl = item.getString("teaser_footer_url");
				final String clickUrl = item.getString("teaser_footer_click_url");
				final int width = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_footer_width"));
				final int height = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_footer_height"));
				int marginTop = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_footer_margin_top"));
				int marginBottom = Utils.convertDipToPixels(mContext, (Integer) item.get("teaser_footer_margin_bottom"));
				final ImageView image = holder.footer;
				final LinearLayout imageContainer = holder.footerContainer;
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.footerContainer.getLayoutParams();
				layoutParams.setMargins(15, marginTop, 15, marginBottom);
				holder.footerContainer.setLayoutParams(layoutParams);
				Utils.getImageAsync(footerUrl, mContext, false,
						new AsyncHTTPImageResponseHandler() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						imageContainer.setVisibility(View.VISIBLE);
						bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
						BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
						image.setImageDrawable(bitmapDrawable);
						imageContainer.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								mContext.handleExternalAppUrlCalls(clickUrl, mContext.mPartner, null, false);
							}
						});
					}

					@Override
					public void onFailure(String message) {}
				});
			} else {
				holder.footerContainer.setVisibility(View.GONE);
			}


			if (type == CHILD_TYPE_VIDEO_TEASER) {
				// A player is built only when all three ids are present; otherwise the row shows
				// just the image.
				final String vcmID = item.getString("InnerVideoVcmId");
				final String videoChannelId = item.getString("VideoChannelId");
				final String galleryChannelId = item.getString("GalleryChannelId");

				// The url, or URL, is resolved against the configured web-domain by a Utils
				// helper, and an empty result falls back to a fixed address. The Partner parameter
				// then follows "&" if the address already has a query string, as in
				// ".../a?x=1&Partner=...", or "?" if not. Finally the configured share parameters
				// are stripped.
				String url = item.containsKey("url") ? item.getString("url") : item.getString("URL");
				String absolutePath = Utils.getMakoWebAbsolutePath(url, ConfigDataMakoMobile.getTagInGroup("sources", "web-domain"));
				if (absolutePath == null || absolutePath.length() == 0) {
					absolutePath = "http://www.portal.example";
				}
				String delimiter = "Partner=makoAppHP";
				if (absolutePath.contains("?")) {
					absolutePath = absolutePath + "&" + delimiter;
				} else {
					absolutePath = absolutePath + "?" + delimiter;
				}

				absolutePath = Utils.removeParamsFromAbsolutePath(absolutePath, App.sShareArticleParams.getParamsToRemove());

				final FrameLayout video_teaser_parent = (FrameLayout) this.convertView.findViewById(R.id.video_teaser_parent);
				if (vcmID != null && videoChannelId != null && galleryChannelId != null) {

					if (videoTeaser != null && videoTeaser.requiresTicket() == false && videoTeaser.getParent() != null) {
						videoTeaser.getParent().equals(video_teaser_parent);
					}

					// Old players in the container are released and removed, walking from the last
					// child back, so each removal does not shift the indices still to be visited.
					for (int i = video_teaser_parent.getChildCount() - 1; i >= 0; i--) {
						View child = video_teaser_parent.getChildAt(i);
						if (child instanceof EMVideoViewWrapper) {
							((EMVideoViewWrapper) child).activityDestroyed();
							video_teaser_parent.removeViewAt(i);
						}
					}

					// The new player starts muted and fills the container centred. It becomes the
					// adapter's single videoTeaser, which stopAllVideos and startAllVideos act on.
					videoTeaser = new EMVideoViewWrapper(mContext);
					videoTeaser.setVolume(0);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					params.gravity = Gravity.CENTER;
					videoTeaser.setLayoutParams(params);
					video_teaser_parent.addView(videoTeaser);
					video_teaser_parent.setVisibility(View.VISIBLE);
					// On completion the container is hidden and the field cleared, so later pause
					// and start calls skip a finished player.
					videoTeaser.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion() {
							video_teaser_parent.setVisibility(View.GONE);
							videoTeaser = null;
						}
					});

					String teaserImageUrl = null;
					if (item.containsKey("Image_I")) {
						teaserImageUrl = item.getString("Image_I");
					}
					videoTeaser.setVideoParameters(mContext, absolutePath, vcmID, videoChannelId, galleryChannelId, teaserImageUrl);
					// The chosen video id is written back into the item map, which is the list's
					// own object, so it stays for later readers.
					item.put("playlist_selected_video_url", vcmID);

				}

			}
			break;
		case CHILD_TYPE_MORE:
			break;
		case CHILD_TYPE_BANNER_AD:
			// Banner rows ignore convertView and return a new wrapper on each bind, moving the
			// WebView kept in the item into it.
			RelativeLayout layout = new RelativeLayout(mContext);
			layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			WebView ad = (WebView) item.get("webview");
			if (ad != null) {
				// Height and Width are parsed as plain pixel counts. addItemsToList only admits
				// banner items whose Width and Height are non-empty, and they must also be
				// integers here.
				int height = Integer.parseInt(item.getString("Height"));
				int width = Integer.parseInt(item.getString("Width"));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				ad.setLayoutParams(params);
				// A View can have only one parent, so the WebView is detached from the wrapper it
				// last appeared in before it is added here.
				if ((ViewGroup) ad.getParent() != null) {
					((ViewGroup) ad.getParent()).removeView(ad);
				}
				layout.addView(ad);
			}

			return layout;
		case CHILD_IFRAME_TEASER:
			// The smart carousel banner reuses the activity's iframeLayout, remembered under the
			// URL configured for it, so every bind of this type returns that same view.
			if (item.getString("type") != null && item.getString("type").equals("smartCarouselBanner")) {
				String smartCarouselBannerGroupName = "sources";
				String smartCarouselBannerTagName = "smart_carousel_banner";

				String smartCarouselBannerUrl = ConfigDataMakoMobile.getTagInGroup(smartCarouselBannerGroupName, smartCarouselBannerTagName);
				if (iframeLayouts.get(smartCarouselBannerUrl) == null) {
					iframeLayouts.put(smartCarouselBannerUrl, mContext.iframeLayout);
					return mContext.iframeLayout;
				} else {
					return iframeLayouts.get(smartCarouselBannerUrl);
				}
			} else {
				String url = item.getString("URL");
                String arrowColor = item.getString("ArrowColor");
				// Other iframe items are cached by their URL. A null URL leaves this case through
				// the break, and the row view is returned at the end.
				if (url != null) {
					if (iframeLayouts.get(url) == null) {
						View view = mInflater.inflate(R.layout.teezer_iframe, null);
						final MakoWebView iframe = (MakoWebView) view.findViewById(R.id.teezer);
						final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
						// JavaScript, DOM storage and scripted popups are enabled, while file
						// access and zoom are off. From Lollipop on, mixed content is allowed in
						// compatibility mode and third-party cookies are accepted for this
						// WebView.
						iframe.getSettings().setJavaScriptEnabled(true);
						if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
							iframe.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
							CookieManager.getInstance().setAcceptThirdPartyCookies(iframe, true);
						}
						iframe.getSettings().setLoadsImagesAutomatically(true);
						iframe.getSettings().setSupportZoom(false);
						iframe.getSettings().setLoadWithOverviewMode(true);
						iframe.getSettings().setBuiltInZoomControls(false);
						iframe.getSettings().setAllowFileAccess(false);
						iframe.getSettings().setDomStorageEnabled(true);
						iframe.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						iframe.setWebChromeClient(new WebChromeClient());
						iframe.setVerticalScrollBarEnabled(false);
						iframe.setHorizontalScrollBarEnabled(false);
						MakoWebViewClient makoWebViewClient = new MakoWebViewClient(new OnJavascriptStuff() {
							@Override
							public String getAppId() {
								return ConfigDataMakoMobile.sAppID;
							}

							@Override
							public String getDeviceId() {
								return ConfigDataMakoMobile.sDeviceID;
							}
						}, mContext) {

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								return super.shouldOverrideUrlLoading(view, url);
							}

							// The progress bar hides on the first resource the page loads, on page
							// finish, or when the client's onLoaded fires, whichever comes first.
							@Override
							public void onLoadResource(WebView view, String url) {
								super.onLoadResource(view, url);
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onPageFinished(WebView view, String url) {
								progressBar.setVisibility(View.GONE);
								super.onPageFinished(view, url);
							}

							@Override
							public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
								super.onReceivedError(view, request, error);
							}

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
							}
						};

                        MakoWebViewClient.IWebviewLoaded loaded = new MakoWebViewClient.IWebviewLoaded() {
                            @Override
							public void onLoaded() {
								if (iframeProgressBar.get(this) != null)
									iframeProgressBar.get(this).setVisibility(View.GONE);
							}
						};

                        // Registered before the page starts loading, so the get(this) lookup in
                        // onLoaded finds the bar.
                        iframeProgressBar.put(loaded, progressBar);

						makoWebViewClient.setOnLoaded(loaded);
						iframe.setWebViewClient(makoWebViewClient);

						Map<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Referer", mContext.mReferer);
                        // The item's ArrowColor value, when non-empty, is read as the iframe
                        // height in dp and must parse as an integer; otherwise the height is 100
                        // dp. For example, "250" gives 250 dp.
                        int height = 0;
                        if ((arrowColor == null) || arrowColor.isEmpty()) {
                            height = Utils.convertDipToPixels(mContext, 100);
                        } else {
                            height = Integer.parseInt(arrowColor);
                            height = Utils.convertDipToPixels(mContext, height);
                        }
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iframe.getLayoutParams();
                        params.height = height;
                        iframe.setLayoutParams(params);
						// When the page reports the iframe is ready, a non-empty
						// smart_carousel_banner_height config value replaces the height, again in
						// dp.
						makoWebViewClient.setIframeReadyListener(new MakoWebViewClient.IframeReadyListener() {

                            @Override
                            public void onIframeReady(boolean isIframeOK) {
                                String sectionContainerTag = ConfigDataMakoMobile.getTagInGroup("defaults", "smart_carousel_banner_height");
                                if((isIframeOK) && (sectionContainerTag != null) && (!sectionContainerTag.equals(""))){
                                        int height = Utils.convertDipToPixels(mContext, Integer.parseInt(sectionContainerTag));
                                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iframe.getLayoutParams();
                                        params.height = height;
                                        iframe.setLayoutParams(params);
                                }
                            }
                        });
						// The Referer header carries the activity's mReferer value on this first
						// request.
						iframe.loadUrl(url, extraHeaders);
						iframe.setTag(true);
						// A static field on the WebView subclass, so this setting affects every
						// instance, not only this iframe.
						MakoWebView.disallowInterceptTouch = true;
						iframe.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent ev) {
								// Only down, pointer-down and up events reach the comparison
								// below; moves and other actions return false at once. List
								// scrolling happens only when vertical travel exceeds 100 px and
								// horizontal travel is 100 px or less. For example, down at y=400
								// and up at y=550 is 150 px downward, so the list scrolls back one
								// item. The listener always returns false, so the WebView still
								// receives every touch.
								int action = ev.getAction();
								switch (action & MotionEvent.ACTION_MASK) {
								case MotionEvent.ACTION_DOWN:
									downX = ev.getX();
									downY = ev.getY();
									break;
								case MotionEvent.ACTION_POINTER_DOWN:
								case MotionEvent.ACTION_UP:
									break;
								default:
									return false;
								}
								float currentX = ev.getX(), currentY = ev.getY();
								float limit = 100;
								if (Math.abs(downX - currentX) > limit) {
									if (downX < currentX) {

									} else if (downX > currentX) {

									}
								} else if (Math.abs(downY - currentY) > limit) {
									if (downY < currentY) {
										mListView.smoothScrollByOffset(-1);
									} else if (downY > currentY) {
										mListView.smoothScrollByOffset(1);
									}
								}
								return false;
							}
						});
						// The bar shows until one of the load callbacks hides it, and the view is
						// cached before it is returned.
						progressBar.setVisibility(View.VISIBLE);
						iframeLayouts.put(url, view);
						return view;
					} else {
						return iframeLayouts.get(url);
					}
				}
			}
			break;
		// Sponsored ads use the standard teaser layout with the ad background, and read lowercase
		// title, subtitle, Image and caption keys. They always hide the stories spacer and record
		// that their group shows no show-more control.
		case CHILD_TYPE_SPONSORED_AD:
			holder.mStoriesSpacer.setVisibility(View.GONE);
			isMoreVisible = false;
			moreVisibleMap.put(String.valueOf(groupPosition), "false");
			holder.mStoriesSpacer.setVisibility(View.GONE);
			holder.mTeezer.setVisibility(View.VISIBLE);
			holder.mAdBg.setVisibility(View.VISIBLE);
			holder.mTitle.setHebText(item.getString("title"), "fonts/fbreformanarrowmedium.ttf");

			holder.mDesc.setHebText(item.getString("subtitle"), "fonts/AriVuRegularV2.ttf");
			String url = item.getString("Image");

			// GIFs load as animations with full disk caching; any other value, including null,
			// goes through a plain load.
			if (url != null && url.endsWith(".gif")) {
				Glide.with(mContext).asGif().load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.mImage);
			} else {
				Glide.with(FacebookSdk.getApplicationContext()).load(url).into(holder.mImage);
			}

			holder.mReadingTime.setVisibility(View.GONE);
			// Only the very first row of the list gets the separator, and only when a top banner
			// sits above it.
			if (groupPosition == 0 && childPosition == 0 && hasTopBanner) {
				holder.mUpperLine.setVisibility(View.VISIBLE);
			}

			if (item.getString("caption") != null) {
				String caption = item.getString("caption");
				holder.mCaption.setHebText(caption, "fonts/AriVuRegularV2.ttf");
				holder.mCaption.setVisibility(View.VISIBLE);
			} else {
				holder.mCaption.setVisibility(View.GONE);
			}
			break;
		case CHILD_TYPE_FEEDROLL:
			// Feedroll views live in the FeedrollHandler singleton, keyed by group and child
			// position. The first bind creates one and requests its ad; later binds resume its
			// video and return the same view.
			if(FeedrollHandler.getInstance(mContext).getFeedrollView(groupPosition, childPosition) == null){
				FeedrollView feedrollView = FeedrollHandler.getInstance(mContext).createFeedrollViewAndRequestAd(groupPosition, childPosition);
				this.convertView = feedrollView;
			}else{
				FeedrollView feedrollView = FeedrollHandler.getInstance(mContext).getFeedrollView(groupPosition, childPosition);
				feedrollView.resumeVideo();
				this.convertView = feedrollView;
			}
			break;

		case CHILD_TYPE_GENERIC:
			// The image width is the screen width less 10 dp on each side, and the height keeps
			// the bitmap's aspect ratio. Example: a 1080 px screen where 10 dp is 30 px gives 1020
			// px, and a 600 x 300 bitmap (ratio 2.0) is then 510 px tall.
			final ImageView teezerImageView = tmp.mImage;
			Glide.with(mContext).asBitmap().load(item.getString("Image")).into(new CustomTarget<Bitmap>() {

					@Override
					public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
						int marginDp = 10;
						int margin = Utils.convertDipToPixels(mContext, marginDp);
						int width = Utils.getScreenWidth(mContext) - (margin * 2);
						int height = (int) (width / ((float) bitmap.getWidth() / (float) bitmap.getHeight()));
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
						layoutParams.setMargins(margin,margin,margin,margin);
						teezerImageView.setLayoutParams(layoutParams);
						teezerImageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
			break;

        case CHILD_TYPE_LOBBY_FREE_TEXT:
            // With sLobbyFreeTextParams set, fonts and sizes come from it, and the one-argument
            // setTextSize uses sp. Without it, the light font is used and the layout's sizes stay.
            if(App.sLobbyFreeTextParams != null) {
                holder.mTitle.setHebText(item.getString("title"), App.sLobbyFreeTextParams.getTitleFontType());
                holder.mTitle.setTextSize(App.sLobbyFreeTextParams.getTitleSize());

                if (item.containsKey("subtitle")) {
                    holder.mDesc.setHebText(item.getString("subtitle"), App.sLobbyFreeTextParams.getSubtitleFontType());
                    holder.mDesc.setTextSize(App.sLobbyFreeTextParams.getSubtitleSize());
                    holder.mDesc.setVisibility(View.VISIBLE);
                }else{
                    holder.mDesc.setVisibility(View.GONE);
                }

                try {
                    // A color missing its leading # gets one, so "ff0000" and "#ff0000" are both
                    // accepted. A value Color.parseColor rejects is logged, and the colors already
                    // set stay in place.
                    if(item.containsKey("textColor")){
                        String textColor = item.getString("textColor");
                        if(!textColor.startsWith("#")){
                            textColor = "#" + textColor;
                        }
                        holder.mTitle.setTextColor(Color.parseColor(textColor));
                        holder.mDesc.setTextColor(Color.parseColor(textColor));
                    }

                }catch (Exception ex){
                    MakoLogger.error("ERROR", ex.getMessage());
                }

            }else{
                holder.mTitle.setHebText(item.getString("title"), "fonts/fbreformanarrowlight.ttf");

                if (item.containsKey("subtitle")) {
                    holder.mDesc.setHebText(item.getString("subtitle"), "fonts/fbreformanarrowlight.ttf");
                    holder.mDesc.setVisibility(View.VISIBLE);
                }else{
                    holder.mDesc.setVisibility(View.GONE);
                }
            }
            break;

		case CHILD_TYPE_SPONSORED_MONSTER_AD:
			// Height and Width must be Integers in dp, and the image's parent must be a
			// LinearLayout for this cast to hold.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mImage.getLayoutParams();
			params.height = Utils.convertDipToPixels(mContext, (Integer) item.get("Height"));
			params.width = Utils.convertDipToPixels(mContext, (Integer) item.get("Width"));
			holder.mImage.setLayoutParams(params);
			String url2 = item.getString("Image");
			if (url2 != null && url2.endsWith(".gif")) {
				Glide.with(mContext).asGif().load(url2).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.mImage);
			} else {
				Glide.with(FacebookSdk.getApplicationContext()).load(url2).into(holder.mImage);
			}
			break;
		}

		if (updateReadItem && ((item.containsKey("GUID") && item.getString("GUID") != null) ||
				(item.containsKey("id") && item.getString("id") != null))) {
			if (item.containsKey("GUID")) {
				updateReadItem(item.getString("GUID"), this.convertView, type);
			} else {
				updateReadItem(item.getString("id"), this.convertView, type);
			}
		}

		if (this.groupHeight != null) {
			this.groupHeight.size();
		}

		return this.convertView;
	}

	/**
	 * Uses the system display metrics rather than an activity's. Example: 10 dp at 480 dpi is 10 x
	 * 3 = 30 px. The result is rounded to a whole number but returned as a float.
	 */
	public static float convertDpToPixel(float dp) {
		Resources resources = Resources.getSystem();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return Math.round(px);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose items list is null counts as having no children.
		return mChannels.get(groupPosition).getItems() == null ? 0 : mChannels.get(groupPosition).getItems().size();
	}

	@Override
	public HPChannels getGroup(int groupPosition) {
		return mChannels.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mChannels.size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Headers are built in one of four ways: a prebuilt recommendation view, a footer row, an
		// empty placeholder, or the scrollable_ordering layout for named, scrollable, button-row
		// or image headers.
		View view = convertView;
		final HPChannels group = getGroup(groupPosition);
		final String name = group.getChannelName();

		// The prebuilt view stored under outbrainView is returned, and its recommendations are
		// loaded, whenever the list does not hand back that very view. When it does, the view is
		// returned untouched.
		if (group.getOutbrainInOrderingItem() != null) {
			if (convertView == null ||
					(convertView != null && convertView != (View)group.getOutbrainInOrderingItem().get("outbrainView"))) {
				view = (View)group.getOutbrainInOrderingItem().get("outbrainView");
				mContext.loadOutbrainRecommendationListInOrdering(group.getOutbrainInOrderingItem());
			}
		} else {
			// Footer groups are inflated fresh on every bind. An image footer takes priority and
			// hides the text; otherwise a non-empty footer text is shown.
			if (group.isFooter) {
				GroupViewHolder footerHolder = new GroupViewHolder();
				view = mInflater.inflate(R.layout.virtual_ordering_footer_view, null);
				footerHolder.mOutbrainFooterImage = view.findViewById(R.id.footer);
				footerHolder.mOutbrainFooterText = view.findViewById(R.id.footerText);
				if (group.getFooterImageUrl() != null && !group.getFooterImageUrl().isEmpty()) {
					footerHolder.mOutbrainFooterText.setVisibility(View.GONE);
					setGroupFooter(footerHolder.mOutbrainFooterImage, group, groupPosition);
				} else {
					footerHolder.mOutbrainFooterImage.setVisibility(View.GONE);
					if (group.getFooterText() != null && !group.getFooterText().isEmpty()) {
						footerHolder.mOutbrainFooterText.setVisibility(View.VISIBLE);
						footerHolder.mOutbrainFooterText.setHebText(group.getFooterText(), "fonts/fbreformanarrow_regularRg.ttf");
					}
				}
			} else if (	name.length() <= 0 &&
						!group.isScrollable() &&
						!group.isButtonRow() &&
						(group.getHeaderImageUrl() == null || group.getHeaderImageUrl().isEmpty())) {
				// A group with no name and no header image that is neither scrollable nor a button
				// row gets an empty View, giving it no visible header.
				view = new View(mContext);
			} else {

				try {

					GroupViewHolder holder = null;

					// With sticky headers enabled, a group named in stickyHeaderArray, or the
					// group just after a sticky one, always gets a freshly inflated header,
					// because setChannelHeader leaves those views untagged. Other headers reuse a
					// tagged view when one is at hand.
					String sticky = ConfigDataMakoMobile.getTagInGroup("defaults", "allowStickyHeader");
					if (sticky != null && sticky.equals("true")) {
						try {
							JSONArray jsonArray  = new JSONArray(ConfigDataMakoMobile.getTagInGroup("defaults", "stickyHeaderArray"));

							for (int i = 0; i < jsonArray.length(); i++) {
								if (jsonArray.getJSONObject(i).getString("guid").equals(group.getGuid()) ||
										this.stickyHeaderGroupPosition == groupPosition && this.stickyHeaderGroupPosition > 0) {
									holder = new GroupViewHolder();
									view = mInflater.inflate(R.layout.scrollable_ordering, null);
									setChannelHeader(holder,view, group, parent, groupPosition);
									guidIsInStickyHeaderViewList = true;
									break;
								}
								if (!guidIsInStickyHeaderViewList) {
									if (view != null && view.getTag() != null) {
										holder = (GroupViewHolder) view.getTag();
									} else {
										holder = new GroupViewHolder();
										view = mInflater.inflate(R.layout.scrollable_ordering, null);
										setChannelHeader(holder,view, group, parent, groupPosition);
									}
								}
								// Reset after each entry that did not match, so one group's sticky
								// result does not carry into the next comparison.
								guidIsInStickyHeaderViewList = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							MakoLogger.error("ERROR", e.getMessage());
						}

					} else {
						if (convertView != null && convertView.getTag() != null) {
							holder = (GroupViewHolder)convertView.getTag();
						} else {
							holder = new GroupViewHolder();
							view = mInflater.inflate(R.layout.scrollable_ordering, null);
							setChannelHeader(holder,view, group, parent, groupPosition);
						}
					}

					// Animated header: the first listed image is loaded, then a non-empty GIF URL
					// is requested into the same ImageView, so the later GIF request replaces the
					// still image. The original title may be drawn over it, either at the top or
					// near the bottom.
					if (group.getAnimatedHeaderData() != null) {
						AnimatedHeaderData animatedHeaderData = group.getAnimatedHeaderData();

						holder.mHeaderImage.setVisibility(View.GONE);
						holder.mHeader.setVisibility(View.INVISIBLE);
						holder.mTitleArrow.setVisibility(View.VISIBLE);

						// set margin
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.mHeaderImage
								.getLayoutParams();
						layoutParams.bottomMargin = Utils.convertDipToPixels(mContext, animatedHeaderData.getLocal_animation_images_margin_bottom());
						layoutParams.topMargin = Utils.convertDipToPixels(mContext, animatedHeaderData.getLocal_animation_images_margin_top());
						holder.mHeaderImage.setLayoutParams(layoutParams);

						String headerUrl = "";

						if (animatedHeaderData.getLocal_animation_image_urls() != null) {
							ArrayList<String> urls = animatedHeaderData.getLocal_animation_image_urls();

							if (urls != null && urls.size() > 0) {

								headerUrl = (String) urls.get(0);
								Glide.with(mContext).asBitmap().load(headerUrl).into(holder.mHeaderImage);
							}
						}

						String gifUrl;
						if ((gifUrl = animatedHeaderData.getLocal_animated_gif_url()) != null && gifUrl.length() > 0) {
							Glide.with(mContext).asGif().load(gifUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
									.into(holder.mHeaderImage);
						}

						holder.mHeaderImage.setVisibility(View.VISIBLE);
						if (animatedHeaderData.isLocal_show_original_header_text()) {
							holder.mHeader.setVisibility(View.VISIBLE);
							holder.mHeader.setBackgroundColor(Color.TRANSPARENT);
							if (animatedHeaderData.getLocal_original_header_vertical_position().equals("top")) {
								createSectionHeaderText(groupPosition, holder, name, 0, group);
							} else {
								// Example: an animation height of 80 gives a top offset of 80 - 27
								// = 53, passed on as dp. createSectionHeaderText keeps that offset
								// only for Hebrew names and uses -3 dp otherwise.
								final int headerTextSize = 27;
								int top = (animatedHeaderData.getLocal_animation_height() - headerTextSize);
								createSectionHeaderText(groupPosition, holder, name, top, group);
							}
						}
						mContext.setGroupClick(holder.mHeaderImage, groupPosition);
						footer_image = animatedHeaderData.getFooter_image();
						footer_image_height = animatedHeaderData.getLocal_footer_image_height();
					} else {

						holder.mTitleArrow.setVisibility(View.VISIBLE);

						// Plain image header, sized from the group's header height and margin in
						// dp, with GIFs loaded animated. A click swaps in the click image when one
						// is set, then opens the group's link.
						if (group.getHeaderImageUrl() != null && !group.getHeaderImageUrl().isEmpty()) {
							holder.mHeaderImage.setVisibility(View.VISIBLE);
							holder.mHeader.setVisibility(View.GONE);

							FrameLayout.LayoutParams headerImageParams = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									Utils.convertDipToPixels(mContext, group.getHeaderHeight()));
							int headerMargin = Utils.convertDipToPixels(mContext, group.getHeaderMargin());
							headerImageParams.setMargins(headerMargin, 0, headerMargin, 0);
							holder.mHeaderImage.setLayoutParams(headerImageParams);

							String headerUrl = group.getHeaderImageUrl();
							if (headerUrl != null && headerUrl.endsWith(".gif")) {
								Glide.with(mContext).asGif().load(headerUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
										.into(holder.mHeaderImage);
							} else {
								Glide.with(FacebookSdk.getApplicationContext()).load(headerUrl)
										.into(holder.mHeaderImage);
							}

							holder.mHeaderImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (group.getHeaderImageClickUrl() != null &&
											!group.getHeaderImageClickUrl().isEmpty()) {
										Glide.with(FacebookSdk.getApplicationContext())
												.load(group.getHeaderImageClickUrl())
												.into((ImageView) v);
									}
									mContext.openGroupLink(group, true);
								}
							});

						} else {
							holder.mHeaderImage.setVisibility(View.GONE);
							holder.mHeader.setVisibility(View.VISIBLE);
							createSectionHeaderText(groupPosition, holder, name, 0, group);
						}
					}

					// Background colors must be strings that Color.parseColor accepts. An invalid
					// one throws, and the catch below replaces the whole header with an empty
					// View.
					if (group.isScrollable() || group.isButtonRow()) {
						if (group.getBackgroundColor() != null && !group.getBackgroundColor().isEmpty()) {
							holder.mOrdering.setBackgroundColor(Color.parseColor(group.getBackgroundColor()));
						} else {
							holder.mOrdering.setBackgroundColor(Color.parseColor("#ffffff"));
						}

						// A footer image replaces the show-more control. Without one, show-more
						// appears only if the group has a GUID and isShowMoreOn.
						if (group.getFooterImageUrl() != null && !group.getFooterImageUrl().isEmpty()) {
							holder.mMore.setVisibility(View.GONE);
							setGroupFooter(holder.mFooterImage, group, groupPosition);
						} else {
							holder.mFooterImage.setVisibility(View.GONE);
							String guid = group.getGuid();
							if (guid == null || guid.length() == 0 || !group.isShowMoreOn()) {
								holder.mMore.setVisibility(View.GONE);
								isMoreVisible = false;
								moreVisibleMap.put(String.valueOf(groupPosition), "false");
							} else {
								setShowMoreText(holder.mMore, holder.mMoreText, group, groupPosition);
							}
						}

						// With a right image, the list area is laid out to its left; without one,
						// the list spans the full width.
						if (group.getRightImageUrl() != null) {
							holder.mRightImage.setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams rightImageParams = new RelativeLayout.LayoutParams(
									Utils.convertDipToPixels(mContext, group.getRightImageWidth()),
									ViewGroup.LayoutParams.WRAP_CONTENT);
							rightImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
							rightImageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							holder.mRightImage.setLayoutParams(rightImageParams);
							Glide.with(FacebookSdk.getApplicationContext()).load(group.getRightImageUrl())
									.into(holder.mRightImage);

							RelativeLayout.LayoutParams listHolderParams = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							listHolderParams.addRule(RelativeLayout.LEFT_OF, holder.mRightImage.getId());
							holder.mListHolder.setLayoutParams(listHolderParams);
						} else {
							RelativeLayout.LayoutParams listHolderParams = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							holder.mListHolder.setLayoutParams(listHolderParams);
							holder.mRightImage.setVisibility(View.GONE);
						}

						if (group.isButtonRow()) {
							holder.mButtonsView.setVisibility(View.VISIBLE);
							holder.virtualOrderingSlider.setVisibility(View.GONE);
							// The row height is the button height plus both margins, in dp; for
							// example 60 + 8 + 8 gives 76 dp. A new ButtonRowAdapter is built on
							// every bind, and tapping a button opens the matching item.
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									Utils.convertDipToPixels(mContext, group.getButtonRowHeight() +
											group.getButtonRowTopMargin() + group.getButtonRowBottomMargin()));
							holder.mButtonsView.setLayoutParams(params);
							holder.mButtonsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									mContext.launchArticleViewer(group, group.getItems().get(position));
								}
							});

							ButtonRowAdapter adapter = new ButtonRowAdapter(mContext, group.getItems(), group);
							holder.mButtonsView.setAdapter(adapter);

						} else {
							holder.virtualOrderingSlider.setVisibility(View.VISIBLE);
							holder.mButtonsView.setVisibility(View.GONE);
						}

					} else {
						holder.virtualOrderingSlider.setVisibility(View.GONE);
						holder.mButtonsView.setVisibility(View.GONE);
						holder.mFooterImage.setVisibility(View.GONE);
						holder.mMore.setVisibility(View.GONE);
						holder.mRightImage.setVisibility(View.GONE);
					}
				}catch (Exception ex){
					// Any exception while building the header, such as a bad color string, is
					// logged and turns the row into an empty View.
					ex.printStackTrace();
					view = new View(mContext);
					MakoLogger.error("ERROR", ex.getMessage());
				}
			}
		}
		return view;
	}

	private String footer_image;
	private int footer_image_height;

	/**
	 * Holds the views of whichever child layout was inflated. Fields that layout lacks stay null,
	 * so each branch of getChildView only touches the fields its own layout fills.
	 */
	private class ChildViewHolder {
		View mTeezer;
		CustomTextView mTitle;
		CustomTextView mDesc;
		CustomTextView mMoreText;
		CustomTextView mCaption;
		ImageView mImage;
		FrameLayout mImageContainer;
		ImageView outbrain_rec_disclosure_image_view;
		ImageView mVisitedArticleImage;
		CustomTextView mReadingTime;
		View mShareBtns;
		View mUpperLine;
		View mAdBg;
		View mMore;
		LinearLayout mStoriesSpacer;
		View mReadingTimeContainer;
		View mRedFlah;
		CustomTextView mRedFlahText;
		CustomTextView mAdvertisingMessage;

		ImageView icon;
		LinearLayout footerContainer;
		ImageView footer;
		LinearLayout flahContainer;
		CustomTextView flah;

		LinearLayout recipeDetailsContainer;
		CustomTextView writer;
		CustomTextView totalCookingTime;
		CustomTextView totalCookingTimeTitle;
		CustomTextView difficultyLevel;
		CustomTextView difficultyLevelTitle;
		ImageView favoriteBtn;
		LinearLayout removeFavoriteSelectionContainer;
		CustomTextView removeFavoriteSelectionText;

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Group position of the child bound most recently.
	 */
	public int getVisibleGroupPos() {
		return currentVisibleGroupPos;
	}

	/**
	 * Pauses the video ad surface stored in the view's hp_video_ad_surface tag, only when one is
	 * present and has already started.
	 */
	public void pauseVideoAD(View v) {

		VideoAdSurface vas = (VideoAdSurface) v.getTag(R.string.hp_video_ad_surface);
		if (vas != null && vas.isVideoStarted()) {
			vas.pauseVideo();
		}
	}

	/**
	 * Resets the image's alpha and color filter first, so a recycled row never keeps the visited
	 * look of the item it showed before.
	 */
	public void updateReadItem(String guid, View view, final int childType) {
		final ChildViewHolder holder = (ChildViewHolder) view.getTag();
		if (holder != null) {
			if (holder.mImage != null) {
				holder.mImage.setAlpha(1.0f);
				holder.mImage.clearColorFilter();
			}
			// Visited marking applies only when read teasers are active and the GUID is in the
			// read list. Generic items are left unmarked unless sVisitedArticleParams enables
			// them; for all other types sVisitedArticleParams must be set.
			if (ArticlesHandler.isReadTeezerActive() && ArticlesHandler.isArticleInReadList(guid)) {
				if (childType == CHILD_TYPE_GENERIC &&
						(App.sVisitedArticleParams == null || !App.sVisitedArticleParams.isEnableGenericPic())) {
					if (holder.mVisitedArticleImage != null) {
						holder.mVisitedArticleImage.setVisibility(View.GONE);
					}
					if (holder.mImage != null) {
						holder.mImage.setAlpha(1.0f);
						holder.mImage.clearColorFilter();
					}
					return;
				}
				// Gray-scale mode only recolors the image. The other mode overlays a marker image
				// at the configured corner or centre and dims the teaser to the configured alpha.
				if (App.sVisitedArticleParams.getMode() == VisitedArticleParams.Mode.GRAY_SCALE) {
					Utils.convertColorImageToGrayScale(holder.mImage);
				} else {
					holder.mVisitedArticleImage.setVisibility(View.VISIBLE);
					holder.mImage.setAlpha(App.sVisitedArticleParams.getImageAlpah());
					final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.mVisitedArticleImage.getLayoutParams();
					switch (App.sVisitedArticleParams.getPosition()) {
						case TOP_LEFT:
							params.gravity = Gravity.TOP | Gravity.LEFT;
							break;
						case TOP_RIGHT:
							params.gravity = Gravity.TOP | Gravity.RIGHT;
							break;
						case BOTTOM_LEFT:
							params.gravity = Gravity.BOTTOM | Gravity.LEFT;
							break;
						case BOTTOM_RIGHT:
							params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
							break;
						case CENTER:
							params.gravity = Gravity.CENTER;
							break;
						default:
							break;
					}
					Utils.getImageAsync(App.sVisitedArticleParams.getImageUrl(), mContext, false, new AsyncHTTPImageResponseHandler() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							if (bitmap != null) {
								// Marker size depends on the row type: big and generic rows use
								// the big sizes, normal rows the small ones, and any other type
								// gets zero.
								int width = 0;
								int height;
								if (childType == CHILD_TYPE_BIG || childType == CHILD_TYPE_GENERIC) {
									width = App.sVisitedArticleParams.getBigItemWidth();
									height = App.sVisitedArticleParams.getBigItemHeight();
								} else if (childType == CHILD_TYPE_NORMAL) {
									width = App.sVisitedArticleParams.getSmallItemWidth();
									height = App.sVisitedArticleParams.getSmallItemHeight();
								} else {
									height = 0;
								}
								int widthPx = Utils.convertDipToPixels(mContext, width);
								int heightPx = Utils.convertDipToPixels(mContext, height);
								BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
								params.width = widthPx;
								params.height = heightPx;
								holder.mVisitedArticleImage.setImageDrawable(bitmapDrawable);
								holder.mVisitedArticleImage.setLayoutParams(params);
							} else {
								onFailure("");
							}
						}

						@Override
						public void onFailure(String message) {
							// A failed or null download falls back to the bundled
							// visited_article_image drawable.
							Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.visited_article_image);
							holder.mVisitedArticleImage.setImageDrawable(drawable);
						}
					});
				}
			} else {
				if (holder.mVisitedArticleImage != null) {
					holder.mVisitedArticleImage.setVisibility(View.GONE);
				}
				if (holder.mImage != null) {
					holder.mImage.setAlpha(1.0f);
					holder.mImage.clearColorFilter();
				}
			}
		}
	}

	/**
	 * Both indices are checked before removing, so out-of-range positions are ignored. Both
	 * invalidation and change are then signalled to the list.
	 */
	public void removeItem(int groupPosition, int childPosition) {
		if (mChannels.size() > groupPosition && mChannels.get(groupPosition).getItems().size() > childPosition) {
			getGroup(groupPosition).getItems().remove(childPosition);
			notifyDataSetInvalidated();
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the group's existing list in place rather than replacing it.
	 */
	public void removeAllItemsFromGroup(int groupPosition) {
		HPChannels group = getGroup(groupPosition);
		if (group != null && group.getItems() != null) {
			group.getItems().clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the group's list with the given one. The list object itself is kept, not a copy.
	 */
	public void updateItems(int groupPosition, ArrayList<XmlHashtable> items) {
		HPChannels group = getGroup(groupPosition);
		if (group != null) {
			group.setItems(items);
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the first fallback key, in list order, whose value is longer than 5 characters, or
	 * else the Image value. Example: with keys [A, B], where A holds "x.jpg" (5 characters) and B
	 * a full URL, B's value is returned.
	 */
	private String getImageUrl(boolean isBig, XmlHashtable item) {
		ArrayList<String> fallbackImages;
		if (isBig) {
			fallbackImages = App.bigTeazerFallbackImages;
		} else {
			fallbackImages = App.smallTeazerFallbackImages;
		}
		if (fallbackImages != null) {
			for (int i = 0; i < fallbackImages.size(); i++) {
				String key = fallbackImages.get(i);
				if (item.containsKey(key) && item.getString(key) != null && item.getString(key).length() > 5) {
					return item.getString(key);
				}
			}
		}
		return item.getString("Image");
	}

	/**
	 * Header views found by setChannelHeader. groupHeight is the parent list's height at the
	 * moment the header was built.
	 */
	public class GroupViewHolder {
		FrameLayout mHeaderWrapper;
		public ImageView mHeaderImage;
		VirtualOrderingSlider virtualOrderingSlider;
		ImageView mFooterImage;
		public View mClickable;
		View mTitleArrow;
		CustomTextView mTitle;
		View mHeader;
		View mOrdering;
		View mMore;
		CustomTextView mMoreText;
		HorizontalListView mButtonsView;
		ImageView mOutbrainFooterImage;
		CustomTextView mOutbrainFooterText;
		ImageView mRightImage;
		View mListHolder;
		OBTextView mOutbrainViewAbility;
		public int groupHeight;
	}


	@SuppressWarnings("unchecked")
	@Override
	public XmlHashtable getChild(int groupPosition, int childPosition) {
		HPChannels group = getGroup(groupPosition);
		XmlHashtable item = group.getItems().get(childPosition);
		// For an item with a Variants list, the first container's Variant list is used. The chosen
		// variant's non-empty values overwrite only keys the item already holds, so a variant can
		// change values but never add keys. The stored item itself is changed, so the merge
		// remains after this call.
		ArrayList<XmlHashtable> variantsList = (ArrayList<XmlHashtable>) item.get("Variants");
		if (variantsList != null && variantsList.size() > 0) {
			XmlHashtable variantsContainer = variantsList.get(0);
			ArrayList<XmlHashtable> variants = (ArrayList<XmlHashtable>) variantsContainer.get("Variant");

			if (variants != null) {
				XmlHashtable selectedVariant = selectVariant(variants, item.getString("URL"));
				if (selectedVariant != null) {
					for (String key : selectedVariant.keySet()) {
						if (selectedVariant.get(key) != null) {
							Object value = selectedVariant.get(key);
							if (value != null && value.toString().length() > 0) {
								if (item.get(key) != null) {
									item.put(key, selectedVariant.get(key));
								}
							}
						}
					}
				}
			}
		}
		return item;
	}

	/**
	 * The item's URL is the key in the variant_selection preferences. A variant with
	 * mobileappStatus "1" always wins and clears any stored choice; otherwise a stored Variant_id
	 * is reused; otherwise a random one is picked and saved. A null URL yields no variant.
	 */
	private XmlHashtable selectVariant(ArrayList<XmlHashtable> variants, String articleId) {

		SharedPreferences prefs = mContext.getSharedPreferences("variant_selection", 0);

		if (articleId != null) {
			String selectedVariant = prefs.getString(articleId, "");
			for (XmlHashtable variant : variants) {
				String status = variant.getString("mobileappStatus");
				if (status != null && status.equals("1")) {
					if (selectedVariant.length() > 0) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove(articleId);
						editor.apply();
					}
					return variant;

				}
			}

			if (selectedVariant.length() > 0) {
				for (XmlHashtable variant : variants) {
					if (variant.getString("Variant_id").equals(selectedVariant)) {
						return variant;
					}
				}
			}

			// pick a random variant and remember it for this article
			Random ran = new Random();
			// Example: three variants, none active and none stored, so nextInt(3) picks index 0, 1
			// or 2 and its Variant_id is saved, and the same article shows the same variant later.
			// The list must not be empty, since nextInt rejects a bound of 0.
			int x = ran.nextInt(variants.size());
			XmlHashtable selected = variants.get(x);
			String variantId = selected.getString("Variant_id");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(articleId, variantId);
			editor.apply();
			return selected;
		} else
			return null;
	}

	private HashMap<String, BitmapDrawable> animationImageCache;

	private void playAnimationOnImageView(final ArrayList<String> image_urls, final ImageView animImageView, final double frameDuration) {

		animationImageCache = new HashMap<String, BitmapDrawable>();

		for (int i = 0; i < image_urls.size(); i++) {

			final String imageUrl = image_urls.get(i);

			Utils.getImageAsync(imageUrl, mContext, true, new AsyncHTTPImageResponseHandler(){
				@Override
				public void onSuccess(Bitmap bitmap) {
					BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), bitmap);
					animationImageCache.put(imageUrl, bd);
					startAnimationIfAllFilesLoaded(image_urls, animImageView, frameDuration);
				}

				@Override
				public void onFailure(String error) {
					image_urls.remove(imageUrl);
					startAnimationIfAllFilesLoaded(image_urls, animImageView, frameDuration);
				}
			} );
		}
	}

	private void startAnimationIfAllFilesLoaded(ArrayList<String> image_urls, ImageView animImageView,
			double frameDuration) {

		if (animationImageCache.size() == image_urls.size()) {
			final AnimationDrawable frameAnimation = new AnimationDrawable();
			frameAnimation.setOneShot(false);

			for (int i = 0; i < image_urls.size(); i++) {
				String imageUrl = image_urls.get(i);
				if (animationImageCache.get(imageUrl) != null) {
					if (i == image_urls.size() - 1) {
						// show last frame for 2 seconds
						frameAnimation.addFrame(animationImageCache.get(imageUrl), (2000));
					} else {
						frameAnimation.addFrame(animationImageCache.get(imageUrl), (int) (frameDuration));
					}
				}
			}

			// Set the animation drawable on your View
			animImageView.setImageDrawable(frameAnimation);
			animImageView.post(new Runnable() {
				@Override
				public void run() {
					frameAnimation.start();
				}
			});

		}
	}

	/**
	 * Finds every header view and records the parent's height. It registers the viewability text
	 * view for recommendation groups, and wires the slider for scrollable groups.
	 */
	private void setChannelHeader(final GroupViewHolder holder, View view, final HPChannels group, ViewGroup parent, int groupPos) {

		holder.mOrdering = view.findViewById(R.id.ordering);
		holder.mHeaderImage = view.findViewById(R.id.header);
		holder.mHeaderWrapper = view.findViewById(R.id.header_wrapper);
		holder.virtualOrderingSlider = view.findViewById(R.id.virtualSlider);
		holder.mFooterImage = view.findViewById(R.id.footer);
		holder.mTitle = view.findViewById(R.id.title);
		holder.mTitleArrow = view.findViewById(R.id.title_arrow);
		holder.mHeader = view.findViewById(R.id.channel_header);
		holder.mClickable = view.findViewById(R.id.clickable_header);
		holder.mMore = view.findViewById(R.id.more);
		holder.mMoreText = view.findViewById(R.id.more_text);
		holder.mButtonsView = view.findViewById(R.id.buttonsView);
		holder.mRightImage = view.findViewById(R.id.rightImage);
		holder.mListHolder = view.findViewById(R.id.listHolder);
		holder.mOutbrainViewAbility = view.findViewById(R.id.outbrain_viewability);
		holder.groupHeight = parent.getHeight();

		if (group.isOutbrain()) {
			mContext.registerOBTextView(holder.mOutbrainViewAbility, group.getOutbrainWidgetID(), group.getOutbrainRequestUrl());
		}

		if (group.isScrollable()) {
			// Slider taps in recommendation groups report the item's OBRecommendation when it has
			// one. Taps in other groups open the article viewer.
			holder.virtualOrderingSlider.initSlider(group.getItems(), new VirtualOrderingSlider.VirtualOrderingListener() {

				@Override
				public void onItemClicked(int itemIndex) {
					if (group.isOutbrain()) {
						XmlHashtable ht = group.getItems().get(itemIndex);
						OBRecommendation recommndation = (OBRecommendation) ht.get("OBRecommendation");
						if (recommndation != null){
							mContext.onOutbrainRecommendationClicked(recommndation);
						}
					} else {
						mContext.launchArticleViewer(group, group.getItems().get(itemIndex));
					}
				}
			});
		}

		String sticky = ConfigDataMakoMobile.getTagInGroup("defaults", "allowStickyHeader");

		if (sticky != null && sticky.equals("true")) {

			try {

				JSONArray jsonArray = new JSONArray(ConfigDataMakoMobile.getTagInGroup("defaults", "stickyHeaderArray"));

				for (int i = 0; i < jsonArray.length(); i++) {
					final String groupGuid = jsonArray.getJSONObject(i).getString("guid");

					// At the position just after the last sticky group, any entry under this
					// header's own GUID is removed, and this holder is stored under the sticky
					// group's GUID as its end marker.
					if (this.stickyHeaderGroupPosition == groupPos && this.stickyHeaderGroupPosition > 0) {

						if (stickyHeaderViewEndList.containsKey(group.getGuid())) {
							stickyHeaderViewEndList.remove(group.getGuid());
						}
						stickyHeaderViewEndList.put(stickyHeaderGuid, holder);
					}

					// A sticky group's holder is stored by GUID and the next position is
					// remembered as its end. The view is left untagged, so it is never reused as a
					// recycled header.
					if (groupGuid.equals(group.getGuid())) {

						if (stickyHeaderViewList.containsKey(group.getGuid())) {
							stickyHeaderViewList.remove(group.getGuid());
						}
						stickyHeaderViewList.put(group.getGuid(), holder);
						stickyHeaderGroupPosition = groupPos + 1;
						stickyHeaderGuid = group.getGuid();
						guidIsInStickyHeaderViewList = true;
						break;
					}
				}
				if (!guidIsInStickyHeaderViewList) {
					view.setTag(holder);
				}
				guidIsInStickyHeaderViewList = false;

			} catch (JSONException e) {
				e.printStackTrace();
				MakoLogger.error("ERROR", e.getMessage());
			}
		} else {
			// Without sticky headers every header is tagged, so the list can reuse it.
			view.setTag(holder);
		}
	}

	/**
	 * Footer size and margins are in dp. A click swaps in the click image when one is set, then
	 * tells the activity which group's footer was clicked.
	 */
	private void setGroupFooter(final ImageView footerImage, final HPChannels group, final int groupPosition) {
		footerImage.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				Utils.convertDipToPixels(mContext, group.getFooterHeight()));

		int margin = Utils.convertDipToPixels(mContext, group.getFooterMargin());
		params.setMargins(
				margin,
				Utils.convertDipToPixels(mContext, group.getTopFooterMargin()),
				margin,
				Utils.convertDipToPixels(mContext, group.getBottomFooterMargin()));
		footerImage.setLayoutParams(params);
		Glide.with(FacebookSdk.getApplicationContext()).load(group.getFooterImageUrl()).into(footerImage);
		footerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (group.getFooterImageClickUrl() != null &&
						!group.getFooterImageClickUrl().isEmpty()) {
					Glide.with(FacebookSdk.getApplicationContext())
							.load(group.getFooterImageClickUrl())
							.into((ImageView) v);
				}
				mContext.footerImageClicked(groupPosition);
			}
		});
	}

	/**
	 * Shows the more control, with the group's name after a fixed Hebrew prefix and a hyphen
	 * before names without Hebrew characters, and makes the control open the group.
	 */
	private void setShowMoreText(final View show_more_view, final CustomTextView more_text, final HPChannels group, int groupPosition) {

		show_more_view.setVisibility(View.VISIBLE);
		int moreInd = groupPosition;

		if (Utils.hasHebChars(group.getChannelName())) {
			more_text.setHebText("עוד ב" + group.getChannelName(), "fonts/fbreformanarrow_regularRg.ttf");
		} else {
			more_text.setHebText("עוד ב-" + group.getChannelName(), "fonts/fbreformanarrow_regularRg.ttf");
		}

		mContext.setGroupClick(show_more_view, moreInd);
	}

	/**
	 * Hebrew names are drawn at 27 sp with the given top margin; other names at 23 sp with a fixed
	 * -3 dp top margin. A 10 dp right margin always applies, and the clickable area opens the
	 * group.
	 */
	private void createSectionHeaderText(int groupPosition, GroupViewHolder holder, String name, int margin, final HPChannels group) {

		int top = margin;
		boolean isHeb = Utils.hasHebChars(name);
		if (isHeb) {
			holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
		} else {
			top = -3;
			holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		}

		top = Utils.convertDipToPixels(mContext, top);
		int right = Utils.convertDipToPixels(mContext, 10);

		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		titleLayoutParams.setMargins(0, top, right, 0);

		holder.mTitle.setLayoutParams(titleLayoutParams);

		holder.mTitle.setHebText(name, "fonts/fbreformanarrow_boldbold.ttf", "fonts/fbreformanarrow_boldbold.ttf");
		mContext.setGroupClick(holder.mClickable, groupPosition);
	}

	private void setStickyHeaderArray(String name, View view) {

		String sticky = ConfigDataMakoMobile.getTagInGroup("defaults", "allowStickyHeader");

		if (sticky != null && sticky.equals("true")) {

			try {

				JSONArray jsonArray = new JSONArray(ConfigDataMakoMobile.getTagInGroup("defaults", "stickyHeaderArray"));

				for (int i = 0; i < jsonArray.length(); i++) {

					final String currentGroupName = jsonArray.getJSONObject(i).getString("name");
					final boolean id = currentGroupName.equals(name);
					if (id) {
						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				MakoLogger.error("ERROR", e.getMessage());
			}
		}
	}

	public void removeMidFeedrollsFromList()
	{
	}

	/**
	 * Placement rules: "lobby_bottom", or show_outbrain_in_bottom_line equal to "true", appends
	 * the group; "lobby_top" puts it first. Otherwise it goes right after the first channel whose
	 * GUID matches attachedToVcmId or whose name matches attachedToName. Returns the new position,
	 * or 0 when the group is placed first or when nothing matched and it was not added.
	 */
	public int addGroup(HPChannels group, JSONObject jObject) throws JSONException {

		int groupPosition = 0;

		if (jObject.optString("attachedToVcmId").equals("lobby_bottom")
			|| (!jObject.isNull("show_outbrain_in_bottom_line")
			&& jObject.getString("show_outbrain_in_bottom_line").equals("true"))) {
			groupPosition = getGroupCount();
			mChannels.add(group);
		} else if (jObject.optString("attachedToVcmId").equals("lobby_top")) {
			mChannels.add(0, group);
		} else {
			String recommendations_teaser_vcm_id = jObject.optString("attachedToVcmId");
			String recommendations_teaser_name = jObject.optString("attachedToName");
			// Example: with channels [A, B, C] and attachedToVcmId equal to B's GUID, the group is
			// inserted at index 2. The loop breaks right after adding, because continuing to
			// iterate a list changed during a for-each would throw
			// ConcurrentModificationException.
			for (HPChannels channelInCahnnels : mChannels) {
				if (channelInCahnnels.getGuid() != null && recommendations_teaser_vcm_id.length() > 0) {
					if (recommendations_teaser_vcm_id.equals(channelInCahnnels.getGuid())) {
						groupPosition = mChannels.indexOf(channelInCahnnels) + 1;
						mChannels.add(groupPosition, group);
						break;
					}
				}

				if (channelInCahnnels.getChannelName() != null && recommendations_teaser_name.length() > 0) {
					if (recommendations_teaser_name.equals(channelInCahnnels.getChannelName())) {
						groupPosition = mChannels.indexOf(channelInCahnnels) + 1;
						mChannels.add(groupPosition, group);
						break;
					}
				}

			}
		}
		notifyDataSetChanged();
		return groupPosition;
	}

	/**
	 * Inserts at any position from 0 to the current count, without notifying the list. Other
	 * positions are ignored.
	 */
	public void addGroup(HPChannels group, int pos) {
		if (pos >= 0 && getGroupCount() >= pos)
			mChannels.add(pos, group);
	}

	/**
	 * Banner items need non-empty Width and Height, since getChildView parses them. child_position
	 * and group_position must be Integers. Scrollable and button-row groups refuse items and
	 * return false, while a group position past the end adds nothing yet returns true.
	 */
	public boolean addItemsToList(XmlHashtable xml) {
		boolean ok = true;
		if (xml.containsKey("banner_ad")) {
			String width = xml.getString("Width");
			String height = xml.getString("Height");
			if (width == null || width.length() == 0 || height == null || height.length() == 0) {
				ok = false;
			}
		}
		if (ok) {
			int childPos = (Integer) xml.get("child_position");
			int groupPos = (Integer) xml.get("group_position");

			if (groupPos < getGroupCount()) {
				HPChannels group = getGroup(groupPos);
				if(group.isScrollable() || group.isButtonRow()){
					return false;
				}
			// Example: in a group of 4 items, position 9 appends at index 4 and position 2 inserts
			// at index 2. In an empty group only position 0 is inserted; position 3 adds nothing
			// and still returns true.
			if (childPos > getChildrenCount(groupPos) && getChildrenCount(groupPos) > 0) {
				ArrayList<XmlHashtable> items = getGroup(groupPos).getItems();
				items.add(items.size(), xml);
				notifyDataSetChanged();
			} else if (childPos <= getChildrenCount(groupPos) || getChildrenCount(groupPos) == 0) {
				ArrayList<XmlHashtable> items = getGroup(groupPos).getItems();
				if (childPos <= items.size()) {
					items.add(childPos, xml);
					notifyDataSetChanged();
				}
			}
			}
		}
		return ok;
	}

}
