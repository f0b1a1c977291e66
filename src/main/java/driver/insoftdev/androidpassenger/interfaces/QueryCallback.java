/*
 * Callback that reports the end of a server query through its SQError.
 */
package driver.insoftdev.androidpassenger.interfaces;

import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

public interface QueryCallback
{
    void onComplete(SQError error);
}
