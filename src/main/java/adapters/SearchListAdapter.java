/*
 * Turns a list of XmlHashtable items into rows for the search screen, in three layouts chosen per
 * item by getItemViewType from which marker key the item contains. getView dispatches to one
 * builder per layout, and each builder reuses recycled rows through its own holder stored as the
 * tag. The constructor and addItems run Utils.formatDate on every item's "PubDate" before rows are
 * built. Share buttons on regular result rows are filled by the owning SearchActivity. Lobby
 * free-text rows take fonts and sizes from App.sLobbyFreeTextParams when it is set.
 */
package adapters;

import activities.SearchActivity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.App;
import base.MakoLogger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.jalnovan.foodApp.R;

import java.util.ArrayList;

import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import widgets.CustomTextView;

public class SearchListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Held by reference, so addItems also grows the caller's list; the constructor iterates it, so
	 * it must not be null.
	 */
	private ArrayList<XmlHashtable> mItems;

	private SearchActivity mActivity;

	/**
	 * Marker keys: only their presence in an item is checked, never their value.
	 */
	public static final String KEY_SEARCH_APP_LIST = "search_app_list";
	public static final String KEY_LOBBY_FREE_TEXT = "lobby_free_text";

	/**
	 * These values must stay in 0..2 to match getViewTypeCount, because the list view uses them as
	 * indexes of its recycle pools.
	 */
	public static final int CHILD_TYPE_SEARCH_APP = 0;
	public static final int CHILD_TYPE_SEARCH_LIST = 1;
	public static final int CHILD_TYPE_LOBBY_FREE_TEXT = 2;

	public SearchListAdapter(SearchActivity activity, ArrayList<XmlHashtable> items) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(activity);

		mItems = items;

		mActivity = activity;

		// Dates are formatted once here, so later binds read the already formatted "PubDate".
		for (XmlHashtable item : items) {

			Utils.formatDate(item, "PubDate");
		}

	}

	/**
	 * Make a view to hold each row.
	 *
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		XmlHashtable topics = mItems.get(position);
		// The list view passes only a convertView of the same type back, so each builder can cast
		// the tag to its own holder class.
		int listType = getItemViewType(position);
		switch (listType) {
		case CHILD_TYPE_SEARCH_LIST:
			convertView = itemSearchList(convertView, topics);

			break;

		case CHILD_TYPE_SEARCH_APP:
			convertView = itemSearchApp(convertView, topics);

			break;

		case CHILD_TYPE_LOBBY_FREE_TEXT:
			convertView = itemLobbyFreeText(convertView, topics);
			break;

		// Unreachable, because getItemViewType returns only the three constants above.
		default:
			break;
		}

		return convertView;

	}

	/**
	 * Builds a free-text row: the title, plus a subtitle only when the item has one.
	 */
	private View itemLobbyFreeText(View row, XmlHashtable topics) {
		ViewHolder holder;
		if (row == null) {
			holder = new ViewHolder();
			row = mInflater.inflate(R.layout.teezer_free_text, null);
			holder.title = (CustomTextView) row.findViewById(R.id.lobbyTitle);
			holder.desc = (CustomTextView) row.findViewById(R.id.lobbySubtitle);
			// The layout's default title colors are saved at inflate time so a recycled row that
			// had a custom "textColor" can be reset.
			holder.defaultTitleColors = holder.title.getTextColors();
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		if (App.sLobbyFreeTextParams != null) {
			holder.title.setHebText(topics.getString("title"), App.sLobbyFreeTextParams.getTitleFontType());
			holder.title.setTextSize(App.sLobbyFreeTextParams.getTitleSize());
			// Without a "subtitle" key the subtitle view is hidden, so a reused row shows no stale
			// text.
			if (topics.containsKey("subtitle")) {
				holder.desc.setVisibility(View.VISIBLE);
				holder.desc.setHebText(topics.getString("subtitle"), App.sLobbyFreeTextParams.getSubtitleFontType());
				holder.desc.setTextSize(App.sLobbyFreeTextParams.getSubtitleSize());
			} else
				holder.desc.setVisibility(View.GONE);
			
			// Color.parseColor throws on an unparseable string; the error is only logged, so the
			// title keeps whatever color the row last had.
			try{
				if (topics.containsKey("textColor")){
					holder.title.setTextColor(Color.parseColor(topics.getString("textColor")));
					holder.title.setTextColor(Color.parseColor(topics.getString("textColor")));
				} else {
					holder.title.setTextColor(holder.defaultTitleColors);
				}
			}
			catch (Exception e) {
				MakoLogger.error("ERROR", e.getMessage());
			}
			
		} else {
			// Without the params object, the title size and color are not changed here, only the
			// text and a fixed font.
			holder.title.setHebText(topics.getString("title"), "fonts/fbreformanarrowlight.ttf");
			if (topics.containsKey("subtitle")) {
				holder.desc.setVisibility(View.VISIBLE);
				holder.desc.setHebText(topics.getString("subtitle"), "fonts/fbreformanarrowlight.ttf");
			} else
				holder.desc.setVisibility(View.GONE);
		}
		return row;
	}

	/**
	 * Builds a regular result row: title, recipe details or reading time, author, share buttons
	 * and image.
	 */
	private View itemSearchList(View row, XmlHashtable topics) {
		ViewHolder holder;
		if (row == null) {

			row = mInflater.inflate(R.layout.teezer, null);
			holder = new ViewHolder();
			holder.title = (CustomTextView) row.findViewById(com.facebook.R.id.title);
			holder.desc = (CustomTextView) row.findViewById(R.id.desc);
			holder.image = (ImageView) row.findViewById(com.facebook.R.id.image);

			holder.mShareBtns = row.findViewById(R.id.share_btns);
			holder.mReadingTime = row.findViewById(R.id.reading_time);
			holder.mReadingTimeContainer = row.findViewById(R.id.reading_time_container);
			holder.recipeDetailsContainer = (LinearLayout) row.findViewById(R.id.recipeDetailsContainer);
			holder.writer = row.findViewById(R.id.writer);
			holder.totalCookingTime = row.findViewById(R.id.totalCookingTime);
			holder.totalCookingTimeTitle = row.findViewById(R.id.totalCookingTimeTitle);
			holder.difficultyLevelTitle = row.findViewById(R.id.difficultyLevelTitle);
			holder.difficultyLevel = row.findViewById(R.id.difficultyLevel);


			holder.favoriteBtn = row.findViewById(R.id.favoriteBtn);
			holder.removeFavoriteSelectionContainer = (LinearLayout) row.findViewById(R.id.undoRemoveBtn);
			holder.removeFavoriteSelectionText = row.findViewById(R.id.undoRemoveText);

			FrameLayout.LayoutParams layoutParams;
			// The image is 0.4375 of the screen width with a 1.3125 width-to-height ratio. For
			// example, a 1080 px screen gives 472 px wide and 359 px high. It is computed only
			// when the row is inflated.
			int imageWidth = ((int) (Utils.getScreenWidth(mActivity) *0.4375));

			layoutParams = new FrameLayout.LayoutParams(imageWidth, (int) (imageWidth / 1.3125));
			holder.image.setLayoutParams(layoutParams);
			// The XHigh check comes first, so the XXHigh sizes apply only when it fails; on other
			// densities the layout's own text sizes stay.
			if (Utils.isDensityXHigh(mActivity)) {
				holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			} else if (Utils.isDensityXXHigh(mActivity)) {
				holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		holder.title.setHebText(topics.getString("title"), "fonts/fbreformanarrow_regularRg.ttf");

		// The favorite button is hidden on every result row.
		holder.favoriteBtn.setVisibility(View.GONE);

		// Recipe details need both "difficulty" and "totalCookingTime"; with either one missing
		// the reading-time container is shown instead.
		if(topics.containsKey("difficulty") && topics.containsKey("totalCookingTime")){
			holder.recipeDetailsContainer.setVisibility(View.VISIBLE);
			holder.mReadingTimeContainer.setVisibility(View.GONE);
			holder.difficultyLevelTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
			holder.totalCookingTimeTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
			holder.difficultyLevel.setHebText(topics.getString("difficulty"), "fonts/fbreformanarrow_regularRg.ttf");
			holder.totalCookingTime.setHebText(topics.getString("totalCookingTime"), "fonts/fbreformanarrow_regularRg.ttf");
		}
		else{
			holder.recipeDetailsContainer.setVisibility(View.GONE);
			holder.mReadingTimeContainer.setVisibility(View.VISIBLE);
		}

		// The description is always hidden in this row type, even though inflate may have resized
		// it.
		holder.desc.setVisibility(View.GONE);
		// An author of "none" is treated the same as a missing author.
		if (topics.containsKey("author") && !topics.getString("author").equals("none")) {

			holder.writer.setVisibility(View.VISIBLE);
			holder.writer.setHebText(topics.getString("author"), "fonts/fbreformanarrow_regularRg.ttf");
		}
		else{
			holder.writer.setVisibility(View.GONE);
		}
		holder.mShareBtns.setVisibility(View.VISIBLE);
		// The activity fills the share buttons from this item's data.
		mActivity.setShareButtons(holder.mShareBtns, topics);

		// The URL is taken from "image/@src" if present, else from "image", and then from "Image"
		// if still null. When all of these are null, the placeholder drawable is shown.
		String imageUrl;
		if (topics.containsKey("image/@src"))
			imageUrl = topics.getString("image/@src");
		else
			imageUrl = topics.getString("image");

		if (imageUrl == null)
			imageUrl = topics.getString("Image");

		if (imageUrl != null) {
			// GIF URLs load as animated GIFs through the activity context, caching both source and
			// decoded data on disk; other URLs use the application context.
			if (imageUrl.endsWith(".gif")) {

				Glide.with(mActivity)
						.asGif()
						.load(imageUrl)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(holder.image);
			} else {

				Glide.with( FacebookSdk.getApplicationContext())
						.load(imageUrl)
						.into(holder.image);
			}

		} else
			holder.image.setImageResource(R.drawable.placeholder_teezer);
		return row;
	}

	/**
	 * Builds an app row with only a description and an image, taken from "description" and
	 * "image-url".
	 */
	private View itemSearchApp(View row, XmlHashtable topics) {
		SearchAppHolder holder;
		if (row == null) {
			row = mInflater.inflate(R.layout.search_app_list_item, null);
			holder = new SearchAppHolder();
			holder.appDesc = (CustomTextView) row.findViewById(R.id.desc);
			holder.image = (ImageView) row.findViewById(com.facebook.R.id.image);
			row.setTag(holder);
		} else {
			holder = (SearchAppHolder) row.getTag();
		}

		holder.appDesc.setHebText(topics.getString("description"), "fonts/AriVuRegularV2.ttf");
		// The text size is set on every bind: 15sp on XHigh density, 13sp otherwise.
		if (Utils.isDensityXHigh(mActivity)) {

			holder.appDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		} else {
			holder.appDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		}

		Glide.with(FacebookSdk.getApplicationContext()).load(topics.getString("image-url")).into(holder.image);
		return row;
	}

	@Override
	public int getViewTypeCount() {

		// Must equal the number of CHILD_TYPE constants.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {

		XmlHashtable topics = mItems.get(position);
		// The search-app marker is checked first, so an item carrying both markers becomes an app
		// row.
		if (topics.containsKey(KEY_SEARCH_APP_LIST))
			return CHILD_TYPE_SEARCH_APP;
		else if (topics.containsKey(KEY_LOBBY_FREE_TEXT))
			return CHILD_TYPE_LOBBY_FREE_TEXT;
		else
			return CHILD_TYPE_SEARCH_LIST;

	}

	static class ViewHolder {
		CustomTextView title;
		CustomTextView desc;
		CustomTextView mExtra;
		ImageView favoriteBtn;
		ImageView image;
		View mShareBtns;
		CustomTextView mReadingTime;
		View mReadingTimeContainer;
		LinearLayout recipeDetailsContainer;
		CustomTextView writer;
		CustomTextView totalCookingTimeTitle;
		CustomTextView totalCookingTime;
		LinearLayout removeFavoriteSelectionContainer;
		CustomTextView removeFavoriteSelectionText;
		CustomTextView difficultyLevelTitle;
		CustomTextView difficultyLevel;
		ColorStateList defaultTitleColors;
	}

	static class SearchAppHolder {
		CustomTextView appDesc;
		ImageView image;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public XmlHashtable getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * A null argument is ignored. The new items get the same date formatting as the constructor
	 * before they are appended, and notifyDataSetChanged makes the list redraw them.
	 */
	public void addItems(ArrayList<XmlHashtable> items) {
		if (items == null)
			return;
		for (XmlHashtable item : items) {

			Utils.formatDate(item, "PubDate");
		}
		mItems.addAll(items);
		notifyDataSetChanged();
	}
}
