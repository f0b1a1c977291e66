/*
 * Owns a spinner footer created hidden in the constructor. setLoading only toggles its visibility,
 * so callers show it while the next page is fetched and hide it afterwards.
 */
package driver.insoftdev.androidpassenger.userInterface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.ProgressBar;

// a list that shows a spinner under its last row while the next page loads
public class PagingListView extends ListView
{
    private final ProgressBar loadingFooter;

    public PagingListView(Context context)
    {
        this(context,null);
    }

    public PagingListView(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        loadingFooter=new ProgressBar(context);
        loadingFooter.setVisibility(GONE);
        // Added in the constructor, before any adapter is set; the false argument keeps the footer
        // from being selected or clicked as a row.
        addFooterView(loadingFooter,null,false);
    }

    public void setLoading(boolean loading)
    {
        loadingFooter.setVisibility(loading?VISIBLE:GONE);
    }
}
