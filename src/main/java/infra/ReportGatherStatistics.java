/*
 * Reports an app start in two ways. It pushes an "appStart" event to the Tag Manager data layer,
 * with device, app and user values read from DictionaryUtils. When the configuration lists a
 * gather-stats source, it also requests that URL once its placeholders are filled. A successful
 * request resets %PUSH_TRIGGER% to "0".
 */
package infra;

import android.content.Context;

import base.App;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

public class ReportGatherStatistics {

	private static String gatherStatisticsUrl;
	public static void reportAppStart(Context context)
	{	
		DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
		dataLayer.pushEvent("appStart",
				DataLayer.mapOf(	"appId",DictionaryUtils.getValue("%APP_ID%"),
									"deviceId",DictionaryUtils.getValue("%DEVICE_ID%"),
									"location", DictionaryUtils.replaceDictionaryValues("%LAT%;%LNG%"),
									"locale", DictionaryUtils.getValue("%LOCALE%"),
									"OSType",DictionaryUtils.getValue("%OS_TYPE%"),
									"OSVersion",DictionaryUtils.getValue("%OS_VERSION%"),
									"pushTrigger",DictionaryUtils.getValue("%PUSH_TRIGGER%"),
									"version",DictionaryUtils.getValue("%VERSION%"),
									"EvteNiaEnabled",App.isPZSession ? "true" : "false",
									"language",DictionaryUtils.getValue("%LANGUAGE%"),
									"bundleId",DictionaryUtils.getValue("%PRODUCT_BUNDLE_ID%"),			
									"payingUser",DictionaryUtils.getValue("%IS_PAYING_USER%"),
									"carrier",DictionaryUtils.getValue("%CARRIER%"),
									"pushTags",DictionaryUtils.getValue("%PUSH_TAGS%")));

		gatherStatisticsUrl = ConfigDataMakoMobile.getTagInGroup("sources", "gather-stats");
		if(gatherStatisticsUrl != null)
		{	
			gatherStatisticsUrl = DictionaryUtils.replaceDictionaryValues(gatherStatisticsUrl); 

            // %PZ_ENABLED% is filled separately from the dictionary values, with the same session
            // flag that is sent as EvteNiaEnabled above.
            gatherStatisticsUrl = gatherStatisticsUrl.replace("%PZ_ENABLED%", App.isPZSession ? "true" : "false");
			gatherStatisticsUrl = gatherStatisticsUrl.replaceAll("\"","");
			Utils.getStringAsync(gatherStatisticsUrl, context, ConfigDataMakoMobile.replacePlaceholders , new AsyncHTTPStringResponseHandler()
			{

				@Override
				public void onSuccess(String response)
				{
					// The data layer event has already read the trigger, so it carries the value
					// from before this reset.
					DictionaryUtils.putValue("%PUSH_TRIGGER%", "0");
				}

				// A failed request is ignored, which leaves %PUSH_TRIGGER% as it was.
				@Override
				public void onFailure(String error)
				{
				}
			});
		}
	}

}
