/*
 * Abstract and empty; it leaves every AsyncHTTPStringResponseHandler method to its subclasses.
 */
package stuff.Utils;

public abstract class MakoAsyncHttpResponseHandler implements AsyncHTTPStringResponseHandler
{
    
}
