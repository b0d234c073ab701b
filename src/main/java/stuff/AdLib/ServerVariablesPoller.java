/*
 * Repeatedly downloads a text value, applies configured regex replacements to it and stores the
 * result in DictionaryUtils under a configured key. The constructor reads the config and loads at
 * once. Each success or failure schedules the next load mInterval seconds later, and a request
 * counter lets only the newest request reschedule. handlePageLoad can force an immediate reload,
 * and handleOnPageStop cancels the pending load and invalidates the request in flight.
 */
package stuff.AdLib;

import android.content.Context;
import android.os.Handler;

import base.MakoLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

public class ServerVariablesPoller
{
	private Context mContext;
	private Handler mRefreshTimerHandler;
	private Runnable mLoadRunnable;
	private int mRequestId;

	private int mInterval;
	private boolean mRefreshOnloadPage;
	private JSONArray mReplaces;
	private String mUrl;
	private String mDictionaryKey;

	/**
	 * When "active" is false, everything stays unset: handlePageLoad sees mRefreshOnloadPage false
	 * and handleOnPageStop sees null fields, so both do nothing.
	 */
	public ServerVariablesPoller(JSONObject configJSON, Context context)
	{
		try
		{
			boolean enabled = configJSON.getBoolean("active");
			if(!enabled)
			{
				return;
			}
			
			mInterval = configJSON.getInt("polling_interval");
			mRefreshOnloadPage = configJSON.getBoolean("refresh_on_load_page");
			mReplaces = configJSON.getJSONArray("string_replace");
			mUrl = configJSON.getString("url");
			mDictionaryKey = configJSON.getString("variable_string");
			
			mContext = context;
			// Bound to the constructing thread's Looper, so the constructor must run on a thread
			// that has one.
			mRefreshTimerHandler = new Handler();
			mLoadRunnable = new Runnable()
			{
				
				@Override
				public void run()
				{
					loadData();
				}
			};
			loadData();
			
		} catch (JSONException e1)
		{
			e1.printStackTrace();
			MakoLogger.error("ERROR",e1.getMessage());
		}
	}

	public void handlePageLoad()
	{
		if(mRefreshOnloadPage)
		{
			mRefreshTimerHandler.removeCallbacks(mLoadRunnable);
			loadData();
		}
	}

	public void handleOnPageStop()
	{
		if(mRefreshTimerHandler != null && mLoadRunnable != null)
			mRefreshTimerHandler.removeCallbacks(mLoadRunnable);
		// Makes the id of the request in flight stale, so its callback will not schedule a new
		// load.
		mRequestId++;
	}
	
	private void loadData()
	{	
		boolean addURL = Boolean.parseBoolean(AdsConfiguration.getConfigValue("replace-placeholders"));
		final int requestId = ++mRequestId;
		Utils.getStringAsync(mUrl, mContext, addURL, new AsyncHTTPStringResponseHandler() {

			@Override
			public void onSuccess(String response)
			{
				try
				{
					for(int i = 0; i < mReplaces.length(); i++)
					{
						JSONObject rep = mReplaces.getJSONObject(i);
						
						// replaceAll treats search_string as a regex and allows $n group
						// references in replace_string; for example, search "a(\d)" with replace
						// "b$1" turns "a7" into "b7".
						response = (response.replaceAll(rep.getString("search_string"), rep.getString("replace_string")));
					}
					
					DictionaryUtils.putValue(mDictionaryKey, response);
				} catch (JSONException e)
				{
					e.printStackTrace();
					MakoLogger.error("ERROR",e.getMessage());
				}
				
				// For example, loads with ids 1 and 2 both in flight: when 1 returns, mRequestId
				// is 2, so only request 2 reschedules and a single timer survives.
				if(requestId == mRequestId)
					mRefreshTimerHandler.postDelayed(mLoadRunnable, mInterval * 1000);
			}
			
			@Override
			public void onFailure(String responseAsString)
			{
				if(requestId == mRequestId)
					mRefreshTimerHandler.postDelayed(mLoadRunnable, mInterval * 1000);
			}
		});
	}
}
