package unnamed;

/**
 * Name and build of the app, set by the MIDlet class when it loads.
 */
public final class AppInfo
{
   public static String appName;
   public static int    versionDate, buildNumber;
}
