/*
 * Application entry class. A static block sets the app name and build identifiers when the class
 * loads, and two factory overrides return a QuickTimerHost and a QuickTimerScreen bound to that
 * host.
 */
package app;

import unnamed.AppHost;
import unnamed.AppInfo;
import unnamed.BaseMidlet;
import unnamed.Controller;
import unnamed.QuickTimerScreen;

public class QuickTimer extends BaseMidlet
{
    static
    {
        AppInfo.appName = "quicktimer";
        AppInfo.versionDate = Integer.parseInt("20110520");
        AppInfo.buildNumber = Integer.parseInt("1459");
    }

    protected final AppHost CreateHost()            { return new QuickTimerHost(this); }
    protected final Controller CreateController( AppHost host ) { return new QuickTimerScreen(host); }
}
