/*
 * A Gson-mapped tutorial page, plus a fingerprint of a whole page list.
 */
package driver.insoftdev.androidpassenger.model;

import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import java.util.List;

// one page of the tutorial shown at start, from the settings
public class TutorialPage
{
    public String title;
    public String text;

    // changes whenever the pages change, so a new tutorial version shows again
    public static String getUniqueIdentifier(List<TutorialPage> pages)
    {
        // Hashes the pages' JSON, so a change to any title, text or their order almost always
        // gives a different hex string; two different lists can still share a hash.
        return Integer.toHexString(CustomGson.get().toJson(pages).hashCode());
    }
}
