/*
 * Constants compared against SQError.appCode; 0 also means the error carried no code.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

// application error codes the server sends with an error ("app_code")
public class SQErrorCode
{
    public static final int NoCode=0;
    public static final int RestrictedInterval=1;
    public static final int InsufficientFunds=2;
}
