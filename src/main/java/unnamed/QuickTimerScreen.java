/*
 * Runs a single countdown picked from a list of preset durations. When the screen is shown, an
 * empty quick-time list in the session is filled with defaults. updateMenu turns that list into a
 * "Times" menu whose first entry is "Other". handleCommand maps the chosen entry back to seconds,
 * sets the session's duration to it and starts the session, or resumes the view for "Other". The
 * rest supplies fixed values to the superclass: sounds, a completion sound built on first use,
 * commands that depend on the session state, settings items and a one-entry list of set names.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import app.FormItemSpec;

public final class QuickTimerScreen extends TimerScreen
{

	/**
	 * addCommands offers this only while the timer is idle or stopped; handleCommand then clears
	 * the view's digits and returns to the menu.
	 */
	private Command	clearCommand	= new Command("Clear", Command.SCREEN, 3);
	/**
	 * Filled once by the static block and returned by listSetNames, so all instances share the
	 * same Vector.
	 */
	private static Vector	setNames;
	private List		timesList;
	/**
	 * Durations in seconds in the list's order without "Other": list entry n+1 maps to element n.
	 */
	private int[ ]		timeValues;

	public QuickTimerScreen(AppHost host)
	{
		super(host);
	}

	protected final String getIconPath(boolean large)
	{
		return "/images/quicktimerIcon.png";
	}

	protected final void registerSounds(PlayerList sounds)
	{
		// Three alarm sounds are registered, in this order.
		SequenceSound tick = new SequenceSound("Repeating Tick", new int[ ][ ]
		{
			{0, 196608, 115, 65},
			{480, 196608, 115, 65},
			{480, 196608, 115, 65},
			{960, 7, 0, 0},});
		sounds.addElement(tick);

		sounds.addElement(new ToneSound("Single Beep", 88, 1000));

		sounds.addElement(new ToneSound("Single Tone", 80, 4000));

		// PlayerWorker uses this mode as the loop count for a looped sound when the target index
		// is -2, so these sounds get a loop count of 100.
		this.mode = 100;
	}

	protected final Sound createPlayer()
	{
		// The completion sound is built on the first call and cached in currentPlayer, and later
		// calls return that same object.
		if (this.currentPlayer == null)
		{
			SequenceSound completed = new SequenceSound("Completed", new int[ ][ ]
			{
				{0, 196608, 8, 90},
				{480, 196608, 8, 90},
				{480, 196608, 8, 90},
				{960, 7, 0, 0},});
			this.currentPlayer = completed;
		}

		return this.currentPlayer;
	}

	public final void onShownChanged(boolean shown)
	{
		super.onShownChanged(shown);

		try
		{

			// Defaults are added only when the list is empty, so an existing list is kept as it
			// is; the values are seconds, from 7200 (two hours) down to 60 (one minute).
			if (this.session.getQuickTimes().size() == 0)
			{
				int[ ] defaults =
				{7200, 3600, 2700, 1800, 1500, 1200, 900, 600, 300, 240, 180, 60};

				for (int n = 0; n < defaults.length; n++)
				{
					this.session.addQuickTime((defaults[n]));
				}
			}
		}
		catch (Exception e)
		{
			// A failure is shown to the user instead of propagating out of the call.
			showMessage("Information", "Prepare session failed - " + e);
		}
	}

	protected final TimerCanvas createDisplay()
	{
		TimerCanvas canvas = super.createDisplay();
		// The display starts with options 6; startSession may change them according to setting 83.
		canvas.setOptions(6);
		return canvas;
	}

	public final String getTitle()
	{
		return midlet.getAppName();
	}

	protected final String getClassName()
	{
		return "uk.co.infologic.midp.et.QuickTimer";
	}

	protected final String getProductId()
	{
		return "155081";
	}

	protected final String getDefaultSetName()
	{
		return "Quick Timer";
	}

	protected final void prepareSet()
	{
		this.createSetRecord("Quick Timer", 0, 0, 80, 1, new String[ ]
		{"\t0\tm\t\t"}, 2);
	}

	public final boolean isProtectedSet(String name)
	{
		// Only the default set is protected, and the comparison is case-sensitive.
		return name.equals("Quick Timer");
	}

	protected final int getFlagMask()
	{
		return 0;
	}

	protected final boolean isRestartable()
	{
		return true;
	}

	protected final String getOpenLabel()
	{
		// Matches the "Times" label that updateMenu and handleCommand check.
		return "Times";
	}

	protected final void addCommands(Vector commands)
	{

		// With no session, only Start is offered, followed by Exit and the superclass commands.
		if (this.session == null)
		{
			commands.addElement(this.startCommand);
		}
		else if (this.session.isIdle())
		{
			commands.addElement(this.startCommand);
			commands.addElement(this.openCommand);
			commands.addElement(this.clearCommand);
		}
		else
		{
			// An index at or past the session size means the countdown has run out, so Stop is the
			// only command offered before Exit.
			if (this.session.getIndex() >= this.session.size())
			{
				commands.addElement(this.stopCommand);
			}
			else if (this.session.isStopped() || this.session.getIndex() < 0)
			{
				commands.addElement(this.startCommand);
				commands.addElement(this.openCommand);
				commands.addElement(this.clearCommand);
			}
			else
			{
				// While the countdown runs, the list ends here with Stop, Resume or Pause and its
				// extras, and Lock or Unlock; the early return leaves out Exit and the superclass
				// commands. The extras are added as plain strings, not Command objects.
				commands.addElement(this.stopCommand);
				if (this.session.isSuspended())
				{
					commands.addElement("Resume");
				}
				else
				{
					commands.addElement("Pause");
					if (this.session.canRestart())
						commands.addElement("Restart");
					commands.addElement("Volume +");
					commands.addElement("Volume -");
				}

				if (!this.isLocked())
				{
					commands.addElement(this.lockCommand);
				}
				else
				{
					commands.addElement(this.unlockCommand);
				}
				return;
			}
		}

		commands.addElement(this.exitCommand);
		super.addCommands(commands);
	}

	protected final void initItems()
	{
		Vector items = new Vector();
		items.addElement(this.displayModeItem);
		items.addElement(this.volumeItem);
		items.addElement(this.endSoundItem);
		// The backlight item is included only on devices that report a backlight.
		if (this.getDeviceInfo().hasBacklight())
		{
			items.addElement(this.backlightItem);
		}

		ItemSlot[] itemArray = new ItemSlot[items.size()];
		items.copyInto(itemArray);
		super.setItems(itemArray);
		if (this.session != null)
		{
			PreferenceStore prefs = this.session.getStore();
			// With a session, three settings are copied into its preference store: setting 2 under
			// key 2, setting 82 under key 6 and setting 80 under key 4.
			prefs.put(SettingsStore.keyAt(2),
					"" + this.getSetting(2));
			prefs.put(SettingsStore.keyAt(6),
					"" + this.getSetting(82));
			prefs.put(SettingsStore.keyAt(4),
					"" + this.getSetting(80));
		}
	}

	final void startSession()
	{
		int options;
		// Setting 83 selects the view options: 0 gives 6, 1 gives 5 and any other value gives 7.
		if (this.getSetting(83) == 0)
		{
			options = 6;
		}
		else if (this.getSetting(83) == 1)
		{
			options = 5;
		}
		else
		{
			options = 7;
		}

		this.view.setOptions(options);
		super.startSession();
	}

	public final void stopSession()
	{
		super.stopSession();
		this.view.reset();
		this.session.reset();
	}

	public final String handleCommand(FormItemSpec item)
	{
		String label = item.label;
		String hint = item.hint;
		String result = null;

		if (hint == "Clear")
		{

			if (this.view != null)
				this.view.clearDigits();
			this.returnToMenu();

		}
		else if (label == "Times" && hint == List.SELECT_COMMAND.getLabel())
		{
			int seconds = 0;
			int selectedIndex;

			// Index 0 is "Other" and leaves seconds at 0. Any other index reads timeValues one
			// slot back, and a failed lookup is swallowed, which also leaves 0.
			if ((selectedIndex = this.timesList.getSelectedIndex()) != 0)
			{
				try
				{
					seconds = this.timeValues[selectedIndex - 1];
				}
				catch (Exception e)
				{
					;
				}
			}

			// Adjusting by the difference sets the total to the chosen value: with 300 seconds set
			// and 900 chosen, the session is adjusted by +600.
			this.session.adjustDuration(seconds - this.session.getTotalSeconds());

			// 0 means "Other" or a failed lookup. The view resumes instead of the session starting.
			if (seconds == 0)
			{

				this.view.resumeSession();

			}
			else
				this.startSession();

			result = "Back";

		}
		else
		{
			result = super.handleCommand(item);

		}

		return result;
	}

	public final void updateMenu(FormItemSpec item)
	{
		String label;
		if ((label = item.label).equals("Times")
				&& this.session != null)
		{
			// A new List is built each time the menu is prepared, replacing the one whose
			// selection handleCommand reads.
			this.timesList = new List(label, List.IMPLICIT);

			Vector times;
			int count = (times = this.session.getQuickTimes()).size();
			// timeValues is filled from the sorted copy, so its order matches the list entries and
			// not the session's order.
			Vector sorted = sortTimes(times);

			this.timeValues = new int[count];

			String imagePath = "/images/q16.png";

			// Uses the 24-pixel icon when the device prefers list images at least 24 pixels tall.
			if (midlet.getDisplay().getBestImageHeight(Display.LIST_ELEMENT) >= 24)
				imagePath = "/images/q24.png";
			Image image = this.loadImage(imagePath);

			this.timesList.append("Other", image);

			for (int n = 0; n < count; n++)
			{
				String text;
				try
				{
					int seconds = ((Integer) sorted.elementAt(n)).intValue();
					this.timeValues[n] = seconds;

					text = TimerCanvas.formatSeconds(seconds);

				}
				catch (Exception e)
				{
					// An unreadable element gets an empty label and leaves its timeValues slot at
					// 0, so picking it behaves like "Other".
					text = "";
				}

				this.timesList.append(text, image);
			}

			item.value = this.timesList;
			item.data = ScreenTypes.LIST;

		}
		else
		{
			super.updateMenu(item);

			// The item whose label is the app name is retitled "Quick Timer".
			if (label.equals(this.getTitle()))
			{
				item.title = "Quick Timer";
			}
		}
	}

	protected final Vector listSetNames()
	{
		return setNames;
	}

	final void selectIndex(int index)
	{
		// The index comes from setting 82 minus 1, not from the argument, and a result below 0
		// becomes -2: setting 0 gives -2 and setting 3 gives 2.
		if ((index = this.getSetting(82) - 1) < 0)
			index = -2;
		super.selectIndex(index);
	}

	static
	{
		// The set-name list holds only the default set.
		setNames = new Vector();

		setNames.addElement("Quick Timer");
		byte[] data = {-120, 33, -123, 126, -71, -50, -47, 123, -2, 87, -124, -127, 2, -14, -47, -5, -98, -15, -119, -33,
				25, 103, -109, -74, -56, 107, 32, 83, -109, -25, 4, 71, -74, -4, -38, -118, -17, 125, -124, -16, 71, 96,
				75, 96, 70, -15, 30, 112, -16, -111, 63, -26, -68, 104, -110, -54, 112, 6, -53, 105, 40, -126, -53, 70,
				-54, -122, 119, -86, -105, 1, 33, -1, 70, 28, -9, 13, 109, -120, -96, 21, -1, -112, 77, -99, -47, 8, 36,
				-10, 21, -55, -63, 23, 81, -81, -112, 123, -13, 55, 26, 74, -81, 61, 68, -80, 124, -91, -115, -68, 100,
				-112, -38, 50, -72, 126, 115, 38, -29, 85, 17, -81, 54, -52, -89, -3, 109, -36, -10, 92, -51, 97, 57,
				79, -119, 23, 120, -61, 92, -121, -14, -30, 7, -107, -68, 24, -60, 10, 85, 4, -36, -56, 50, 106, 16,
				-90, -37, -124, 72, 62, -55, -57, 110, 36, 31, 37, 67, -93, 65, 95, -26, -68, -105, -83, -53, 40, -39,
				-41, 126, 52, -17, 53, 72, -112, 81, 111, -10, -116, 103, -67, -35, 25, 41, -25, 78, 4, -1, 5, 110,
				-114, -95, 127, -58, -100, 119, -115, -21, 9, 57, -9, 94, 20, -49, 21, 104, -15, -79, 15, -42, 108, 71,
				-99, -10, 119, 16, -27, 15, -32, -35, -19, 33, -32, -97, 104, -7, 59, 112, 99, -93, 55, 84, -105, 102,
				-87, -22, -38, 63, -115, -44, 0, -17, 22, 127, 44, -12, 32, 42, -126, 8, -50, -29, -109, 80, -58, -31,
				63, -122, 92, 55, 77, -34, 79, 103, -55, 93, -15, -119, -33, 25, 103, -21, -80, -53, 118, 66, 114, -105,
				-27, 12, 104, -73, -2, -60, -16, -84, 88, -126, -6, 96, 54, 48, 116, 58, -78, 59, 118, -6, -74, 103,
				-111, -90, 16, -47, -17, 118, 12, -25, 61, 93, -103, -76, 5, -17, -128, 125, -115, -63, 115, 59, -126,
				5, 57, -15, 7, 65, -33, -37, 14, -127, -45, 104, -101, -37, 47, 124, -113, 14, -75, -126, 50, 87, -91,
				-52, 40, -9, 61, 0, 51, -20, 24, 66, -70, 32, -10, -120, -66, 126, -18, -103, 23, -66, 116, 47, 117,
				-30, 81, 12, -47, 117, -23, -95, -9, 49, -113, -10, 94, -48, 31, 122, 106, -113, 29, 36, -112, 90, -128,
				-20, -100, 68, -80, -70, 18, -104, 94, 83, 7, -61, -74, 113, 79, 22, -84, -121, -35, 78, 61, -43, -70,
				45, 1, 25, 47, 105, -9, 91, 34, -68, -25, -46, -126, -25, 117, -100, -8, 39, 104, -74, 100, 60, -24, 18,
				74, -16, -122, 56, -21, -83, 30, 41, -25, 78, 4, -1, 5, 23, -122, -65, 1, -123, -71, 113, -121, -63, 95,
				34, -117, 2, 79, -118, 58, 95, -83, -12, 32, -114, 50, 31, -52, -108, 0, 74, -94, 40, -18, -11, -74,
				108, -104, -62, 58, -96, 118, 125, 63, -28, 16, 90, -78, 56, -2, -98, -90, 124, -88, -46, 10, -80, 70,
				22, 47, -12, 32, 42, -126, 8, -50, -32, -111, 80, -58, -31, 63, -122, 92, 55, 77, -38, 73, 101, -55, 93,
				-15, -119, -33, 25, 103, -17, -74, -54, 119, 66, 114, -105, -27, 12, 104, -78, -2, -60, -12, -84, 88,
				-126, -6, 96, 54, 77, 122, 56, -82, 89, 87, -2, -76, 111, -75, -91, 22, -51, -111, 53, 41, -31, 55, 113,
				-49, -80, 24, -110, -33, 58, -86, -49, 93, 100, -48, 28, 69, -84, 92, 4, -16, -6, 82, -40, -98, 19, -57,
				-127, 118, 49, -113, 86, -20, -57, 29, 13, -8, -108, 121, -19, 65, 89, 111, -87, 55, 27, -29, 121, -81,
				-110, -62, 39, -75, -36, 56, -25, 45, 119, 38, -4, 40, 82, -118, 48, -58, -8, -82, 105, -40, -23, 39,
				-114, 68, 63, 69, -42, 68, 123, -62, 69, -7, -79, -57, 1, -97, -29, 74, -63, 15, 74, 122, -97, -19, 52,
				96, 79, -12, -34, -115, 84, 64, -118, -30, 104, 46, 64, 114, 48, -90, 65, 95, -26, -68, -105, -83, -65,
				44, -60, -87, 61, 17, -23, 63, 121, -57, 74, 18, -88, -41, 34, -110, -9, 69, 108, -56, 22, 89, -89, 84,
				12, -8, -30, 90, -64, -106, 41, -43, -104, 14, 57, -9, 94, 20, -49, 21, 8, -2, -83, 113, -107, 73, 65,
				-105, -47, 47, 19, -8, 114, -66, -102, -54, 47, -67, -60, 48, -1, 36, 14, 60, -28, 16, 90, -78, 56, -2,
				-13, -90, 96, -42, -111, 47, -74, 76, 39, 125, -21, 95, 116, -39};
	}

}
