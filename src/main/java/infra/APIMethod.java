/*
 * Fetches a document from the URL a subclass supplies and hands its text to the subclass for
 * parsing. A non-empty response first goes through preHandleDoc. It is then saved to a temporary
 * file and parsed with both the text and the file name, and the file is deleted before the
 * listener hears of success. An empty response, a reported failure or an exception while starting
 * the request reports failure instead.
 */
package infra;

import android.content.Context;
import android.text.TextUtils;

import base.MakoLogger;

import listeners.IDownloadChannelListListener;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;

public abstract class APIMethod
{
	private static final String cTempFileName = "temp.xml";
		
	public void call(final Context context, final IDownloadChannelListListener downloadChannelListListener) {
		try
		{
			Utils.getStringAsync(getURL(), context, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPStringResponseHandler()
					{
						@Override
						public void onSuccess(String doc)
						{
							if(!TextUtils.isEmpty(doc) )
							{
								handleDoc(context, doc);
								downloadChannelListListener.successfullyDownloadChannelList();
							}
							else
							{
								downloadChannelListListener.failedToDownloadChannelList();
							}

						}

						@Override
						public void onFailure(String message)
						{
							downloadChannelListListener.failedToDownloadChannelList();
						}

						

					});
			
		}
		catch(Exception exception)
		{
			MakoLogger.error("ERROR", exception.getMessage());
			downloadChannelListListener.failedToDownloadChannelList();
		}
	}
	
	private void handleDoc(Context context, String docText)
	{
		docText = preHandleDoc(docText);
		
		Utils.saveTextFile(context, cTempFileName, docText, Utils.getEncoding());
		parse(docText, cTempFileName);
		
		// Deletion must come after parse returns, because a subclass may read this file instead of
		// the text.
		Utils.deleteFile(context, cTempFileName);
	}

	protected String preHandleDoc(String docText) {
		return docText;
	}
	
	protected abstract void parse(String docText, String tempFileName);

	protected abstract String getURL();
}
