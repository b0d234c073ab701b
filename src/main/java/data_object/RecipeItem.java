/*
 * Holds one recipe's ten text fields and moves them between three forms: a parsed XML table, an
 * Android Bundle and SharedPreferences. The Bundle and preferences forms use the same
 * underscore-prefixed keys, so a Bundle from getAsBundle feeds the Bundle constructor back, and
 * load reads back what persist wrote.
 */
package data_object;

import android.content.SharedPreferences;
import android.os.Bundle;

import stuff.Utils.XmlHashtable;

public class RecipeItem {
	public String _GUID;
	public String _image;
	public String _title;
	public String _description;
	public String _date;
	public String _author;
	public String _difficulty;
	public String _totalCookingTime;
	public String _link;
	public String _username;

	/**
	 * Keys absent from the Bundle leave their field null.
	 */
	public RecipeItem(Bundle extras) {
		_GUID = extras.getString("_GUID");
		_image = extras.getString("_image");
		_title = extras.getString("_title");
		_description = extras.getString("_description");
		_date = extras.getString("_date");
		_author = extras.getString("_author");
		_difficulty = extras.getString("_difficulty");
		_totalCookingTime = extras.getString("_totalCookingTime");
		_link = extras.getString("_link");
		_username = extras.getString("_username");
	}

	/**
	 * Leaves fields null for keys the table does not have.
	 */
	public RecipeItem(XmlHashtable getXML) {

		// Unwraps one level when the record is nested under "recipe" or "item"; "recipe" wins if
		// both exist, and with neither the table itself is read.
		if (getXML.get("recipe") != null)
			getXML = (XmlHashtable) getXML.get("recipe");
		else if (getXML.get("item") != null)
			getXML = (XmlHashtable) getXML.get("item");

		_GUID = getXML.getString("GUID");

		// Image, title and description each try the lowercase key first and use the alternate key
		// only when the first is missing; for description the alternate is "SubTitle".
		if ((_image = getXML.getString("image")) == null)
			_image = getXML.getString("Image");

		if ((_title = getXML.getString("title")) == null)
			_title = getXML.getString("Title");

		if ((_description = getXML.getString("description")) == null)
			_description = getXML.getString("SubTitle");

		_date = getXML.getString("pubDate");
		_author = getXML.getString("author");
		_difficulty = getXML.getString("difficulty");
		_totalCookingTime = getXML.getString("totalCookingTime");
		_link = getXML.getString("link");
		_username = getXML.getString("username");
	}

	public RecipeItem() {
	}

	public void persist(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("_GUID", _GUID);
		editor.putString("_image", _image);
		editor.putString("_title", _title);
		editor.putString("_description", _description);
		editor.putString("_date", _date);
		editor.putString("_author", _author);
		editor.putString("_difficulty", _difficulty);
		editor.putString("_totalCookingTime", _totalCookingTime);
		editor.putString("_link", _link);
		editor.putString("_username", _username);

		// commit writes synchronously; its boolean result is not checked.
		editor.commit();
	}

	public Bundle getAsBundle() {
		Bundle ret = new Bundle();
		ret.putString("_GUID", _GUID);
		ret.putString("_image", _image);
		ret.putString("_title", _title);
		ret.putString("_description", _description);
		ret.putString("_date", _date);
		ret.putString("_author", _author);
		ret.putString("_difficulty", _difficulty);
		ret.putString("_totalCookingTime", _totalCookingTime);
		ret.putString("_link", _link);
		ret.putString("_username", _username);

		return ret;
	}

	/**
	 * Unlike the Bundle constructor, missing keys become empty strings here rather than null.
	 */
	public void load(SharedPreferences prefs) {
		_GUID = prefs.getString("_GUID", "");
		_image = prefs.getString("_image", "");
		_title = prefs.getString("_title", "");
		_description = prefs.getString("_description", "");
		_date = prefs.getString("_date", "");
		_author = prefs.getString("_author", "");
		_difficulty = prefs.getString("_difficulty", "");
		_totalCookingTime = prefs.getString("_totalCookingTime", "");
		_link = prefs.getString("_link", "");
		_username = prefs.getString("_username", "");
	}

}
