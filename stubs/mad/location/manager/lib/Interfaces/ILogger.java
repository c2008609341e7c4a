/*
 * Stand-in for mad.location.manager.lib.Interfaces.ILogger (Mad Location Manager): the logger type
 * Settings takes. The app passes none, and the stand-in logs nothing.
 */
package mad.location.manager.lib.Interfaces;

public interface ILogger
{
}
