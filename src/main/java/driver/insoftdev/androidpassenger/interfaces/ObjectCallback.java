/*
 * Callback giving an untyped result plus an error string; receivers cast the object themselves.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface ObjectCallback
{
    void onComplete(Object object,String errorString);
}
