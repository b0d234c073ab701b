package activities;

import adapters.LobbyAdapter;
import android.hardware.SensorEventListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.App;
import base.ArticlesHandler;
import base.MakoLogger;

import com.jalnovan.foodApp.R;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import infra.ConfigDataMakoMobile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import objects.HPChannels;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stuff.Utils.XmlHashtable;

import video.FeedrollView;

import widgets.CustomTextView;
import widgets.HorizontalListView;

public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener
{
	public ExpandableListView mListView;
	protected LobbyAdapter mMainAdapter;
	protected ArrayList<XmlHashtable> mTeezerAds;
	protected boolean hasTopBanner=false;
	protected Hashtable<String,String>mReOrderedChannels;
    
	/*
	 * Builds the channel list for the adapter from the received data,
	 * keeping per channel only its items and ads.
	 */
	private ArrayList<HPChannels> mainData = null;
	
	protected void updateMainData(ArrayList<XmlHashtable> mdata)
	{
		mainData = new ArrayList<HPChannels>();
		mTeezerAds = new ArrayList<XmlHashtable>();
		JSONObject jsonOnusObj = null;
		try
		{
			if (ConfigDataMakoMobile.lobbiesLayoutConfig != null)
			{
				// A layout keyed by this page's guid takes precedence over the "default" lobby
				// layout.
				if(!ConfigDataMakoMobile.lobbiesLayoutConfig.isNull(getGuid()))
				{
					jsonOnusObj = ConfigDataMakoMobile.lobbiesLayoutConfig.getJSONObject(getGuid());
				}
				else if(!ConfigDataMakoMobile.lobbiesLayoutConfig.isNull("default"))
				{
					jsonOnusObj = ConfigDataMakoMobile.lobbiesLayoutConfig.getJSONObject("default");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		
		boolean hasPlayVid = false;
		for(int jj=0;jj<mdata.size();jj++)
		{
			XmlHashtable htble = mdata.get(jj);
			String channelNameHtml = htble.getString("Name");
			String sectionServiceGUID = htble.getString("SectionName");
			
			// Tries to get the guid using the previous method.
			String channelServiceGuid = htble.getString("Component/@guid");
			// If failed (returned null), try something else.
			if (channelServiceGuid==null && htble.getString("guid")!=null && htble.getString("guid").length()>0){
				channelServiceGuid=htble.getString("guid");
			}
			
			JSONObject channelOnusObj = null;
			
			if(jsonOnusObj != null)
			{
				try
				{
					// The lookup order is channel guid, then channel name, then
					// "default_first_ordering" (first channel only), then "default". If only
					// "default_first_ordering" exists and this is a later channel,
					// getJSONObject("default") throws. The exception is logged and the channel
					// gets no layout object.
					if(!jsonOnusObj.isNull(channelServiceGuid) || !jsonOnusObj.isNull(channelNameHtml) || !jsonOnusObj.isNull("default_first_ordering") || !jsonOnusObj.isNull("default"))
					{	
						if(!jsonOnusObj.isNull(channelServiceGuid))
						{
							channelOnusObj = jsonOnusObj.getJSONObject(channelServiceGuid);
						}
						else if(!jsonOnusObj.isNull(channelNameHtml))
						{
							channelOnusObj = jsonOnusObj.getJSONObject(channelNameHtml);
						}
						else if(jj==0 && !jsonOnusObj.isNull("default_first_ordering"))
						{
							channelOnusObj = jsonOnusObj.getJSONObject("default_first_ordering");
						}
						else
						{
							channelOnusObj = jsonOnusObj.getJSONObject("default");
						}					
					}
				}
				catch (JSONException e)
				{
					MakoLogger.error("ERROR", e.getMessage());
				}
			}
			
			if(channelOnusObj != null && !channelOnusObj.isNull("section_properties_override"))
			{
				try
				{
					JSONObject onusPropertiesOverride = channelOnusObj.getJSONObject("section_properties_override");
					
					// Override keys are copied over the channel's layout object, replacing
					// existing values, before Name, SectionName and guid are read back from it.
					Iterator<String> iter = onusPropertiesOverride.keys();
					
					while (iter.hasNext()) 
					{
				        String key = iter.next();
				        channelOnusObj.put(key, onusPropertiesOverride.get(key));
				    }
					
					// getString throws when a key is missing, so the remaining fields keep the
					// values read from the data.
					channelNameHtml = channelOnusObj.getString("Name");
					sectionServiceGUID = channelOnusObj.getString("SectionName");
					// Tries to get the guid using the previous method.
					channelServiceGuid = channelOnusObj.getString("Component/@guid");
					// If failed (returned null), try something else.
					if (channelServiceGuid==null && channelOnusObj.getString("guid")!=null && channelOnusObj.getString("guid").length()>0)
					{
						channelServiceGuid=channelOnusObj.getString("guid");
					}
				}
				catch (JSONException e)
				{
					MakoLogger.error("ERROR", e.getMessage());
				}
			}
			
			
			// The monster banner is handled once per incoming channel entry, whether or not that
			// channel ends up in the list.
			if(App.sMonsterBannerDetails != null)
			{
				addMonsterBanner(htble);
			}
			
			if (mDisplayChannelName){
				setHeaderTitleTextAndStyle(channelNameHtml);
			}
		
			
			// The null check runs after the header title is set; HPChannels always receives a
			// non-null name.
			if(channelNameHtml == null)
				channelNameHtml = "";
	
			ArrayList<XmlHashtable> newChannelItemsData;
			ArrayList<XmlHashtable>itemsData = (ArrayList<XmlHashtable>) htble.get("Item");
			
			ArrayList<XmlHashtable> channelAds = (ArrayList<XmlHashtable>) htble.get("Ad");
			if(itemsData != null && itemsData.size() > 0)
			{
				newChannelItemsData = new ArrayList<XmlHashtable>();
				for(int i=0;i<itemsData.size();i++)
				{
					XmlHashtable ad = itemsData.get(i);
					JSONArray itemJsonArray = null;
					if(jsonOnusObj != null)
					{
						try
						{
							if(channelOnusObj != null && !channelOnusObj.isNull("item_properties_override"))
							{
								itemJsonArray = channelOnusObj.getJSONArray("item_properties_override");
								
								if(itemJsonArray != null && itemJsonArray.length() > 0)
								{
									int t = i;
									
									// When there are more items than override entries, every extra
									// item reuses the last entry. With 3 entries, item 5 uses
									// entry 2.
									if(itemJsonArray.length() <= i)
									{
										t = itemJsonArray.length() - 1;
									}
	
									JSONObject job = itemJsonArray.getJSONObject(t);									
									// isBig is never applied to GenericFiles items.
									if(!job.isNull("isBig") && !"GenericFiles".equals(ad.getString("ItemName")))
									{
										ad.put("BigItem", itemJsonArray.getJSONObject(t).get("isBig").toString());									
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_url"))
									{
										ad.put("teaser_icon_url", itemJsonArray.getJSONObject(t).getString("teaser_icon_url"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_width"))
									{
										ad.put("teaser_icon_width", itemJsonArray.getJSONObject(t).getInt("teaser_icon_width"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_height"))
									{
										ad.put("teaser_icon_height", itemJsonArray.getJSONObject(t).getInt("teaser_icon_height"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_margin_left"))
									{
										ad.put("teaser_icon_margin_left", itemJsonArray.getJSONObject(t).getInt("teaser_icon_margin_left"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_margin_top"))
									{
										ad.put("teaser_icon_margin_top", itemJsonArray.getJSONObject(t).getInt("teaser_icon_margin_top"));
									}
									
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_url"))
									{
										ad.put("teaser_footer_url", itemJsonArray.getJSONObject(t).getString("teaser_footer_url"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_width"))
									{
										ad.put("teaser_footer_width", itemJsonArray.getJSONObject(t).getInt("teaser_footer_width"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_height"))
									{
										ad.put("teaser_footer_height", itemJsonArray.getJSONObject(t).getInt("teaser_footer_height"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_click_url"))
									{
										ad.put("teaser_footer_click_url", itemJsonArray.getJSONObject(t).getString("teaser_footer_click_url"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_margin_top"))
									{
										ad.put("teaser_footer_margin_top", itemJsonArray.getJSONObject(t).getInt("teaser_footer_margin_top"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_margin_bottom"))
									{
										ad.put("teaser_footer_margin_bottom", itemJsonArray.getJSONObject(t).getInt("teaser_footer_margin_bottom"));
									}
								}
							}
						}
						catch (JSONException e)
						{
							MakoLogger.error("ERROR", e.getMessage());
						}
					}
					
					// The hasPlayVid flag lives outside the channel loop, so only the first item
					// across all channels keeps PlayVidInTeaser at 1; every later one is reset to
					// 0.
					if(ad.containsKey("PlayVidInTeaser") && ad.get("PlayVidInTeaser").toString().equals("1"))
					{
						if(hasPlayVid)
							ad.put("PlayVidInTeaser", "0");
						hasPlayVid = true;
					}
					
					// Items without a GUID are always kept. Items with a GUID are dropped when
					// they are in the removed-articles list.
					if(ad.getString("GUID") != null)
					{
						if(!ArticlesHandler.isArticleInRemovedList(ad.getString("GUID")))
						{
							newChannelItemsData.add(ad);
						}
					}
					else
					{
						newChannelItemsData.add(ad);	
					}
					// GenericFlashFile items are marked as iframe teasers, and the item-name match
					// ignores case.
					if(ad.getString("ItemName") != null && ad.getString("ItemName").equalsIgnoreCase("GenericFlashFile"))
						ad.put("iframe_teaser", 1);
				}
								
				// A channel whose items were all removed is left out entirely. A channel that
				// arrived with no items, handled in the else branch, is still added with an empty
				// list.
				if(newChannelItemsData.size()>0)
				{
					HPChannels hpsr = new HPChannels(this, channelServiceGuid, channelNameHtml, sectionServiceGUID,newChannelItemsData, channelAds);
					
					if(jsonOnusObj != null)
					{
						try 
						{
							// Group settings are applied only from an entry keyed by the channel
							// guid, never from a name or default entry.
							if(!jsonOnusObj.isNull(channelServiceGuid))
							{
								JSONObject channelGroupObj = jsonOnusObj.getJSONObject(channelServiceGuid);
								
								populateGroup(hpsr, channelGroupObj);
							}
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
							MakoLogger.error("ERROR", e.getMessage());
						}
						
					}
					
					// Only channels that are neither scrollable nor a button row get the trailing
					// "more_items" marker.
					if(!hpsr.isScrollable() && !hpsr.isButtonRow())
					{
						XmlHashtable morebutton = new XmlHashtable();
						morebutton.put("more_items", "1");
						itemsData.add(morebutton);
						hpsr.setItems(itemsData);
					}
					
					mainData.add(hpsr);
					// The Outbrain row is inserted directly after its channel, before any
					// reordering. It therefore takes a slot of its own in the reordered array.
					if (channelServiceGuid!=null){
						XmlHashtable outbraintView = createOutbrainInOrderingItem(channelServiceGuid);
						if (outbraintView!=null){
							HPChannels outbraintChannel=new HPChannels(outbraintView);
							mainData.add(outbraintChannel);
						}
					}
				}
			}
			else
			{
				HPChannels hpsr = new HPChannels(this, channelServiceGuid, channelNameHtml, sectionServiceGUID,new ArrayList<XmlHashtable>(), channelAds);											
				mainData.add(hpsr);
				if (channelServiceGuid!=null){
					XmlHashtable outbraintView = createOutbrainInOrderingItem(channelServiceGuid);
					if (outbraintView!=null){
						HPChannels outbraintChannel=new HPChannels(outbraintView);
						mainData.add(outbraintChannel);
					}
				}
			}
		}
		
		// Free text is added before reordering, so it goes into the first channel in data order
		// rather than in display order.
		addChannelFreeText(mainData);
		
		HPChannels[] channelsArr = new HPChannels[mainData.size()];
		// Entries whose reordering name matches no built channel are dropped, and every position
		// above a dropped one moves down by one so the positions stay contiguous. For example,
		// {a:0, b:1, c:2} with no channel named b becomes {a:0, c:1}. Positions are stored as
		// strings and go through Integer.parseInt.
		if (mReOrderedChannels!=null){
			Set <String> s = mReOrderedChannels.keySet();
			ArrayList<String> toRemove = new ArrayList<String>();
			for (String key : s){
				boolean notFound = true;
				for (int i = 0; i < mainData.size() && notFound; i++) {
					String cName= mainData.get(i).getReorderingName();
					if (cName!= null && key!=null && cName.equals(key)){
						notFound = false;
					}
				}
				if (notFound){
					toRemove.add(key);
				}
			}
			for (int i=0;i<toRemove.size();i++){
				String keyToToReorder=toRemove.get(i);
				int shortOrder=Integer.parseInt(mReOrderedChannels.get(keyToToReorder));
				for (String key : s){
					int order = Integer.parseInt(mReOrderedChannels.get(key));
					if (order>shortOrder){
						mReOrderedChannels.put(key, Integer.toString(order-1));
					}
				}
				mReOrderedChannels.remove(keyToToReorder);
			}
			for (int i = 0; i < mainData.size(); i++) {
				HPChannels currentChannel=mainData.get(i);
				String cName= currentChannel.getReorderingName();
				if (cName!= null && mReOrderedChannels.get(cName)!=null){
					int newPlace=Integer.parseInt(mReOrderedChannels.get(cName));
					// The flag is set even when the position is out of range, so the fill pass
					// below will not place that channel either.
					currentChannel.setReOrdered(true);
					if (newPlace>=channelsArr.length){
						//if the data received is bigger then the number of channels,
						//something wrong happened so we just skip this channel
					}else {
						channelsArr[newPlace]=currentChannel;
					}
				}
			}
			int posToCheck=0;
			// Slots left empty by the reordering are filled in data order with channels not yet
			// placed. For example, with 4 channels where only the third is mapped to slot 0, the
			// result is third, first, second, fourth.
			for (int j = 0; j < channelsArr.length; j++) {
				if (channelsArr[j]==null){
					
					while (posToCheck<mainData.size() && mainData.get(posToCheck).isReOrdered()){
						posToCheck++;
					}
					if (posToCheck<mainData.size()){
						mainData.get(posToCheck).setReOrdered(true);
						channelsArr[j]=mainData.get(posToCheck);
						posToCheck++;
					}
				}
			}
			ArrayList<HPChannels> mainDataFixed=new ArrayList<HPChannels>(Arrays.asList(channelsArr));
			mainData=mainDataFixed;
			
	
			createAdTeazerList(mainDataFixed);
			
			if (mIsHomepage){
				addSmartCarouselBanner();
			}
			
			mMainAdapter = new LobbyAdapter(this, mainDataFixed,null,mListView); 							
		}else{
			createAdTeazerList(mainData);
			if (mIsHomepage){
				addSmartCarouselBanner();
			}
			
			mMainAdapter = new LobbyAdapter(this, mainData,null,mListView);
		}
		mMainAdapter.setHasTopBanner(hasTopBanner);

	}
	
	/**
	 * Returns null when the channel has no Outbrain ordering configuration or when the
	 * configuration fails to parse.
	 */
	private XmlHashtable createOutbrainInOrderingItem(String channelServiceGuid){
		XmlHashtable h = null;
		
		JSONObject propertiesObj;
		
		try {
			propertiesObj = ConfigDataMakoMobile.getOutbrainInOrderingPosition(channelServiceGuid); 
			if (propertiesObj!=null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View outbrainView = inflater.inflate(R.layout.bottom_line, null, false);
				
			    FrameLayout outbrain_container=(FrameLayout)outbrainView.findViewById(R.id.outbrainContainer);
			    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) outbrain_container.getLayoutParams();
			    layoutParams.setMargins(0, 0, 0, 0);
			    ImageView outbrain_source_btn=(ImageView)outbrainView.findViewById(R.id.outbrain_btn);
			    outbrain_source_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						handleExternalAppUrlCalls(ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-url"), mPartner, null, false);
						
					}
				});
			    CustomTextView tv = (CustomTextView)outbrainView.findViewById(R.id.bottomLineTitle);
			    if (tv != null) 
			    {
					if (!propertiesObj.isNull("title") && !propertiesObj.getString("title").isEmpty())
					{
						tv.setHebText(propertiesObj.getString("title"), "fonts/fbreformanarrow_boldbold.ttf");
					}
			    	
			    }
			    HorizontalListView outbrain_list_view= (HorizontalListView)outbrainView.findViewById(R.id.bottomLineListView);
			    outbrain_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        @Override
			        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			        	OBRecommendation currentItem=(OBRecommendation) parent.getAdapter().getItem(position);
			        	onOutbrainRecommendationClicked(currentItem);
			        		
			        }
			    });
			    h=new XmlHashtable();
			    // ordering_vcm_id is read with getString, which throws when the key is absent.
			    h.put("ordering_vcm_id", propertiesObj.getString("ordering_vcm_id"));
			    h.put("outbrainView", outbrainView);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());

		}
		       
		return h;
	}
	
	/**
	 * Does nothing when there is no free-text title or no channels.
	 */
	protected void addChannelFreeText(ArrayList<HPChannels> channels)
	{
		if (mLobbyFreeTextTitle != null && mLobbyFreeTextTitle.length() > 0)
		{
			/*
			 * The lobby free text is shown at the top of the first channel's items.
			 */
			XmlHashtable freeTextItem = new XmlHashtable();
			freeTextItem.put("title", mLobbyFreeTextTitle);
			
			if(mLobbyFreeTextSubtitle != null)
			{
				freeTextItem.put("subtitle", mLobbyFreeTextSubtitle);
			}
			
			if(mLobbyFreeTextColor != null)
			{
				freeTextItem.put("textColor", mLobbyFreeTextColor);
			}
			
			freeTextItem.put("lobby_free_text", 1);

			
			if(channels.size() > 0)
			{
				ArrayList<XmlHashtable> items = channels.get(0).getItems();
				XmlHashtable firstItem = items.get(0);
				
				// The free text goes after a leading GenericFiles item, except on the ochelTov
				// page, where it still goes first.
				if(firstItem.containsKey("ItemName")
						&& firstItem.getString("ItemName").equalsIgnoreCase("GenericFiles")
						&& !mChannelServiceGuid.equalsIgnoreCase("ochelTov"))
				{
					items.add(1, freeTextItem);
				}
				else
				{
					items.add(0, freeTextItem);
				}				
			}						
		}
	}
	
	/**
	 * The configured position indexes mainData as it stands after reordering. A non-numeric value
	 * makes parseInt throw, and an index past the end makes get throw.
	 */
	private void addSmartCarouselBanner()
	{
		String position = ConfigDataMakoMobile.getTagInGroup("defaults", "smart_carousel_banner_position");
		if(position != null && !position.equals(""))
		{
			int pos = Integer.parseInt(position);
			HPChannels pchannel = mainData.get(pos);
		
			XmlHashtable smart_carousel_banner = new XmlHashtable();
			smart_carousel_banner.put("iframe_teaser", 1);
			smart_carousel_banner.put("type", "smartCarouselBanner");
			ArrayList<XmlHashtable> items = pchannel.getItems();
			// The banner is appended after all existing items of that channel.
			items.add(smart_carousel_banner);
			pchannel.setItems(items);
			
			createSmartCarouselBannerWebview();
		}
	}
	
}
