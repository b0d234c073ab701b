// Stand-in for loopeer's ShadowView (not served here): a FrameLayout that draws its children on a
// plain white card, in place of the library's drawn shadow.
package com.loopeer.shadow;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ShadowView extends FrameLayout {
    public ShadowView(Context context) { this(context, null); }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) setBackgroundColor(Color.WHITE);
    }
}
