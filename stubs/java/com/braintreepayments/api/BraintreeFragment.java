// Stand-in of Braintree's client library (a billing gateway, not rebuilt: its gateway can't be reached here and its
// 3-D Secure needs an SDK that no registry serves). The fragment keeps one listener of each kind, a later addListener
// replacing the earlier one, and answers them on the main thread, after the caller has added them.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

public class BraintreeFragment
{
    private final Handler handler=new Handler(Looper.getMainLooper());
    PaymentMethodNonceCreatedListener nonceListener;
    BraintreeErrorListener errorListener;

    /**
     * Both arguments are ignored here, whereas Braintree's newInstance attaches to the activity
     * and rejects an invalid authorization.
     */
    public static BraintreeFragment newInstance(Activity activity,String authorization)
    {
        return new BraintreeFragment();
    }

    public void addListener(PaymentMethodNonceCreatedListener listener)
    {
        nonceListener=listener;
    }

    public void addListener(BraintreeErrorListener listener)
    {
        errorListener=listener;
    }

    void post(Runnable answer)
    {
        handler.post(answer);
    }
}
