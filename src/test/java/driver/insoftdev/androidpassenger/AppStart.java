/*
 * Runs the app under Robolectric with no active network and follows each activity it starts,
 * building it from the intent that asked for it. The main looper is advanced while real time
 * passes, so answers from other threads can land. When nothing more is started, all visible
 * windows of the last activity are drawn into one bitmap in window-type order and their texts
 * printed in the same order.
 */
package driver.insoftdev.androidpassenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.managers.service.ApplicationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// the README's start (build/start.sh), not a test: launches the app's launcher activity as the device would,
// with the base64 "login" extra of -Dlogin if given, follows the activities it starts, lets the loopers run,
// then writes the screen to target/start.png and prints its visible texts
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w360dp-h640dp")
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Application application=RuntimeEnvironment.getApplication();
        // the device has no network beyond this machine: the map shows its empty grid and fetches no tiles
        shadowOf((ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the host binds the app's service as a device does
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application,ApplicationService.class),
                Robolectric.setupService(ApplicationService.class).onBind(null));
        // The launcher intent names its component, which the loop below needs to load the activity
        // class.
        Intent intent=application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        String login=System.getProperty("login","");
        // When -Dlogin is absent or empty, the intent carries no extra.
        if(!login.isEmpty()) intent.putExtra("login",login);
        ActivityController<? extends Activity> controller=null;
        while(intent!=null)
        {
            // The previous activity leaves the foreground before the next is built, as on a
            // device. It is destroyed only if it finished itself; otherwise it stays stopped.
            if(controller!=null) controller.pause().stop();
            if(controller!=null && controller.get().isFinishing()) controller.destroy();
            // The class is loaded from the intent's component name, so only intents with a
            // component may reach this line; the check below ends the loop for the others.
            controller=Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),intent).setup();
            // For about 4 seconds of wall-clock time, the main looper's clock moves 20 ms at a
            // time while the thread sleeps 20 ms. That is about 200 steps, which give other
            // threads real time and run what they post back.
            for(long end=System.currentTimeMillis()+4000;System.currentTimeMillis()<end;Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Robolectric records every startActivity. Null means the activity just set up started
            // nothing, and the loop ends.
            intent=shadowOf(application).getNextStartedActivity();
            // a system screen (e.g. the location settings) is the device's, not the app's
            if(intent!=null && intent.getComponent()==null)
            {
                System.out.println("(system screen asked: "+intent.getAction()+")");
                intent=null;
            }
        }
        Activity activity=controller.get();
        View screen=activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, the full screen.
        Bitmap bitmap=Bitmap.createBitmap(screen.getWidth(),screen.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        System.out.println("== "+activity.getClass().getSimpleName());
        List<View> roots=new ArrayList<>();
        // Every window root is collected, not only the activity's, so open dialogs and their texts
        // are included.
        for(String name:WindowManagerGlobal.getInstance().getViewRootNames()) roots.add(WindowManagerGlobal.getInstance().getRootView(name));
        // the activity's window below, dialogs centred over it, as the device shows them
        roots.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams)root.getLayoutParams()).type));
        for(View root:roots)
        {
            // Hidden windows are neither drawn nor printed.
            if(!root.isShown())continue;
            canvas.save();
            // Each root is centred. For example, a 300 px wide dialog on a 400 px wide bitmap is
            // shifted right by 50 px, and the full-screen decor view by 0.
            canvas.translate((bitmap.getWidth()-root.getWidth())/2f,(bitmap.getHeight()-root.getHeight())/2f);
            root.draw(canvas);
            canvas.restore();
            printTexts(root);
        }
        // FileOutputStream needs the target directory to exist under the working directory, or it
        // throws before anything is written.
        try(FileOutputStream out=new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
        }
        System.out.println("== screenshot: target/start.png");
    }

    private static void printTexts(View view)
    {
        // isShown also checks the parents, so a hidden view skips its whole subtree.
        if(!view.isShown())return;
        if(view instanceof TextView)
        {
            TextView textView=(TextView)view;
            // An empty field prints its hint instead, and a view with neither prints nothing.
            CharSequence text=textView.getText().length()>0?textView.getText():textView.getHint();
            if(text!=null && text.length()>0) System.out.println(text);
        }
        if(view instanceof ViewGroup)
            for(int i=0;i<((ViewGroup)view).getChildCount();i++) printTexts(((ViewGroup)view).getChildAt(i));
    }
}
