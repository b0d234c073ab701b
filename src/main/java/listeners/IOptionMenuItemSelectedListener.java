/*
 * Callbacks for an options menu: fixed actions arrive as a string, dynamic items as JSON with a
 * boolean result, plus group open and close by id, search terms and menu dismissal.
 */
package listeners;

import android.content.Context;

import org.json.JSONObject;

public interface IOptionMenuItemSelectedListener {
	void onOptionItemSelected(Context context, String action);
	boolean onDynamicOptionItemSelected(Context context, JSONObject menuItemObject);

	public void onGroupOpened(String groupId);

	public void onGroupClose(String groupId);

	public void onPerformSearch(String searchTerm);
	public void dismissMenu();


}
