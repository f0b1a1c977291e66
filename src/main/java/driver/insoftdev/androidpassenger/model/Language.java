/*
 * One language the user can choose for the app.
 */
package driver.insoftdev.androidpassenger.model;

public class Language
{
    // language tag, e.g. "en"; null for the system's language
    public String code;
    public String name;

    public Language(String code,String name)
    {
        this.code=code;
        this.name=name;
    }

    /**
     * Gives the name alone for the system entry, else e.g. "English (en)".
     */
    public String getLongString()
    {
        return code==null?name:name+" ("+code+")";
    }
}
