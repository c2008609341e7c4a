/*
 * Stand-in for mad.location.manager.lib.Commons.Utils (Mad Location Manager, a Kalman filter over
 * the device's locations).
 */
package mad.location.manager.lib.Commons;

public class Utils
{
    /**
     * Default standard deviation of the accelerometer, in m/s².
     */
    public static final double ACCELEROMETER_DEFAULT_DEVIATION = 0.1;

    private Utils()
    {
    }
}
