/*
 * Describes one push notification choice by tag, title and icon, with flags for whether it is
 * registered and whether it is the default. Being Serializable, it can be written out and read
 * back with those flags.
 */
package objects;

import java.io.Serializable;

/**
 * With no explicit serialVersionUID, Java computes one from the class structure, so changing the
 * class can stop older serialized instances from reading back.
 */
@SuppressWarnings("serial")
public class PushNotificationOption implements Serializable{
	private  String tag;

	private String notificationTitle;
	private boolean registered=false;
	private boolean isDefault = false;

	private String icon;
	
	public boolean isRegistered() {
		return registered;
	}
	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getNotificationTitle() {
		return notificationTitle;
	}
	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public String getTag() {
		return tag;
	}
	
	public boolean isDefault(){
		return isDefault ;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
}
