/*
 * Holds help text as title and description strings alternating in one flat array, so each title at
 * an even index is followed by its text.
 */
package unnamed;

public final class UiLabels
{
	static Object[] labels = new Object[]{
		"Backlight", "Keep screen backlight on",
		"Display Mode", "Show the time remaining (Countdown) or elapsed time (Timer)",
		"Quick Timer", "Quickly set an alarm for a number of minutes or seconds.\n\n"+
		"Use Setup to switch between Countdown and Timer mode\n\n"+
		"* Change the time using up/down/left/right, or numeric keys (or touch screen if supported by your mobile device). \n"+
		"* Hold the key for a faster time change.\n"+
		"* Press 'space' or '0' to clear the time.\n"+
		"* Use Start/Stop/Pause as required.\n"+
		"* Once the timer is started the volume can be adjusted.\n"+
		"* When the time has finished an alarm.",
		"Times", "Select from a list of preferred times",
	};
}
