/*
 * Resolves a playable stream URL for one video. The constructor downloads playlist JSON, copies
 * metadata into VideoDetails and builds a list of media items weighted by cdnLB. generateVideoUrl
 * picks one item at random by weight, gets or reuses a ticket when needed, may rewrite bitrate
 * parts of the URL per CDN config, and probes the result through CheckGeoBlockTask. A 403 reports
 * the video as blocked, and any other probe failure drops that item and retries with the rest
 * until none are left. Outcomes reach the caller only through GenerateVideoUrlListener, and
 * mMediasArray and mSelectedIndex carry state between retries.
 */
package stuff.Video;

import android.content.Context;
import android.net.Uri;

import base.MakoLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.AdLib.AdsManager;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.Utils;

import video.Playlist;

/**
 * GenerateVideoUrl
 * 
 */
public class GenerateVideoUrl
{
	private Context mContext;
	/**
	 * Candidate stream URLs; one entry is removed per retry in generateVideoUrl.
	 */
	private ArrayList<MediaItem> mMediasArray;
	/**
	 * Index of the item last returned by selectUrlFromPlayList, or -1 before the first pick.
	 * generateVideoUrl removes that item before choosing again.
	 */
	private int mSelectedIndex;
	/**
	 * When true and no ticket is needed, the URL goes through deleteBitrate before probing; the
	 * ticket path rewrites it regardless of this flag.
	 */
	private boolean deleteBitrate;
	private VideoDetails mVideoDetails;
	/**
	 * Raw makoCatDFP JSON text, or null when no IMA instance exists.
	 */
	private String mAdDetails;
	private String mVideoID;
	private GenerateVideoUrlListener mListener;
	private VideoConfigDetails mVideoConfigDetails;
	/**
	 * Parsed playlist handed to playVideo together with the chosen URL.
	 */
	private Playlist playlist;

	/**
	 * caseId values from the ticket service, compared in getTicket.
	 */
	public class StatusCodes
	{
		public static final String SUCCESS = "1";
		public static final String FAILED_TO_GET_TICKET_GET_PRODUCTS = "4";
		public static final String APPLICATION_ERROR = "-1";
	}

	/**
	 * JSON keys read from the CDN provider entries of the video config.
	 */
	public class CDNProviders
	{
		public static final String GROUP_TAG_CDN = "cdn";
		public static final String TAG_CDN_PROVIDER = "cdn-provider";
		public static final String TAG_PROVIDER = "provider";
		public static final String TAG_CDN_PROVIDER_TV = "cdn-provider-tv";
		public static final String TAG_CDN_PROVIDER_TABLET = "cdn-provider-tablet";
		public static final String TAG_GINGERBREAD_PROVIDER = "ginbrd-provider";
		public static final String TAG_BITRATE_LIMIT = "br-limit";
		public static final String TAG_BITRATE_LIMIT_SEARCH_STR = "search-str";
		public static final String TAG_BITRATE_LIMIT_REPLACE_STR = "replace-str";
		public static final String TAG_DOMAIN_PATTERN = "domain-pattern";
	}

	/**
	 * 
	 * @param context
	 * @param videoDetails
	 * @param videoConfigDetails
	 * @param deleteBitrate
	 * @param isChromecast
	 * @param listener
	 */
	public GenerateVideoUrl(Context context, VideoDetails videoDetails,
			VideoConfigDetails videoConfigDetails, boolean deleteBitrate, boolean isChromecast, GenerateVideoUrlListener listener)
	{

		mMediasArray = new ArrayList<MediaItem>();
		mSelectedIndex = -1;
		mVideoDetails = videoDetails;
		mVideoConfigDetails = videoConfigDetails;
		mContext = context;
		mListener = listener;
		this.deleteBitrate = deleteBitrate;
		// The request starts inside the constructor, so listener callbacks can arrive at any later
		// time.
		downloadPlayList(isChromecast);
	}

	private void downloadPlayList(boolean isChromecast)
	{

		String playlistUrl = mVideoConfigDetails.getPlaylistUrl();
		playlistUrl = playlistUrl.replace("%CONTENT_ID%", mVideoDetails.getGuid());
		playlistUrl = playlistUrl.replace("%CHANNEL_ID%", mVideoDetails.getChannelID());
		// With no gallery channel id, the video guid fills that placeholder.
		playlistUrl = playlistUrl.replace("%GALLERY_CHANNEL_ID%", mVideoDetails.getGalleryChannelId() != null ? mVideoDetails.getGalleryChannelId() : mVideoDetails.getGuid());

		if(isChromecast)
		{
			playlistUrl = playlistUrl.replace("%CONSUMER%", mVideoConfigDetails.getChromecastConsumer());
		}
		else
		{
			playlistUrl = playlistUrl.replace("%CONSUMER%", mVideoConfigDetails.getConsumer());
		}
		Utils.getJSONObjectAsync(playlistUrl, mContext, mVideoConfigDetails.needToReplacePlaceholders(), new AsyncHTTPJSONResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject result)
			{
				// A null result reaches neither branch, so the listener is not called.
				if (result != null)
				{
					try
					{
						playlist = Playlist.fromJsonObject(result);
						// A missing makoCatDFP, media or videoDetails key throws and goes to the
						// catch below. Any details already set stay set.
						JSONObject adDetailsObj = result.getJSONObject("makoCatDFP");
						mVideoDetails.setIU(adDetailsObj.getString("iu"));
						// Ad details are kept only when an IMA instance exists.
						mAdDetails = AdsManager.getImaInstance() == null ? null : adDetailsObj.toString();
						JSONArray mediaJsonArray = result.getJSONArray("media");
						mVideoID = result.getJSONObject("videoDetails").getString("vidId");

						// load additional video details
						JSONObject videoDetailsJsonObject = result.getJSONObject("videoDetails");
						// Flags are found by substring match anywhere in extraParams.
						String extraParams = videoDetailsJsonObject.getString("extraParams");

						// need to show ad replace ?
						if (extraParams.contains("showTvAdReplace=true"))
						{
							mVideoDetails.setAdReplace(true);
						}

						// does this video need ticket to play 
						if (extraParams.contains("protectedContent=true"))
						{
							mVideoDetails.setNeedTicket(true);
						}

						// get the share url
						mVideoDetails.setShareUrl(videoDetailsJsonObject.getString("directLink"));

						// getting title for chromecast
						String title = videoDetailsJsonObject.getString("title");
						String desc = videoDetailsJsonObject.getString("desc");
						String chromecastTitle = "";

						// Title "A" with desc "B" gives "A - B"; when only one is non-empty, that
						// one is used on its own.
						if(title.length() > 0 && desc.length() > 0)
						{
							chromecastTitle = title + " - " + desc;
						}
						else if(title.length() > 0)
						{
							chromecastTitle = title;
						}
						else
						{
							chromecastTitle = desc;
						}

						// set chromecast title.
						mVideoDetails.setChromecastTitle(chromecastTitle);

						// for detailvideo title and subtitle displayd in app
						if ((mVideoDetails.getTitle() == null) || ((mVideoDetails.getTitle() != null) && (mVideoDetails.getTitle().length() == 0)))
						{
							mVideoDetails.setTitle(title);
						}

						if ((mVideoDetails.getSubtitle() == null) || ((mVideoDetails.getSubtitle() != null) && (mVideoDetails.getSubtitle().length() == 0)))
						{
							mVideoDetails.setSubtitle(desc);
						}

						// pic url for video view for buffering state.
						if(mVideoDetails.getPicUrl() == null)
						{
							// Kept only when no picture URL was already set.
							mVideoDetails.setPicUrl(videoDetailsJsonObject.getString("picUrlF"));
						}

						// pic url for chromecast devices.
						if(mVideoDetails.getChromecastPicUrl() == null)
						{
							// picUrlI is preferred for casting, with picUrlF as the fallback.
							if(!videoDetailsJsonObject.isNull("picUrlI"))
							{
								mVideoDetails.setChromecastPicUrl(videoDetailsJsonObject.getString("picUrlI"));
							}
							else
							{
								mVideoDetails.setChromecastPicUrl(videoDetailsJsonObject.getString("picUrlF"));
							}
						}

						// parse playlist items
						parseMediaItems(mediaJsonArray);
						// continue to create a video url to stream
						generateVideoUrl();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						MakoLogger.error("ERROR", e.getMessage());
						// Reported with an empty message, the same as a network failure.
						mListener.failedToCreateVideoUrl("");
					}
				}
			}

			@Override
			public void onFailure(String result)
			{
				mListener.failedToCreateVideoUrl("");
			}
		});
	}

	/**
	 * generateVideoUrl
	 * 
	 */
	public void generateVideoUrl()
	{

		// remove the last media item
		if ((mSelectedIndex != -1) && (mMediasArray.size() > 0))
		{
			// Drops the item that just failed so it is not picked again. On the first call the
			// index is -1 and nothing is removed.
			mMediasArray.remove(mSelectedIndex);
			mSelectedIndex = -1;
		}
		// get random url from list
		MediaItem mediaItem = selectUrlFromPlayList();

		// Once every item has been tried and removed, the list is empty and retries end here.
		if ((mMediasArray.size() == 0) || (mediaItem == null))
		{
			// all items from medias array are checks
			mListener.failedToCreateVideoUrl("No more videos in list");
		}
		else if ((mVideoDetails.isNeedTicket()) && (mVideoConfigDetails.isNeedTicket()))
		{
			// generate video url with ticket
			generateVideoUrlWithTicket(mediaItem);
		}
		else if (deleteBitrate)
		{
			// generate video url without ticket and delete bitrates
			generateVideoUrlWithoutTicketDeleteBitrate(mediaItem);
		}
		else
		{
			// generate video url without ticket
			generateVideoUrlWithoutTicket(mediaItem);
		}
	}

	/**
	 * parseMediaItems
	 * 
	 * @param mediaJsonArray
	 */
	private void parseMediaItems(JSONArray mediaJsonArray)
	{
		// A JSONException stops parsing at the bad entry, keeps the items parsed so far and
		// reports nothing to the listener.
		try
		{

			for (int i = 0; i < mediaJsonArray.length(); i++)
			{
				// first channel url and CDN provider
				JSONObject mediaJsonObject = mediaJsonArray.getJSONObject(i);
				String url = mediaJsonObject.getString("url");
				float cdnLB = (float) mediaJsonObject.getDouble("cdnLB");
				String cdnName = mediaJsonObject.getString("cdn");

				if (i == 0)
				{
					// Live state comes only from the first entry, compared as the string "true".
					if (mediaJsonObject.getString("isLive").equals("true"))
					{
						mVideoDetails.setLiveStream(true);
					}
					else
					{
						mVideoDetails.setLiveStream(false);
					}
				}

				MediaItem mediaItem = new MediaItem();
				mediaItem.setUrl(url);
				mediaItem.setCdnName(cdnName);
				mediaItem.setCdnLB(cdnLB);
				mMediasArray.add(mediaItem);
			}
		}
		catch (JSONException e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}
	}

	/**
	 * selectUrlFromPlayList
	 * 
	 * @return mediaItem
	 */
	private MediaItem selectUrlFromPlayList()
	{

		// Gives each item a [from, to] slice of the running weight total. Weights 3 and 1 give
		// [0,3] and [3,4]; a draw of 2.5 picks the first and 3.5 the second. A draw of exactly 3
		// picks the first because the earlier match returns. Slices are rebuilt on every call
		// because items get removed.
		float maxCdnLb = 0;
		for (int i = 0; i < mMediasArray.size(); i++)
		{
			MediaItem mediaItem = mMediasArray.get(i);
			mediaItem.setFromCdn(maxCdnLb);
			maxCdnLb = maxCdnLb + mediaItem.getCdnLB();
			mediaItem.setToCdn(maxCdnLb);
		}

		// get a random point within the total load balance weight
		float random = (float) (maxCdnLb * Math.random());
		for (int i = 0; i < mMediasArray.size(); i++)
		{
			MediaItem mediaItem = mMediasArray.get(i);

			if ((mediaItem.getFromCdn() <= random) && (mediaItem.getToCdn() >= random))
			{
				mSelectedIndex = i;
				return mediaItem;
			}
		}

		return null;
	}

	/**
	 * checkGeoBlock
	 * 
	 * @param url
	 */
	private void checkGeoBlock(final String url)
	{

		CheckGeoBlockTask.checkGeoBlock(url, mContext, new ICheckGeoBlockListener()
		{
			@Override
			public void videoNotBlocked()
			{
				// The probe succeeded, so this URL is handed to the caller with the parsed
				// playlist.
				mListener.playVideo(playlist, url);
			}

			@Override
			public void videoBlocked()
			{
				mListener.videoBlocked();
			}

			@Override
			public void replaceVideoUrl(String statusCode)
			{
				// Reports the non-403 status code, which is "0000" when there was no HTTP
				// response, then retries with the remaining items.
				mListener.notifyManifestError(statusCode);
				generateVideoUrl();
			}
		});
	}

	/**
	 * generateVideoUrlWithTicket
	 * 
	 * @param mediaUrl
	 */
	private void generateVideoUrlWithTicket(final MediaItem mediaUrl)
	{

		try
		{

			// The original URL is the key in the ticket caches, while finalVideoUrl is the
			// bitrate-rewritten URL that is played.
			final String videoUrl = mediaUrl.getUrl();
			final ArrayList<String> cdnProvider = new ArrayList<String>();
			// Applies the CDN bitrate rewrite here whatever the deleteBitrate flag is; a config
			// JSONException goes to the outer catch.
			final String finalVideoUrl = deleteBitrate(videoUrl, cdnProvider);
			String cdnName = mediaUrl.getCdnName();
			// A cached ticket is reused only for akamai items and only while it is younger than
			// getTicketTimeout minutes. For example, a timeout of 10 means 600000 ms.
			String ticket = mVideoDetails.getTickets().get(videoUrl);

			// can a cached akamai ticket still be used?
			if ((cdnName.equalsIgnoreCase("akamai")) && (ticket != null) && (new Date().getTime() - mVideoDetails.getTicketTimestamps().get(videoUrl) < (Utils.convertMinuetsToMillisecond(mVideoConfigDetails.getTicketTimeout()))))
			{
				// we have a ticket, use it
				setTicket(ticket, finalVideoUrl, mediaUrl.getCdnName());
			}
			else
			{
				// we don't have a ticket, download it
				getTicket(mediaUrl.getCdnName(), videoUrl, new IGetTicketListener()
				{
					@Override
					public void successfullyGetTicket(JSONArray ticketArray)
					{
						// parse ticket
						try
						{
							if (ticketArray.length() > 0)
							{
								// Only the first ticket in the array is used.
								String ticket = ticketArray.getJSONObject(0).getString("ticket");

								if (ticket.length() > 0)
								{
									// Caches the ticket and its fetch time under the original URL
									// for later reuse.
									mVideoDetails.getTickets().put(videoUrl, ticket);
									mVideoDetails.getTicketTimestamps().put(videoUrl, new Date().getTime());
									setTicket(ticket, finalVideoUrl, mediaUrl.getCdnName());
								}
								else
								{
									failedToGetTicket("");
								}
							}
							else
							{
								failedToGetTicket("");
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							MakoLogger.error("ERROR", e.getMessage());
							failedToGetTicket("");
						}
					}

					@Override
					public void failedToGetTicket(String response)
					{
						// Ticket failures go straight to the listener; unlike probe failures, no
						// other media item is tried.
						mListener.failedToCreateVideoUrl(response);
					}

					@Override
					public void failedToGetTicketGetProduct()
					{
						mListener.failedToGetTicketGetProducts();
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
			mListener.failedToCreateVideoUrl("");
		}
	}

	/**
	 * getTicket
	 * 
	 * @param cdnProvider
	 * @param videoUrl
	 * @param listener
	 */
	private void getTicket(String cdnProvider, String videoUrl, final IGetTicketListener listener)
	{

		// Fills the service URL template from config and video details.
		String ticketUrl = mVideoConfigDetails.getTicketServiceUrl();

		ticketUrl = ticketUrl.replace("%APP_ID%", mVideoConfigDetails.getAppID());
		ticketUrl = ticketUrl.replace("%APP_VERSION%", mVideoConfigDetails.getAppVersion());
		ticketUrl = ticketUrl.replace("%DEVICE_ID%", mVideoConfigDetails.getDeviceID());
		ticketUrl = ticketUrl.replace("%VIDEO_GUID%", mVideoDetails.getGuid());
		ticketUrl = ticketUrl.replace("%CDN_PROVIDER%", cdnProvider);
		// Removes any &lp=%VIDEO_URL% placeholder, then re-appends lp with the URL percent-encoded
		// so its own ':', '/', '?' and '&' cannot break the outer query.
		ticketUrl = ticketUrl.replace("&lp=%VIDEO_URL%", "");

		if (videoUrl != null)
		{
			try
			{
				videoUrl = URLEncoder.encode(videoUrl, "UTF-8");
				ticketUrl += ("&lp=" + videoUrl);

			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				MakoLogger.error("ERROR", e.getMessage());
			}
		}

		// download the ticket from the server
		Utils.getJSONObjectAsync(ticketUrl, mContext, true, new AsyncHTTPJSONResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject result)
			{
				try
				{
					// Result mapping: caseId "-1" calls failedToGetTicket(""); "4" calls
					// failedToGetTicketGetProduct. A missing tickets key or any other non-"1" code
					// fails with that caseId. "1" with a non-empty array succeeds. A null result
					// or missing caseId reports "-1".
					if (result != null && !result.isNull("caseId"))
					{
						String caseId = result.getString("caseId");

						if (caseId.equalsIgnoreCase(StatusCodes.APPLICATION_ERROR))
						{
							listener.failedToGetTicket("");
						}
						else if (caseId.equalsIgnoreCase(StatusCodes.FAILED_TO_GET_TICKET_GET_PRODUCTS))
						{
							listener.failedToGetTicketGetProduct();
						}
						else if (result.isNull("tickets"))
						{
							listener.failedToGetTicket(caseId);
						}
						else
						{
							if (caseId.equals(StatusCodes.SUCCESS))
							{
								try
								{
									JSONArray ticketArray = result.getJSONArray("tickets");
									if (ticketArray.length() > 0)
									{
										listener.successfullyGetTicket(ticketArray);
									}
									else
									{
										listener.failedToGetTicket(caseId);
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									MakoLogger.error("ERROR", e.getMessage());
									listener.failedToGetTicket(StatusCodes.APPLICATION_ERROR);
								}
							}
							else
							{
								listener.failedToGetTicket(caseId);
							}
						}
					}
					else
					{
						listener.failedToGetTicket(StatusCodes.APPLICATION_ERROR);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					MakoLogger.error("ERROR", e.getMessage());
					listener.failedToGetTicket(StatusCodes.APPLICATION_ERROR);
				}

			}

			@Override
			public void onFailure(String result)
			{
				listener.failedToGetTicket(StatusCodes.APPLICATION_ERROR);
			}
		});
	}

	/**
	 * setTicket
	 * 
	 * @param ticket
	 * @param videoUrl
	 * @param cdnName
	 */
	private void setTicket(String ticket, String videoUrl, String cdnName)
	{
		// The ticket is URL-decoded only for akamai, non-live streams, and only when
		// Utils.isIcsDevice is true.
		if (cdnName.equalsIgnoreCase("akamai"))
		{
			if (!mVideoDetails.isLiveStream())
			{
				if (Utils.isIcsDevice(mContext))
				{
					try
					{
						ticket = URLDecoder.decode(ticket, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
						MakoLogger.error("ERROR", e.getMessage());
					}
				}
			}
		}

		String videoUrlWithTicket;
		// Example: a URL ending "?a=1" plus ticket "t=x" becomes "?a=1&t=x"; a URL with no query
		// gets "?t=x".
		if (videoUrl.contains("?"))
		{
			// append the ticket with "&" if the url already has a query, otherwise with "?"
			videoUrlWithTicket = videoUrl + "&" + ticket;
		}
		else
		{
			videoUrlWithTicket = videoUrl + "?" + ticket;
		}

		// A ticketed URL is still probed before being played.
		checkGeoBlock(videoUrlWithTicket);
	}

	/**
	 * generateVideoUrlWithoutTicket
	 * 
	 * @param mediaUrl
	 */
	private void generateVideoUrlWithoutTicket(MediaItem mediaUrl)
	{
		// Probes the playlist URL exactly as given.
		checkGeoBlock(mediaUrl.getUrl());
	}

	/**
	 * generateVideoUrlWithoutTicketDeleteBitrate
	 * 
	 * @param mediaUrl
	 */
	private void generateVideoUrlWithoutTicketDeleteBitrate(MediaItem mediaUrl)
	{
		String bitRatedVideoUrl;
		ArrayList<String> cdnProvider = new ArrayList<String>();

		try
		{
			// A config JSONException here is reported as a failure rather than probing the
			// unmodified URL.
			bitRatedVideoUrl = deleteBitrate(mediaUrl.getUrl(), cdnProvider);
			checkGeoBlock(bitRatedVideoUrl);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
			mListener.failedToCreateVideoUrl("");
		}
	}

	/**
	 * deleteBitrate
	 * 
	 * @param videoUrl
	 * @param cdnProvider
	 * @return videoUrl
	 */
	private String deleteBitrate(String videoUrl, ArrayList<String> cdnProvider) throws JSONException
	{

		// Uses the first CDN config entry whose domain-pattern is a case-insensitive suffix of the
		// URL's host. It applies that entry's search/replace pairs in order and appends the
		// provider name to cdnProvider. A null, "null" or empty URL, or a host matching no entry,
		// is returned unchanged.
		if ((videoUrl != null) && !(videoUrl.equals("null")) && (videoUrl.length() > 0))
		{
			Uri uri = Uri.parse(videoUrl);
			String url = uri.getHost().toLowerCase();
			for (int i = 0; i < mVideoConfigDetails.getCdnProviders().length(); i++)
			{
				JSONObject mediaJsonObject = mVideoConfigDetails.getCdnProviders().getJSONObject(i);
				if (url.endsWith(mediaJsonObject.getString(CDNProviders.TAG_DOMAIN_PATTERN).toLowerCase()))
				{
					// go the normal way for this cdn
					JSONArray brLimitJsonObject = mediaJsonObject.getJSONArray(CDNProviders.TAG_BITRATE_LIMIT);
					for (int r = 0; r < brLimitJsonObject.length(); r++)
					{
						// String.replace swaps every literal occurrence, and each later pair sees
						// the output of the earlier ones.
						videoUrl = videoUrl.replace(brLimitJsonObject.getJSONObject(r).getString(CDNProviders.TAG_BITRATE_LIMIT_SEARCH_STR), brLimitJsonObject.getJSONObject(r).getString(CDNProviders.TAG_BITRATE_LIMIT_REPLACE_STR));
					}
					// Stops after the first matching entry, so config order decides which one
					// applies.
					cdnProvider.add(getCdnProvider(mediaJsonObject));
					break;
				}
			}
		}
		return videoUrl;
	}

	/**
	 * getCdnProvider
	 * 
	 * @param mediaJsonObject
	 * @return cdnProvider
	 */
	private String getCdnProvider(JSONObject mediaJsonObject)
	{

		// Returns "provider" when Utils.isIcsDevice is true and "ginbrd-provider" otherwise, or ""
		// if that key is missing.
		String cdnProvider = "";
		try
		{
			cdnProvider = Utils.isIcsDevice(mContext) ? mediaJsonObject.getString(CDNProviders.TAG_PROVIDER) : mediaJsonObject.getString(CDNProviders.TAG_GINGERBREAD_PROVIDER);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			MakoLogger.error("ERROR", e1.getMessage());
		}
		return cdnProvider;
	}

	/**
	 * Null until the playlist has been parsed, and stays null when no IMA instance exists.
	 */
	public String getmAdDetails()
	{
		return mAdDetails;
	}

	public void setmAdDetails(String mAdDetails)
	{
		this.mAdDetails = mAdDetails;
	}

	/**
	 * The playlist's vidId; null until the playlist has been parsed.
	 */
	public String getmVideoID()
	{
		return mVideoID;
	}

	public void setmVideoID(String vid)
	{
		this.mVideoID = vid;
	}
}
