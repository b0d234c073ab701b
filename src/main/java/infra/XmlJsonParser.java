/*
 * Converts an org.json object tree into nested XmlHashtable tables: string, integer and boolean
 * values become strings, nested objects become nested tables, and arrays become lists of tables.
 * The public entry calls parseObject, which recurses through parseJsonArray for arrays.
 * addMissingKeys then fills absent fields of the makoMobile, Component, Item and Ad levels with
 * empty strings. JSON objects under Component, Item and Ad are stored as lists even when single,
 * and each is tagged with group_position and child_position. group_position comes from the static
 * counter groupPos, which every call shares and which is only ever incremented here.
 */
package infra;

import base.MakoLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.XmlHashtable;

public class XmlJsonParser
{	
	/**
	 * Stamped as group_position and advanced once per Component key handled. Example: starting at
	 * 0, a Component array of two groups gives both groups group_position 0 with child_position 0
	 * and 1, and their Items also get group_position 0; the counter then becomes 1.
	 */
	private static int groupPos;

	/**
	 * Returns null for null input, otherwise the parsed table with defaults added.
	 */
	public static XmlHashtable parseJsonObjectToXmlHashtable(JSONObject obj)
	{
		if (obj != null)
		{
			XmlHashtable hash = parseObject(obj);
			// Defaults are added only after the whole tree is built, because addMissingKeys looks
			// them up by path from the root.
			addMissingKeys(hash);
			
			return hash;
		}
		
		return null;
	}

	/**
	 * Converts each value by its runtime type. A JSONException at this level is logged and makes
	 * this level return null.
	 */
	private static XmlHashtable parseObject(JSONObject obj)
	{
		if (obj == null)
		{
			return null;
		}

		try
		{
			Iterator<String> keys;

			keys = obj.keys();
			if (keys == null)
			{
				return null;
			}
			
			XmlHashtable hash = new XmlHashtable();
			while (keys.hasNext())
			{
				String key = keys.next();

				Object oTmp = obj.get(key);
				if (oTmp == null)
				{
					oTmp = "";
				}

				// Example: Integer 5 is stored as "5" and true as "true"; values of other types,
				// such as doubles, get no entry.
				if ((oTmp instanceof String) || (oTmp instanceof Integer) || (oTmp instanceof Boolean))
				{
					hash.put(key, oTmp.toString());
				}
				else if (oTmp instanceof JSONArray)
				{
					// A null list, from an empty array or an element that is not an object, leaves
					// the key absent.
					ArrayList<XmlHashtable> ar = parseJsonArray(key, (JSONArray)oTmp);
					if (ar != null)
					{
						hash.put(key, ar);
					}
					
					// The counter advances only after the array returns, so all groups in one
					// Component array share one group_position and differ only by child_position.
					if (key.equals("Component"))
					{
						groupPos++;
					}
				}
				else if (oTmp instanceof JSONObject)
				{
					if (key.equals("Item") || key.equals("Ad") || key.equals("Component"))
					{
						// if there is only one item, the item is an hashtable
						// but I want to use the same structure as if there is more then one item
						// so i wrap the hash with an array
						ArrayList list = new ArrayList();
						XmlHashtable h = parseObject((JSONObject)oTmp);
						// The single entry gets the current groupPos and child_position 0, the
						// same tags the first element of an array would get.
						h.put("group_position", groupPos);
						h.put("child_position", 0);
						list.add(h);
						
						hash.put(key, list);	
						
						// A lone Component advances the counter in the same way as a Component
						// array.
						if (key.equals("Component"))
						{
							groupPos++;
						}
					}
					else
					{
						XmlHashtable h = parseObject((JSONObject)oTmp);
						hash.put(key, h);	
					}
				}
			}
			
			return hash;
		}
		catch (JSONException e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}
		
		return null;
	}

	
	/**
	 * Parses each element as an object. For Component, Item and Ad keys, each kept table gets the
	 * current groupPos and a child_position that counts only kept tables, so skipped elements
	 * leave no gaps. An element that is not an object throws JSONException, which makes the whole
	 * array return null.
	 */
	private static ArrayList<XmlHashtable> parseJsonArray(String key, JSONArray ar)
	{
		if (ar == null)
		{
			return null;
		}

		try
		{
			ArrayList<XmlHashtable> list = new ArrayList<XmlHashtable>(); 
			
			int pos = 0;
			for (int i = 0; i < ar.length(); i++)
			{
				JSONObject obj = ar.getJSONObject(i);
				
				// Lists nested inside h are already stamped at this point, because parseObject
				// runs before this table is stamped.
				XmlHashtable h = parseObject(obj);
				if (h != null)
				{
					if (key.equals("Component") || key.equals("Item") || key.equals("Ad"))
					{
						h.put("group_position", groupPos);
						h.put("child_position", pos);
						pos++;
					}
					list.add(h);
				}
			}
			
			// An empty result returns null, so the caller stores no key.
			if (list.size() > 0)
			{
				return list;
			}
		}
		catch (JSONException e)
		{
			MakoLogger.error("ERROR", e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Fills absent keys with empty strings, keeping existing values. It works on the makoMobile
	 * table, each group in its Component list, and each entry in a group's Item and Ad lists. It
	 * does nothing when makoMobile is absent.
	 */
	private static void addMissingKeys(XmlHashtable hash)
	{
		XmlHashtable mkmob = (XmlHashtable)hash.get("makoMobile");
		if (mkmob != null)
		{
			if (!mkmob.containsKey("timestamp"))
			{
				mkmob.put("timestamp", "");
			}
			if (!mkmob.containsKey("MakoCat"))
			{
				mkmob.put("MakoCat", "");
			}
			if (!mkmob.containsKey("makoCatDFP"))
			{
				mkmob.put("makoCatDFP", "");
			}
			if (!mkmob.containsKey("EnglishName"))
			{
				mkmob.put("EnglishName", "");
			}
			if (!mkmob.containsKey("FriendlyUrl"))
			{
				mkmob.put("FriendlyUrl", "");
			}
			if (!mkmob.containsKey("DisplayFirstComponentName"))
			{
				mkmob.put("DisplayFirstComponentName", "");
			}
			if (!mkmob.containsKey("DisplayChannelName"))
			{
				mkmob.put("DisplayChannelName", "");
			}
			if (!mkmob.containsKey("ChannelName"))
			{
				mkmob.put("ChannelName", "");
			}
			if (!mkmob.containsKey("ChannelVcmId"))
			{
				mkmob.put("ChannelVcmId", "");
			}
			if (!mkmob.containsKey("ChannelURL"))
			{
				mkmob.put("ChannelURL", "");
			}
			
			// Component is a list here because parseObject wraps a single object into a
			// one-element list.
			ArrayList<XmlHashtable> groups = (ArrayList<XmlHashtable>)mkmob.get("Component");
			if (groups != null)
			{
				for (int i = 0; i < groups.size(); i++)
				{
					XmlHashtable group = groups.get(i);

					if (!group.containsKey("guid"))
					{
						group.put("guid", "");
					}
					if (!group.containsKey("Name"))
					{
						group.put("Name", "");
					}
					if (!group.containsKey("SectionName"))
					{
						group.put("SectionName", "");
					}
					if (!group.containsKey("BoxTitle"))
					{
						group.put("BoxTitle", "");
					}
					
					// Item lists come from the same wrapping, so a single item is still visited
					// once.
					ArrayList<XmlHashtable> items = (ArrayList<XmlHashtable>)group.get("Item");
					if (items != null)
					{
						for (int j = 0; j < items.size(); j++)
						{
							XmlHashtable item = items.get(j);
									
							if (!item.containsKey("ItemName"))
							{
								item.put("ItemName", "");
							}
							if (!item.containsKey("Title"))
							{
								item.put("Title", "");
							}
							if (!item.containsKey("SubTitle"))
							{
								item.put("SubTitle", "");
							}
							if (!item.containsKey("Date"))
							{
								item.put("Date", "");
							}
							if (!item.containsKey("Image"))
							{
								item.put("Image", "");
							}
							if (!item.containsKey("GUID"))
							{
								item.put("GUID", "");
							}
							if (!item.containsKey("URL"))
							{
								item.put("URL", "");
							}
							if (!item.containsKey("IsVideo"))
							{
								item.put("IsVideo", "");
							}
							if (!item.containsKey("CustomizationID"))
							{
								item.put("CustomizationID", "");
							}
							if (!item.containsKey("FlachText"))
							{
								item.put("FlachText", "");
							}
							if (!item.containsKey("LockTeaser"))
							{
								item.put("LockTeaser", "");
							}
							if (!item.containsKey("Secondtitle"))
							{
								item.put("Secondtitle", "");
							}
							if (!item.containsKey("TFlach"))
							{
								item.put("TFlach", "");
							}
							if (!item.containsKey("PlayVidInTeaser"))
							{
								item.put("PlayVidInTeaser", "");
							}
							if (!item.containsKey("Image2"))
							{
								item.put("Image2", "");
							}
							if (!item.containsKey("InnerTitle"))
							{
								item.put("InnerTitle", "");
							}
							if (!item.containsKey("InnerSubTitle"))
							{
								item.put("InnerSubTitle", "");
							}
							if (!item.containsKey("Image_B"))
							{
								item.put("Image_B", "");
							}
							if (!item.containsKey("Image_C"))
							{
								item.put("Image_C", "");
							}
							if (!item.containsKey("Image_F"))
							{
								item.put("Image_F", "");
							}
							if (!item.containsKey("Image_I"))
							{
								item.put("Image_I", "");
							}
							if (!item.containsKey("Image_I_reduced"))
							{
								item.put("Image_I_reduced", "");
							}
							if (!item.containsKey("HeaderColor"))
							{
								item.put("HeaderColor", "");
							}
							if (!item.containsKey("ArrowColor"))
							{
								item.put("ArrowColor", "");
							}
							if (!item.containsKey("LogoPic"))
							{
								item.put("LogoPic", "");
							}
							if (!item.containsKey("FontColor"))
							{
								item.put("FontColor", "");
							}
							if (!item.containsKey("BigItem"))
							{
								item.put("BigItem", "");
							}
							if (!item.containsKey("ReadingTime"))
							{
								item.put("ReadingTime", "");
							}
							if (!item.containsKey("BigTitle"))
							{
								item.put("BigTitle", "");
							}
							if (!item.containsKey("ItemType"))
							{
								item.put("ItemType", "");
							}
							if (!item.containsKey("OpenItemIn"))
							{
								item.put("OpenItemIn", "");
							}
							if (!item.containsKey("itemMakoCatDFP"))
							{
								item.put("itemMakoCatDFP", "");
							}
						}
					}

					// Ads get their own default set; URL is filled at both the item and ad level.
					ArrayList<XmlHashtable> ads = (ArrayList<XmlHashtable>)group.get("Ad");
					if (ads != null)
					{
						for (int j = 0; j < ads.size(); j++)
						{
							XmlHashtable ad = ads.get(j);

							if (!ad.containsKey("Type"))
							{
								ad.put("Type", "");
							}
							if (!ad.containsKey("Width"))
							{
								ad.put("Width", "");
							}
							if (!ad.containsKey("Height"))
							{
								ad.put("Height", "");
							}
							if (!ad.containsKey("URL"))
							{
								ad.put("URL", "");
							}
							if (!ad.containsKey("Caption"))
							{
								ad.put("Caption", "");
							}
						}
					}
				}
			}
		}
	}
}
