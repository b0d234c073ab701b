/*
 * Event object carrying a message type plus, depending on which constructor built it, a volume
 * number or a cast button.
 */
package messaging;

import androidx.mediarouter.app.MediaRouteButton;

public class MessageEvent
{
	public enum MessageEventType
	{
		PurchaseComplete, StartPurchaseWithProduct, CastButtonCreated, CastSessionStarted, CastSessionStopped, CastDeviceDetected, CastSessionEnded, CastDeviceMissing, CastDeviceConnecting, CastDeviceConnected, CastDeviceNotConnected, VolumeChanged;
	}

	public MediaRouteButton castButton;
	public MessageEventType message;
	/**
	 * Stays 0 unless the two-argument constructor is used, and castButton stays null outside the
	 * button constructor.
	 */
	public int volumeNum;

	public MessageEvent(MessageEventType messageEventType, int volumeNumber)
	{
		this.message = messageEventType;
		this.volumeNum = volumeNumber;
	}

	public MessageEvent(MessageEventType messageEventType)
	{
		this.message = messageEventType;
	}

	/**
	 * Always tags the event as CastButtonCreated; this is the only constructor that fills
	 * castButton.
	 */
	public MessageEvent(MediaRouteButton button)
	{
		this.message = MessageEventType.CastButtonCreated;
		this.castButton = button;
	}
}
