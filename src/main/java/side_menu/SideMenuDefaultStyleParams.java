/*
 * Holds the side menu's default styling as plain mutable fields with getters and setters.
 * SideMenuAdapter reads the font color, small-item font color, font size and type, group height
 * and group divider color from it whenever an item has no value of its own.
 */
package side_menu;

import java.util.ArrayList;

public class SideMenuDefaultStyleParams
{
    private String bgColor;
    /**
     * Passed to Color.parseColor by the adapter, so it needs a form that method accepts, such as
     * "#RRGGBB".
     */
    private String fontColor;
    private String fontType;
    /**
     * Text color used instead of fontColor for items that report isDifferentFontColor.
     */
    private String smallItemFontColor;
    /**
     * Default text size in sp, used when an item's size string is null or empty. It stays 0 if
     * never set.
     */
    private int fontSize;
    private boolean enableSearch;
    private boolean enableHeaderButtons;
    /**
     * Base row height in dp. A value of 0 or less leaves row heights as the layout sets them;
     * otherwise the adapter triples it for more-apps rows and doubles it for logo rows.
     */
    private int groupHeight;
    private ArrayList<HeaderButton> headerButtons;
    /**
     * Applied to a row's divider only when it is non-empty and the item has no separator color of
     * its own.
     */
    private String groupDividerColor;

    public String getBgColor()
    {
        return bgColor;
    }

    public void setBgColor(String bgColor)
    {
        this.bgColor = bgColor;
    }

    public String getFontColor()
    {
        return fontColor;
    }

    public void setFontColor(String fontColor)
    {
        this.fontColor = fontColor;
    }

    public String getFontType()
    {
        return fontType;
    }

    public void setFontType(String fontType)
    {
        this.fontType = fontType;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public boolean isEnableSearch()
    {
        return enableSearch;
    }

    public void setEnableSearch(boolean enableSearch)
    {
        this.enableSearch = enableSearch;
    }

    public int getGroupHeight()
    {
        return groupHeight;
    }

    public void setGroupHeight(int groupHeight)
    {
        this.groupHeight = groupHeight;
    }

    public String getGroupDividerColor() {
        return groupDividerColor;
    }

    public void setGroupDividerColor(String groupDividerColor) {
        this.groupDividerColor = groupDividerColor;
    }

    public boolean isEnableHeaderButtons() {
        return enableHeaderButtons;
    }

    public void setEnableHeaderButtons(boolean enableHeaderButtons) {
        this.enableHeaderButtons = enableHeaderButtons;
    }
    public String getSmallItemFontColor() {
        return smallItemFontColor;
    }

    public void setSmallItemFontColor(String smallItemFontColor) {
        this.smallItemFontColor = smallItemFontColor;
    }

    public ArrayList<HeaderButton> getHeaderButtons() {
        return headerButtons;
    }

    public void setHeaderButtons(ArrayList<HeaderButton> headerButtons) {
        this.headerButtons = headerButtons;
    }
}
