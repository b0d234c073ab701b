/*
 * Callbacks through which GenerateVideoUrl reports a playable URL, a blocked video, ticket or
 * playlist failures, and each non-403 probe failure before it retries.
 */
package stuff.Video;

import video.Playlist;

/**
 * 
 *         GenerateVideoUrlListener
 * 
 *         handles generating video url status
 * 
 */
public abstract class GenerateVideoUrlListener
{
	public abstract void playVideo(Playlist playlist, String videoUrl);

	public abstract void failedToCreateVideoUrl(String result);

	public abstract void failedToGetTicketGetProducts();

	public abstract void videoBlocked();

	public abstract void notifyManifestError(String response);

}
