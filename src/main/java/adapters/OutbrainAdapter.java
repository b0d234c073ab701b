/*
 * Supplies a list view with rows built from a recommendations response that the adapter keeps for
 * its whole lifetime. getCount reads the size of the response's full list, and returns 0 when the
 * response or that list is null. getView reuses row views through a holder stored as the row's
 * tag, takes the item from getItem, then sets the texts, the paid badge and the thumbnail. getItem
 * logs any lookup failure and returns null. getView then fails inside its own try block and
 * returns the row unfilled rather than throwing.
 */
package adapters;

import activities.MMActivityBase;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import base.MakoLogger;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.jalnovan.foodApp.R;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

import infra.ConfigDataMakoMobile;

import widgets.CustomTextView;

public class OutbrainAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    /**
     * Response that supplies the rows; it may be null, and getCount then reports an empty list.
     */
    private OBRecommendationsResponse mItems;

    private MMActivityBase mContext;

    public OutbrainAdapter(MMActivityBase context, OBRecommendationsResponse items) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mContext = context;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ViewHolder holder;
        // A fresh row is inflated without a parent and each child view is looked up once into the
        // holder, so recycled rows skip findViewById on later binds.
        if (row == null) {
            row = mInflater.inflate(R.layout.outbrain_cell, null);
            holder = new ViewHolder();
            holder.title =  row.findViewById(R.id.bottomLineCellText);
            holder.image = (ImageView) row.findViewById(R.id.bottomLineCellImage);
            holder.extra = row.findViewById(R.id.extra);
            holder.mShareBtns = row.findViewById(R.id.share_btns);
            holder.flah = row.findViewById(R.id.flah);
            holder.flahText = row.findViewById(R.id.flah_text);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Null when getItem's lookup failed; the first call on it below then throws and is caught.
        OBRecommendation bottomObject = getItem(position);

        try {
            String title = bottomObject.getContent();
            // A recommendation without a thumbnail gives an empty URL to Glide instead of null.
            String imageURL = bottomObject.getThumbnail() != null ? bottomObject.getThumbnail().getUrl() : "";
            // Paid items show the flah badge with configured text and the source name; the else
            // branch must hide both because a recycled row may still show them from a paid item.
            if (bottomObject.isPaid()) {
            	holder.flah.setVisibility(View.VISIBLE);
            	holder.flahText.setHebText(ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-flah-text"), "fonts/fbreformanarrow_regularRg.ttf");
                holder.extra.setVisibility(View.VISIBLE);
                holder.extra.setHebText(bottomObject.getSourceName(),"fonts/AriVuRegularV2.ttf");
            } else {
            	holder.flah.setVisibility(View.GONE);
            	holder.extra.setVisibility(View.GONE);
            }
            holder.title.setHebText(title, "fonts/fbreformanarrowmedium.ttf");
            holder.title.setMaxLines(3);
            // Share buttons are hidden on every bind, not only at inflate time.
            holder.mShareBtns.setVisibility(View.GONE);
            Glide.with(FacebookSdk.getApplicationContext()).load(imageURL).into(holder.image);

        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

        return row;

    }

    static class ViewHolder {
        CustomTextView title;
        CustomTextView extra;
        ImageView image;
        View mShareBtns;
        View flah;
        CustomTextView flahText;
    }

    @Override
    public int getCount() {

        // Either a null response or a null list counts as zero rows.
        if (mItems == null || mItems.getAll() == null)
            return 0;
        return mItems.getAll().size();
    }

    @Override
    public OBRecommendation getItem(int position) {

        try {
            return mItems.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }
}
