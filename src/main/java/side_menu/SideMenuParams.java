/*
 * Mutable holder for one side-menu item: identity and navigation strings, image URLs, sizes and
 * font settings kept as text, sharing texts, three flags, an int row type and an optional list of
 * child items of the same class. Every setter stores its argument as given and every getter
 * returns the stored value, so nothing is checked or parsed here.
 */
package side_menu;

import java.util.ArrayList;

/**
 * One side-menu item parsed from the configuration's menu JSON: its texts, link, images, style,
 * row type (SideMenuAdapter.VIEW_TYPE_*) and sub-items.
 */
public class SideMenuParams
{
    /**
     * Display name; englishName below is a separate field set on its own.
     */
    private String name;
    private String guid;
    /**
     * scheme is a plain string; nothing here resolves it.
     */
    private String scheme;
    private String metricsPage;
    /**
     * activityName and trackingScreen are plain strings too; nothing here maps them to classes or
     * screens.
     */
    private String activityName;
    private String trackingScreen;
    private String englishName;
    /**
     * source and adArea are free text.
     */
    private String source;
    private String adArea;
    /**
     * Four separate image URLs, each null until set; none falls back to another here.
     */
    private String imageUrl;
    private String rightImageUrl;
    private String leftImageUrl;
    private String leftImageOnUrl;
    /**
     * Sizes are kept as strings, so callers must parse them; a non-number is not caught here.
     */
    private String imageWidth;
    private String imageHeight;
    /**
     * Font size, type and colour are also raw strings.
     */
    private String fontSize;
    private String fontType;
    private String fontColor;
    /**
     * Separator colour as text, null until set.
     */
    private String separatorColor;
    private String shareTitle;
    /**
     * shareTitle and shareSubtitle are independent strings, and either may be null.
     */
    private String shareSubtitle;
    /**
     * The three flags are primitive, so false until set.
     */
    private boolean smallItem;
    /**
     * differentFontColor is a flag only; the colour itself is fontColor.
     */
    private boolean differentFontColor;
    private boolean share;
    /**
     * Primitive int, 0 until set.
     */
    private int type;
    /**
     * Children are SideMenuParams too, so items nest to any depth; the list is null, not empty,
     * until set.
     */
    private ArrayList<SideMenuParams> childList;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public String getScheme()
    {
        return scheme;
    }

    public void setScheme(String scheme)
    {
        this.scheme = scheme;
    }

    public String getMetricsPage()
    {
        return metricsPage;
    }

    public void setMetricsPage(String metricsPage)
    {
        this.metricsPage = metricsPage;
    }

    public String getActivityName()
    {
        return activityName;
    }

    public void setActivityName(String activityName)
    {
        this.activityName = activityName;
    }

    public String getTrackingScreen()
    {
        return trackingScreen;
    }

    public void setTrackingScreen(String trackingScreen)
    {
        this.trackingScreen = trackingScreen;
    }

    public String getEnglishName()
    {
        return englishName;
    }

    public void setEnglishName(String englishName)
    {
        this.englishName = englishName;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getAdArea()
    {
        return adArea;
    }

    public void setAdArea(String adArea)
    {
        this.adArea = adArea;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getRightImageUrl()
    {
        return rightImageUrl;
    }

    public void setRightImageUrl(String rightImageUrl)
    {
        this.rightImageUrl = rightImageUrl;
    }

    public String getLeftImageUrl()
    {
        return leftImageUrl;
    }

    public void setLeftImageUrl(String leftImageUrl)
    {
        this.leftImageUrl = leftImageUrl;
    }

    public String getLeftImageOnUrl()
    {
        return leftImageOnUrl;
    }

    public void setLeftImageOnUrl(String leftImageOnUrl)
    {
        this.leftImageOnUrl = leftImageOnUrl;
    }

    public String getImageWidth()
    {
        // Returns the raw text, for example "24", not a number.
        return imageWidth;
    }

    public void setImageWidth(String imageWidth)
    {
        this.imageWidth = imageWidth;
    }

    public String getImageHeight()
    {
        return imageHeight;
    }

    public void setImageHeight(String imageHeight)
    {
        this.imageHeight = imageHeight;
    }

    public String getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(String fontSize)
    {
        this.fontSize = fontSize;
    }

    public String getFontType()
    {
        return fontType;
    }

    public void setFontType(String fontType)
    {
        this.fontType = fontType;
    }

    public String getFontColor()
    {
        return fontColor;
    }

    public void setFontColor(String fontColor)
    {
        this.fontColor = fontColor;
    }

    public String getSeparatorColor()
    {
        return separatorColor;
    }

    public void setSeparatorColor(String separatorColor)
    {
        this.separatorColor = separatorColor;
    }

    public String getShareTitle()
    {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle)
    {
        this.shareTitle = shareTitle;
    }

    public String getShareSubtitle()
    {
        return shareSubtitle;
    }

    public void setShareSubtitle(String shareSubtitle)
    {
        this.shareSubtitle = shareSubtitle;
    }

    public boolean isSmallItem()
    {
        return smallItem;
    }

    public void setSmallItem(boolean smallItem)
    {
        this.smallItem = smallItem;
    }

    public boolean isDifferentFontColor()
    {
        return differentFontColor;
    }

    public void setDifferentFontColor(boolean differentFontColor)
    {
        this.differentFontColor = differentFontColor;
    }

    /**
     * False unless setShare(true) was called.
     */
    public boolean isShare()
    {
        return share;
    }

    public void setShare(boolean share)
    {
        this.share = share;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Returns the stored list itself, so adding to it changes this item's children.
     */
    public ArrayList<SideMenuParams> getChildList()
    {
        return childList;
    }

    /**
     * Keeps the caller's list, not a copy; later changes to it show here.
     */
    public void setChildList(ArrayList<SideMenuParams> childList)
    {
        this.childList = childList;
    }
}
