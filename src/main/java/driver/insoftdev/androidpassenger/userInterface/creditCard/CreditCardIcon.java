/*
 * Draws a credit card glyph with the card's brand in bold under it, sizing the brand text from the
 * glyph's size. The brand comes from a prefix test on the card number.
 */
package driver.insoftdev.androidpassenger.userInterface.creditCard;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;

// a card glyph with the card's brand, told by the number's first digits
public class CreditCardIcon extends LinearLayout
{
    private final FAIcon icon;
    private final TextView brandLabel;

    public CreditCardIcon(Context context)
    {
        this(context,null);
    }

    public CreditCardIcon(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        setOrientation(VERTICAL);
        addView(icon=new FAIcon(context));
        addView(brandLabel=new TextView(context));
        brandLabel.setTypeface(null,Typeface.BOLD);
        brandLabel.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public static String brand(String number)
    {
        // Each pattern must match the whole string, so the trailing .* makes it a prefix test:
        // 4111 gives VISA, 5105 or 2221 MasterCard, 3782 AMEX, anything else an empty brand; the
        // number must not be null.
        if(number.matches("4.*")) return "VISA";
        if(number.matches("(5[1-5]|2[2-7]).*")) return "MasterCard";
        if(number.matches("3[47].*")) return "AMEX";
        return "";
    }

    // size is the glyph's in dp; the brand is written under it at a fifth of it, so the whole is about as wide as the glyph
    public void setCardIcon(String cardNumber,int size,int color)
    {
        icon.setIcon(R.string.fa_credit_card_solid,size,color,2);
        brandLabel.setText(brand(cardNumber));
        // For example size 50 gives brand text of 10 dp.
        brandLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size/5f);
        brandLabel.setTextColor(color);
    }
}
