/*
 * Callback receiving a device's push tag list; PNS passes null when a tag update fails.
 */
package stuff.Notifications;

import java.util.ArrayList;

public interface IDeviceTagsResponse{
    public void tagsReceived(ArrayList<String> arrTags);
}
