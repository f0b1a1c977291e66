/*
 * Keeps the app's colours as static fields that any screen reads and can reassign, plus helpers
 * that paint backgrounds, tints, icons and text with them. The background helpers chain down to
 * one method that builds a rounded GradientDrawable, with NORMAL_RADIUS as the default corner.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// the app's colours and the helpers that paint views with them
public class ColorManager
{
    /**
     * Default corner radius, passed as is to GradientDrawable, which takes pixels.
     */
    public static final int NORMAL_RADIUS=8;

    public static int themeColor=Color.parseColor("#1565C0");
    public static int secondaryThemeColor=Color.parseColor("#FFB300");
    public static int labelsColor=Color.parseColor("#757575");
    public static int controlsColor=Color.parseColor("#F5F5F5");
    public static int textColor=Color.parseColor("#212121");
    public static int failColor=Color.parseColor("#D32F2F");
    public static int successColor=Color.parseColor("#388E3C");
    public static int menuTextColor=Color.WHITE;

    public static void setSimpleViewColor(View view,int fillColor,int borderColor,int borderWidth,int radius)
    {
        GradientDrawable drawable=new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(borderWidth,borderColor);
        drawable.setCornerRadius(radius);
        view.setBackground(drawable);
    }

    public static void setSimpleViewColor(View view,int color,int radius)
    {
        // The border uses the fill colour and a width of 0, so no border shows.
        setSimpleViewColor(view,color,color,0,radius);
    }

    public static void setSimpleViewColor(View view,int color)
    {
        setSimpleViewColor(view,color,NORMAL_RADIUS);
    }

    public static void setColorForImageView(ImageView imageView,int color)
    {
        imageView.setColorFilter(color,PorterDuff.Mode.SRC_IN);
    }

    // a colour made lighter (factor > 1) or darker (factor < 1)
    public static int manipulateColor(int color,float factor)
    {
        // Each channel is multiplied, rounded and capped at 255, and alpha is kept. For example,
        // red 200 times 1.5 gives 300, capped to 255, while 200 times 0.5 gives 100.
        return Color.argb(Color.alpha(color),Math.min(Math.round(Color.red(color)*factor),255),
                Math.min(Math.round(Color.green(color)*factor),255),Math.min(Math.round(Color.blue(color)*factor),255));
    }

    public static void setButtonColor(TextView button,int color)
    {
        setSimpleViewColor(button,color);
        button.setTextColor(Color.WHITE);
    }

    public static void setSimpleButtonColor(View button,int color)
    {
        // Tints the existing background instead of replacing it, so the view keeps its own shape.
        button.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public static void setViewColor(View view,int color)
    {
        view.setBackgroundColor(color);
    }
}
