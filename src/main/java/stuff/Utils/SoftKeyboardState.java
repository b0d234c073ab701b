package stuff.Utils;

/**
 * The state lives in a static field, so every instance reads and writes the same value;
 * getInstance is not needed to share it.
 */
public class SoftKeyboardState {

    // Singleton (Start)
    private static SoftKeyboardState mInstance;
    public static SoftKeyboardState getInstance() {

        if (mInstance == null) mInstance = new SoftKeyboardState();

        return mInstance;

    }
    // Singleton (End)

    private static boolean mIsKeyboardOpened;

    /**
     * The function is getter for property mIsKeyboardOpened
     * @return Current state of the soft keyboard if it is opened then mIsKeyboardOpened will be true
     * and false if not.
     */
    public boolean isKeyboardOpened() {
        return mIsKeyboardOpened;
    }

    /**
     * Setter for mIsKeyboardOpened property
     * @param isOpened true if soft keyboard is opened
     */
    public void setKeyboardState(boolean isOpened) {
        mIsKeyboardOpened = isOpened;
    }

}
