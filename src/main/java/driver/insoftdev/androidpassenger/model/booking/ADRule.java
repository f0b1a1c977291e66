/*
 * Gson-mapped rule with an id and a search time.
 */
package driver.insoftdev.androidpassenger.model.booking;

// the automatic-dispatch rule of a service: how long the server looks for a driver
public class ADRule
{
    public Integer id_ad_rule;
    // seconds
    public int search_time;
}
