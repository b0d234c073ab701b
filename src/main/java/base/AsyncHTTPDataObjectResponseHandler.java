/*
 * Callback pair for an async request: typed result, or failure message.
 */
package base;

public interface AsyncHTTPDataObjectResponseHandler<T> {
    public void onSuccess(T result);

    public void onFailure(String message);
}
