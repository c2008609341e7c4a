/*
 * Stand-in for android.zetterstrom.com.forecast.ForecastConfiguration (forecast-android, the client
 * of a Dark Sky-style weather service that can't be had here). The stand-in client asks no server
 * and keeps no cache, so the key and the cache directory are not used.
 */
package android.zetterstrom.com.forecast;

import java.io.File;

public class ForecastConfiguration
{
    public static class Builder
    {
        public Builder(String apiKey)
        {
        }

        public Builder setCacheDirectory(File cacheDirectory)
        {
            return this;
        }

        public ForecastConfiguration build()
        {
            return new ForecastConfiguration();
        }
    }

    private ForecastConfiguration()
    {
    }
}
