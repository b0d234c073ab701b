/*
 * Video player contract covering the source path, play, pause, stop, millisecond seeking, muting
 * and duration or position queries, plus a nested callback for pause, play, completion, resume and
 * error events.
 */
package base;

public interface IVideoPlayer {
	public void setVideoPath(String videoPath);
	public void pause();
	public void play();
	public void stopPlayback();
	public int getDuration();
	public int getCurrentPosition();
	public void seekTo(int milliSeconds);
	public void mute();
	public void unmute();
	void addPlayerCallback(PlayerCallback callback);

	interface PlayerCallback {

		void onPause();

		void onPlay();

		void onCompleted();

		void onResume();

		void onError();
	}
}
