/*
 * Each activity lazily creates one SimpleProgressDialog and routes every loading call to it;
 * AppSettings.initSettings runs on every create.
 */
package driver.insoftdev.androidpassenger.userInterface.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androiddriver.userInterface.dialogs.simple.SimpleProgressDialog;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

// the app's activities: an AppCompatActivity with a loading overlay
public class BaseActivity extends AppCompatActivity
{
    private SimpleProgressDialog loadingDialog;

    // the activity being created is the one the app's dialogs show on
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppSettings.initSettings(this);
    }

    /**
     * Created on first use and reused after that, so show, message and title changes all act on
     * the same overlay.
     */
    private SimpleProgressDialog loadingDialog()
    {
        if(loadingDialog==null) loadingDialog=new SimpleProgressDialog(this);
        return loadingDialog;
    }

    public void showLoadingAnimation()
    {
        // The default message is the localized please-wait text.
        showLoadingAnimation(Localization.capitalizedSentence(R.string.please_wait));
    }

    public void showLoadingAnimation(String message)
    {
        loadingDialog().show(message);
    }

    public void stopLoadingAnimation()
    {
        // Never creates the dialog, so stopping before any show does nothing.
        if(loadingDialog!=null) loadingDialog.close();
    }

    public void setLoadingMessage(String message)
    {
        loadingDialog().setMessage(message);
    }

    public void setLoadingTitle(String title)
    {
        loadingDialog().setTitle(title);
    }
}
