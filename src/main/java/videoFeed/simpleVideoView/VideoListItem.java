/*
 * Holds one feed video's texts, picture address, links and length as final values, set once by the
 * constructor and read through getters.
 */
package videoFeed.simpleVideoView;

/**
 * One video of the video feed.
 */
public class VideoListItem {
    private final String videoUrl;
    private final String subTitle;
    private final String imageUrl;
    private final String tagName;
    private final String numViews;
    private final String title;
    private final String directLink;
    private final String iu;
    private final int videoLength;

    /**
     * The arguments are stored as given, nulls included. Callers must pass them in exactly this
     * order: eight of them are Strings, so the compiler cannot catch two of them being swapped.
     */
    public VideoListItem(String videoUrl, String subTitle, String imageUrl, String tagName, String numViews,
                         String title, String directLink, String iu, int videoLength) {
        this.videoUrl = videoUrl;
        this.subTitle = subTitle;
        this.imageUrl = imageUrl;
        this.tagName = tagName;
        this.numViews = numViews;
        this.title = title;
        this.directLink = directLink;
        this.iu = iu;
        this.videoLength = videoLength;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTagName() {
        return tagName;
    }

    public String getNumViews() {
        return numViews;
    }

    public String getTitle() {
        return title;
    }

    public String getDirectLink() {
        return directLink;
    }

    public String getIu() {
        return iu;
    }
}
