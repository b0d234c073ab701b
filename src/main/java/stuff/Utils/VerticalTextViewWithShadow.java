package stuff.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Text view that draws its text rotated by -90 degrees, in white with a soft shadow.
 */

public class VerticalTextViewWithShadow extends CustomTextView {

    public VerticalTextViewWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // The view is measured with width and height specs swapped and the results are swapped
        // back, so it takes the size of the text after rotation.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // translate to the bottom left corner
        canvas.translate(0, getHeight());
        // rotate canvas, so the text will appear vertical
        canvas.rotate(-90);

        TextPaint textPaint = getPaint();
        // Set on every draw, so it overrides any text colour given in attributes.
        textPaint.setColor(Color.parseColor("#ffffff"));

        textPaint.setShadowLayer(3, 0, 0, Color.parseColor("#59000000"));
        // apply padding - to have some space from the edge
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

        // Show the text
        getLayout().draw(canvas);

    }

}
