/*
 * Mutable holder of one header button's name, image URL and click URL, each null until set and
 * stored without checks.
 */
package side_menu;

/**
 * A side-menu header button: its name, image and the link it opens.
 */
public class HeaderButton
{
    private String name;
    private String imageUrl;
    private String clickUrl;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getClickUrl()
    {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl)
    {
        this.clickUrl = clickUrl;
    }
}
