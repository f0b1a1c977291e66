/*
 * Shows a card preview as two stacked faces in a frame, of which exactly one is visible: the front
 * with brand icon, number, expiry and name, the back with the security code on a white strip. Each
 * setter shows its text or, when empty, a placeholder, and the constructor calls them all with
 * empty strings so the preview starts on the front with placeholders. Callers switch faces with
 * showFront and showBack.
 */
package driver.insoftdev.androidpassenger.userInterface.creditCard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;

// the preview of the card being typed: the front shows brand, number, expiry and name, the back the security code
public class CreditCardView extends FrameLayout
{
    private final LinearLayout front;
    private final LinearLayout back;
    private final CreditCardIcon cardIcon;
    private final TextView numberLabel;
    private final TextView expiryLabel;
    private final TextView nameLabel;
    private final TextView securityLabel;

    public CreditCardView(Context context)
    {
        this(context,null);
    }

    public CreditCardView(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        ColorManager.setSimpleViewColor(this,ColorManager.themeColor,ColorManager.NORMAL_RADIUS);
        front=face(context);
        cardIcon=new CreditCardIcon(context);
        front.addView(cardIcon);
        numberLabel=label(front,22);
        expiryLabel=label(front,16);
        nameLabel=label(front,16);
        back=face(context);
        back.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        securityLabel=label(back,20);
        securityLabel.setBackgroundColor(Color.WHITE);
        securityLabel.setTextColor(Color.BLACK);
        setNumber("");
        setExpiry("");
        setName("");
        setSecurity("");
        showFront();
    }

    private LinearLayout face(Context context)
    {
        LinearLayout face=new LinearLayout(context);
        face.setOrientation(LinearLayout.VERTICAL);
        int padding=Utilities.getDPFromPixels(16);
        face.setPadding(padding,padding,padding,padding);
        // Both faces fill the whole frame and overlap, so only visibility decides which one shows.
        addView(face,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        return face;
    }

    private static TextView label(LinearLayout face,int size)
    {
        TextView label=new TextView(face.getContext());
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
        // A monospace face keeps the typed digits in the same columns as the placeholder text.
        label.setTypeface(Typeface.MONOSPACE);
        label.setPadding(0,Utilities.getDPFromPixels(8),0,0);
        face.addView(label);
        return label;
    }

    private static void show(TextView label,String text,String empty)
    {
        // An empty text shows the placeholder instead; for the name the placeholder is empty, so
        // the line stays blank.
        label.setText(text.isEmpty()?empty:text);
    }

    public void showFront()
    {
        front.setVisibility(VISIBLE);
        back.setVisibility(GONE);
    }

    public void showBack()
    {
        front.setVisibility(GONE);
        back.setVisibility(VISIBLE);
    }

    public void setNumber(String number)
    {
        show(numberLabel,number,"0000 0000 0000 0000");
        // The brand under the icon updates from the number on every call; an empty number gives no
        // brand.
        cardIcon.setCardIcon(number,50,Color.WHITE);
    }

    public void setExpiry(String expiry)
    {
        show(expiryLabel,expiry,"MM/YY");
    }

    public void setName(String name)
    {
        // The name is shown in upper case whatever was typed.
        show(nameLabel,name.toUpperCase(),"");
    }

    public void setSecurity(String security)
    {
        show(securityLabel,security,"CVC");
    }
}
