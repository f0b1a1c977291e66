/*
 * Sets FLAG_KEEP_SCREEN_ON on the window of AppSettings' default activity.
 */
package driver.insoftdev.androidpassenger.managers;

import android.view.WindowManager;

import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

// keeps the screen on while the app's main window shows (the window's wake lock, released with the window)
public class WakeLockManager
{
    private static final WakeLockManager instance=new WakeLockManager();

    public static WakeLockManager getInstance()
    {
        return instance;
    }

    public void initComponents()
    {
        // Requires AppSettings.initSettings to have run first; the flag lands on that one
        // activity's window only.
        AppSettings.getDefaultActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
