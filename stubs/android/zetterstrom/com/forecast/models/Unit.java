/*
 * Stand-in for android.zetterstrom.com.forecast.models.Unit (forecast-android): the units a
 * forecast is sent in.
 */
package android.zetterstrom.com.forecast.models;

public enum Unit
{
    SI
}
