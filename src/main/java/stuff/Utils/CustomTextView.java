/*
 * A TextView that loads its typeface from app assets. The one- and two-argument constructors pick
 * ARIEL_BOLD_FONT when the inherited typeface is bold and ARIEL_FONT otherwise, while the
 * three-argument constructor keeps the default. The setHebText methods set the text, can switch to
 * a named asset font, and call Utils.fixGravity unless Utils.isIcsDevice returns true.
 */
package stuff.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	public static final String ARIEL_BOLD_FONT = "fonts/AriVuBold.ttf";
	public static final String ARIEL_FONT = "fonts/AriVuRegularV2.ttf";
	public static final String OPEN_SANS = "fonts/OpenSansRegular.ttf";
	public static final String OPEN_SANS_LIGHT = "fonts/OpenSansLight.ttf";
	public static final String REFORMA = "fonts/fbreformanarrow_regularRg.ttf";
	public static final String REFORMA_BOLD = "fonts/fbreformanarrow_boldbold.ttf";
	public static final String REFORMA_LIGHT = "fonts/fbreformanarrowlight.ttf";
	public static final String REFORMA_MEDIUM = "fonts/fbreformanarrowmedium.ttf";
	
	private Context context;
	
	public CustomTextView(Context context) {
		super(context);
		
		this.context = context;

		this.setCustomTypeface(context);
	}

	

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;

		this.setCustomTypeface(context);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
	}

	private void setCustomTypeface(Context context){
		// Runs after the super constructor has applied the XML attributes, so a bold textStyle
		// there selects the bold asset; a null typeface counts as not bold.
		Typeface tf = getTypeface();
		boolean isBold = tf != null ? tf.isBold() : false;

		// In edit mode no asset is read, and null restores the default typeface.
		if(isBold)
			setTypeface(isInEditMode() ? null : Typeface.createFromAsset(context.getAssets(), ARIEL_BOLD_FONT));
		else
			setTypeface(isInEditMode() ? null : Typeface.createFromAsset(context.getAssets(), ARIEL_FONT));
	}

	public void setHebText(String text){
		setText(text);
		if(!Utils.isIcsDevice(context))
			Utils.fixGravity(this);
	}
	
	public void setHebText(String text, String fontName){
		// fontName is an asset path, such as the constants above; createFromAsset builds a new
		// Typeface on each call and throws if the asset is missing.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
		setTypeface(tf);
		setText(text);
		if(!Utils.isIcsDevice(context))
			Utils.fixGravity(this);
	}
}
