/*
 * Lays out a themed row of a left icon, a title that takes the remaining width, a right icon and a
 * right label. Every element except the title starts hidden. setLeftIcon, setRightIcon and
 * setRightText each fill one element, show it and bind its tap to the given SQResult through
 * setAction.
 */
package driver.insoftdev.androidpassenger.userInterface.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;

// the bar at the top of a screen: a title between a left icon and a right icon or text, each with its action
public class SimpleTopBar extends LinearLayout
{
    private final FAIcon leftIcon;
    private final TextView titleLabel;
    private final FAIcon rightIcon;
    private final TextView rightLabel;

    public SimpleTopBar(Context context)
    {
        this(context,null);
    }

    public SimpleTopBar(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Keeps a minimum height even when only the title is shown.
        setMinimumHeight(Utilities.getDPFromPixels(50));
        setBackgroundColor(ColorManager.themeColor);
        leftIcon=new FAIcon(context);
        titleLabel=new TextView(context);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        titleLabel.setTypeface(null,Typeface.BOLD);
        rightIcon=new FAIcon(context);
        rightLabel=new TextView(context);
        rightLabel.setTextColor(Color.WHITE);
        int padding=Utilities.getDPFromPixels(10);
        rightLabel.setPadding(padding,padding,padding,padding);
        addView(leftIcon);
        // Weight 1 with width 0 lets the title fill the space between the side elements.
        addView(titleLabel,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        addView(rightIcon);
        addView(rightLabel);
        // Hidden until a setter gives them content and an action, so an unused side takes no
        // space.
        leftIcon.setVisibility(GONE);
        rightIcon.setVisibility(GONE);
        rightLabel.setVisibility(GONE);
    }

    /**
     * Shared by all three setters: it makes the view visible and runs action.onComplete() on each
     * tap.
     */
    private static void setAction(View view,SQResult action)
    {
        view.setVisibility(VISIBLE);
        view.setOnClickListener(v -> action.onComplete());
    }

    public void setTitle(String title)
    {
        titleLabel.setText(title);
    }

    public void setLeftIcon(int faStringRes,SQResult action)
    {
        // A white 22 dp glyph with 10 dp of padding, the same for both icons.
        leftIcon.setIcon(faStringRes,22,Color.WHITE,10);
        setAction(leftIcon,action);
    }

    public void setRightIcon(int faStringRes,SQResult action)
    {
        rightIcon.setIcon(faStringRes,22,Color.WHITE,10);
        setAction(rightIcon,action);
    }

    public void setRightText(String text,SQResult action)
    {
        rightLabel.setText(text);
        setAction(rightLabel,action);
    }
}
