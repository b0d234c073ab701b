/*
 * Single-method callback that is told when an article has been saved.
 */
package base;

public interface SaveArticleListener {

    public void onArticleSaved();
}
