/*
 * Single-method callback that receives an int scroll position, y.
 */
package base;

public interface ScrollPositionListener {

    public void notifyScrollPosition(int y);
}
