/*
 * Builds one equal-width TextView per option in a row. It repaints them all from its fields
 * whenever the options, the selection or a style value changes. selectedIndex is the only
 * selection state, and paint compares it with each child's position to choose the colours. Style
 * setters work in any order, before or after setOptions, because paint always reads the current
 * values.
 */
package driver.insoftdev.androidpassenger.userInterface.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.Utilities;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// a row of options of which one is selected; optionSelected gets the index of each selection
public class SimpleSegmentedControl extends LinearLayout
{
    private float textSize=16;
    private int selectedBackgroundColor;
    private int unselectedBackgroundColor;
    private int selectedTextColor;
    private int unselectedTextColor;
    private int cornerRadius;
    /**
     * -1 selects nothing. setOptions keeps this value, so after new options the same position
     * stays highlighted, or none is if the position is past the end.
     */
    private int selectedIndex=-1;
    private Function1<Integer,Unit> optionSelected;

    public SimpleSegmentedControl(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOptions(List<String> options)
    {
        removeAllViews();
        for(int i=0;i<options.size();i++)
        {
            // Copied to a local variable so that each click listener sends its own position.
            int index=i;
            TextView button=new TextView(getContext());
            button.setText(options.get(i));
            button.setGravity(Gravity.CENTER);
            int padding=Utilities.getDPFromPixels(10);
            button.setPadding(padding,padding,padding,padding);
            button.setOnClickListener(v -> selectButton(index));
            // Width 0 with weight 1 splits the row evenly among the options.
            addView(button,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        }
        paint();
    }

    /**
     * Reached from taps, and calling it from code fires optionSelected as well.
     */
    public void selectButton(int index)
    {
        selectedIndex=index;
        paint();
        // Invoked after painting, so the listener already sees the new look.
        if(optionSelected!=null) optionSelected.invoke(index);
    }

    private void paint()
    {
        for(int i=0;i<getChildCount();i++)
        {
            TextView button=(TextView)getChildAt(i);
            boolean selected=i==selectedIndex;
            // Every paint creates a new drawable per button, carrying the corner radius and the
            // colour for its state.
            GradientDrawable background=new GradientDrawable();
            background.setColor(selected?selectedBackgroundColor:unselectedBackgroundColor);
            background.setCornerRadius(cornerRadius);
            button.setBackground(background);
            button.setTextColor(selected?selectedTextColor:unselectedTextColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        }
    }

    public void setOptionSelected(Function1<Integer,Unit> optionSelected)
    {
        this.optionSelected=optionSelected;
    }

    public void setTextSize(float textSize)
    {
        this.textSize=textSize;
        paint();
    }

    public void setSelectedBackgroundColor(int color)
    {
        selectedBackgroundColor=color;
        paint();
    }

    public void setUnselectedBackgroundColor(int color)
    {
        unselectedBackgroundColor=color;
        paint();
    }

    public void setSelectedTextColor(int color)
    {
        selectedTextColor=color;
        paint();
    }

    public void setUnselectedTextColor(int color)
    {
        unselectedTextColor=color;
        paint();
    }

    public void setCornerRadius(int radius)
    {
        cornerRadius=radius;
        paint();
    }
}
