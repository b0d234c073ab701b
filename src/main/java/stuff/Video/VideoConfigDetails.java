/*
 * Holds video configuration values in plain fields with getters and setters, and makes them
 * Java-serializable. The CDN provider list is a JSONArray, which is not Serializable, so the field
 * is transient. writeObject and readObject carry that list through the stream as its JSON text,
 * after the default fields.
 */
package stuff.Video;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoConfigDetails implements Serializable
{

	private String					appID;
	private String					appVersion;
	private String					deviceID;
	private String					ticketServiceUrl;
	private boolean				replacePlaceholders;
	private String					playlistUrl;
	private String					consumer;
	private String					fallbackParam;
	private String					custupDomain;
	/**
	 * Skipped by default serialization; it travels as a string written after the other fields.
	 */
	private transient JSONArray		cdnProviders;
	private int						ticketTimeout;
	private String					fallbackCdns;
	private boolean				needTicket;
	private String					chromecastConsumer;

	public String getAppID()
	{
		return appID;
	}

	public void setAppID(String appID)
	{
		this.appID = appID;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}

	public String getTicketServiceUrl()
	{
		return ticketServiceUrl;
	}

	public void setTicketServiceUrl(String ticketServiceUrl)
	{
		this.ticketServiceUrl = ticketServiceUrl;
	}

	public boolean needToReplacePlaceholders()
	{
		return replacePlaceholders;
	}

	public void setReplacePlaceholdersState(boolean replacePlaceholders)
	{
		this.replacePlaceholders = replacePlaceholders;
	}

	public String getPlaylistUrl()
	{
		return playlistUrl;
	}

	public void setPlaylistUrl(String playlistUrl)
	{
		this.playlistUrl = playlistUrl;
	}

	public String getConsumer()
	{
		return consumer;
	}

	public void setConsumer(String consumer)
	{
		this.consumer = consumer;
	}

	public String getFallbackParam()
	{
		return fallbackParam;
	}

	public void setFallbackParam(String fallbackParam)
	{
		this.fallbackParam = fallbackParam;
	}

	public String getCustupDomain()
	{
		return custupDomain;
	}

	public void setCustupDomain(String custupDomain)
	{
		this.custupDomain = custupDomain;
	}

	public JSONArray getCdnProviders()
	{
		return cdnProviders;
	}

	public void setCdnProviders(JSONArray cdnProviders)
	{
		this.cdnProviders = cdnProviders;
	}
	
	public int getTicketTimeout()
	{
		return ticketTimeout;
	}

	public void setTicketTimeout(int ticketTimeout)
	{
		this.ticketTimeout = ticketTimeout;
	}

	public String getFallbackCdns()
	{
		return fallbackCdns;
	}

	public void setFallbackCdns(String fallbackCdns)
	{
		this.fallbackCdns = fallbackCdns;
	}

	public boolean isNeedTicket()
	{
		return needTicket;
	}

	public void setNeedTicket(boolean needTicket)
	{
		this.needTicket = needTicket;
	}

	public String getChromecastConsumer()
	{
		return chromecastConsumer;
	}

	public void setChromecastConsumer(String chromecastConsumer)
	{
		this.chromecastConsumer = chromecastConsumer;
	}

	/**
	 * Writes the default fields first, then the array's JSON text, or null when there is no array.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(cdnProviders != null ? cdnProviders.toString() : null);
	}

	/**
	 * Must read in the order writeObject wrote: default fields, then the string. A null string
	 * gives back a null array, and text that does not parse as a JSON array fails with
	 * InvalidObjectException carrying the parse message.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String cdns = (String) in.readObject();
		try
		{
			cdnProviders = cdns != null ? new JSONArray(cdns) : null;
		}
		catch (JSONException e)
		{
			throw new InvalidObjectException(e.getMessage());
		}
	}

}
