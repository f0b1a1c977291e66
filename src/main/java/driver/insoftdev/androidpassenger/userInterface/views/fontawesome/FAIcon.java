/*
 * A centred text view whose typeface comes from the FontAwesome asset, so a glyph string set
 * through setIcon draws as an icon. Each new icon loads the font from the assets again.
 */
package driver.insoftdev.androidpassenger.userInterface.views.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import driver.insoftdev.androidpassenger.Utilities;

// one glyph of the FontAwesome font in the assets; R.string.fa_* hold the glyphs
public class FAIcon extends AppCompatTextView
{
    public FAIcon(Context context)
    {
        this(context,null);
    }

    public FAIcon(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/fontawesome.ttf"));
        setGravity(Gravity.CENTER);
    }

    // the glyph at size dp in this colour, with padding dp around it
    public void setIcon(int faStringRes,int size,int color,int padding)
    {
        setText(faStringRes);
        // Sized in dp, not sp, so the icon keeps its size whatever the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP,size);
        setTextColor(color);
        // Only the padding is converted here; the size needs no conversion because its unit is
        // passed with it.
        int pixels=Utilities.getDPFromPixels(padding);
        setPadding(pixels,pixels,pixels,pixels);
    }
}
