/*
 * Callback given the field and its text when Back is released in an EditTextBackEvent.
 */
package widgets;

public interface EditTextImeBackListener {

    public abstract void onImeBack(EditTextBackEvent ctrl, String text);

}
