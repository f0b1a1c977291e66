// Stand-in of PayTabs' payment page (its SDK is not served; a billing gateway is not rebuilt here).
// It shows the amount and a Pay button and answers the caller's activity result: declined unless a
// test's own call has set `approve`.
package com.paytabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class PayTabsPaymentActivity extends Activity
{
    public static final String EXTRA_DESCRIPTION="description";
    public static final String EXTRA_AMOUNT="amount";
    public static final String EXTRA_CURRENCY="currency";
    public static final String EXTRA_APPROVED="approved";
    public static final String EXTRA_TRANSACTION_ID="transaction_id";
    // only a test sets it
    public static boolean approve=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label=new TextView(this);
        Intent intent=getIntent();
        label.setText(intent.getStringExtra(EXTRA_DESCRIPTION)+"\n"+intent.getDoubleExtra(EXTRA_AMOUNT,0)+" "+intent.getStringExtra(EXTRA_CURRENCY));
        Button pay=new Button(this);
        pay.setText("Pay");
        pay.setOnClickListener(v ->
        {
            Intent result=new Intent().putExtra(EXTRA_APPROVED,approve);
            if(approve) result.putExtra(EXTRA_TRANSACTION_ID,UUID.randomUUID().toString());
            setResult(RESULT_OK,result);
            finish();
        });
        layout.addView(label);
        layout.addView(pay);
        setContentView(layout);
    }
}
