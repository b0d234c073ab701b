/*
 * Binds saved favorite articles and recipes, held as key-value maps, to teaser rows with title,
 * writer, image, recipe details, share buttons and a remove/undo toggle. getView inflates the
 * teaser layout for each new row view and caches its children in a ViewHolder, then fills them
 * from whichever of two key spellings the item carries. Removal state is kept in the item map
 * under isRemoved, so a recycled row shows the right button, and the listener passed in is told of
 * each remove and undo. Tapping a row hands the item's absolute, partner-tagged URL to the owning
 * activity.
 */
package adapters;

import activities.FavoritesActivity;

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
import base.ArticlesHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.jalnovan.foodApp.R;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;

import listeners.IFavoriteButtonListener;

import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import widgets.CustomTextView;

public class FavoritesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private FavoritesActivity mContext;
    private ArrayList<XmlHashtable> mItems;
    /**
     * Receives the guid on each remove or undo tap; the adapter itself only flips the row's
     * buttons and the isRemoved flag.
     */
    private IFavoriteButtonListener favoriteButtonListener;

    public FavoritesAdapter(FavoritesActivity context, ArrayList<XmlHashtable> items, IFavoriteButtonListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
        favoriteButtonListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        CustomTextView writer;
        CustomTextView title;
        ImageView image;
        CustomTextView desc;
        CustomTextView mReadingTime;
        CustomTextView mExtra;
        ImageView favoriteBtn;
        LinearLayout undoRemoveBtn;
        CustomTextView undoRemoveText;
        CustomTextView totalCookingTime;
        CustomTextView totalCookingTimeTitle;
        CustomTextView difficultyLevelTitle;
        CustomTextView difficultyLevel;
        LinearLayout recipeDetailsContainer;
        View mReadingTimeContainer;
        View mShareBtns;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final XmlHashtable item = (XmlHashtable) mItems.get(position);
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.teezer, null);
            holder = new ViewHolder();
            holder.title = (CustomTextView) convertView.findViewById(com.facebook.R.id.title);
            holder.desc = (CustomTextView) convertView.findViewById(R.id.desc);
            holder.image = (ImageView) convertView.findViewById(com.facebook.R.id.image);
            holder.mShareBtns = convertView.findViewById(R.id.share_btns);
            holder.mReadingTime = (CustomTextView) convertView.findViewById(R.id.reading_time);
            holder.mReadingTimeContainer = convertView.findViewById(R.id.reading_time_container);

            holder.recipeDetailsContainer = (LinearLayout)convertView.findViewById(R.id.recipeDetailsContainer);
            holder.writer = (CustomTextView) convertView.findViewById(R.id.writer);
            holder.totalCookingTime = (CustomTextView) convertView.findViewById(R.id.totalCookingTime);
            holder.totalCookingTimeTitle = (CustomTextView) convertView.findViewById(R.id.totalCookingTimeTitle);
            holder.difficultyLevelTitle = (CustomTextView) convertView.findViewById(R.id.difficultyLevelTitle);
            holder.difficultyLevel = (CustomTextView) convertView.findViewById(R.id.difficultyLevel);
            holder.favoriteBtn = (ImageView) convertView.findViewById(R.id.favoriteBtn);
            holder.undoRemoveBtn = (LinearLayout) convertView.findViewById(R.id.undoRemoveBtn);
            holder.undoRemoveText = (CustomTextView) convertView.findViewById(R.id.undoRemoveText);
            holder.mShareBtns = convertView.findViewById(R.id.share_btns);

            // Image width is a fraction of the screen width; height keeps a fixed aspect ratio
            int dynamicWidth = (int) ((double) Utils.getScreenWidth(mContext) * 0.4375);
            // Worked example: a 1080 px screen gives 1080 × 0.4375 = 472.5, truncated to 472 px
            // wide, and 472 / 1.3125 = 359.6, truncated to 359 px high.
            holder.image.setLayoutParams(new FrameLayout.LayoutParams(dynamicWidth, (int) ((double) dynamicWidth / 1.3125)));

            // Text sizes are raised only for extra-high and extra-extra-high densities; other
            // densities keep the layout's sizes. This runs at inflation, so each new row view is
            // sized once.
            if (Utils.isDensityXHigh(mContext)) {
                holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            } else if (Utils.isDensityXXHigh(mContext)) {
                holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Article items carry Title and recipe items carry recipeTitle; Title wins when both
        // exist.
        if (item.containsKey("Title")) {
            holder.title.setHebText(item.getString("Title"), "fonts/fbreformanarrow_regularRg.ttf");
        } else if (item.containsKey("recipeTitle")) {
            holder.title.setHebText(item.getString("recipeTitle"), "fonts/fbreformanarrow_regularRg.ttf");
        }

        final String guid = item.getString("id");
        final ViewHolder holderFinal = holder;

        // The remove toggle is offered only when the item has an id that is still in the stored
        // favorites list; other rows hide the favorite button.
        if (item.containsKey("id") && ArticlesHandler.isArticleInFavoriteList(guid)) {

            // The guid travels in the button's tag so the click handler reads it from the clicked
            // view.
            holder.favoriteBtn.setTag(R.string.favorite_guid, guid);
            holder.favoriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marking the map, not just the view, keeps the removed state when the row
                    // scrolls away and is rebound.
                    item.put("isRemoved", "true");
                    holderFinal.favoriteBtn.setVisibility(View.GONE);
                    holderFinal.undoRemoveBtn.setVisibility(View.VISIBLE);
                    String guid = (String) v.getTag(R.string.favorite_guid);
                    // The row stays in this adapter's list and only swaps to the undo button; the
                    // listener decides what removal means.
                    favoriteButtonListener.onRemove(guid);
                }
            });

            holder.undoRemoveText.setHebText(App.sFavoritesProperties.getUndoRemoveText(), "fonts/fbreformanarrowmedium.ttf");

            holder.undoRemoveBtn.setTag(R.string.favorite_guid, guid);
            holder.undoRemoveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.put("isRemoved", "false");
                    holderFinal.undoRemoveBtn.setVisibility(View.GONE);
                    holderFinal.favoriteBtn.setVisibility(View.VISIBLE);
                    String guid = (String) v.getTag(R.string.favorite_guid);
                    favoriteButtonListener.onUndoRemove(guid);
                }
            });

            // Any isRemoved value other than the string false counts as removed, for example true;
            // a missing key counts as not removed.
            if(item.containsKey("isRemoved") && !item.getString("isRemoved").equals("false")) {
                holder.favoriteBtn.setVisibility(View.GONE);
                holder.undoRemoveBtn.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteBtn.setVisibility(View.VISIBLE);
                holder.undoRemoveBtn.setVisibility(View.GONE);
            }
        } else {
            holder.favoriteBtn.setVisibility(View.GONE);
        }

        // Feeds use either url or URL; the value is made absolute against the configured web
        // domain.
        String urlValue = (item.containsKey("url") ? item.getString("url") : item.getString("URL"));
        String url = Utils.getMakoWebAbsolutePath(urlValue, ConfigDataMakoMobile.getTagInGroup("sources", "web-domain"));

        // An empty or null result falls back to the site root so the partner parameter still has a
        // URL to attach to.
        if (url == null || url.length() == 0) {
            url = "http://www.food-portal.example";
        }
        // The partner parameter joins with & when a query string exists, else it starts one with
        // ?; for example a/b?x=1 becomes a/b?x=1&Partner=makoAppHP, and a/b becomes
        // a/b?Partner=makoAppHP.
        if (url.contains("?")) {
            url += "&" + "Partner=makoAppHP";
        } else {
            url += "?" + "Partner=makoAppHP";
        }

        // Strips the parameters that the share configuration lists for removal; the result is
        // captured for the row's click handler.
        final String finalUrl = Utils.removeParamsFromAbsolutePath(url, App.sShareArticleParams.getParamsToRemove());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity decides how to open the URL, passing its own partner value.
                mContext.handleExternalAppUrlCalls(finalUrl, mContext.mPartner, null, false);
            }
        });

        holder.mShareBtns.setVisibility(View.VISIBLE);
        // Share buttons are made visible on every bind and wired by the activity from this item's
        // data.
        mContext.setShareButtons(holder.mShareBtns, item);

        // Recipe details replace the reading-time block when an item has a full pair of difficulty
        // and time keys in either spelling. Each value then prefers the capitalized key and falls
        // back to the other, so an item with only difficultyLevel and totalCookingTime reads both
        // fallbacks.
        if ((item.containsKey("Difficulty") && item.containsKey("TotalTime")) || (item.containsKey("difficultyLevel") && item.containsKey("totalCookingTime"))) {
            holder.recipeDetailsContainer.setVisibility(View.VISIBLE);
            holder.mReadingTimeContainer.setVisibility(View.GONE);

            // Only the two labels get the typeface directly; their values get it through
            // setHebText.
            holder.difficultyLevelTitle.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
            holder.totalCookingTimeTitle.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));

            if (item.containsKey("Difficulty")) {
                holder.difficultyLevel.setHebText(item.getString("Difficulty"), "fonts/fbreformanarrow_regularRg.ttf");
            } else {
                holder.difficultyLevel.setHebText(item.getString("difficultyLevel"), "fonts/fbreformanarrow_regularRg.ttf");
            }
            if (item.containsKey("TotalTime")) {
                holder.totalCookingTime.setHebText(item.getString("TotalTime"), "fonts/fbreformanarrow_regularRg.ttf");
            } else {
                holder.totalCookingTime.setHebText(item.getString("totalCookingTime"), "fonts/fbreformanarrow_regularRg.ttf");
            }
        } else {
            holder.recipeDetailsContainer.setVisibility(View.GONE);
            holder.mReadingTimeContainer.setVisibility(View.VISIBLE);
        }

        // The writer line shows when Author or writer/@name is present and not the literal none;
        // Author takes priority for the text.
        if((item.containsKey("Author") && !item.getString("Author").equals("none")) || (item.containsKey("writer/@name") && !item.getString("writer/@name").equals("none"))) {
            holder.writer.setVisibility(View.VISIBLE);
            if (item.containsKey("Author")) {
                holder.writer.setHebText(item.getString("Author"), "fonts/fbreformanarrow_regularRg.ttf");
            } else {
                holder.writer.setHebText(item.getString("writer/@name"), "fonts/fbreformanarrow_regularRg.ttf");
            }
        } else {
            holder.writer.setVisibility(View.GONE);
        }

        String image;
        // Prefers image/@src, else Image; with both missing the image stays null and the
        // placeholder branch runs.
        if (item.containsKey("image/@src")) {
            image = item.getString("image/@src");
        } else {
            image = item.getString("Image");
        }
        if (image != null) {
            // GIFs load as animated drawables with every cache layer kept on disk, bound to the
            // activity's lifecycle; other images load through the application context.
            if (image.endsWith(".gif")) {
                Glide.with(mContext).asGif().load(image).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.image);
            } else {
                Glide.with(FacebookSdk.getApplicationContext())
                        .load(image)
                        .into(holder.image);

            }
        } else {
            // Clearing cancels any load still running for this recycled view before the
            // placeholder is set, so an image from an earlier binding cannot land on it later.
            Glide.with(FacebookSdk.getApplicationContext()).clear(holder.image);
            holder.image.setImageResource(R.drawable.placeholder_teezer);
        }

        return convertView;
    }
}
