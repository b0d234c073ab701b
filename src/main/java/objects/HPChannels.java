/*
 * Holds the settings for one channel of content: its name, guid and list of XmlHashtable items,
 * plus optional ads, header, footer, right image and button row values, and Outbrain request data.
 * One of three constructors sets the core fields and callers fill in the rest through setters. The
 * only value the class obtains for itself rather than being handed is the animated header data,
 * which the Context constructor gets from AnimatedHeaderData.fromConfiguration. No setter checks
 * its input or keeps fields in step with each other.
 */
package objects;

import android.content.Context;

import com.outbrain.OBSDK.FetchRecommendations.OBRequest;

import java.util.ArrayList;

import stuff.Utils.XmlHashtable;

public class HPChannels {
	/**
	 * Defaults to an empty string, and the single-argument constructor leaves it that way because
	 * it never sets a name.
	 */
	private String channelName = "";
	/**
	 * Held by reference: the constructors and setItems store the caller's list and getItems
	 * returns that same list, so a change made on either side shows on the other.
	 */
	private ArrayList<XmlHashtable> items;
	/**
	 * Public, and no constructor or method here writes it, so it stays false unless a caller
	 * assigns it directly.
	 */
	public	boolean		isVirtual;
	/**
	 * Empty by default; of the constructors, only the one taking a Context sets it.
	 */
	private String 		guid = "";
	private boolean	isScrollable;
	private boolean isButtonRow;
	private String headerImageUrl;
	private String headerClickUrl;
	private int headerMargin;
	private String footerClickUrl;
	private int footerMargin;
	private	String	backgroundColor;
	/**
	 * The only flag that defaults to true; every other boolean field here starts false.
	 */
	private boolean showMoreOn = true;
	private String rightImageUrl ;
	private int rightImageWidth;
	private String buttonRowImage;
	private int buttonRowHeight;
	private int buttonRowTopMargin;
	private int buttonRowBottomMargin;
	private int buttonRowMargin;
	
	
	/**
	 * No constructor sets this, not even the one that receives a reordering name, so it stays
	 * false until setReOrdered is called.
	 */
	private boolean isReOrdered;
	private String reorderingName;
	
	/**
	 * Only the Context constructor and setAds assign this, so it is null for channels built by the
	 * other two constructors.
	 */
	private ArrayList<XmlHashtable> ads;
	
	private AnimatedHeaderData animatedHeaderData;
	
	private boolean isBeforeVideoAD;
	
	private	XmlHashtable videoAd;
	
	private	XmlHashtable outbrainInOrderingItem;
	
	/**
	 * Set only through setOutbrain; no constructor touches it, including the one that stores an
	 * Outbrain item.
	 */
	private boolean 	isOutbrain;	
	
	private	String		outbrainWidgetID;
	
	private	String		outbrainRequestUrl;
	private String footerImageUrl;
	private int topFooterMargin;
	private int headerHeight;
	private int bottomFooterMargin;
	private int footerHeight;
	
	/**
	 * Public but also reachable through getFooterText and setFooterText, and both paths read and
	 * write the same field.
	 */
	public String footerText;
	public boolean	isFooter;
	/**
	 * Stores the given lists by reference, then builds the animated header data from the context
	 * together with the guid, channel name and reordering name. Header, footer and button-row
	 * settings keep their defaults until set.
	 */
	public HPChannels(Context context,String guid,String channelName,String reorderingName,ArrayList<XmlHashtable> items,ArrayList<XmlHashtable> ads) {
		this.channelName = channelName;
		this.items = items;
		this.guid = guid;
		this.ads = ads;
		this.reorderingName = reorderingName;
		this.animatedHeaderData = AnimatedHeaderData.fromConfiguration(context, guid, channelName, reorderingName);
	}

	/**
	 * Sets only the name and items, so guid stays empty and ads, reordering name and animated
	 * header data stay null.
	 */
	public HPChannels(String channelName,ArrayList<XmlHashtable> items) {
		this.channelName = channelName;
		this.items = items;
	}
	
	// an outbrain (no inordering only) constructor
	public HPChannels(XmlHashtable _outbrainInOrderingItem) {
		// Items gets a fresh empty list rather than null, so code that walks getItems works on
		// this channel without a null check.
		outbrainInOrderingItem = _outbrainInOrderingItem;
		items = new ArrayList<XmlHashtable>();
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public ArrayList<XmlHashtable> getItems() {
		return items;
	}

	public void setItems(ArrayList<XmlHashtable> items) {
		this.items = items;
	}
	
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public boolean isScrollable() {
		return isScrollable;
	}

	public void setScrollable(boolean isScrollable) {
		this.isScrollable = isScrollable;
	}

	public boolean isButtonRow() {
		return isButtonRow;
	}

	public void setButtonRow(boolean isButtonRow) {
		this.isButtonRow = isButtonRow;
	}

	public String getHeaderImageUrl() {
		return headerImageUrl;
	}

	public void setHeaderImageUrl(String headerImageUrl) {
		this.headerImageUrl = headerImageUrl;
	}

	public String getHeaderClickUrl() {
		return headerClickUrl;
	}

	public void setHeaderClickUrl(String headerClickUrl) {
		this.headerClickUrl = headerClickUrl;
	}
	public String getFooterImageUrl() {
		return footerImageUrl;
	}

	public void setFooterImageUrl(String footerImageUrl) {
		this.footerImageUrl = footerImageUrl;
	}

	public String getFooterClickUrl() {
		return footerClickUrl;
	}

	public void setFooterClickUrl(String footerClickUrl) {
		this.footerClickUrl = footerClickUrl;
	}

	/**
	 * Margins, heights and widths here are plain ints with no range check: they start at 0, and
	 * negative values are stored as given.
	 */
	public int getHeaderMargin() {
		return headerMargin;
	}

	public void setHeaderMargin(int headerMargin) {
		this.headerMargin = headerMargin;
	}

	public int getFooterMargin() {
		return footerMargin;
	}

	public void setFooterMargin(int footerMargin) {
		this.footerMargin = footerMargin;
	}

	public int getTopFooterMargin() {
		return topFooterMargin;
	}

	public void setTopFooterMargin(int topFooterMargin) {
		this.topFooterMargin = topFooterMargin;
	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public void setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
	}

	public int getBottomFooterMargin() {
		return bottomFooterMargin;
	}

	public void setBottomFooterMargin(int bottomFooterMargin) {
		this.bottomFooterMargin = bottomFooterMargin;
	}

	public int getFooterHeight() {
		return footerHeight;
	}

	public void setFooterHeight(int footerHeight) {
		this.footerHeight = footerHeight;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public boolean isShowMoreOn() {
		return showMoreOn;
	}

	public void setShowMoreOn(boolean showMoreOn) {
		this.showMoreOn = showMoreOn;
	}

	public String getRightImageUrl() {
		return rightImageUrl;
	}

	public void setRightImageUrl(String rightImageUrl) {
		this.rightImageUrl = rightImageUrl;
	}

	public int getRightImageWidth() {
		return rightImageWidth;
	}

	public void setRightImageWidth(int rightImageWidth) {
		this.rightImageWidth = rightImageWidth;
	}
	
	public String getButtonRowImage() {
		return buttonRowImage;
	}

	public void setButtonRowImage(String buttonRowImage) {
		this.buttonRowImage = buttonRowImage;
	}
	
	public int getButtonRowHeight() {
		return buttonRowHeight;
	}

	public void setButtonRowHeight(int buttonRowHeight) {
		this.buttonRowHeight = buttonRowHeight;
	}
	
	public int getButtonRowTopMargin() {
		return buttonRowTopMargin;
	}

	public void setButtonRowTopMargin(int buttonRowTopMargin) {
		this.buttonRowTopMargin = buttonRowTopMargin;
	}
	
	public int getButtonRowBottomMargin() {
		return buttonRowBottomMargin;
	}

	public void setButtonRowBottomMargin(int buttonRowBottomMargin) {
		this.buttonRowBottomMargin = buttonRowBottomMargin;
	}
	
	public int getButtonRowMargin() {
		return buttonRowMargin;
	}

	public void setButtonRowMargin(int buttonRowMargin) {
		this.buttonRowMargin = buttonRowMargin;
	}
	
	public boolean isReOrdered() {
		return isReOrdered;
	}

	public void setReOrdered(boolean isReOrdered) {
		this.isReOrdered = isReOrdered;
	}
	
	public void setReorderingName(String reorderingName) {
		this.reorderingName = reorderingName;
	}
	
	public String getReorderingName() {
		return reorderingName;
	}
	
	public ArrayList<XmlHashtable> getAds() {
		return ads;
	}

	public void setAds(ArrayList<XmlHashtable> ads) {
		this.ads = ads;
	}
	
	public AnimatedHeaderData getAnimatedHeaderData() {
		return animatedHeaderData;
	}

	public void setAnimatedHeaderData(AnimatedHeaderData animatedHeaderData) {
		this.animatedHeaderData = animatedHeaderData;
	}

	public boolean isBeforeVideoAD() {
		return isBeforeVideoAD;
	}

	public void setIsBeforeVideoAD(boolean isBeforeVideoAD) {
		this.isBeforeVideoAD = isBeforeVideoAD;
	}

	public XmlHashtable getVideoAd() {
		return videoAd;
	}

	public void setVideoAd(XmlHashtable videoAd) {
		this.videoAd = videoAd;
	}
	
	public XmlHashtable getOutbrainInOrderingItem() {
		return outbrainInOrderingItem;
	}

	public void setOutbrainInOrderingItem(XmlHashtable outbrainInOrderingItem) {
		this.outbrainInOrderingItem = outbrainInOrderingItem;
	}
	public boolean isOutbrain() {
		return isOutbrain;
	}

	public void setOutbrain(boolean isOutbrain) {
		this.isOutbrain = isOutbrain;
	}

	public String getOutbrainWidgetID() {
		return outbrainWidgetID;
	}

	public void setOutbrainWidgetID(String outbrainWidgetID) {
		this.outbrainWidgetID = outbrainWidgetID;
	}

	public String getOutbrainRequestUrl() {
		return outbrainRequestUrl;
	}

	public void setOutbrainRequestUrl(String outbrainRequestUrl) {
		this.outbrainRequestUrl = outbrainRequestUrl;
	}
	/**
	 * Separate from headerClickUrl and footerClickUrl; each click URL has its own accessors, and
	 * setting one leaves the others unchanged.
	 */
	private String footerImageClickUrl;

	private String headerImageClickUrl;

	public String getFooterImageClickUrl() {
		return footerImageClickUrl;
	}

	public void setFooterImageClickUrl(String footerImageClickUrl) {
		this.footerImageClickUrl = footerImageClickUrl;
	}

	public String getHeaderImageClickUrl() {
		return headerImageClickUrl;
	}

	public void setHeaderImageClickUrl(String headerImageClickUrl) {
		this.headerImageClickUrl = headerImageClickUrl;
	}
	public String getFooterText() {
		return footerText;
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}

	/**
	 * Returns the Outbrain SDK request stored by setObRequest, or null if none was set. Java
	 * allows the field to be declared below its accessors.
	 */
	public OBRequest getObRequest() {
		return obRequest;
	}

	public void setObRequest(OBRequest obRequest) {
		this.obRequest = obRequest;
	}
	private OBRequest obRequest;
}
