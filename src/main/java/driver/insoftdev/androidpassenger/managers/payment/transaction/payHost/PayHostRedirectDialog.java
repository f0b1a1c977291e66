/*
 * Opens a WebView dialog that form-posts the gateway's parameters to its redirect address and then
 * watches navigation. The first load of an address starting with RETURN_URL closes the dialog and
 * returns that address's query parameters as a JSON object, with SQError.NoErr. Use this class's
 * show rather than the fragment manager's, because it stores the parameters, the address and the
 * callback that onCreateView reads. Every other address loads normally inside the page.
 */
package driver.insoftdev.androidpassenger.managers.payment.transaction.payHost;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

// PayGate PayHost's 3-D Secure page: posts the URL parameters to the redirect address and waits for the
// return address, whose parameters it hands back as JSON
public class PayHostRedirectDialog extends DialogFragment
{
    public interface RedirectCallback
    {
        void onComplete(JSONObject result,String error);
    }

    /**
     * Both are built once, when the class loads, from the server_url resource.
     */
    public static final String NOTIFY_URL=serverUrl()+"payment/payhost/notify";
    public static final String RETURN_URL=serverUrl()+"payment/payhost/return";

    private Map<String,String> urlParams;
    private String redirectUrl;
    private RedirectCallback callback;

    private static String serverUrl()
    {
        // Reads the resource through the app's default context, since this runs at class load with
        // no fragment attached.
        return AppSettings.getDefaultContext().getString(R.string.server_url);
    }

    // called from any thread
    public void show(Map<String,String> urlParams,String redirectUrl,RedirectCallback callback)
    {
        this.urlParams=urlParams;
        this.redirectUrl=redirectUrl;
        this.callback=callback;
        // The fields are set first so onCreateView finds them, then the fragment is shown on the
        // UI thread, where fragment transactions have to run.
        AppSettings.getDefaultActivity().runOnUiThread(() ->
                show(AppSettings.getDefaultActivity().getSupportFragmentManager(),"PayHostRedirectDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        WebView webView=new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url)
            {
                // Returning false lets the WebView load every other address itself, e.g. the 3-D
                // Secure pages.
                if(!url.startsWith(RETURN_URL)) return false;
                JSONObject result=new JSONObject();
                Uri uri=Uri.parse(url);
                try
                {
                    // Each query parameter becomes a string member; for a repeated name
                    // getQueryParameter gives its first value.
                    for(String name:uri.getQueryParameterNames()) result.put(name,uri.getQueryParameter(name));
                }
                catch(JSONException ignored){}
                // The dialog is dismissed before answering, so the callback finds it already gone.
                dismiss();
                callback.onComplete(result,SQError.NoErr);
                return true;
            }
        });
        // Builds a form-urlencoded body in the map's iteration order: {a=1, b=x y} gives
        // a=1&b=x+y.
        StringBuilder form=new StringBuilder();
        try
        {
            for(Map.Entry<String,String> param:urlParams.entrySet())
            {
                if(form.length()>0) form.append('&');
                form.append(URLEncoder.encode(param.getKey(),"UTF-8")).append('=').append(URLEncoder.encode(param.getValue(),"UTF-8"));
            }
        }
        catch(UnsupportedEncodingException ignored){}
        // postUrl sends the encoded body as a POST to the redirect address.
        webView.postUrl(redirectUrl,form.toString().getBytes());
        return webView;
    }
}
