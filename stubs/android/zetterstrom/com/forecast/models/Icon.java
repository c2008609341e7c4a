/*
 * Stand-in for android.zetterstrom.com.forecast.models.Icon (forecast-android): the weather icon
 * name ("clear-day", "rain", ...). The stand-in client sends no icons, as it knows no weather.
 */
package android.zetterstrom.com.forecast.models;

import java.io.Serializable;

public class Icon implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mText;

    private Icon(String text)
    {
        mText = text;
    }

    public String getText()
    {
        return mText;
    }
}
