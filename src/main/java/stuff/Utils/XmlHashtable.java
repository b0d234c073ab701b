/*
 * A string-keyed map whose getString returns null for a missing key, and logs and returns an empty
 * string when the value is not a String. toString serialises the map as a JSON object.
 */
package stuff.Utils;

import base.MakoLogger;

import java.util.Hashtable;

import org.json.JSONObject;

public class XmlHashtable extends Hashtable<String, Object>
{
    private static final long serialVersionUID = -474643402442059671L;

	public String getString(String column)
    {
        String rv = "";
        try {
            rv = (String)get(column);
        } catch(Exception ex) {
            MakoLogger.error("ERROR", ex.getMessage());
        }
        return rv;
    }

    @Override
    public synchronized String toString() {

        JSONObject json = new JSONObject(this);
        return json.toString();
    }

}
