/*
 * Stand-in for mad.location.manager.lib.Interfaces.LocationServiceInterface (Mad Location Manager):
 * receives the locations the location service passes on.
 */
package mad.location.manager.lib.Interfaces;

import android.location.Location;

public interface LocationServiceInterface
{
    void locationChanged(Location location);
}
