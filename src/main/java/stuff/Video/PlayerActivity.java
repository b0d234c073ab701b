/*
 * Mutable settings for an activity overlay and its icon: URLs, position, size, docking, animation,
 * view counting and media target. The docking, animation and media type setters take lowercase
 * strings and convert them to enums, so callers write text but read enums back. All other members
 * are plain field accessors with no checks.
 */
package stuff.Video;

public class PlayerActivity {
	private String activityID;
	private String activityUrl;
    private int activityWidth;
    private int activityHeight;
	private int activityX;
	private int activityY;

	// activity dock
	private Dock_vertical activityDockVertical;
    /**
     * Dock fields stay null until their string setters run, and stay null if those setters get
     * unrecognized text.
     */
    private Dock_horizontal activityDockHorizontal;
	/**
	 * Null until setActivityAnimation runs; after any call that returns, it is never null.
	 */
	private Animation activityAnimation;
	
	// icon dock
	private Dock_vertical iconDockVertical;
    private Dock_horizontal iconDockHorizontal;

	// activity state
    private boolean isMinimized;
    /**
     * Counting and polling values are stored exactly as given; no unit or range is checked here.
     */
    private int numberOfViews;
    private int countingPeriod;
    private int pollingInterval;
    /**
     * Null until setMediaType runs; after that it is always one of the four MediaType constants.
     */
    private MediaType mediaType;
    private String mediaID;
    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public String getActivityUrl() {
        return activityUrl;
    }

    public void setActivityUrl(String activityUrl) {
        this.activityUrl = activityUrl;
    }

    public int getActivityWidth() {
        return activityWidth;
    }

    public void setActivityWidth(int activityWidth) {
        this.activityWidth = activityWidth;
    }

    public int getActivityHeight() {
        return activityHeight;
    }

    public void setActivityHeight(int activityHeight) {
        this.activityHeight = activityHeight;
    }

    public int getActivityX() {
        return activityX;
    }

    public void setActivityX(int activityX) {
        this.activityX = activityX;
    }

    public int getActivityY() {
        return activityY;
    }

    public void setActivityY(int activityY) {
        this.activityY = activityY;
    }

    // icon
    private String iconUrl;
    /**
     * Icon geometry is stored apart from the icon dock values; nothing in this class ties the two
     * together.
     */
    private int iconWidth;
    private int iconHeight;
    private int iconX;
    private int iconY;

	/**
	 * getDockHorizontal produces these constants only from the exact strings "right", "center" and
	 * "left".
	 */
	public enum Dock_horizontal
	{
		RIGHT,CENTER,LEFT
	}
	
	public enum Dock_vertical
	{
		/**
		 * The input string "middle" maps to the constant spelled MIDDEL, so callers comparing
		 * results must use that name.
		 */
		TOP,MIDDEL,BOTTOM
	}
	
	public enum Animation
	{
		/**
		 * NONE is also the fallback for any unrecognized animation string.
		 */
		FADE,SLIDE,GENIE,NONE
	}

	public enum MediaType
	{
        /**
         * DEFAULT is also the fallback for any unrecognized media type string.
         */
        VIDEO,CHANNEL,URL,DEFAULT
    }
	public Dock_vertical getActivityDockVertical() {
		return activityDockVertical;
	}

	public Dock_vertical getIconDockVertical() {
		return iconDockVertical;
	}

	/**
	 * Stores null when the text is not one of the accepted words, so getActivityDockVertical can
	 * return null even after this call.
	 */
	public void setActivityDockVertical(String dockVertical) {
		this.activityDockVertical = getDockVertical(dockVertical);
	}

	public void setIconDockVertical(String dockVertical) {
		this.iconDockVertical = getDockVertical(dockVertical);
	}
	
	/**
	 * Matching uses equals and is case-sensitive: "Top" or " top" yields null, and a null argument
	 * throws NullPointerException because equals is called on it.
	 */
	private Dock_vertical getDockVertical(String dockVertical)
    {
        if (dockVertical.equals("top"))
            return Dock_vertical.TOP;
        else if (dockVertical.equals("bottom"))
            return Dock_vertical.BOTTOM;
        else if (dockVertical.equals("middle"))
            return Dock_vertical.MIDDEL;
        else
            return null;
	}
	
	public Dock_horizontal getActivityDockHorizontal() {
		return activityDockHorizontal;
	}

	public Dock_horizontal getIconDockHorizontal() {
		return iconDockHorizontal;
	}

	/**
	 * Same rule as getDockVertical: exact lowercase match, null for anything else,
	 * NullPointerException for a null argument.
	 */
	private Dock_horizontal getDockHorizontal(String dockHorizontal)
    {
        if (dockHorizontal.equals("right"))
            return Dock_horizontal.RIGHT;
        else if (dockHorizontal.equals("center"))
            return Dock_horizontal.CENTER;
        else if (dockHorizontal.equals("left"))
            return Dock_horizontal.LEFT;
        else
            return null;
	}
	
	/**
	 * Converts through getDockHorizontal; for example "center" stores CENTER, while "Center"
	 * stores null.
	 */
	public void setActivityDockHorizontal(String activityDockHorizontal) {
		this.activityDockHorizontal = getDockHorizontal(activityDockHorizontal);
	}

	public void setIconDockHorizontal(String iconDockHorizontal) {
		this.iconDockHorizontal = getDockHorizontal(iconDockHorizontal);
	}

	public Animation getActivityAnimation() {
		return activityAnimation;
	}

	/**
	 * Unlike the dock setters, unknown text never leaves null here: "zoom" or "" becomes NONE, and
	 * only a null argument fails, with NullPointerException.
	 */
	public void setActivityAnimation(String animation) {

        if (animation.equals("fade"))
            this.activityAnimation = Animation.FADE;
        else if (animation.equals("genie"))
            this.activityAnimation = Animation.GENIE;
        else if (animation.equals("slide"))
            this.activityAnimation = Animation.SLIDE;
        else this.activityAnimation = Animation.NONE;

    }

	public boolean isMinimized() {
		return isMinimized;
	}

	public void setMinimized(boolean isMinimized) {
		this.isMinimized = isMinimized;
	}

	public int getNumberOfViews() {
		return numberOfViews;
	}

	public void setNumberOfViews(int numberOfViews) {
		this.numberOfViews = numberOfViews;
	}

	public int getCountingPeriod() {
		return countingPeriod;
	}

	public void setCountingPeriod(int countingPeriod) {
		this.countingPeriod = countingPeriod;
	}

	public int getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public String getMediaID() {
		return mediaID;
	}

	public void setMediaID(String mediaID) {
		this.mediaID = mediaID;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Exact lowercase match as in the other setters; for example "channel" gives CHANNEL,
	 * "Channel" gives DEFAULT, and null throws NullPointerException.
	 */
	public void setMediaType(String mediaType) {

        if (mediaType.equals("video"))
            this.mediaType = MediaType.VIDEO;
        else if (mediaType.equals("channel"))
            this.mediaType = MediaType.CHANNEL;
        else if (mediaType.equals("url"))
            this.mediaType = MediaType.URL;
        else
            this.mediaType = MediaType.DEFAULT;

    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    public int getIconX() {
        return iconX;
    }

    public void setIconX(int iconX) {
        this.iconX = iconX;
    }

    public int getIconY() {
        return iconY;
    }

    public void setIconY(int iconY) {
        this.iconY = iconY;
    }
}
