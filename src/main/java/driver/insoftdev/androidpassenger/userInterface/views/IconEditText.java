/*
 * Inflates its binding into a horizontal row and keeps it public as self, so callers can reach the
 * icon, the field and the label directly. setIcon and setRightLabel each fill one element and make
 * it visible. setDelayedTextChanged debounces edits: each change cancels the pending report on the
 * main-thread handler and posts a new one, so only the last text before a pause reaches the
 * callback.
 */
package driver.insoftdev.androidpassenger.userInterface.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import driver.insoftdev.androidpassenger.databinding.IconEditTextBinding;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.ColorManager;

// a text field with an icon on its left and a label on its right
public class IconEditText extends LinearLayout
{
    public final IconEditTextBinding self;
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * The single report waiting to run; it is replaced on every edit.
     */
    private Runnable pendingTextChange;

    public IconEditText(Context context)
    {
        this(context,null);
    }

    public IconEditText(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        self=IconEditTextBinding.inflate(LayoutInflater.from(context),this);
        self.rightLabel.setTextColor(ColorManager.labelsColor);
    }

    public void setIcon(int faStringRes,int color,int size)
    {
        self.icon.setIcon(faStringRes,size,color,5);
        self.icon.setVisibility(VISIBLE);
    }

    // the text field takes its taps, so a tap on it goes to this listener too
    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        super.setOnClickListener(listener);
        self.editText.setOnClickListener(listener);
    }

    public void setRightLabel(String text)
    {
        self.rightLabel.setText(text);
        self.rightLabel.setVisibility(VISIBLE);
    }

    // the callback gets the text once it has not changed for this many seconds
    public void setDelayedTextChanged(double seconds,StringCallback callback)
    {
        self.editText.addTextChangedListener(new AfterTextChanged(text ->
        {
            // Cancels the report for the previous text, so that report never fires once newer text
            // has arrived.
            handler.removeCallbacks(pendingTextChange);
            pendingTextChange=() -> callback.onComplete(text);
            // Example: seconds 0.5 gives 500 ms; typing "a" and then "ab" 200 ms apart reports
            // only "ab", 500 ms after the second keystroke.
            handler.postDelayed(pendingTextChange,Math.round(seconds*1000));
        }));
    }
}
