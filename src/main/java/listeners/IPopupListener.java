/*
 * Callback pair for a popup's OK and Cancel button presses.
 */
package listeners;

public interface IPopupListener {
    public void onOKButtonClicked();
    public void onCancelButtonClicked();
}
