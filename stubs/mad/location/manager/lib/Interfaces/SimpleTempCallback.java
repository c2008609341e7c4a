/*
 * Stand-in for mad.location.manager.lib.Interfaces.SimpleTempCallback (Mad Location Manager).
 */
package mad.location.manager.lib.Interfaces;

public interface SimpleTempCallback<T>
{
    void onCall(T value);
}
