/*
 * A no-argument callback; results are read from fields of the object that started the call.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

public interface SQResult
{
    void onComplete();
}
