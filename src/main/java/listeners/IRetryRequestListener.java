/*
 * Single callback asking the implementer to retry a request.
 */
package listeners;

public interface IRetryRequestListener {
	public void retryResuest();

}
