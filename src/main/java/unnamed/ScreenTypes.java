package unnamed;

/**
 * Markers for FormItemSpec.data saying how a screen is shown.
 */
public final class ScreenTypes
{
   /** A List that selects with List.SELECT_COMMAND and has a Back command. */
   public static final Object LIST = new Object();
}
