/*
 * Shows the pages one at a time in a view built in code: a title, a text and a button. pageIndex
 * is the only state; the button advances it and showPage refills the labels, and on the last page
 * the button closes the fragment instead. Callers must go through show(pages), because
 * onCreateView reads pages immediately. However the fragment closes, the identifier of the page
 * list is written under CSTutorialKey.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.model.TutorialPage;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;

import java.util.List;

// the tutorial's pages one after another; once closed, this version of the pages counts as seen (CSTutorialKey)
public class TutorialDialogFragment extends BaseDialogFragment
{
    private List<TutorialPage> pages;
    /**
     * Starts at 0; showPage calls pages.get(pageIndex), so it must stay below pages.size().
     */
    private int pageIndex;
    private TextView titleLabel;
    private TextView textLabel;
    private Button nextButton;

    public void show(List<TutorialPage> pages)
    {
        this.pages=pages;
        show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        LinearLayout layout=new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding=Utilities.getDPFromPixels(20);
        layout.setPadding(padding,padding,padding,padding);
        layout.setBackgroundColor(ColorManager.themeColor);
        titleLabel=new TextView(getContext());
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        titleLabel.setTypeface(null,Typeface.BOLD);
        textLabel=new TextView(getContext());
        textLabel.setPadding(0,padding,0,padding);
        // Both labels share colour and centring, and they are added in this order so the title
        // sits above the text.
        for(TextView label:new TextView[]{titleLabel,textLabel})
        {
            label.setTextColor(ColorManager.menuTextColor);
            label.setGravity(Gravity.CENTER);
            layout.addView(label);
        }
        nextButton=new Button(getContext());
        nextButton.setOnClickListener(v ->
        {
            // Example: with 3 pages, taps move from 0 to 1 to 2, and the tap on page 2 dismisses
            // instead of advancing.
            if(pageIndex==pages.size()-1) dismiss();
            else
            {
                pageIndex++;
                showPage();
            }
        });
        layout.addView(nextButton);
        // The first page is filled before the view is returned, so the labels are never shown
        // empty.
        showPage();
        return layout;
    }

    private void showPage()
    {
        TutorialPage page=pages.get(pageIndex);
        titleLabel.setText(page.title);
        textLabel.setText(page.text);
        // The last page's button says done and the others say next, matching what a tap will do.
        nextButton.setText(Localization.capitalizeEachWord(pageIndex==pages.size()-1?R.string.done:R.string.next));
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs on every close after super.onDismiss, not only after the last page.
        DefaultsManager.writeStringToFile(TutorialPage.getUniqueIdentifier(pages),"CSTutorialKey");
    }
}
