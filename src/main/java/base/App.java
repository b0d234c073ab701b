/*
 * Holds process-wide state for the app as one instance plus many static fields, and fills most of
 * those fields from configuration tags read through ConfigDataMakoMobile. initInstance must run
 * first: the constructor stores the context, sets up the shared image loader and restores logger
 * state, and the static helpers that read sApp assume it exists. loadAppBasicDetails then copies
 * defaults and sources tags into static settings objects. It also starts several asynchronous JSON
 * downloads whose callbacks fill further statics later, and it signals its listener through
 * setDeviceId only once the animated-headers request has finished. The remaining methods look up
 * channels in the instance list, guard app-start reporting with sReportLocation around location
 * setup, build image display options and register notification channels.
 */
package base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.jalnovan.makocore.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import infra.ConfigDataMakoMobile;
import infra.ImageCacheManager;
import infra.ReportGatherStatistics;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import objects.ArticleLongPressDialogParams;
import objects.ArticleVoteOptionUIDetails;
import objects.Channel;
import objects.FavoritesProperties;
import objects.LightBoxUIProperties;
import objects.LobbyFreeTextParams;
import objects.MonsterBannerDetails;
import objects.ShareParams;
import objects.VisitedArticleParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Location.IInitialLocationListener;
import stuff.Location.MakoLocationsManager;
import stuff.UDID.IOnLoadBlacklistDone;
import stuff.UDID.MakoUID;
import stuff.Utils.AsyncHTTPJSONArrayResponseHandler;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.MetricsPageHandler;
import stuff.Utils.RoutingHandler;
import stuff.Utils.Utils;
import stuff.Video.VideoConfigDetails;

/**
 * Singleton class
 * 
 */
public class App
{
	public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 127;

	/**
	 * The single instance. It is null until initInstance runs and null again after cleanup, so
	 * getInstance, hasLiveBroadcast and setLiveBroadcast depend on that order of calls.
	 */
	private static App sApp;

	/**
	 * Starts empty. getChannels hands out this same list, so channels that callers add are what
	 * getChannelById, getChannelByName and getChannelHebName search.
	 */
	private ArrayList<Channel> mChannels = new ArrayList<Channel>();
	/**
	 * Read and written only through the static hasLiveBroadcast and setLiveBroadcast, which reach
	 * it through sApp.
	 */
	private boolean mHasLiveBroadcast;

	public static ShareParams sShareArticleParams;
	public static VisitedArticleParams sVisitedArticleParams;
	public static boolean sIsFoodApp, sIsTvBee, sIsMAkoMobile, sIsThenews;
	public static FragmentActivity currentActivity;
	public static ArticleLongPressDialogParams sArticleLongPressDialogParams;
	public static LightBoxUIProperties sLightBoxUIProperties;
	public static FavoritesProperties sFavoritesProperties;
	public static JSONObject moreOnChannelToUrlMapping;

	public static Uri mLaunchUri;

	public static String sSearchTitle;
	public static MonsterBannerDetails sMonsterBannerDetails;
	public static LobbyFreeTextParams sLobbyFreeTextParams;
	public static ArticleVoteOptionUIDetails sArticleVoteOptionUIDetails;
	public static VideoConfigDetails sVideoConfigDetails;
	public static JSONArray sAnimatedHeaders;
	public static JSONObject autoPlayConfig;

	public static MetricsPageHandler sMetricsWebviewHandler;

	public static String sVuforiaDisableText;
	private static MakoUID sMakoUID;

	public static String augmentedRealityDatasetLocalUrl;
	public static JSONObject augmentedRealityconfig;
	public static boolean sEnableVuforia;

	public static String PUSH_UTM_SOURCE = "ochel_tov_app";
	/**
	 * REGULAR_CHANNEL and SILENT_CHANNEL each serve as both the id and the visible name of the two
	 * channels registered in setNotificationChannels.
	 */
	public static String REGULAR_CHANNEL = "mako";
	public static String SILENT_CHANNEL = "mako_silent";
	private Context mContext;

	public static ImageLoader sImageLoader;

	public static RoutingHandler sRoutingHandler;
	public static int sOpenedActivities;
	public static PushNotificationHandler mPushNotificationManager;
	public static Bundle mPushNotificationMsg;

	public static boolean sOpenedFromGoogle, sBigItemStretchImage, sEnableLogger, sEnableLobbyJson,
			sArticleVideoAutoPlayIsActive;
	public static MakoLocationsManager sMakoLocationsManager;

	/**
	 * Filled by setScrollIndexes from the report_scroll_indexes config array, mapping each entry's
	 * index string to its value. A repeated index keeps the last value read.
	 */
	public static Hashtable<String, String> sScrollIndexes = new Hashtable<String, String>();
	public static boolean sDisplayDfp = true;
	public static boolean sDisplayMakoMaavaron = true;
	public static Boolean preventCommercialDot = false;
	public static boolean sEnableChromecast, sEnableMakoCatDFPCashe;

	/**
	 * Becomes true inside reportGatherStats before the report is sent. Guarded callers skip
	 * reporting once it is set.
	 */
	public static boolean sReportLocation = false;
	public static boolean isPZSession = false;
	/**
	 * loadAppBasicDetails appends to both fallback lists from config arrays. Nothing here clears
	 * them, so each call adds the entries again.
	 */
	public static ArrayList<String> bigTeazerFallbackImages = new ArrayList<String>();
	public static ArrayList<String> smallTeazerFallbackImages = new ArrayList<String>();

	// Error codes
	public static final int NO_INTERNET_CONNECTION_FOUND = 1001;
	public static final int SERVER_CONNECTION_PROBLEM = 1002;
	public static final int FAILED_TO_LOAD_CHANNEL_LIST = 1003;
	public static final int FAILED_TO_LOAD_CONFIGURATION = 1004;
	public static final int FAILED_TO_LOAD_HP_DATA = 1005;
	public static final int XML_PROBLEM_TAG_NOT_FOUND = 1006;
	public static final int EXTERNAL_APP_NOT_FOUND = 1007;
	public static final int FAILED_TO_LOAD_WEBPAGE = 1008;

	/**
	 * mContext must be assigned before initImageLoader runs, because that method reads it to get
	 * the application context for the loader configuration.
	 */
	private App(Context context)
	{
		mContext = context;
		initImageLoader();
		MakoLogger.readLogFromPref(mContext);
	}

	/**
	 * Only the first call creates the instance. Later calls keep the original context and do
	 * nothing until cleanup sets sApp back to null.
	 */
	public static void initInstance(Context context)
	{
		if (sApp == null)
		{
			sApp = new App(context);
		}
	}

	/**
	 * Reads configuration tags synchronously into static settings and leaves several objects to be
	 * filled by asynchronous callbacks. listener.onSuccess is called from setDeviceId only after
	 * the animated-headers request succeeds or fails, so it can run before the visited-article,
	 * long-press and channel-mapping downloads finish.
	 */
	public void loadAppBasicDetails(final Context context, final IOnLoadBlacklistDone listener)
	{

		// Registration is skipped when the key tag is absent or empty.
		String outbrainKey = ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain_key");
		if (outbrainKey != null && outbrainKey.length() > 0)
		{
			OutbrainApi.registerToOutbrainSDK(context, outbrainKey);
		}

		// Each flag is true only when the package name equals its fixed ID exactly, so at most one
		// of the four can be set.
		sIsFoodApp = context.getPackageName().equals("com.jalnovan.foodApp");
		sIsTvBee = context.getPackageName().equals("com.keshet.tvbee");
		sIsMAkoMobile = context.getPackageName().equals("com.goldtouch.mako");
		sIsThenews = context.getPackageName().equals("com.keshet.thenews");

		// Save the text direction on first use, otherwise restore the saved one
		if (Utils.isIceCreamSandwichLevel() && Utils.isFirstTimeUsingApp(context))
		{
			Utils.saveICSTextDirectionForFirstUse(mContext);
		}
		else
		{
			Utils.restoreTextDirection(mContext);
		}

		// setAppId must run before sVideoConfigDetails.setAppID below reads
		// ConfigDataMakoMobile.sAppID.
		setAppId(context);
		// Boolean.parseBoolean yields true only for the text true in any letter case, so a missing
		// tag gives false.
		boolean replacePlaceholders = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("defaults", "replace-placeholders"));
		ConfigDataMakoMobile.replacePlaceholders = replacePlaceholders;
		String castupDomain = ConfigDataMakoMobile.getTagInGroup("defaults", "castup-domain");
		String fallbackParam = ConfigDataMakoMobile.getTagInGroup("defaults", "video-fallback-param");
		// A new VideoConfigDetails replaces any earlier one on each call. setDeviceId later writes
		// the device ID into it, so it has to exist before the animated-headers callback can fire.
		sVideoConfigDetails = new VideoConfigDetails();
		sVideoConfigDetails.setReplacePlaceholdersState(replacePlaceholders);
		try
		{
			// Expects the cdn tag to hold a JSON object with a cdn-provider array. If parsing
			// fails, the providers stay unset, but the other video settings below are still
			// applied.
			JSONArray cdnProviders = new JSONObject(ConfigDataMakoMobile.getTagInGroup("cdn", "cdn")).getJSONArray("cdn-provider");
			sVideoConfigDetails.setCdnProviders(cdnProviders);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		sVideoConfigDetails.setFallbackCdns(ConfigDataMakoMobile.getTagInGroup("defaults", "fallback-cdns"));
		sVideoConfigDetails.setCustupDomain(castupDomain);
		sVideoConfigDetails.setFallbackParam(fallbackParam);
		// The consumer tag is chosen by API level: ics-matrix-consumer when
		// Utils.isIceCreamSandwichLevel is true, otherwise ginbrd-matrix-consumer.
		if (Utils.isIceCreamSandwichLevel())
		{
			sVideoConfigDetails.setConsumer(ConfigDataMakoMobile.getTagInGroup("defaults", "ics-matrix-consumer"));
		}
		else
		{
			sVideoConfigDetails.setConsumer(ConfigDataMakoMobile.getTagInGroup("defaults", "ginbrd-matrix-consumer"));
		}

		sVideoConfigDetails.setChromecastConsumer(ConfigDataMakoMobile.getTagInGroup("defaults", "hd-matrix-consumer"));

		sVideoConfigDetails.setAppID(ConfigDataMakoMobile.sAppID);
		sVideoConfigDetails.setAppVersion(Utils.getAppVersionName(context));
		sVideoConfigDetails.setTicketServiceUrl(ConfigDataMakoMobile.getTagInGroup("sources", "get-ticket-service"));
		// This parse and the app-idle-time parse below sit outside any try. A missing or
		// non-numeric value makes Integer.parseInt throw out of this method before the
		// asynchronous loads start.
		sVideoConfigDetails.setTicketTimeout(Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults", "ticket-timeout")));
		sVideoConfigDetails.setNeedTicket(true);
		sVideoConfigDetails.setPlaylistUrl(ConfigDataMakoMobile.getTagInGroup("sources", "playlist-service"));

		// App Idle Time
		ConfigDataMakoMobile.sAppIdleTime = Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults", "app-idle-time"));
		ConfigDataMakoMobile.sFriendlyUrlHostName = ConfigDataMakoMobile.getTagInGroup("defaults",
				"friendly-url-host-name");

		setScrollIndexes();

		sRoutingHandler = RoutingHandler.getInstance(mContext);

		sMetricsWebviewHandler = MetricsPageHandler.getInstanse(context);
		sMetricsWebviewHandler.downloadMetricsPageUrl(ConfigDataMakoMobile.getTagInGroup("sources", "transparent-webviews"));

		// On failure, moreOnChannelToUrlMapping keeps whatever it held, which is null on a first
		// run. Readers must allow for it not yet being set while the request is in flight.
		Utils.getJSONObjectAsync(ConfigDataMakoMobile.getTagInGroup("sources", "more-on-channel-url-mapping"), context,
				true, new AsyncHTTPJSONResponseHandler()
					{

						@Override
						public void onSuccess(JSONObject obj)
						{
							moreOnChannelToUrlMapping = obj;
						}

						@Override
						public void onFailure(String error)
						{
						}
					});

		// This callback, not the end of this method, drives setDeviceId and therefore the
		// listener. Both outcomes call it, so the listener fires whether or not the headers load.
		Utils.getJSONArrayAsync(ConfigDataMakoMobile.getTagInGroup("sources", "animated-headers"), context, true,
				new AsyncHTTPJSONArrayResponseHandler()
					{

						@Override
						public void onSuccess(JSONArray obj)
						{
							sAnimatedHeaders = obj;
							setDeviceId(context, listener);
						}

						@Override
						public void onFailure(String error)
						{
							setDeviceId(context, listener);
						}
					});

		try
		{
			// A missing enable-vuforia tag parses as false. The catch only logs.
			sEnableVuforia = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("defaults", "enable-vuforia"));
			sVuforiaDisableText = ConfigDataMakoMobile.getTagInGroup("defaults", "vuforia-disable-text");
		}
		catch (Exception e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}

		// Both loaders return at once. Their statics are replaced only when the responses arrive.
		loadVisitedArticleProperties(context);

		loadArticleLongPressProperties(context);

		// Handle Remove Parameters From Share
		sShareArticleParams = new ShareParams();
		JSONArray paramsJsonArray;
		try
		{
			paramsJsonArray = new JSONArray(ConfigDataMakoMobile.getTagInGroup("defaults",
					"remove_parametes_from_share"));

			// getParamsToRemove is filled in place, so the list inside sShareArticleParams
			// receives each array element's string form. A parse failure leaves it empty, but the
			// four share parameter strings below are still set because they sit outside the try.
			ArrayList<String> parameters = sShareArticleParams.getParamsToRemove();
			for (int i = 0; i < paramsJsonArray.length(); i++)
			{
				parameters.add(paramsJsonArray.get(i).toString());
			}
		}
		catch (JSONException e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}

		sShareArticleParams.setFbParams(ConfigDataMakoMobile.getTagInGroup("defaults",
				"app_parameters_to_fb_share"));
		sShareArticleParams.setSmsParams(ConfigDataMakoMobile.getTagInGroup("defaults",
				"app_parameters_to_sms_share"));
		sShareArticleParams.setWpParams(ConfigDataMakoMobile.getTagInGroup("defaults",
				"app_parameters_to_wa_share"));
		sShareArticleParams.setMailParams(ConfigDataMakoMobile.getTagInGroup("defaults",
				"app_parameters_to_mail_share"));

		setLightBoxUIProperties();

		// The properties object is created before parsing, so it exists even when the favorites
		// tag fails to parse. In that case setEnableFavorites is never called and the
		// constructor's default stands.
		sFavoritesProperties = new FavoritesProperties();
		try
		{
			JSONObject favoritesObject = new JSONObject(ConfigDataMakoMobile.getTagInGroup("defaults", "favorites"));
			sFavoritesProperties.setEnableFavorites(false);
			// Enabling needs the enable_favorites string to equal true exactly, with case
			// mattering, unlike the Boolean.parseBoolean flags elsewhere. Each text field is
			// copied only when its key is present and not JSON null.
			if (favoritesObject.isNull("enable_favorites") == false
					&& favoritesObject.getString("enable_favorites").equals("true"))
			{
				sFavoritesProperties.setEnableFavorites(true);
				if (favoritesObject.isNull("add_article_to_favorites_list_text") == false)
				{
					sFavoritesProperties.setAddArticleToFavoritesListText(favoritesObject.getString("add_article_to_favorites_list_text"));
				}
				if (favoritesObject.isNull("delete_all_favorites_text") == false)
				{
					sFavoritesProperties.setDeleteAllFavoritesText(favoritesObject.getString("delete_all_favorites_text"));
				}
				if (favoritesObject.isNull("no_recipes_exist_in_list_image") == false)
				{
					sFavoritesProperties.setNoRecipeExistInListImageUrl(favoritesObject.getString("no_recipes_exist_in_list_image"));
				}
				if (favoritesObject.isNull("undo_remove_text") == false)
				{
					sFavoritesProperties.setUndoRemoveText(favoritesObject.getString("undo_remove_text"));
				}
				if (favoritesObject.isNull("remove_article_from_favorites_list_text") == false)
				{
					sFavoritesProperties.setRemoveArticleFromFavoritesListText(favoritesObject.getString("remove_article_from_favorites_list_text"));
				}
			}
		}
		catch (Exception e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}

		sSearchTitle = ConfigDataMakoMobile.getTagInGroup("defaults", "search_title");

		// Monster banner
		JSONObject monsterBannerObject;
		try
		{
			// The details object is built only after the tag parses, so a parse failure leaves
			// sMonsterBannerDetails at its previous value, null on a first run. A field that
			// cannot be read as an int throws and skips the fields after it.
			monsterBannerObject = new JSONObject(ConfigDataMakoMobile.getTagInGroup("defaults", "monster_banner"));
			sMonsterBannerDetails = new MonsterBannerDetails();
			if (monsterBannerObject.isNull("diaplsy_after_x_items") == false)
			{
				sMonsterBannerDetails.setDisplayAfterXItems(monsterBannerObject.getInt("diaplsy_after_x_items"));
			}
			if (monsterBannerObject.isNull("banner_width") == false)
			{
				sMonsterBannerDetails.setBannerWidth(monsterBannerObject.getInt("banner_width"));
			}
			if (monsterBannerObject.isNull("banner_height") == false)
			{
				sMonsterBannerDetails.setBannerHeight(monsterBannerObject.getInt("banner_height"));
			}
			if (monsterBannerObject.isNull("banner_url") == false)
			{
				sMonsterBannerDetails.setBannerUrl(monsterBannerObject.getString("banner_url"));
			}
		}
		catch (Exception e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}

		// Lobby free text
		JSONObject freeTextObject;
		try
		{
			// Same pattern as the monster banner: sLobbyFreeTextParams is replaced only when the
			// tag parses, and font type names are converted through Utils.getFontType before being
			// stored.
			freeTextObject = new JSONObject(ConfigDataMakoMobile.getTagInGroup("defaults", "lobby_free_text"));
			sLobbyFreeTextParams = new LobbyFreeTextParams();
			if (freeTextObject.isNull("title_font_type") == false)
			{
				sLobbyFreeTextParams.setTitleFontType(Utils.getFontType(freeTextObject.getString("title_font_type")));
			}
			if (freeTextObject.isNull("title_font_size") == false)
			{
				sLobbyFreeTextParams.setTitleSize(freeTextObject.getInt("title_font_size"));
			}
			if (freeTextObject.isNull("subtitle_font_type") == false)
			{
				sLobbyFreeTextParams.setSubtitleFontType(Utils.getFontType(freeTextObject.getString("subtitle_font_type")));
			}
			if (freeTextObject.isNull("subtitle_font_size") == false)
			{
				sLobbyFreeTextParams.setSubtitleSize(freeTextObject.getInt("subtitle_font_size"));
			}
			if (freeTextObject.isNull("free_text_override") == false)
			{
				JSONObject overridesObject = freeTextObject.getJSONObject("free_text_override");
				sLobbyFreeTextParams.setFreeTextOverride(overridesObject);
			}
            if (freeTextObject.isNull("free_text_color") == false)
            {
                sLobbyFreeTextParams.setFreeTextColor(freeTextObject.getString("free_text_color"));
            }
		}
		catch (Exception e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}

		// Article Vote options
		JSONObject articleVoteOptionObject;
		try
		{
			// enable is read as a string and passed to Boolean.parseBoolean, so only true in any
			// letter case enables the options. An absent enable key leaves the constructor's
			// default.
			articleVoteOptionObject = new JSONObject(ConfigDataMakoMobile.getTagInGroup("defaults", "article_vote_option"));
			sArticleVoteOptionUIDetails = new ArticleVoteOptionUIDetails();
			if (articleVoteOptionObject.isNull("option_bg_color") == false)
			{
				sArticleVoteOptionUIDetails.setBgColor(articleVoteOptionObject.getString("option_bg_color"));
			}
			if (articleVoteOptionObject.isNull("option_rate_color") == false)
			{
				sArticleVoteOptionUIDetails.setRateColor(articleVoteOptionObject.getString("option_rate_color"));
			}
			if (articleVoteOptionObject.isNull("option_title_color") == false)
			{
				sArticleVoteOptionUIDetails.setTitleColor(articleVoteOptionObject.getString("option_title_color"));
			}
			if (articleVoteOptionObject.isNull("enable") == false)
			{
				sArticleVoteOptionUIDetails.setEnableArticleVoteOptions(Boolean.parseBoolean(articleVoteOptionObject.getString("enable")));
			}
		}
		catch (Exception e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}

		/**
		 * Load the fallback teaser images from config
		 */
		try
		{
			if (ConfigDataMakoMobile.getTagInGroup("defaults", "big_teazer_fallback_image") != null)
			{
				// Both arrays share one try, so a parse failure on the big array also skips the
				// small array.
				JSONArray imageJsonArray = new JSONArray(ConfigDataMakoMobile.getTagInGroup("defaults", "big_teazer_fallback_image"));
				for (int i = 0; i < imageJsonArray.length(); i++)
				{
					String image = imageJsonArray.optString(i);
					bigTeazerFallbackImages.add(image);
				}
			}
			if (ConfigDataMakoMobile.getTagInGroup("defaults", "small_teazer_fallback_image") != null)
			{
				JSONArray imageJsonArray = new JSONArray(ConfigDataMakoMobile.getTagInGroup("defaults", "small_teazer_fallback_image"));
				for (int i = 0; i < imageJsonArray.length(); i++)
				{
					String image = imageJsonArray.optString(i);
					smallTeazerFallbackImages.add(image);
				}
			}
		}
		catch (JSONException e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}

		// Each of these flags is assigned only when its tag exists, so an absent tag keeps the
		// field's current value, which is false unless it was set earlier.
		if (ConfigDataMakoMobile.getTagInGroup("defaults", "enable_chromecast") != null)
		{
			sEnableChromecast = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("defaults", "enable_chromecast"));
		}

		if (ConfigDataMakoMobile.getTagInGroup("defaults", "enable_mako_cat_dfp_cashe") != null)
		{
			sEnableMakoCatDFPCashe = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("defaults", "enable_mako_cat_dfp_cashe"));
		}

		if (ConfigDataMakoMobile.getTagInGroup("defaults", "big_item_stretch_image") != null)
		{
			sBigItemStretchImage = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("defaults", "big_item_stretch_image"));
		}

		if (ConfigDataMakoMobile.getTagInGroup("defaults", "article_video_auto_play_is_active") != null)
		{
			sArticleVideoAutoPlayIsActive = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("defaults", "article_video_auto_play_is_active"));
		}

		if (ConfigDataMakoMobile.getTagInGroup("defaults", "enable_logger") != null)
		{
			sEnableLogger = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("defaults", "enable_logger"));
		}

		if (ConfigDataMakoMobile.getTagInGroup("defaults", "enable_lobby_json") != null)
		{
			sEnableLobbyJson = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("defaults", "enable_lobby_json"));
		}

	}

	/**
	 * All reads share one try, so the first missing or malformed tag stops the rest. For example,
	 * a bad lightbox_margin_bottom leaves margin top set, while the other margins, the ad interval
	 * and both image-priority lists stay at the new object's defaults.
	 */
	private void setLightBoxUIProperties()
	{
		sLightBoxUIProperties = new LightBoxUIProperties();
		try
		{
			sLightBoxUIProperties.setMarginTop(Integer.parseInt(ConfigDataMakoMobile.getTagInGroup(
					"defaults", "lightbox_margin_top")));
			sLightBoxUIProperties.setMarginBottom(Integer.parseInt(ConfigDataMakoMobile
					.getTagInGroup("defaults", "lightbox_margin_bottom")));
			sLightBoxUIProperties.setMarginLeft(Integer.parseInt(ConfigDataMakoMobile.getTagInGroup(
					"defaults", "lightbox_margin_left")));
			sLightBoxUIProperties.setMarginRight(Integer.parseInt(ConfigDataMakoMobile.getTagInGroup(
					"defaults", "lightbox_margin_right")));
			sLightBoxUIProperties.setShowAdEveryXImages(Integer
					.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults",
							"lightbox_show_ad_every_x_images")));
			JSONArray imagaJsonArray = new JSONArray(ConfigDataMakoMobile.getTagInGroup("defaults",
					"lightbox_image_priority_landscape"));
			// The priority lists are filled in place through the getters and keep the array order.
			ArrayList<String> ImageLandSize = sLightBoxUIProperties.getLandscapeImageSize();
			for (int i = 0; i < imagaJsonArray.length(); i++)
			{
				ImageLandSize.add(imagaJsonArray.get(i).toString());
			}

			JSONArray portrateImagaJsonArray = new JSONArray(ConfigDataMakoMobile.getTagInGroup(
					"defaults", "lightbox_image_priority_portrait"));
			ArrayList<String> portrateImageSize = sLightBoxUIProperties.getPortrateImageSize();
			for (int i = 0; i < portrateImagaJsonArray.length(); i++)
			{
				portrateImageSize.add(portrateImagaJsonArray.get(i).toString());
			}
		}
		catch (Exception e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}
	}

	/**
	 * Downloads the visited-article settings asynchronously. sVisitedArticleParams is replaced
	 * only when a response arrives, and on failure nothing changes.
	 */
	private void loadVisitedArticleProperties(Context context)
	{
		String visitedArticleUrl = ConfigDataMakoMobile.getTagInGroup("sources",
				"visited-article-properties");
		Utils.getJSONObjectAsync(visitedArticleUrl, context, false,
				new AsyncHTTPJSONResponseHandler()
					{
						public void onSuccess(JSONObject resultObject)
						{
							JSONObject visitedArticleObejct = resultObject;
							try
							{

								// A fresh object is stored before is_active is checked, so an
								// inactive or absent flag still replaces earlier settings with a
								// default one.
								sVisitedArticleParams = new VisitedArticleParams();
								if (visitedArticleObejct.isNull("is_active") == false
										&& visitedArticleObejct.getBoolean("is_active"))
								{
									sVisitedArticleParams.setIsActive(visitedArticleObejct
											.getBoolean("is_active"));
									if (visitedArticleObejct.isNull("position") == false)
									{
										// position is matched against five names, ignoring case.
										// Any other value leaves the default position.
										if (visitedArticleObejct.getString("position")
												.equalsIgnoreCase("topLeft"))
										{
											sVisitedArticleParams
													.setPosition(VisitedArticleParams.Position.TOP_LEFT);
										}
										else if (visitedArticleObejct.getString("position")
												.equalsIgnoreCase("topRight"))
										{
											sVisitedArticleParams
													.setPosition(VisitedArticleParams.Position.TOP_RIGHT);
										}
										else if (visitedArticleObejct.getString("position")
												.equalsIgnoreCase("bottomRight"))
										{
											sVisitedArticleParams
													.setPosition(VisitedArticleParams.Position.BOTTOM_RIGHT);
										}
										else if (visitedArticleObejct.getString("position")
												.equalsIgnoreCase("bottomLeft"))
										{
											sVisitedArticleParams
													.setPosition(VisitedArticleParams.Position.BOTTOM_LEFT);
										}
										else if (visitedArticleObejct.getString("position")
												.equalsIgnoreCase("center"))
										{
											sVisitedArticleParams
													.setPosition(VisitedArticleParams.Position.CENTER);
										}
									}

									if (visitedArticleObejct.isNull("mode") == false)
									{
										if (visitedArticleObejct.getString("mode")
												.equalsIgnoreCase("read_sign"))
										{
											sVisitedArticleParams.setMode(VisitedArticleParams.Mode.READ_SIGN);
										}
										else if (visitedArticleObejct.getString("mode")
												.equalsIgnoreCase("gray_scale"))
										{
											sVisitedArticleParams.setMode(VisitedArticleParams.Mode.GRAY_SCALE);
										}
									}

									// Each numeric field is parsed only when its string is
									// non-empty. A non-numeric value throws NumberFormatException,
									// which is not a JSONException and so is not handled by this
									// catch.
									if (visitedArticleObejct.isNull("read_item_alpha") == false
											&& visitedArticleObejct.getString("read_item_alpha")
													.length() > 0)
									{
										sVisitedArticleParams.setImageAlpah(Float
												.parseFloat(visitedArticleObejct
														.getString("read_item_alpha")));
									}

									if (visitedArticleObejct.isNull("read_sign_image_url") == false)
									{
										sVisitedArticleParams
												.setImageUrl(visitedArticleObejct
														.getString("read_sign_image_url"));
									}

									if (visitedArticleObejct.isNull("big_item_read_sign_width") == false
											&& visitedArticleObejct.getString(
													"big_item_read_sign_width").length() > 0)
									{
										sVisitedArticleParams
												.setBigItemWidth(Integer
														.parseInt(visitedArticleObejct
																.getString("big_item_read_sign_width")));
									}

									if (visitedArticleObejct.isNull("big_item_read_sign_height") == false
											&& visitedArticleObejct.getString(
													"big_item_read_sign_height").length() > 0)
									{
										sVisitedArticleParams
												.setBigItemHeight(Integer
														.parseInt(visitedArticleObejct
																.getString("big_item_read_sign_height")));
									}

									if (visitedArticleObejct.isNull("small_item_read_sign_width") == false
											&& visitedArticleObejct.getString(
													"small_item_read_sign_width").length() > 0)
									{
										sVisitedArticleParams
												.setSmallItemWidth(Integer
														.parseInt(visitedArticleObejct
																.getString("small_item_read_sign_width")));
									}

									if (visitedArticleObejct.isNull("small_item_read_sign_height") == false
											&& visitedArticleObejct.getString(
													"small_item_read_sign_height").length() > 0)
									{
										sVisitedArticleParams
												.setSmallItemHeight(Integer
														.parseInt(visitedArticleObejct
																.getString("small_item_read_sign_height")));
									}

									if (visitedArticleObejct.isNull("enable_generic_picture") == false)
									{
										sVisitedArticleParams
												.setEnableGenericPic(visitedArticleObejct
														.getBoolean("enable_generic_picture"));
									}
								}
							}
							catch (JSONException e)
							{
								MakoLogger.error("ERROR", e.getMessage());
							}
						}

						public void onFailure(String t)
						{

						}
					});
	}

	/**
	 * Follows the same pattern as loadVisitedArticleProperties for the long-press dialog. A new
	 * params object replaces the old one on every successful response, and fields are read only
	 * when isActive is true.
	 */
	private void loadArticleLongPressProperties(Context context)
	{
		String articleLongPressUrl = ConfigDataMakoMobile.getTagInGroup("sources",
				"article_long_press-properties");
		Utils.getJSONObjectAsync(articleLongPressUrl, context, false,
				new AsyncHTTPJSONResponseHandler()
					{
						public void onSuccess(JSONObject resultObject)
						{
							JSONObject longPressObejct = resultObject;
							try
							{
								sArticleLongPressDialogParams = new ArticleLongPressDialogParams();
								if (longPressObejct.isNull("isActive") == false
										&& longPressObejct.getBoolean("isActive"))
								{
									sArticleLongPressDialogParams.setIsActive(longPressObejct
											.getBoolean("isActive"));

									if (longPressObejct.isNull("title") == false)
									{
										sArticleLongPressDialogParams.setDialogTitle(longPressObejct
												.getString("title"));
									}

									if (longPressObejct.isNull("background_color") == false)
									{
										sArticleLongPressDialogParams
												.setBgColor(longPressObejct
														.getString("background_color"));
									}

									if (longPressObejct.isNull("background_alpha") == false
											&& longPressObejct.getString("background_alpha")
													.length() > 0)
									{
										sArticleLongPressDialogParams.setBgAlpha(Float
												.parseFloat(longPressObejct
														.getString("background_alpha")));
									}

									if (longPressObejct.isNull("buttons") == false)
									{
										JSONObject buttonsJsonObject = longPressObejct
												.getJSONObject("buttons");

										// A missing delete_teaser, add_remove_favorites or share
										// flag makes getBoolean throw, which ends parsing here
										// with isActive, title and colours already set. Favorites
										// adds two entries, so all flags true gives four, and an
										// empty table is never stored.
										Hashtable<String, String> buttons = new Hashtable<String, String>();

										if (buttonsJsonObject.getBoolean("delete_teaser"))
										{
											buttons.put("delete_teaser",
													buttonsJsonObject.getString("delete_teaser_text"));
										}

										if (buttonsJsonObject.getBoolean("add_remove_favorites"))
										{
											buttons.put("add_to_favorites",
													buttonsJsonObject.getString("add_favorites_text"));
											buttons.put("remove_from_favorites",
													buttonsJsonObject.getString("remove_favorites_text"));
										}

										if (buttonsJsonObject.getBoolean("share"))
										{
											buttons.put("share",
													buttonsJsonObject.getString("share_text"));
										}

										if (buttons.size() > 0)
										{
											sArticleLongPressDialogParams.setButtons(buttons);
										}
									}

									if (longPressObejct.isNull("max_cache_items") == false
											&& longPressObejct.getString("max_cache_items").length() > 0)
									{
										sArticleLongPressDialogParams.setMaxCacheItems(Integer
												.parseInt(longPressObejct
														.getString("max_cache_items")));
									}

									// Report settings
									if (longPressObejct.isNull("report_to_google_analytics") == false)
									{
										// The analytics flag is only ever switched on here.
										// report_url is required whenever
										// report_to_google_analytics is present; otherwise
										// getString throws and the catch logs it.
										if (longPressObejct.getBoolean("report_to_google_analytics"))
										{
											sArticleLongPressDialogParams
													.setReportToGoogleAnalytics(true);
										}

										sArticleLongPressDialogParams
												.setReportUrl(longPressObejct
														.getString("report_url"));
									}
								}
							}
							catch (JSONException e)
							{
								MakoLogger.error("ERROR", e.getMessage());
							}

						}

						public void onFailure(String t)
						{

						}
					});
	}

	/**
	 * Both branches fetch the current UID, store it in ConfigDataMakoMobile.sDeviceID and in
	 * sVideoConfigDetails, then call listener.onSuccess. A failure fetching the UID is only
	 * logged, so the listener is still called, and it must not be null.
	 */
	private static void setDeviceId(Context context, IOnLoadBlacklistDone listener)
	{
		if (ConfigDataMakoMobile.getTagInGroup("sources", "android-bl") == null)
		{
			sMakoUID = MakoUID.getInstance();
			try
			{
				ConfigDataMakoMobile.sDeviceID = sMakoUID.getCurrentUID(context);
				sVideoConfigDetails.setDeviceID(ConfigDataMakoMobile.sDeviceID);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				MakoLogger.error("ERROR", e.getMessage());
			}

			listener.onSuccess();
		}
		else
		{
			sMakoUID = MakoUID.getInstance();
			try
			{
				ConfigDataMakoMobile.sDeviceID = sMakoUID.getCurrentUID(context);
				sVideoConfigDetails.setDeviceID(ConfigDataMakoMobile.sDeviceID);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				MakoLogger.error("ERROR", e.getMessage());
			}
			listener.onSuccess();
		}
	}

	/**
	 * An absent app-id tag becomes an empty string, so sAppID is never null after this runs.
	 */
	private static void setAppId(Context context)
	{
		ConfigDataMakoMobile.sAppID = ConfigDataMakoMobile.getTagInGroup("defaults", "app-id") != null ? ConfigDataMakoMobile
				.getTagInGroup("defaults", "app-id") : "";
	}

	/**
	 * Each array element must be an object with index and value entries. A bad element stops the
	 * loop and keeps the entries already added.
	 */
	private void setScrollIndexes()
	{
		JSONArray array;
		try
		{
			array = new JSONArray(ConfigDataMakoMobile.getTagInGroup("defaults",
					"report_scroll_indexes"));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);
				String key = obj.getString("index");
				String value = obj.getString("value");
				sScrollIndexes.put(key, value);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
	}

	/**
	 * Clears cached bitmaps and drops the instance so a later initInstance builds a new one.
	 * Static fields are left as they are.
	 */
	public void cleanup()
	{

		ImageCacheManager.clearAllBitmaps();
		sApp = null;
	}

	public ArrayList<Channel> getChannels()
	{
		return mChannels;
	}

	/**
	 * Returns null for a null guid or when no channel's mGuid matches. The first match in list
	 * order wins.
	 */
	public Channel getChannelById(String guid)
	{
		if (guid == null)
		{
			return null;
		}

		for (Channel channel : mChannels)
		{
			if (guid.equals(channel.mGuid))
			{
				return channel;
			}
		}
		return null;
	}

	// Returns the first matched channel
	public Channel getChannelByName(String name)
	{
		// Compares against mName, so a null name throws NullPointerException once the list is
		// non-empty.
		for (Channel channel : mChannels)
		{
			if (name.equals(channel.mName))
			{
				return channel;
			}
		}
		return null;
	}

	/**
	 * Walks the first path segment one hyphen-separated word at a time and grows the candidate
	 * English name until getChannelHebName finds a channel. For a first segment a-b-c it tries a,
	 * then a-b, then a-b-c, and returns the mName of the first match. It returns an empty string
	 * when there is no path segment or nothing matches.
	 */
	public String getMakoChannelName(String deepLink)
	{
		Uri deepLinkUri = Uri.parse(deepLink);
		String title = "";
		if (deepLinkUri != null)
		{
			List<String> deepLinkSegments = deepLinkUri.getPathSegments();
			if (deepLinkSegments != null && deepLinkSegments.size() > 0)
			{
				String frieldyName = deepLinkSegments.get(0);
				String[] stringArray = frieldyName.split("-");
				if (stringArray != null)
				{
					String channelEnglishName = "";
					boolean isTexFound = false;
					for (int i = 0; i < stringArray.length && isTexFound == false; i++)
					{
						channelEnglishName += stringArray[i];
						String comTitle = getChannelHebName(channelEnglishName);
						if (comTitle != null)
						{
							isTexFound = true;
							title = comTitle;
						}
						else
						{
							channelEnglishName += "-";
						}
					}
				}
			}
		}
		return title;
	}

	/**
	 * Linear search by mEnglishName. Returns null when no channel matches.
	 */
	public String getChannelHebName(String englishName)
	{
		if (mChannels != null)
		{
			for (Channel channel : mChannels)
			{
				if (englishName.equals(channel.mEnglishName))
				{
					return channel.mName;
				}
			}
		}
		return null;
	}

	/**
	 * Both live-broadcast accessors dereference sApp, so initInstance must have run without a
	 * cleanup after it.
	 */
	public static boolean hasLiveBroadcast()
	{
		return sApp.mHasLiveBroadcast;
	}

	public static void setLiveBroadcast(boolean hasLiveBroadcast)
	{
		sApp.mHasLiveBroadcast = hasLiveBroadcast;
	}

	public static App getInstance()
	{
		return sApp;
	}

	public Context getContext()
	{
		return mContext;
	}

	/**
	 * App start is reported on location success and failure alike. sReportLocation makes only the
	 * first of these callbacks, reportGatherStatsWithoutLocation and any other guarded caller
	 * report.
	 */
	public static void initLocationManagerAndReportGatherStats(final Context context)
	{
		String locationsConfigUrl = ConfigDataMakoMobile.getTagInGroup("sources", "locations-config");
		// Each call replaces sMakoLocationsManager, and stopRefreshLocation acts only on the one
		// stored last.
		sMakoLocationsManager = new MakoLocationsManager(context, locationsConfigUrl, new IInitialLocationListener()
			{

				@Override
				public void onSuccess()
				{
					if (sReportLocation == false)
					{
						reportGatherStats(context);
					}
				}

				@Override
				public void onFailed()
				{
					if (sReportLocation == false)
					{
						reportGatherStats(context);
					}
				}

			});

	}

	/**
	 * Lets callers report app start without waiting for location, unless an earlier report already
	 * set sReportLocation.
	 */
	public static void reportGatherStatsWithoutLocation(Context context)
	{
		if (sReportLocation == false)
		{
			reportGatherStats(context);
		}
	}

	public static void stopRefreshLocation()
	{
		// Does nothing when the location manager was never created.
		if (sMakoLocationsManager != null)
		{
			sMakoLocationsManager.removeRefreshTimer();
		}

	}

	/**
	 * Sets the flag before sending, so any guarded caller arriving afterwards skips. It does not
	 * check the flag itself, so direct calls always report.
	 */
	public static void reportGatherStats(Context context)
	{
		sReportLocation = true;
		ReportGatherStatistics.reportAppStart(context);
	}

	private void initImageLoader()
	{
		// The memory cache is 200 * 1024 * 1024 = 209,715,200 bytes and the disk cache is 500 *
		// 1024 * 1024 = 524,288,000 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext.getApplicationContext())
				// 200Mb
				.memoryCacheSize(200 * 1024 * 1024)
				// 500Mb
				.diskCacheSize(500 * 1024 * 1024)
				.build();

		// ImageLoader.getInstance returns the library's process-wide loader, so every user of
		// sImageLoader shares this configuration.
		sImageLoader = ImageLoader.getInstance();
		sImageLoader.init(config);
	}

	/**
	 * RGB_565 stores two bytes per pixel with no alpha, and IN_SAMPLE_INT scales images down by an
	 * integer sample factor. Both variants cache in memory and on disk; this one also shows the
	 * given placeholder resource while loading.
	 */
	public static DisplayImageOptions getDisplayImageOptions(int placeHolderId)
	{
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(placeHolderId).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	public static DisplayImageOptions getDisplayImageOptions()
	{
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@SuppressLint("NewApi")
	public static void openGoogleStore(Context context)
	{
		// The package name becomes the id query parameter of the store details URL, so each app
		// build opens its own listing.
		String url = context.getPackageName();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://play.google.com/store/apps/details?id=" + url)));
	}

	@SuppressLint("NewApi")
	public static void setNotificationChannels(Context context)
	{
		// Notification channels exist only from API 26, so on earlier versions this does nothing.
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Addresses the raw appoxeesound resource with an android.resource URI made of the
			// package name and the resource id.
			Uri defaultSoundUri = Uri.parse("android.resource://"
					+ context.getPackageName()
					+ "/"
					+ R.raw.appoxeesound);

			NotificationChannel mChannel = new NotificationChannel(App.REGULAR_CHANNEL, App.REGULAR_CHANNEL,
					NotificationManager.IMPORTANCE_HIGH);
			mChannel.setDescription(App.REGULAR_CHANNEL);
			mChannel.setShowBadge(true);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.GREEN);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			if (defaultSoundUri != null)
			{
				mChannel.setSound(defaultSoundUri, new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
			}

			// The silent channel uses low importance and gets no sound settings.
			NotificationChannel nchannelSilent = new NotificationChannel(App.SILENT_CHANNEL, App.SILENT_CHANNEL,
					NotificationManager.IMPORTANCE_LOW);
			nchannelSilent.setShowBadge(false);
			nchannelSilent.enableLights(true);

			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			if (manager != null)
			{
				List<NotificationChannel> channels = manager.getNotificationChannels();
				// Only the first existing channel is checked. If its id is either of ours, the
				// method returns and nothing is created; otherwise every existing channel is
				// deleted. For example, existing channels [old] are deleted and both of ours are
				// created, while [REGULAR_CHANNEL, x] returns at once.
				if (channels != null && channels.size() > 0)
				{
					NotificationChannel notChennel = channels.get(0);
					if (notChennel.getId().equals(nchannelSilent.getId()) == false && notChennel.getId().equals(mChannel.getId()) == false)
					{
						for (int channelItr = 0; channelItr < channels.size(); channelItr++)
						{
							manager.deleteNotificationChannel(channels.get(channelItr).getId());
						}
					}
					else
					{
						return;
					}
				}

				// Reached when no channels existed or after foreign ones were deleted. Both
				// channels are created.
				manager.createNotificationChannel(mChannel);
				manager.createNotificationChannel(nchannelSilent);
			}
		}
	}
}
