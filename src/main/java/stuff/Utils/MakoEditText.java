/*
 * An EditText that keeps a SoftKeyboardState in step with user input. A touch marks the keyboard
 * as open; the back key, the Done action and clearing all the text mark it as closed. Its own
 * EditTextWatcher is attached only when a caller first calls addTextChangedListener. Until then,
 * gravity fixing and keyboard closing on empty text do not happen. An optional Done listener runs
 * after the keyboard state has been cleared.
 */
package stuff.Utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class MakoEditText extends EditText {

    private Context mContext;
    /**
     * Set from SoftKeyboardState.getInstance() in both constructors; getKeyboardState exposes it.
     */
    private SoftKeyboardState mKeyboardState;
    private ActionDoneListener mActionDoneListener;
    /**
     * Null until the first addTextChangedListener call, which creates and attaches it.
     */
    private EditTextWatcher mEditTextWatcher;


    public interface ActionDoneListener {
        public void onActionDone();
    }

    private class EditTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            Utils.fixEditTextGravity(MakoEditText.this);
            // Emptying the field closes the keyboard and marks the state closed.
            if (s.length() == 0) {
                Utils.closeKeyboard(mContext);
                mKeyboardState.setKeyboardState(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit makes the cursor visible again.
            setCursorVisible(true);
        }

    }


    public MakoEditText(Context context) {
        super(context);
        mContext = context;
        mKeyboardState = SoftKeyboardState.getInstance();
    }

    public MakoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mKeyboardState = SoftKeyboardState.getInstance();
    }

    public void setActionDoneListener(ActionDoneListener listener) {
        mActionDoneListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The wrapper is mutable, and its sendKeyEvent only delegates, so key input behaves as in
        // the base class.
        return new MakoInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class MakoInputConnection extends InputConnectionWrapper {
        public MakoInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return super.sendKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key is seen here before the IME handles it, so the state is marked closed; the
        // event still goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mKeyboardState.setKeyboardState(false);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // The null check attaches the internal watcher once, before the first caller's watcher,
        // however many watchers are added later.
        if (mEditTextWatcher == null) {
            mEditTextWatcher = new EditTextWatcher();
            super.addTextChangedListener(mEditTextWatcher);
        }
        super.addTextChangedListener(watcher);
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Default action handling runs first, then the keyboard state is cleared and the listener
        // is called.
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            mKeyboardState.setKeyboardState(false);
            if (mActionDoneListener != null)
                mActionDoneListener.onActionDone();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reacts only to the initial press, not to moves or releases.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setCursorVisible(true);
            mKeyboardState.setKeyboardState(true);
        }
        return super.onTouchEvent(event);
    }

    public SoftKeyboardState getKeyboardState() {
        return mKeyboardState;
    }
}
