/*
 * Every subclass gets the no-title full-screen style from the constructor and can show itself
 * without being handed a FragmentManager.
 */
package driver.insoftdev.androidpassenger.userInterface.base;

import androidx.fragment.app.DialogFragment;

import driver.insoftdev.androiddriver.userInterface.dialogs.simple.SimpleProgressDialog;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

// the app's full-screen dialogs: shown over the current activity, with a loading overlay
public class BaseDialogFragment extends DialogFragment
{
    private SimpleProgressDialog loadingDialog;

    public BaseDialogFragment()
    {
        setStyle(STYLE_NO_TITLE,R.style.FullScreenDialog);
    }

    public void show()
    {
        // Shown on AppSettings' default activity and tagged with the concrete subclass's simple
        // name.
        show(AppSettings.getDefaultActivity().getSupportFragmentManager(),getClass().getSimpleName());
    }

    public void showLoadingAnimation()
    {
        showLoadingAnimation(Localization.capitalizedSentence(R.string.please_wait));
    }

    public void showLoadingAnimation(String message)
    {
        // Created on first show from requireContext, so the fragment must be attached by then.
        if(loadingDialog==null) loadingDialog=new SimpleProgressDialog(requireContext());
        loadingDialog.show(message);
    }

    public void stopLoadingAnimation()
    {
        // Does nothing if no overlay was ever shown.
        if(loadingDialog!=null) loadingDialog.close();
    }
}
