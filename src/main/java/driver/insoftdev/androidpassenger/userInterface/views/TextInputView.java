/*
 * Builds an AppCompatEditText that takes the row's free width, with a hidden TextView after it.
 * Focus and text events are forwarded to the public onFocusChange and onEdit fields. Those fields
 * are read when each event happens, so they can be set or changed at any time after construction,
 * and null ones are skipped. The other methods pass straight through to the edit text.
 */
package driver.insoftdev.androidpassenger.userInterface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.ColorManager;

// a text field with a hint and, at its end, an optional text (innerTextView, hidden until shown);
// onEdit gets each change of the text, onFocusChange each change of focus
public class TextInputView extends LinearLayout
{
    /**
     * Refers to the view itself.
     */
    public final TextInputView inputLayout=this;
    public final AppCompatEditText editText;
    public final TextView innerTextView;
    public StringCallback onEdit;
    public BoolCallback onFocusChange;

    public TextInputView(Context context)
    {
        this(context,null);
    }

    public TextInputView(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText=new AppCompatEditText(context);
        editText.setTextColor(ColorManager.textColor);
        editText.setHintTextColor(ColorManager.labelsColor);
        innerTextView=new TextView(context);
        innerTextView.setVisibility(GONE);
        // Width 0 with weight 1 leaves innerTextView its own width at the end of the row.
        addView(editText,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        addView(innerTextView);
        editText.setOnFocusChangeListener((view,focused) ->
        {
            if(onFocusChange!=null) onFocusChange.onComplete(focused);
        });
        // Fires for setText as well as for typing, so onEdit also hears text set from code.
        editText.addTextChangedListener(new AfterTextChanged(text ->
        {
            if(onEdit!=null) onEdit.onComplete(text);
        }));
    }

    public void setHint(String hint)
    {
        editText.setHint(hint);
    }

    public void setText(String text)
    {
        editText.setText(text);
    }

    public String getText()
    {
        // Converted from the field's Editable at the time of the call.
        return editText.getText().toString();
    }

    // null clears the error
    public void setError(String error)
    {
        editText.setError(error);
    }
}
