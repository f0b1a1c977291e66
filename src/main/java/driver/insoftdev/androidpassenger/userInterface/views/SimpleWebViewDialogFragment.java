/*
 * Builds a vertical layout of a SimpleTopBar with a close icon above a WebView that loads
 * htmlStringToLoad. The public fields must be set before the fragment is created, because
 * isFullScreen is read in onCreate and the HTML in onCreateView. dismissBlock runs after every
 * dismissal.
 */
package driver.insoftdev.androidpassenger.userInterface.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;

// shows an HTML page under a bar with a close icon, full screen or as a floating dialog; dismissBlock runs when it closes
public class SimpleWebViewDialogFragment extends BaseDialogFragment
{
    public String htmlStringToLoad;
    public boolean isFullScreen=true;
    public SQResult dismissBlock;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // setStyle takes effect only before the dialog is built, so it comes first here; when
        // isFullScreen is true the style is left to the base class.
        if(!isFullScreen) setStyle(STYLE_NO_TITLE,R.style.Theme_AppCompat_Light_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        LinearLayout layout=new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        SimpleTopBar topBar=new SimpleTopBar(getContext());
        topBar.setLeftIcon(R.string.fa_times_solid,this::dismiss);
        layout.addView(topBar);
        WebView webView=new WebView(getContext());
        // With no base URL, relative links and resources in the HTML have nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null,htmlStringToLoad,"text/html","UTF-8",null);
        layout.addView(webView);
        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Optional; it runs after the base class has handled the dismissal.
        if(dismissBlock!=null) dismissBlock.onComplete();
    }
}
