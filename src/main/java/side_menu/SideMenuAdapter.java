/*
 * Feeds a side-menu ListView. Each SideMenuParams item's type picks one of three row layouts.
 * getView inflates a layout once per recycled view, caches its child views in a HolderView tag,
 * and then binds text, images, divider and row height on every call; per-item values fall back to
 * the shared SideMenuDefaultStyleParams. Images come from the caller's bitmap map by URL when
 * present and otherwise through Glide, and loadImage also applies optional dip sizes. A row whose
 * name contains a fixed Hebrew word toggles push-notification registration when its left image is
 * tapped, and the more-apps row forwards child taps to IMoreAppsClickListener.
 */
package side_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.App;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.jalnovan.foodApp.R;

import java.util.ArrayList;
import java.util.HashMap;

import listeners.IRegisterToPushNotificationListener;

import stuff.Utils.Utils;

import widgets.CustomTextView;

public class SideMenuAdapter extends BaseAdapter
{
	private IMoreAppsClickListener moreAppsClickListener;
	/**
	 * Row types come from SideMenuParams.getType(). getViewTypeCount returns 3, so the framework
	 * expects these to stay 0, 1 and 2 for recycling to hand back a matching layout.
	 */
	public static int VIEW_TYPE_REGULAR = 0;
	public static int VIEW_TYPE_MORE_APPS = 1;
	public static int VIEW_TYPE_LOGO = 2;
	private Context context;
	private ArrayList<SideMenuParams> items;
	private LayoutInflater layoutInflater;
	private SideMenuDefaultStyleParams sideMenuConfigParams;
	/**
	 * Holder of the row most recently bound. getView reassigns it on each call, so click callbacks
	 * must capture their own views rather than read this field later.
	 */
	private HolderView holderView;
	/**
	 * Optional ready-made bitmaps keyed by image URL. When it is null, every image is loaded
	 * through Glide.
	 */
	private HashMap<String,Bitmap> imageHolder;

	public SideMenuAdapter(Context context, ArrayList<SideMenuParams> items, SideMenuDefaultStyleParams sideMenuConfigParams, HashMap<String,Bitmap> imageHolder
			,IMoreAppsClickListener moreAppsClickListener)
	{
		this.context = context;
		this.items = items;
		this.layoutInflater = LayoutInflater.from(context);
		this.sideMenuConfigParams = sideMenuConfigParams;
		this.moreAppsClickListener = moreAppsClickListener;
		this.imageHolder = imageHolder;
	}

	/**
	 * Shows the bitmap cached under imageUrl when the map has that key, and otherwise starts a
	 * Glide load into the view. Width and height are dip strings passed to Integer.parseInt, so a
	 * non-numeric value throws; for example "40" becomes 40dp converted to pixels. The cast
	 * requires the view's parent to be a LinearLayout.
	 */
	private void loadImage(String imageUrl,ImageView imageView,String imageWidth,String imageHeight)
	{
		if(imageHolder != null && imageHolder.containsKey(imageUrl))
		{
			imageView.setImageBitmap(imageHolder.get(imageUrl));
		}
		else
		{
			Glide.with(FacebookSdk.getApplicationContext()).load(imageUrl).into(imageView);
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();

		if(imageWidth != null)
		{
			params.width = Utils.convertDipToPixels(context,Integer.parseInt(imageWidth));
		}

		if(imageHeight != null)
		{
			params.height = Utils.convertDipToPixels(context,Integer.parseInt(imageHeight));
		}

		imageView.setLayoutParams(params);
		notifyDataSetChanged();
	}

	/**
	 * Inflates only when convertView is null and stores a HolderView as the tag, so recycled rows
	 * skip findViewById. Every visible property is then set again from the item, because a
	 * recycled row may still show another item's visibility, colors or sizes.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		int viewType = getItemViewType(position);

		if(convertView == null)
		{
			holderView = new HolderView();
			// Regular and more-apps rows share one layout. Its more-apps container is filled only
			// for more-apps items.
			if(viewType == VIEW_TYPE_REGULAR || viewType == VIEW_TYPE_MORE_APPS)
			{
				convertView = layoutInflater.inflate(R.layout.side_menu_list_type_regular,null);
				holderView.leftImage = (ImageView) convertView.findViewById(R.id.leftImage);
				holderView.rightImage = (ImageView) convertView.findViewById(R.id.rightImage);
				holderView.moreAppsContainer = (LinearLayout)convertView.findViewById(R.id.moreAppsContainer);
			}
			else if(viewType == VIEW_TYPE_LOGO)
			{
				convertView = layoutInflater.inflate(R.layout.side_menu_list_type_logo,null);
				holderView.image = (ImageView) convertView.findViewById(R.id.logo);
			}
			holderView.text = (CustomTextView) convertView.findViewById(R.id.text);
			holderView.groupDivider = convertView.findViewById(R.id.groupDivider);
			// Keeps the divider width from the XML so that non-small rows can restore it after a
			// small row has narrowed it to 70dp.
			holderView.groupDividerWidth = holderView.groupDivider.getLayoutParams().width;
			holderView.container = (LinearLayout)convertView.findViewById(R.id.sideMenuContainer);
			convertView.setTag(holderView);
		}
		else
		{
			holderView = (HolderView) convertView.getTag();
		}

		final SideMenuParams item = items.get(position);

		if(viewType == VIEW_TYPE_REGULAR || viewType == VIEW_TYPE_MORE_APPS)
		{
			if(item.getName() != null)
			{
				holderView.text.setVisibility(View.VISIBLE);

				// Color strings go through Color.parseColor, so they must be in a form it accepts,
				// such as "#RRGGBB"; a null or malformed value throws.
				if(item.isDifferentFontColor()){
					holderView.text.setTextColor(Color.parseColor(sideMenuConfigParams.getSmallItemFontColor()));
				}else{
					holderView.text.setTextColor(Color.parseColor(sideMenuConfigParams.getFontColor()));
				}

				if(item.getFontSize() != null && !item.getFontSize().isEmpty())
				{
					// Per-item size is a string in sp, so "18" gives 18sp. A null or empty string
					// falls back to the config's int size.
					holderView.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(item.getFontSize()));
				}
				else
				{
					holderView.text.setTextSize(TypedValue.COMPLEX_UNIT_SP,sideMenuConfigParams.getFontSize());
				}

				if(item.getFontType() != null && !item.getFontType().isEmpty())
				{
					holderView.text.setHebText(item.getName(),Utils.getFontType(item.getFontType()));
				}
				else
				{
					holderView.text.setHebText(item.getName(),Utils.getFontType(sideMenuConfigParams.getFontType()),"fonts/AriVuRegularV2.ttf");
				}
			}
			else
			{
				holderView.text.setVisibility(View.GONE);
			}

			if(item.getLeftImageUrl() != null)
			{
				holderView.leftImage.setVisibility(View.VISIBLE);
				String url = item.getLeftImageUrl();
				// Clears any listener left from the item this view showed before, so only the
				// notification row reacts to taps on its left image.
				holderView.leftImage.setOnClickListener(null);
				holderView.leftImage.setClickable(false);

				// The notification toggle row is recognized by a fixed Hebrew word in its name.
				// When the device is already registered, the row starts with the "on" image.
				if(item.getName() != null && item.getName().contains("התראות"))
				{
					if(Utils.isAlreadyRegisteredToDefaultNotification(context))
					{
						url = item.getLeftImageOnUrl();
					}

					// this row's own image view; the holder field follows whichever row was bound last
					final ImageView leftImage = holderView.leftImage;

					holderView.leftImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The saved state is read at click time, not at bind time, so repeated
							// taps alternate between unregistering and registering.
							if(Utils.isAlreadyRegisteredToDefaultNotification(context))
							{
								App.mPushNotificationManager.unregisterFromAllTags();

								Utils.saveRegisteredToDefaultNotificationState(context,false);
								loadImage(item.getLeftImageUrl(),leftImage,item.getImageWidth(),item.getImageHeight());
							}
							else
							{
								App.mPushNotificationManager.registerToDefaultNotificationIfNotRegistered(new IRegisterToPushNotificationListener()
								{
									@Override
									public void successfullyRegisteredToPushNotification(String registrationId)
									{
										// The saved state and the "on" image change only when the
										// manager reports at least one option. A failed
										// registration leaves both unchanged.
										if(App.mPushNotificationManager.getOptionsSize() > 0)
										{
											Utils.setFirstUse(context);

											Utils.saveRegisteredToDefaultNotificationState(context, true);
											loadImage(item.getLeftImageOnUrl(), leftImage, item.getImageWidth(), item.getImageHeight());
										}
									}

									@Override
									public void failedToRegisteredToPushNotification()
									{

									}
								});
							}
						}
					});
				}

				// Runs for every row that has a left image. For a registered notification row, url
				// has already been swapped to the "on" image.
				loadImage(url,holderView.leftImage,item.getImageWidth(),item.getImageHeight());
			}
			else
			{
				holderView.leftImage.setVisibility(View.GONE);
			}
			if(item.getRightImageUrl() != null)
			{
				holderView.rightImage.setVisibility(View.VISIBLE);
				loadImage(item.getRightImageUrl(),holderView.rightImage,item.getImageWidth(),item.getImageHeight());
			}
			else
			{
				holderView.rightImage.setVisibility(View.GONE);
			}

			if(viewType == VIEW_TYPE_MORE_APPS)
			{
				// Children are added only while the container is empty, so a recycled more-apps
				// row keeps the tiles it built first instead of adding a second set.
				if(holderView.moreAppsContainer.getChildCount() == 0 && item.getChildList() != null && !item.getChildList().isEmpty())
				{
					holderView.moreAppsContainer.setVisibility(View.VISIBLE);
					for(int i=0; i < item.getChildList().size(); i++)
					{
						final SideMenuParams child = item.getChildList().get(i);
						View view = layoutInflater.inflate(R.layout.side_menu_list_type_more_apps, null);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// child is captured per iteration, so each tile reports its own
								// SideMenuParams.
								if(moreAppsClickListener!=null) moreAppsClickListener.onClick(child);
							}
						});
						ImageView imageView = (ImageView) view.findViewById(R.id.image);
						loadImage(child.getImageUrl(),imageView,child.getImageWidth(),child.getImageHeight());
						CustomTextView textView = (CustomTextView) view.findViewById(R.id.imageTitle);
						textView.setTextColor(Color.parseColor(sideMenuConfigParams.getFontColor()));
						if(child.getFontType() != null && !child.getFontType().isEmpty())
						{
							textView.setHebText(child.getName(),Utils.getFontType(child.getFontType()));
						}
						else
						{
							textView.setHebText(child.getName(),Utils.getFontType(sideMenuConfigParams.getFontType()));
						}
						holderView.moreAppsContainer.addView(view);
					}
				}
			}
			else
			{
				// Rows other than more-apps hide the container and set the divider width: 70dp for
				// small items, and the saved XML width otherwise.
				holderView.moreAppsContainer.setVisibility(View.GONE);

				if(item.isSmallItem()){
					int groupDividerWidth = Utils.convertDipToPixels(context,70);
					LinearLayout.LayoutParams groupDividerParams = (LinearLayout.LayoutParams) holderView.groupDivider.getLayoutParams();

					groupDividerParams.width = groupDividerWidth;
					holderView.groupDivider.setLayoutParams(groupDividerParams);
				}
				else
				{
					LinearLayout.LayoutParams groupDividerParams = (LinearLayout.LayoutParams) holderView.groupDivider.getLayoutParams();
					groupDividerParams.width = holderView.groupDividerWidth;
					holderView.groupDivider.setLayoutParams(groupDividerParams);
				}
			}
		}
		else if(viewType == VIEW_TYPE_LOGO)
		{
			if(item.getImageUrl() != null)
			{
				holderView.image.setVisibility(View.VISIBLE);
				loadImage(item.getImageUrl(),holderView.image,item.getImageWidth(),item.getImageHeight());
			}
			else
			{
				holderView.image.setVisibility(View.GONE);
			}

			holderView.text.setVisibility(View.VISIBLE);
			// The logo row always shows a fixed Hebrew prefix plus the app version name, not the
			// item's name.
			holderView.text.setHebText("גרסה "+ Utils.getAppVersionName(context), "fonts/fbreformanarrowlight.ttf");

			if(item.getFontColor() != null)
			{
				holderView.text.setTextColor(Color.parseColor(item.getFontColor()));
			}
		}

		// An item's own separator color wins. The config's divider color is used only when the
		// item has none and the config value is non-empty; when both are absent, the divider keeps
		// whatever color it had before.
		if(item.getSeparatorColor() == null && sideMenuConfigParams.getGroupDividerColor() != null &&
				sideMenuConfigParams.getGroupDividerColor().length() > 0)
		{
			holderView.groupDivider.setBackgroundColor(Color.parseColor(sideMenuConfigParams.getGroupDividerColor()));
		}
		else if(item.getSeparatorColor() != null)
		{
			holderView.groupDivider.setBackgroundColor(Color.parseColor(item.getSeparatorColor()));
		}

		// Row height is set only when the config gives a positive group height: one unit for a
		// regular row, three for more-apps and two for the logo row. For example, if the height
		// converts to 100px, the rows get 100px, 300px or 200px.
		if(sideMenuConfigParams.getGroupHeight() > 0)
		{
			int height = Utils.convertDipToPixels(context,sideMenuConfigParams.getGroupHeight());

			if(viewType == VIEW_TYPE_MORE_APPS)
			{
				height = height * 3;
			}
			else if(viewType == VIEW_TYPE_LOGO)
			{
				height = height * 2;
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holderView.container.getLayoutParams();
			params.height = height;

			holderView.container.setLayoutParams(params);
		}

		return convertView;
	}

	@Override
	public int getCount()
	{
		if(items != null)
		{
			return items.size();
		}

		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		if(items != null && position < items.size())
		{
			return items.get(position);
		}

		return null;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Returns -1 when the list is null or the position is past the end.
		if(items != null && position < items.size())
		{
			return items.get(position).getType();
		}
		return -1;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so items are identified by position rather than by id.
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	/**
	 * Views found once per inflated row. image is set only for logo rows, while leftImage,
	 * rightImage and moreAppsContainer are set only for regular and more-apps rows.
	 */
	private class HolderView
	{
		ImageView image,leftImage,rightImage;
		View groupDivider;
		int groupDividerWidth;
		LinearLayout moreAppsContainer;
		CustomTextView text;
		LinearLayout container;
	}

	/**
	 * Called when one more-apps child tile is tapped, with that child's params.
	 */
	public interface IMoreAppsClickListener
	{
		void onClick(SideMenuParams sideMenuParams);
	}
}
