/*
 * Adapts TextWatcher to a StringCallback. The two earlier hooks are empty, and afterTextChanged
 * passes the whole current text as a String, whether it was typed or set with setText.
 */
package driver.insoftdev.androidpassenger.userInterface.views;

import android.text.Editable;
import android.text.TextWatcher;

import driver.insoftdev.androidpassenger.interfaces.StringCallback;

// a TextWatcher that gives the text after each change
class AfterTextChanged implements TextWatcher
{
    private final StringCallback callback;

    AfterTextChanged(StringCallback callback)
    {
        this.callback=callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s,int start,int count,int after) { }

    @Override
    public void onTextChanged(CharSequence s,int start,int before,int count) { }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Passes the full text, not the changed range.
        callback.onComplete(s.toString());
    }
}
