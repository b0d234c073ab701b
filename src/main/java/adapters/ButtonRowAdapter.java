/*
 * Supplies list rows that each show an item's title in a custom font over a background block sized
 * from the channel group's dip values. getView reuses rows through a tag-held ViewHolder, reads
 * the title from the item map and applies the group's height and margins. The group's background
 * image is fetched over the network on a worker thread, kept in a field and applied on the UI
 * thread. Once it is cached, later bindings wrap it in a new drawable directly, and a failed fetch
 * stops further attempts.
 */
package adapters;

import activities.MMActivityBase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import base.MakoLogger;

import com.jalnovan.foodApp.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import objects.HPChannels;

import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import widgets.CustomTextView;

public class ButtonRowAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private MMActivityBase mContext;
	private HPChannels 	mGroup;
	private ArrayList<XmlHashtable>    mItems;
	/**
	 * Downloaded background reused by rows bound after it is set; stays null until a fetch
	 * succeeds.
	 */
	private Bitmap backBitmap;
	/**
	 * Set when a fetch returns no bitmap, so getView stops starting new downloads and leaves the
	 * background as inflated.
	 */
	private boolean backBitmapFailed;

	public ButtonRowAdapter(MMActivityBase base, ArrayList<XmlHashtable > items, HPChannels group) {
		this.mInflater = LayoutInflater.from(base);
		this.mItems = items;
		this.mContext = base;
		this.mGroup = group;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.button_row_cell, null);
			holder = new ViewHolder();

			holder.text = (CustomTextView)convertView.findViewById(R.id.buttonRowCellText);
			holder.background = convertView.findViewById(R.id.buttonRowBackground);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		XmlHashtable item    = getItem(position);
		String title = item.getString("Title");

		holder.text.setHebText(title, "fonts/fbreformanarrowmedium.ttf");
		holder.text.setVisibility(View.VISIBLE);

		// Height and margins are stored in dip on the group and converted to pixels here; the
		// right margin is fixed at 0.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Utils.convertDipToPixels(mContext, mGroup.getButtonRowHeight()));

			layoutParams.setMargins(
				Utils.convertDipToPixels(mContext, mGroup.getButtonRowMargin()),
				Utils.convertDipToPixels(mContext, mGroup.getButtonRowTopMargin()),
				0,
				Utils.convertDipToPixels(mContext, mGroup.getButtonRowBottomMargin()));

			holder.background.setLayoutParams(layoutParams);

				final View background = holder.background;

				// A download starts only while nothing is cached and no attempt has failed; the
				// row view is captured as background so the worker can set it when the image
				// arrives.
				if (null == backBitmap && !backBitmapFailed) {
						// Download the background image off the UI thread, then apply it on the UI thread
						Thread t = new Thread() {
									public void run() {
					try {
							String url = mGroup.getButtonRowImage();

						backBitmap = getImageBitmap(url);
						// A null result covers both a network error and data BitmapFactory cannot
						// decode; either way the flag blocks retries.
						if (null == backBitmap) {
							backBitmapFailed = true;
							return;
						}

												final BitmapDrawable drawableBitmap = new BitmapDrawable(mContext.getResources(), backBitmap);

												// Views may only be changed on the UI thread, so the
												// drawable is posted there. setBackground exists
												// from Jelly Bean on, and older platforms use
												// setBackgroundDrawable.
												mContext.runOnUiThread(new Runnable() {
																public void run() {
																		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
																				background.setBackground(drawableBitmap);
														}
														else {
																				background.setBackgroundDrawable(drawableBitmap);
																		}
												}
										});
					} catch (Exception e) {
							MakoLogger.error("ERROR", e.getMessage());
					}
									}
							};
							t.start();
				}
				else if (null != backBitmap) {
						BitmapDrawable drawableBitmap = new BitmapDrawable(mContext.getResources(), backBitmap);

							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						background.setBackground(drawableBitmap);
					}
					else {
						background.setBackgroundDrawable(drawableBitmap);
				}
				}

		return convertView;
	}

	/**
	 * Opens the URL, decodes the response stream into a bitmap and returns it, or null on failure.
	 * A malformed URL throws a subclass of IOException, so it is logged and yields null like a
	 * failed connection.
	 */
	private Bitmap getImageBitmap(String url){
			Bitmap bitmap = null;
			try {
					URL aURL = new URL(url);
					URLConnection conn = aURL.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					bitmap = BitmapFactory.decodeStream(bis);
					bis.close();
					is.close();
			} catch (IOException e) {
					MakoLogger.error("ERROR", e.getMessage());
			}
			return bitmap;
	}


	@Override
	public int getCount() {
		// A null list is reported as empty instead of failing.
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public XmlHashtable getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable identity, so the position doubles as the id.
		return position;
	}

	class ViewHolder {
		CustomTextView text;
		View background;
	}
}
