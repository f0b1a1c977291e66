/*
 * Reads string resources through AppSettings' default Context and adjusts their capitalisation. It
 * also lists the languages a user may choose and wraps a Context so it shows the language stored
 * by DefaultsManager. updateActiveLanguage only reads that choice; saving it goes through
 * DefaultsManager.setLanguage.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.Context;
import android.content.res.Configuration;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.Language;

import java.util.ArrayList;
import java.util.Locale;

public class Localization
{
    public static String getString(int resId)
    {
        return AppSettings.getDefaultContext().getString(resId);
    }

    public static String capitalizedSentence(int resId)
    {
        String text=getString(resId);
        // Only the first character changes: "hello world" becomes "Hello world", and an empty
        // string is returned as is.
        return text.isEmpty()?text:text.substring(0,1).toUpperCase()+text.substring(1);
    }

    public static String capitalizeEachWord(int resId)
    {
        StringBuilder builder=new StringBuilder();
        // The -1 limit keeps empty pieces, so runs of spaces survive: "a  b" splits into "a", "",
        // "b" and rejoins as "A  B".
        for(String word:getString(resId).split(" ",-1))
        {
            if(builder.length()>0) builder.append(' ');
            builder.append(word.isEmpty()?word:word.substring(0,1).toUpperCase()+word.substring(1));
        }
        return builder.toString();
    }

    // the system's language and each language the app's strings come in
    public static ArrayList<Language> getAvailableLanguages()
    {
        ArrayList<Language> languages=new ArrayList<>();
        // A null code stands for following the system language; updateActiveLanguage then returns
        // the Context untouched.
        languages.add(new Language(null,capitalizedSentence(R.string.system_default)));
        languages.add(new Language("en","English"));
        return languages;
    }

    // a Context that shows the chosen language
    public static Context updateActiveLanguage(Context context)
    {
        // the first activity attaches before it initialises the settings
        if(AppSettings.getDefaultContext()==null) AppSettings.setDefaultContext(context);
        Language language=DefaultsManager.getLanguage();
        if(language==null || language.code==null) return context;
        Locale locale=Locale.forLanguageTag(language.code);
        // Setting the JVM default as well makes Locale-dependent formatting follow the chosen
        // language, not just the resources.
        Locale.setDefault(locale);
        Configuration configuration=new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Returns a new Context with the overridden configuration; the Context passed in keeps its
        // own.
        return context.createConfigurationContext(configuration);
    }
}
