package activities;

import adapters.LobbyAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.App;
import base.MakoLogger;

import com.jalnovan.foodApp.R;
import infra.ConfigDataMakoMobile;
import infra.DataParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import listeners.IRetryRequestListener;

import objects.Channel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stuff.Utils.AsyncHTTPImageResponseHandler;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import video.FeedrollView;

import widgets.CustomTextView;

public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener{

	public ExpandableListView mListView;
	public Channel mCurrentChannel;
	protected LobbyAdapter mMainAdapter;
	private Handler reorderingTimeoutHandler;
	private Runnable reorderingTimeoutRunnable;
	private CustomTextView title;
	private ArrayList<HorizontalScrollView> recommendationsScrollViews = new ArrayList<>();
	private ArrayList<LinearLayout> recommendationsContainers = new ArrayList<>();
	
	@Override
	public String getValueForReferer() {
		// Referer is the configured base followed by the friendly URL; a null friendly URL adds
		// nothing rather than the text "null".
		return ConfigDataMakoMobile.getTagInGroup("defaults", "webview_referrer")+(mFriendlyUrl == null ? "" : mFriendlyUrl);
	}
	/** checks if we should actually do the recommendations re-placement for this article
	 */
	private boolean shouldShowRecommendationsForTeaser(String teaserCategory, int sectionPosition, int teaserPosition){

		String shouldPreventRecommendations = ConfigDataMakoMobile.getTagInGroup("defaults", "prevent_recommendations");
		// Recommendations show only when this tag exists and is not "true"; a missing tag turns
		// them off as well.
		if(shouldPreventRecommendations != null && !shouldPreventRecommendations.equals("true")){
			String preventRecommendationsByCategory = ConfigDataMakoMobile.getTagInGroup("defaults", "prevent_recommendations_by_mako_cat_dfp");
			if(preventRecommendationsByCategory != null){
				String[] categoriesToprevent = preventRecommendationsByCategory.split("\\,");
				for (String cat : categoriesToprevent) {
					// Case-insensitive substring match, so a configured "food" also blocks a
					// teaser category such as "FoodNews".
					if(teaserCategory.toLowerCase().contains(cat.toLowerCase())){
						return false;
					}
				}
			}	
			String preventRecommendationByLocationInLobby_str = ConfigDataMakoMobile.getTagInGroup("defaults", "prevent_recommendations_by_section_position");
			if(preventRecommendationByLocationInLobby_str != null){
				String[] markedPlaces = preventRecommendationByLocationInLobby_str.split("\\,");
				for (String  h: markedPlaces) {
					// Every entry must parse as an int, with no spaces around the commas, or
					// parseInt throws.
					int markedSectionIndex = Integer.parseInt(h);
					if(markedSectionIndex == sectionPosition){
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	/** Displays the recommended view
	 */
	private void displayRecommendedView(final View teaserView,final String teaserVcmId,String teaserUrl,final int sectionPosition,final int teaserPosition ,String teaserCategory){

		
		// Hide all recommendations view, if updating an old article
		if(recommendationsScrollViews.size() > 0){
			// Only one recommendation bar exists at a time, so the old bars are hidden and
			// forgotten before a new one may be built. This happens even when the new teaser ends
			// up showing none.
			for (HorizontalScrollView scrw : recommendationsScrollViews) {
				scrw.setVisibility(View.GONE);
			}
			View recommendationsScrolawContainer = teaserView.findViewById(R.id.recommendationsScrollViewContainer);
			if(recommendationsScrolawContainer != null){
				recommendationsScrolawContainer.setVisibility(View.GONE);
			}
			recommendationsScrollViews.clear();
		}
		// clear recommended view if updating an old one
		if(recommendationsContainers.size() > 0){

			for (LinearLayout rc : recommendationsContainers) {
				rc.removeAllViews();
			}

			View recommendationsScrolawContainer = teaserView.findViewById(R.id.recommendationsScrollViewContainer);
			if(recommendationsScrolawContainer != null){
				recommendationsScrolawContainer.setVisibility(View.GONE);
			}
			recommendationsContainers.clear();
		}

		if(!shouldShowRecommendationsForTeaser(teaserCategory, sectionPosition, teaserPosition)){
			return;
		}

		// The adapter is told about this teaser before the request is sent. The failure paths
		// below replace the id with "dont_show_anything".
		if(mMainAdapter != null){
			mMainAdapter.setRecommendations_teaser_vcm_id(teaserVcmId);//mark that recommended view has inserted to data model
		}

		try{
			if(teaserUrl!= null && teaserVcmId != null && teaserVcmId.length() > 0){
				String recommendations_service_url = ConfigDataMakoMobile.getTagInGroup("sources", "article-recommendations");
				final String recommendations_path_to_data_array = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_path_to_data_array");
				final String recommendations_image_property = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_image_property");
				final String recommendations_title_property = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_title_property");
				final String recommendations_url_property = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_url_property");
				final String recommendations_report_url_property = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_report_url_property");

				// Relative URLs are made absolute, with a slash added if needed. For example,
				// "a/b" becomes the article domain followed by "/a/b".
				if(!teaserUrl.startsWith("http")){
					teaserUrl = teaserUrl.startsWith("/") ? teaserUrl : ("/" + teaserUrl);
					teaserUrl = ConfigDataMakoMobile.getTagInGroup("sources", "article-domain") + teaserUrl;
				}
				// Only the content URL is encoded, because it is a full URL placed inside a query.
				// The advertiser and vcm ids are inserted as they are.
				String requestUrl = recommendations_service_url.replace("%CONTENT_URL%", URLEncoder.encode(teaserUrl,"UTF-8"));
				requestUrl = requestUrl.replace("%ADVERTISER_ID%", ConfigDataMakoMobile.sAdvertisingID);
				requestUrl = requestUrl.replace("%VCM_ID%", teaserVcmId);
				Utils.getJSONObjectAsync(requestUrl, LobbyActivity.this,true, new AsyncHTTPJSONResponseHandler(){
					@Override
					public void onSuccess(JSONObject response) {
						try{
							if(response != null && recommendations_path_to_data_array != null){

								Object dataObj = objectFromJson(recommendations_path_to_data_array, response);
								// Exact class check, so the configured path must end on a
								// JSONArray. Any other result builds no bar and leaves the
								// adapter's id unchanged.
								if(dataObj != null && dataObj.getClass() != null &&  dataObj.getClass().equals(JSONArray.class)){
									JSONArray array = (JSONArray) dataObj;
									//params to display
									JSONArray recommendationData = new JSONArray();

									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = array.optJSONObject(i);
										if(obj != null){
											try{
												JSONObject param = new JSONObject();
												param.putOpt("image", objectFromJson(recommendations_image_property, obj));
												param.putOpt("title", objectFromJson(recommendations_title_property, obj));

												String url = (String) objectFromJson(recommendations_url_property, obj);
												if(url != null){
													// Appends the partner parameter with "&" when the
													// URL already has a query, otherwise with "?".
													url = url.contains("?") ? (url + "&partner=RecommendedArticles")
															: (url + "?partner=RecommendedArticles");
															param.putOpt("url", url);
												}

												param.putOpt("report_url", objectFromJson(recommendations_report_url_property, obj));

												recommendationData.put(param);
											}catch(JSONException e){
												mMainAdapter.setRecommendations_teaser_vcm_id("dont_show_anything");
												MakoLogger.error("ERROR",e.getMessage());
											}
										}
									}
									String recommendations_ad_url_parameter_on_position =  ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_ad_position");
									Integer adPositionInRecommendationArray = Integer.parseInt(recommendations_ad_url_parameter_on_position);
									String adUrl = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_ad_url");
									// With an ad URL configured, the ad is fetched once there are
									// at least 2 items. createRecommendationView still needs more
									// than 2 items, so with exactly 2 it only marks
									// "dont_show_anything".
									if(adUrl != null && adUrl.length() > 0 && recommendationData.length() > 1){

										Utils.getStringAsync(adUrl, LobbyActivity.this, true, new AsyncHTTPStringResponseHandler(){

											@Override
											public void onSuccess(String responseStr) {

												DataParser parser = new DataParser(responseStr);
												ArrayList<XmlHashtable> parsedXml = parser.queryWithXPath("//sponsored-ad", false);
												if(parsedXml != null && parsedXml.size() > 0){
													// Only the first sponsored-ad entry is used.
													XmlHashtable entryObj = parsedXml.get(0); // take the first ad
													JSONObject param = new JSONObject();
													try {

														param.putOpt("is_ad", true);

														param.putOpt("image", entryObj.getString("Image"));
														param.putOpt("title", entryObj.getString("title"));
														String urlObjString = entryObj.getString("click-url");
														if(urlObjString != null){
															param.putOpt("url", urlObjString.contains("?") ? (urlObjString + "&partner=RecommendedArticles"): (urlObjString + "?partner=RecommendedArticles"));
														}

														// put(index, value) replaces the organic item at
														// that slot instead of inserting. The modulo keeps
														// the index in range: position 7 with 5 items
														// overwrites index 2, and the count stays 5. The
														// check above guarantees the divisor is at least 2.
														recommendationData.put(adPositionInRecommendationArray % recommendationData.length(), param);												
														createRecommendationView(recommendationData, teaserView);
													} catch (JSONException e) {
														e.printStackTrace();
														MakoLogger.error("ERROR",e.getMessage());
													}
												}else{
													try {
														createRecommendationView(recommendationData,teaserView);
													} catch (JSONException e) {
														e.printStackTrace();
														MakoLogger.error("ERROR",e.getMessage());
													}
												}
											}

											@Override
											public void onFailure(String error) {
												try {
													// A failed ad request still shows the organic items.
													createRecommendationView(recommendationData,teaserView);
												} catch (JSONException e) {
													e.printStackTrace();
													MakoLogger.error("ERROR",e.getMessage());
												}
											}});
									}
									// Without an ad URL, the bar is built only for 3 or more
									// items. With 1 or 2 items nothing is built, and the adapter's
									// id is left as set above.
									if((adUrl == null || adUrl.length() == 0) &&
											recommendationData.length() > 2 ){// only if more than two items
										createRecommendationView(recommendationData,teaserView);
									}
								}
							}
						}catch(JSONException e){
							mMainAdapter.setRecommendations_teaser_vcm_id("dont_show_anything");
							MakoLogger.error("ERROR",e.getMessage());
						}
					}
					@Override
					public void onFailure(String error) {
						mMainAdapter.setRecommendations_teaser_vcm_id("dont_show_anything");						
					}
				});
			}
		}
		catch(Exception e){
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}
	}

	/**
	 * Fills the teaser's horizontal bar from recommendationData and registers it so the next call
	 * can clear it. Fewer than 3 items marks the adapter "dont_show_anything" instead.
	 */
	private void createRecommendationView(JSONArray recommendationData,final View teaserView) throws JSONException{
		if(recommendationData.length() > 2){
			/* add click press action to the article row if user hits on empty arrea */
			teaserView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View tappedView) {
					mListView.performItemClick(teaserView, mListView.getPositionForView(teaserView), teaserView.getId());
				}
			});

			CustomTextView sectionTitle = ((CustomTextView) teaserView.findViewById(R.id.recommendationsSectionTitle));
			// The section title is shown only when title text is configured. When it is, the font
			// size tag must parse as an int and the colour must be a string Color.parseColor
			// accepts.
			if(ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_title_text") != null){
				String titleText = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_title_text");
				String titleFont = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_title_font");
				Integer titleFontSize = Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_title_font_size"));
				String titleFontColor = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_title_text_color");

				sectionTitle.setHebText(titleText, Utils.getFontType(titleFont));
				sectionTitle.setTextSize(titleFontSize);
				sectionTitle.setTextColor(Color.parseColor(titleFontColor));				
				sectionTitle.setVisibility(View.VISIBLE);
			}else{
				sectionTitle.setVisibility(View.GONE);
			}

			HorizontalScrollView  recommendationsScrollView = ((HorizontalScrollView)teaserView.findViewById(R.id.recommendationsScrollView));
			recommendationsScrollViews.add(recommendationsScrollView);
			recommendationsScrollView.setVisibility(View.VISIBLE);
			teaserView.findViewById(R.id.recommendationsScrollViewContainer).setVisibility(View.VISIBLE);

			recommendationsScrollView.requestDisallowInterceptTouchEvent(true);
			final LinearLayout recommendationsContainer = ((LinearLayout)teaserView.findViewById(R.id.recommendationsContainer));
			recommendationsContainers.add(recommendationsContainer);
			// now, create views in the horizontal scroll;
			for (int i = 0; i < recommendationData.length(); i++) {
				final JSONObject item = recommendationData.getJSONObject(i);
				View innerItemView = LayoutInflater.from(LobbyActivity.this).inflate(R.layout.recommendation_item, null);
				LinearLayout layoutContainer = (LinearLayout) innerItemView.findViewById(R.id.recommendationItemLayout);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layoutContainer.getLayoutParams();
				// Items are added at index 0, so the first item ends up rightmost. It is the only
				// one without a right margin, and every other item keeps a 5dp gap from its
				// right-hand neighbour.
				if(i != 0){
					layoutParams.rightMargin = Utils.convertDipToPixels(LobbyActivity.this, 5);
				}
				layoutContainer.setLayoutParams(layoutParams);
				innerItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							if(item.isNull("report_url") == false){
								// Fire-and-forget report call; its result is ignored.
								Utils.getStringAsync(item.getString("report_url"), LobbyActivity.this, false,new AsyncHTTPStringResponseHandler(){
									@Override
									public void onFailure(String arg0) {
									}
									@Override
									public void onSuccess(String arg0) {
									}
								});
							}

							if(item.isNull("url") == false){
								// mPartner is set before the URL is handled so the navigation
								// carries this partner.
								mPartner = "RecommendedArticles";
								handleExternalAppUrlCalls(item.getString("url"), mPartner, null, false);
							}
						} catch (JSONException e) {
							MakoLogger.error("ERROR",e.getMessage());
						}
					}
				});
				if(item.isNull("title") == false){
					((CustomTextView) innerItemView.findViewById(R.id.title)).setHebText(item.getString("title"), "fonts/fbreformanarrowmedium.ttf");
				}
				CustomTextView flashTitle = ((CustomTextView) innerItemView.findViewById(R.id.flachtitle));
				// The flash label appears only on the ad item, and only when flash text is
				// configured.
				if(item.isNull("is_ad") == false  && item.optBoolean("is_ad") == true &&
						ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_flach_text") != null){

					String recommendations_flach_text = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_flach_text");
					String recommendations_flach_font = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_flach_font");
					Integer recommendations_flach_font_size = Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_flach_font_size"));
					String recommendations_flach_font_color = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_flach_text_color");
					String recommendations_flach_background_color = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_flach_background_color");

					flashTitle.setHebText(recommendations_flach_text, Utils.getFontType(recommendations_flach_font));
					flashTitle.setTextSize(recommendations_flach_font_size);
					flashTitle.setTextColor(Color.parseColor(recommendations_flach_font_color));
					flashTitle.setBackgroundColor(Color.parseColor(recommendations_flach_background_color));
					flashTitle.setVisibility(View.VISIBLE);
				}else{
					flashTitle.setVisibility(View.GONE);
				}
				if(item.isNull("image") == false){
					final ImageView image = (ImageView) innerItemView.findViewById(R.id.image);
					Utils.getImageAsync(item.getString("image"), LobbyActivity.this, false, new AsyncHTTPImageResponseHandler(){
						@Override
						public void onSuccess(Bitmap responseBitmap) {
							BitmapDrawable drawable = new BitmapDrawable(getResources(),responseBitmap);
							image.setImageDrawable(drawable);
						}
						@Override
						public void onFailure(String error) {
						}});
				}
				// Inserting at the front reverses the order, which is why the bar is then scrolled
				// to its right end.
				recommendationsContainer.addView(innerItemView, 0);
			}
			/* The view can't be scrolled right after creation,
			 * so we move to the right only if the linear layout was already laid out (and has a width);
			 * otherwise we wait for it.
			 */
			this.scrollRecommendationsToRight(recommendationsContainer, recommendationsScrollView);
		}
		else{// not enough items to display
			mMainAdapter.setRecommendations_teaser_vcm_id("dont_show_anything");
		}
	}
	/**
	 * Scrolls the recommendations bar all the way to the right. 
	 */
	private void scrollRecommendationsToRight(final ViewGroup layoutContainer,final HorizontalScrollView recommendationsScrollView){
		// A width of 10px or less is taken to mean the layout has not happened yet. In that case
		// this retries every 100 ms on the main looper until it has.
		if(layoutContainer.getWidth() > 10){
			recommendationsScrollView.scrollTo(layoutContainer.getWidth(), 0);
			// Scrolls again after the queued layout passes, so children measured later still leave
			// the bar at its right edge.
			recommendationsScrollView.post(new Runnable() { 
				public void run() { 
					layoutContainer.post(new Runnable() {
						public void run() {
							recommendationsScrollView.scrollTo(layoutContainer.getWidth(), 0);
						}
					});
				} 
			});
		}else{
			Handler scrollHandler = new Handler(Looper.getMainLooper());
			scrollHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					scrollRecommendationsToRight(layoutContainer,recommendationsScrollView);
					return;
				}}, 100);
		}
	}
	/**
	 * Walks a dotted path one object at a time. For example, "data.items" returns
	 * parent.data.items. If a middle segment is not an object, the walk stops and returns that
	 * segment's value, even with segments left, and a missing key returns null.
	 */
	private Object objectFromJson(String jsonProperty,JSONObject parent){

		Object returnValue = null;
		JSONObject tmpObject = parent;
		String[] splittedProperty = jsonProperty.split("\\.");
		for (int i = 0; i < splittedProperty.length; i++) {
			returnValue = tmpObject.opt(splittedProperty[i]);
			tmpObject = tmpObject.optJSONObject(splittedProperty[i]);
			if(tmpObject == null){
				break;
			}
		}
		return returnValue;
	}
	@Override
	protected void onStop() {
		// The adapter is notified before the superclass stops.
		if(mMainAdapter != null){
			mMainAdapter.activityDestroyed();
		}
		super.onStop();
	}
	
	private void downloadLobbyData(final boolean showBaseProgressIndicatorInbOreder){
		
		// Cancels any pending reordering timeout so it cannot fire during a fresh load.
		if(reorderingTimeoutHandler != null && reorderingTimeoutRunnable != null){
			reorderingTimeoutHandler.removeCallbacks(reorderingTimeoutRunnable);
		}
		if(Utils.isNetworkAvail(this)){

			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(showBaseProgressIndicatorInbOreder){
						startBaseProgressIndicatorAndHideContentView(null);
					}
				}}); 

			
			String guid;
			if(mIsHomepage)
				guid=getGuid();
			else
				guid=mCurrentChannel.mGuid;
			
			loadFreeTextFromConfig(guid);
			Utils.getJSONObjectAsync(ConfigDataMakoMobile.getTagInGroup("sources", "lobby-json-service").replace("%CAT_NAME%", guid), this, true ,new AsyncHTTPJSONResponseHandler(){
				@Override
				public void onSuccess(final JSONObject json) {
					
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try
							{
								// A null body is handled as a failure, which shows the 1002 retry
								// dialog.
								if(json == null){
									onFailure("");
									return;
								}
								parseLobbyData(json);
								initAdData(json);
								// When the app was opened from Google, the maavaron is skipped and
								// its completion callback is run directly.
								if (App.sOpenedFromGoogle){
									onMaavaronFinished();
								} else {
									loadMaavaron();
									App.sOpenedFromGoogle = false;
								}
								// Bottom banner height is capped at 50dp when the commercial dot
								// is placed.
								int maximumBottomBanner = Utils.convertDipToPixels(LobbyActivity.this, 50);

								mCommercialDotHandler.drawCommercialDotOnPage(LobbyActivity.this.getADUnitId(), mRootContainer, maximumBottomBanner);
								
								// Content is revealed only after both interstitials have finished;
								// otherwise the progress indicator stays up.
								if(finishedBothIntestitials){
									dismissBaseProgressIndcitatorAndDisplayHideableContentView();
								}
							} catch(Exception e) {
							}
						}
					});
				}
				@Override
				public void onFailure(String error) {
					displayErrorDialog(1002, new IRetryRequestListener(){
						@Override
						public void retryResuest() {
							// Retrying after a server failure keeps the caller's
							// progress-indicator choice.
							downloadLobbyData(showBaseProgressIndicatorInbOreder);
						}}, true);
				}
			});
		}
		else{
			displayErrorDialog(1001, new IRetryRequestListener(){
				@Override
				public void retryResuest() {
					// Retrying after no network never shows the base progress indicator.
					downloadLobbyData(false);
				}}, true);
		}
	}

 }
