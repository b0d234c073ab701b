/*
 * Callbacks through which a listener learns of a scroll up or down.
 */
package stuff.Widgets;

public interface IMakoWebViewScrollListener {
    public void scrollUp();
    public void scrollDown();
}
