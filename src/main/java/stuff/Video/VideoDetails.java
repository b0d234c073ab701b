/*
 * Carries one video's playback and display data as a Serializable bean. fromPlaylist builds an
 * instance from a Playlist's selected media item and its videoDetails. Every other member is a
 * plain getter or setter over a single field.
 */
package stuff.Video;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import video.Playlist;

public class VideoDetails implements Serializable
{
	public enum									VODType					{ CHAPTER, MOVIE, SHORTS }

	/**
	 * These text fields start as empty strings, while the other reference fields, apart from the
	 * two maps, start as null.
	 */
	private String									videoUrl					= "";
	private String									guid						= "";
	private String									title						= "";
	private String									subtitle					= "";
	private String									programName				= "";
	private String									relativeVideoUrl			= "";
	private String									picUrl;
	private VODType								vodType					= null;
	private boolean								needTicket;
	private boolean								adReplace;
	private boolean								playVideoDirectly;
	private String									bannerCat;
	private String									channelID;
	private String									galleryChannelId;
	private boolean								isLiveStream				= false;
	private String									chromecastPic;
	private String									shareUrl;
	private String									adUrl;
	private String									iu;
	/**
	 * Both maps start empty and mutable. The getters return these same map objects, so changes
	 * made by callers show up here, and the setters keep whatever map they are given.
	 */
	private Map<String, String>				tickets					= new HashMap<String, String>();
	private Map<String, Long>					ticketTimestamps		= new HashMap<String, Long>();
	private String									chromecastTitle;

	/**
	 * Needs a non-null playlist whose videoDetails is set. With no selected media item, videoUrl
	 * stays empty and isLiveStream stays false. programName, adReplace and both ticket maps keep
	 * their defaults.
	 */
	public static VideoDetails fromPlaylist( Playlist playlist, String guid, String channelID, String galleryChannelId )
	{
		VideoDetails result = new VideoDetails();
		if ( playlist.getSelectedMediaItem() != null )
		{
			result.videoUrl = playlist.getSelectedMediaItem().getUrl();
			result.isLiveStream = playlist.getSelectedMediaItem().isLive;
		}
		result.guid = guid;
		result.title = playlist.videoDetails.title;
		result.subtitle = playlist.videoDetails.desc;
		result.relativeVideoUrl = playlist.videoDetails.relativeVideoUrl;
		result.picUrl = playlist.videoDetails.picUrl;
		// Fixed for every instance built from a playlist: CHAPTER type, direct play and no banner
		// category.
		result.vodType = VODType.CHAPTER;
		result.needTicket = playlist.videoDetails.requiresTicket;
		result.playVideoDirectly = true;
		result.bannerCat = null;
		result.channelID = channelID;
		result.chromecastPic = playlist.videoDetails.picUrlI;
		result.galleryChannelId = galleryChannelId;

		// No ad URL or iu is taken from the playlist, and chromecastTitle repeats the title.
		result.adUrl = null;
		result.shareUrl = playlist.videoDetails.directLink;
		result.iu = null;
		result.chromecastTitle = playlist.videoDetails.title;
		
		// chromecast image: picUrlI when present, otherwise picUrlF
		String imageUrl = playlist.videoDetails.picUrlI;
		// This replaces the chromecastPic set above, so this is the value that stays.
		result.chromecastPic = imageUrl == null ? playlist.videoDetails.picUrlF : playlist.videoDetails.picUrlI;

		return result;
	}

	public String getVideoUrl()
	{
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl)
	{
		this.videoUrl = videoUrl;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	public String getRelativeVideoUrl()
	{
		return relativeVideoUrl;
	}

	public void setRelativeVideoUrl(String relativeVideoUrl)
	{
		this.relativeVideoUrl = relativeVideoUrl;
	}

	public String getPicUrl()
	{
		return picUrl;
	}

	public void setPicUrl(String picUrl)
	{
		this.picUrl = picUrl;
	}

	public VODType getVodType()
	{
		return vodType;
	}

	public void setVodType(VODType vodType)
	{
		this.vodType = vodType;
	}

	public boolean isNeedTicket()
	{
		return needTicket;
	}

	public void setNeedTicket(boolean needTicket)
	{
		this.needTicket = needTicket;
	}

	public boolean playVideoDirectly()
	{
		return playVideoDirectly;
	}

	public void setPlayVideoDirectly(boolean playVideoDirectly)
	{
		this.playVideoDirectly = playVideoDirectly;
	}

	public String getBannerCat()
	{
		return bannerCat;
	}

	public void setBannerCat(String bannerCat)
	{
		this.bannerCat = bannerCat;
	}

	public String getChannelID()
	{
		return channelID;
	}

	public void setChannelID(String channelID)
	{
		this.channelID = channelID;
	}

	public String getProgramName()
	{
		return programName;
	}

	public void setProgramName(String programName)
	{
		this.programName = programName;
	}

	public String getChromecastPicUrl()
	{
		return chromecastPic;
	}

	public void setChromecastPicUrl(String chromecastPic)
	{
		this.chromecastPic = chromecastPic;
	}

	public boolean isLiveStream()
	{
		return isLiveStream;
	}

	public void setLiveStream(boolean isLiveStream)
	{
		this.isLiveStream = isLiveStream;
	}

	public String getGalleryChannelId()
	{
		return galleryChannelId;
	}

	public void setGalleryChannelId(String galChannelId)
	{
		this.galleryChannelId = galChannelId;
	}

	public String getAdUrl()
	{
		return adUrl;
	}

	public void setAdUrl(String adUrl)
	{
		this.adUrl = adUrl;
	}

	public Map<String, String> getTickets()
	{
		return tickets;
	}

	public void setTickets(Map<String, String> tickets)
	{
		this.tickets = tickets;
	}

	public Map<String, Long> getTicketTimestamps()
	{
		return ticketTimestamps;
	}

	public void setTicketTimestamps(Map<String, Long> ticketTimestamps)
	{
		this.ticketTimestamps = ticketTimestamps;
	}

	public boolean isAdReplace()
	{
		return adReplace;
	}

	public void setAdReplace(boolean adReplace)
	{
		this.adReplace = adReplace;
	}

	public String getShareUrl()
	{
		return shareUrl;
	}

	/**
	 * Stores the share link, which fromPlaylist fills from directLink.
	 */
	public void setShareUrl(String dirLink)
	{
		this.shareUrl = dirLink;
	}

	public String getIU()
	{
		return iu;
	}

	public void setIU(String iu)
	{
		this.iu = iu;
	}

	public String getChromecastTitle()
	{
		return chromecastTitle;
	}

	public void setChromecastTitle(String title)
	{
		this.chromecastTitle = title;
	}
}
