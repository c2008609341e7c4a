/*
 * Stand-in for android.zetterstrom.com.forecast.models.Language (forecast-android): the language of
 * the texts of a forecast. The stand-in client sends no texts.
 */
package android.zetterstrom.com.forecast.models;

public class Language
{
    private final String mText;

    private Language(String text)
    {
        mText = text;
    }

    /**
     * Null for no code.
     */
    public static Language languageFromString(String text)
    {
        return text != null ? new Language(text) : null;
    }
}
