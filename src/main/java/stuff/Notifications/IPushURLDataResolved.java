/*
 * Callback with two no-argument methods, one for success and one for failure.
 */
package stuff.Notifications;

public interface IPushURLDataResolved {
    public void success();
    public void fail();
}
