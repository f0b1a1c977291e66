/*
 * One-method contract, so a form can be removed without knowing its class.
 */
package driver.insoftdev.androidpassenger.userInterface.booking;

// the booking form the main activity shows; removed on logout
public interface BaseBookingForm
{
    void removeForm();
}
