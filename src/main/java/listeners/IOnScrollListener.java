/*
 * Single callback receiving the scrolled X and Y values whenever scrolling changes.
 */
package listeners;

public interface IOnScrollListener {
	void onScrollChanged(int scrolledX, int scrolledY);

}
