// Small working replacement of the SwipeMenuListView library (com.baoyz.swipemenulistview), which no served
// registry has; only what the app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

// one button of a row's swipe menu: a title on a background, width in pixels, title size in sp
public class SwipeMenuItem
{
    Drawable background;
    int width;
    String title;
    int titleSize=15;
    int titleColor=Color.WHITE;

    /**
     * The context is ignored here; the library's item keeps it to load icons and backgrounds by
     * resource id.
     */
    public SwipeMenuItem(Context context)
    {
    }

    public void setBackground(Drawable background)
    {
        this.background=background;
    }

    public void setWidth(int width)
    {
        this.width=width;
    }

    public void setTitle(String title)
    {
        this.title=title;
    }

    public void setTitleSize(int titleSize)
    {
        this.titleSize=titleSize;
    }

    public void setTitleColor(int titleColor)
    {
        this.titleColor=titleColor;
    }
}
