/*
 * Extends TextView so callers can set text along with a font loaded from an asset path. Loaded
 * Typeface objects are shared across all instances through a static map keyed by path. setHebText
 * uses either the given font or, when the text has no Hebrew characters, an alternate font. It
 * prepends a right-to-left mark to Hebrew text when a Utils flag asks for it, then passes the view
 * to Utils.fixGravity.
 */
package widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import stuff.Utils.Utils;

@SuppressLint("AppCompatCustomView")
public class CustomTextView extends TextView {


    /**
     * Asset paths relative to the assets folder, passed to Typeface.createFromAsset; several of
     * these names point at the same file.
     */
    public static final String TYPEFACE_NAME = "fonts/AriVuRegularV2.ttf";

    public static final String TYPEFACE_BOLD_NAME = "fonts/AriVuBold.ttf";

    public static final String TYPEFACE_ARIAL_NAME = "fonts/AriVuRegularV2.ttf";

    public static final String TYPEFACE_ARIAL_BOLD_NAME = "fonts/AriVuBold.ttf";

    public static final String TYPEFACE_REFORMA_NAME = "fonts/fbreformanarrow_regularRg.ttf";

    public static final String TYPEFACE_REFORMA_BOLD_NAME = "fonts/fbreformanarrow_boldbold.ttf";

    public static final String TYPEFACE_FBREFORMA_REGULAR_NAME = "fonts/fbreformanarrow_regularRg.ttf";

    public static final String TYPEFACE_REFORMA_MEDIUM_NAME = "fonts/fbreformanarrowmedium.ttf";

    public static final String TYPEFACE_OPEN_SANS_REGULAR = "fonts/OpenSansRegular.ttf";


    /**
     * Set once a font has been applied; after that, the two-argument setHebText leaves the current
     * font alone and changes only the text.
     */
    private boolean typefaceSet;

    private static Typeface sTypeface;

    private static Typeface sTypefaceBold;

    /**
     * Shared by every instance for the life of the process, so each font path is read at most
     * once, and entries are never removed.
     */
    private static Map<String,Typeface> typefacesMap = new HashMap<String,Typeface>();

    /**
     * Kept so setHebText can reach the asset manager.
     */
    private Context context;

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomTextView(Context context) {
        super(context);
        this.context = context;
    }


    private void setCustomTypeface(Context context) {
        Typeface tf = getTypeface();
        boolean bold = false;
        if(tf != null) {
            bold = tf.isBold();
        }

        if (sTypeface == null) {
            AssetManager assets = context.getAssets();
            if (!isInEditMode()) {
                sTypeface = Typeface.createFromAsset(assets, TYPEFACE_ARIAL_NAME);
            }
        }

        if (sTypefaceBold == null) {
            AssetManager assets = context.getAssets();
            if (!isInEditMode()) {
                sTypefaceBold = Typeface.createFromAsset(assets, TYPEFACE_ARIAL_BOLD_NAME);
            }
        }

        if ((bold))
        {
            setTypeface(sTypefaceBold);
        } else {
            setTypeface(sTypeface);
        }
    }


    /**
     * With no alternate name, the font is applied only on this view's first call.
     */
    public void setHebText(String text, String typefaceHebrew_name)
    {
        setHebText(text, typefaceHebrew_name, null);
    }

    public void setHebText(String text, String typefaceHebrew_name, String typefaceMixed_name)
    {
        // A non-null mixed name bypasses the first-call guard, so the font is chosen again for
        // every text, switching as strings move between Hebrew and other scripts.
        if (!typefaceSet || (typefaceMixed_name != null)) {

            // Example: text "Hello" with a mixed name given has no Hebrew characters, so the mixed
            // font replaces the Hebrew one.
            if (typefaceMixed_name != null && !Utils.hasHebChars(text)) {
                typefaceHebrew_name = typefaceMixed_name;
            }

            Typeface typeface = typefacesMap.get(typefaceHebrew_name);
            if (typeface == null)
            {
                // Load the font from assets once and cache it by asset path
                typeface = Typeface.createFromAsset(context.getAssets(), typefaceHebrew_name);
                typefacesMap.put(typefaceHebrew_name,typeface);
            }

            setTypeface(typeface);
            typefaceSet = true;
        }

        // U+200F is the right-to-left mark; placing it first makes the paragraph right-to-left
        // even when the text opens with a neutral or Latin character.
        if (Utils.hasHebChars(text) && Utils.mSwitchTextDirection)
        {
            setText("\u200F" + text);
        }
        else
        {
            setText(text);
        }

        // Reached on every path, including when the font step was skipped.
        Utils.fixGravity(this);
    }

}
