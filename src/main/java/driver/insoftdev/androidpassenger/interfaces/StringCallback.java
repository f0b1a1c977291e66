/*
 * Callback carrying one String, mostly an error string where SQError.NoErr means success.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface StringCallback
{
    void onComplete(String result);
}
