/*
 * Builds the Cast MediaInfo that ChromecastHandler.loadMedia sends to the receiver, on a
 * MediaRouteProvider that ChromecastHandler registers with the MediaRouter.
 */
package zalrara;

import android.content.Context;
import android.net.Uri;

import androidx.mediarouter.media.MediaRouteProvider;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public class MakoMediaRouteProvider extends MediaRouteProvider {
    public MakoMediaRouteProvider(Context context) {
        super(context);
    }

    public com.google.android.gms.cast.MediaInfo createMediaMetaData(String videoURL, String title, String subtitle, String vcmID, String channelId, String galleryChannelId,
                                                                     String sessionId, String userId, String makoUrl, String poster, String defaultPoster) {
        // Besides title and subtitle, custom string keys carry app identifiers; ChromecastHandler
        // reads vcm_id back to tell which video is playing.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        metadata.putString("vcm_id", vcmID);
        metadata.putString("channel_id", channelId);
        // gallery_channel_id is left out entirely when null, while the other values are stored as
        // given.
        if (galleryChannelId != null) {
            metadata.putString("gallery_channel_id", galleryChannelId);
        }
        metadata.putString("session_id", sessionId);
        metadata.putString("user_id", userId);
        metadata.putString("mako_url", makoUrl);

        // add poster
        metadata.addImage(new WebImage(Uri.parse(poster)));
        // add default poster
        metadata.addImage(new WebImage(Uri.parse(defaultPoster)));

        // The URL is marked with the buffered stream type and the HLS playlist content type.
        return new com.google.android.gms.cast.MediaInfo.Builder(videoURL)
                .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegURL")
                .setMetadata(metadata)
                .build();
    }
}
