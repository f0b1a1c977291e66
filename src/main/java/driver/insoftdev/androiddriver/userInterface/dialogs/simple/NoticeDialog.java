/*
 * Shows the given notice as the message of a simple message dialog under a localized, capitalized
 * information title, keeping no state and building a new SimpleMessageDialog on every call.
 */
package driver.insoftdev.androiddriver.userInterface.dialogs.simple;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMessageDialog;

// the company's notice to its clients (AccountManager.notice), shown at start
public class NoticeDialog
{
    public void show(String notice)
    {
        new SimpleMessageDialog().show(Localization.capitalizedSentence(R.string.information),notice);
    }
}
