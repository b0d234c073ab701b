/*
 * Callbacks keyed by an item id string, for removing an entry and for undoing that removal.
 */
package listeners;

public interface IFavoriteButtonListener {
    public void onUndoRemove(String id);
    public void onRemove(String id);
}
