/*
 * Parses the downloaded XML from the temporary file the parent saved, not from the passed text. It
 * feeds a namespace-aware pull parser to the subclass's parseXML.
 */
package infra;

import base.App;
import base.MakoLogger;

import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import stuff.Utils.Utils;

public abstract class APIXMLMethod extends APIMethod
{	
	@Override
	protected void parse(String docText, String tempFileName)
	{
		FileInputStream stream = null;
		try
		{
			stream = App.getInstance().getContext().openFileInput(tempFileName);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput( stream, Utils.getEncoding());
	        	        
	        parseXML(xpp);
		        
		}
		catch(Exception exception)
		{
			// Errors are only logged, so APIMethod still reports success afterwards; the result of
			// parseXML is not used here.
			MakoLogger.error("ERROR", exception.getMessage());
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch(IOException closeException)
				{
					MakoLogger.error("ERROR", closeException.getMessage());
				}
			}
		}
	
	}
	
	protected abstract boolean parseXML(XmlPullParser xpp);
}
