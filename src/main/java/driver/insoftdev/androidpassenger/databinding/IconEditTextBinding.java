/*
 * Inflates the icon_edit_text merge layout straight into a parent, then binds its icon, edit text
 * and right label by searching that parent.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;

// binding of res/layout/icon_edit_text.xml (a <merge> layout, so the root is the parent it is inflated into)
public final class IconEditTextBinding implements ViewBinding
{
    private final View rootView;
    public final FAIcon icon;
    public final AppCompatEditText editText;
    public final TextView rightLabel;

    private IconEditTextBinding(View rootView,FAIcon icon,AppCompatEditText editText,TextView rightLabel)
    {
        this.rootView=rootView;
        this.icon=icon;
        this.editText=editText;
        this.rightLabel=rightLabel;
    }

    @Override
    public View getRoot()
    {
        return rootView;
    }

    public static IconEditTextBinding inflate(LayoutInflater inflater,ViewGroup parent)
    {
        // Two-argument inflate with a parent attaches the merged children to it, so parent must
        // not be null; the parent itself becomes the binding's root.
        inflater.inflate(R.layout.icon_edit_text,parent);
        return bind(parent);
    }

    public static IconEditTextBinding bind(View rootView)
    {
        // Lookups search the whole root. If the root already holds views with these ids, or the
        // layout was merged into it twice, the first match found is the one bound.
        return new IconEditTextBinding(rootView,rootView.findViewById(R.id.icon),rootView.findViewById(R.id.editText),
                rootView.findViewById(R.id.rightLabel));
    }
}
