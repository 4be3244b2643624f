/*
 * Runs an interval timer: it builds the shared settings form items and sound list, loads a named
 * set of intervals from a record store into a TimerSession, and drives that session from the
 * periodic updateTick callback. Settings live in the byte array settingsData at fixed offsets: the
 * ItemSlot offsets, a 28-byte set name at 8, and four 4-byte session state words at 40.
 * saveSettings writes them and onStart reads them back. On each new wall-clock second updateTick
 * calls session.tick, and its result decides whether a sound is chosen and played, either through
 * the PlayerWorker under its monitor or directly through selectPlayer and startPlayer.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import app.FormItemSpec;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply the sounds to register, the built-in set names, how to prepare a set and the
 * default end-sound player.
 */
public abstract class TimerScreen extends AppBase
{

	protected Command startCommand;
	protected Command stopCommand;
	Command openCommand;
	protected TimerCanvas view;
	private Displayable activeScreen;

	/**
	 * Shared by every instance; index 0 is "On", so code elsewhere treats a stored setting of 0 as
	 * enabled (vibrate at offset 0, backlight at offset 80).
	 */
	private static ChoiceGroup vibrateChoice = new ChoiceGroup("Vibrate",  CHOICE_TYPE, new String[] {
			"On", "Off"
	}, null);
	private static ChoiceGroup backlightChoice = new ChoiceGroup("Backlight",  CHOICE_TYPE, new String[] {
			"On", "Off"
	}, null);
	private static ChoiceGroup backgroundChoice = new ChoiceGroup("Background",  CHOICE_TYPE, new String[] {
			"On", "Off"
	}, null);
	/**
	 * Built in the constructor because its options depend on the loaded sounds; entry 0 is
	 * "Default", so a stored value n above 0 means sound index n - 1.
	 */
	private static ChoiceGroup endSoundChoice;
	static private ChoiceGroup displayModeChoice = new ChoiceGroup("Display Mode",  CHOICE_TYPE, new String[] {
			"Countdown", "Timer"
	}, null);
	private static ChoiceGroup countdownChoice = new ChoiceGroup("Countdown",  CHOICE_TYPE, new String[] {
			"None", "First Only", "All"
	}, null);
	private static ScaledGauge volumeGauge;
	private static TextField repeatsField;
	private ItemSlot vibrateItem;
	private ItemSlot repeatsItem;
	private ItemSlot countdownItem;
	protected ItemSlot volumeItem;
	protected ItemSlot backlightItem;
	protected ItemSlot endSoundItem;
	protected ItemSlot displayModeItem;
	/**
	 * The slots that resetRecords writes back to their default values.
	 */
	private ItemSlot items[];
	public static String soundNames[];
	private static String endSoundOptions[];
	private static PlayerList players;
	private static String lastSetName;
	static int selectedSoundIndex;
	protected static Sound currentPlayer;
	protected int mode;
	private String selectedSetName;
	private static boolean mixingSupported;
	
	private Sound activePlayer;
	private PlayerWorker playerThread;
	/**
	 * Whole-second count of the last tick that ran session.tick, so the session advances at most
	 * once per second.
	 */
	private int lastSecond;
	/**
	 * Millisecond phase within each second at which ticks are scheduled; Integer.MIN_VALUE means
	 * it has not been measured since the session started.
	 */
	private int offsetMillis;
	private TextField nameField;
	/**
	 * 999 when unregistered and Integer.MAX_VALUE otherwise; it is handed to every SettingsStore.
	 */
	private int sessionLimit;
	private static ItemRegistry registry;
	private static Item fieldItems[];
	private static byte recordType;
	private String currentSet;
	protected TimerSession session;
	/**
	 * Index into players of the sound to play, or -2 for the end sound.
	 */
	private int targetIndex;
	/**
	 * A value above 0 lets startPlayer vibrate; selectIndex passes 0, so volume previews never
	 * vibrate.
	 */
	private int targetFlag;
	boolean repaintPending;
	private Ticker timer;
	/**
	 * lastVolume and lastIndex record the last prepared combination, so selectPlayer can reuse
	 * activePlayer instead of preparing again.
	 */
	private int lastVolume;
	private int lastIndex;

	static
	{
		volumeGauge = new ScaledGauge("Volume",  11, 50, 0, 100);
		repeatsField = new TextField("Repeats", "1", 3, TextField.NUMERIC);
		lastSetName = "";
		mixingSupported = false;
	}

	protected String getOpenLabel()
	{
		return "Open";
	}

	public TimerScreen(AppHost host)
	{
		super(host);
		startCommand = new Command("Start",  Controller.COMMAND_TYPE, 1);
		stopCommand = new Command("Stop",  Controller.COMMAND_TYPE, 1);
		openCommand = new Command(getOpenLabel(), Command.SCREEN, 2);
		// The first argument matches the offsets read elsewhere with getSetting: 0 vibrate, 2
		// volume, 80 backlight, 82 end sound, 83 display mode.
		vibrateItem = new ItemSlot(0, 1, 1, vibrateChoice);
		repeatsItem = new ItemSlot(3, 1, 1, repeatsField);
		countdownItem = new ItemSlot(1, 1, 1, countdownChoice);
		volumeItem = new ItemSlot(2, 1, 50, volumeGauge);
		backlightItem = new ItemSlot(80, 1, 1, backlightChoice);
		new ItemSlot(81, 1, 1, backgroundChoice);
		displayModeItem = new ItemSlot(83, 1, 0, displayModeChoice);
		items = (new ItemSlot[] { volumeItem, vibrateItem, countdownItem, repeatsItem, backlightItem });
		mode = 1;
		currentSet = null;
		session = null;
		repaintPending = false;
		// When mixing is supported, selectPlayer keeps the previous player allocated when it
		// switches sounds.
		String property = System.getProperty("supports.mixing");
		if (property != null && property.toLowerCase().equals("true"))
			mixingSupported = true;
		players = new PlayerList();
		registerSounds(players);
		players.loadDefaults();
		players.loadCustom();
		TimerScreen.soundNames = players.getNames();
		// lastSetName starts empty; if no sound matches it, the first sound is selected.
		selectedSoundIndex = players.findSound(lastSetName);
		if (selectedSoundIndex == -1)
			selectedSoundIndex = 0;
		// first entry is the default sound, followed by all known sounds
		endSoundOptions = new String[1 + TimerScreen.soundNames.length];
		endSoundOptions[0] = "Default";
		System.arraycopy ( TimerScreen.soundNames
			 , 0
			 , endSoundOptions
			 , 1
			 , TimerScreen.soundNames.length
		 );
		endSoundChoice = new ChoiceGroup("End Sound", Controller.CHOICE_TYPE, endSoundOptions, null);
		endSoundItem = new ItemSlot(82, 1, 0, endSoundChoice);
		fieldItems = IntervalEntry.formItems;
		registry = new ItemRegistry();
		// The id returned for the interval form items becomes the record type used whenever a set
		// store is opened.
		recordType = (byte)registry.register("Interval", IntervalEntry.formItems);
		Object labels[] = UiLabels.labels;
		// The labels array holds key and value pairs, so the loop steps by 2; an odd length would
		// index past the end.
		for (int i = 0; i < labels.length; i += 2)
			ui.registerLabel(labels[i], labels[i + 1]);
		timer = new Ticker(20, 250);
	}

	protected abstract void registerSounds(PlayerList playerlist);

	/**
	 * Each close is guarded separately, so one failing sound does not stop the rest from closing.
	 */
	private static void closePlayers()
	{
		for (Enumeration enumeration = players.elements(); enumeration.hasMoreElements();)
			try
			{
				Sound player = (Sound)enumeration.nextElement();
				player.close();
			}
			catch (RuntimeException e)
			{
			}
	}

	/**
	 * The finally block clears activePlayer even when stop or close throws, so the next
	 * selectPlayer builds a fresh player.
	 */
	private void stopActivePlayer()
	{
		if(activePlayer == null) return;
		try{
			activePlayer.stop();
			activePlayer.close();
		}catch(Exception e){
			return;
		}finally
		{
			activePlayer = null;
		}
		
	}

	/**
	 * Expects playerThread to exist whenever a session does; onStart creates it before any set is
	 * loaded.
	 */
	private void closeSession()
	{

		if (session != null)
		{
			session.close();
			playerThread.stop();
			session = null;
			
		}
	}

	protected TimerCanvas createDisplay()
	{

		return new TimerCanvas(this);
	}

	public void onStart(boolean resumed)
	{
		try
		{
			super.onStart(resumed);
			if (!resumed)
			{
				// Unregistered copies get a limit of 999.
				if (!isRegistered())
					sessionLimit = 999;
				else
					sessionLimit = 0x7fffffff;
				// With no stored sets at all, the subclass prepares one so the menu is never empty
				// on first launch.
				int setCount = listSetsFromStore().size();
				if ( setCount == 0)
					prepareSet();
				playerThread = new PlayerWorker(this, this);
			}
			try
			{
				// The name occupies bytes 8 to 35; an all-blank name falls back to
				// getDefaultSetName, which returns null here, so nothing is loaded.
				String setname = new String(settingsData, 8, 28).trim();
				if (0 == setname.length())
					setname = getDefaultSetName();
				currentSet = setname;
				if (currentSet != null && null == session)
				{
					loadSet(currentSet);
					if (session != null)
					{
						int state[] = new int[4];
						for (int i = 0; i < 4; i++)
							state[i] = (int)super.readValue(40 + i * 4, 4);
						session.restoreState(state);
					}
				}
			}catch(Exception e){
				// Any failure while restoring forgets the set, so the menu starts with no current
				// set.
				currentSet = null;
			}
		}catch (Throwable throwable) {
			reportError("startApp", throwable);
		}
	}

	public final void onExit()
	{
		// The session is unsuspended before the players are closed.
		if (session != null)
			session.setSuspended(false);
		closePlayers();
		super.onExit();
	}

	protected final void close()
	{

		closeSession();
		closePlayers();
		super.close();
	}

	protected int getFlagMask()
	{
		return 0x1f;
	}

	protected boolean isRestartable()
	{
		return true;
	}

	public boolean isProtectedSet(String s)
	{
		return false;
	}

	final boolean isTimerMode()
	{
		// Option 1 of the display mode choice is "Timer".
		return getSetting(83)  == 1;
	}

	protected abstract Vector listSetNames();

	protected abstract void prepareSet();

	protected final void resetRecords()
	{
		super.resetRecords();
		Vector setNames;
		// Fresh 100-byte settings, then the defaults of each slot in items are written.
		settingsData = new byte[100];
		for (int i = 0; i < items.length; i++)
		{
			ItemSlot item = items[i];
			writeValue(item.offset, item.length, item.defaultValue);
		}
		closeSession();
		setNames = listSetNames();
		// recreate an empty record store for every built-in set
		for (int i = 0; i < setNames.size(); i++)
		{
			String setName = (String)setNames.elementAt(i);
			// Deleting and recreating each built-in store leaves it empty, and loadSet prepares an
			// empty built-in set again on its next load.
			setName = toStoreName(setName);
			try
			{
				// A store that does not exist yet makes the delete fail, which is ignored.
				midlet.deleteRecordStore(setName);
			}
			catch (RecordStoreException e) { }
			try
			{
				RecordStore set = midlet.openRecordStore(setName, true);
				set.closeRecordStore();
			}
			catch (Exception exception)
			{
			}
		}
	}

	protected String getDefaultSetName()
	{
		return null;
	}
	
	protected final void createSetRecord(String newSetName, int identifier, int timing, int calorie,
			int numsubsets, String intervals[], int misc)
	{
		IndexedRecordStore set = null;
		try
		{
			String newstoreName;
			// The store name is the set name plus " ST", the suffix listSetsFromStore strips
			// again.
			newstoreName = toStoreName(newSetName);
			FormRecordView rec = new FormRecordView(registry, fieldItems);

			set = new IndexedRecordStore(midlet, newstoreName, recordType);

			set.upgradeFormat(2);

			set.open(rec);
			SettingsStore settings = new SettingsStore(set, rec, sessionLimit);
			// fixed header values stored as the first record of a new set
			int headerValues[] = new int[7];
			headerValues[0] = 0;
			headerValues[1] = 0;
			headerValues[2] = 80;
			headerValues[3] = 1;
			headerValues[4] = 1;
			headerValues[5] = 1;
			headerValues[6] = 0;

			// The header values are saved before any interval records.
			settings.saveValues(headerValues);
			// one record per interval, prefixed with its 1-based number
			for (int ir = 0; ir < intervals.length; ir++)
			{
				// The 1-based number is concatenated in front of the text and the result is split
				// on tabs; for example, an interval "\tWork" at position 0 becomes "1\tWork".
				FormRecordView filled = rec.parse(ir + 1 + intervals[ir], '\t');
				settings.addRecord(rec, filled);
			}
		}catch(Exception e ){
			// creation failed: drop the partially written store
			if (set != null){
				try{
					set.close();
					set = null;
					midlet.deleteRecordStore(toStoreName(newSetName));
				}catch(Exception e2){}
				
			}
		}finally {
			// On success the store is closed here; on failure it was nulled before deletion.
			if (set != null)
				set.close();
		}
	}

	protected final void restoreSettings()
	{

		super.restoreSettings();
		// fall back to the default end sound if the stored index is out of range
		if (getSetting(82) >= endSoundOptions.length)
			settingsData[82] = 0;
	}

	protected final void saveSettings()
	{
		// Stays all zero when there is no session, so the next onStart finds a blank name and uses
		// the default set.
		byte name[] = new byte[28];
		if (session != null)
		{
			if (currentSet != null)
			{
				byte setName[] = currentSet.getBytes();
				// Names longer than 28 bytes are cut to fit the slot.
				System.arraycopy(setName, 0, name, 0, Math.min(setName.length, name.length));
			}
			int state[] = session.saveState();
			for (int i = 0; i < state.length; i++)
				super.writeValue(40 + i * 4, 4, state[i]);
		}
		System.arraycopy(name, 0, settingsData, 8, 28);
		super.saveSettings();
	}

	protected final void updateTick(long updatePeriod)
	{
		try{
			// While suspended, the only work is to ask the platform to resume once the session's
			// fire time has passed; a fire time of 0 means nothing is scheduled.
			if (isSuspended())
			{
				if (session != null){
					long currentMillis = System.currentTimeMillis();
					long fireTime = session.getFireTime();
					if ((fireTime != 0L) && (currentMillis >= fireTime))
					{
						midlet.resumeRequest();
					}
				}
				super.updateTick(updatePeriod);
				return;
			}
			if (isTerminating() || quitRequested)
			{
				super.updateTick(updatePeriod);
				return;
			}
			// startSession sets the sentinel when a session starts, so the phase is taken from the
			// first tick after that. A phase above 900 is moved to 0 and the ticker is delayed to
			// the next whole second, so 950 gives a delay of 50 and an offset of 0.
			if (offsetMillis == Integer.MIN_VALUE){
				// align ticks to the current millisecond phase
				offsetMillis = (int)(System.currentTimeMillis() % 1000L);
				long delay = 0L;
				if (offsetMillis > 900)
				{
					delay = 1000 - offsetMillis;
					offsetMillis = 0;
				}
				timer.setPhase(delay);
			}
			if (timer != null)
				timer.calibrate();
			long time = System.currentTimeMillis();
			long next = computeNextTick(time);
			// Only state 1 does timer work; every other state just schedules the next tick below.
			switch (appState)
			{
			case 0:
			default:
				break;

			case 1:
			{

				if (!isRegistered()){
					// trial: use is limited to 3 separate days
					byte day = (byte)(int)(time / 0x5265c00L % 100L);
					// day runs 0 to 99, so today is 1 to 100 and never 0, which marks a free slot
					// among settings 4 to 6. Example: with slots holding 5, 6 and 7 and today 8,
					// no slot is free or matching, f stays -1 and the app enters state 7.
					byte today = (byte)(day + 1);
					int f = -1;
					int maxReg = 3;
					for (int n = 0; n < maxReg; n++) {
						byte get = (byte)getSetting(n + 4);
						if (get == 0) {
							setSetting(n+4, today);
							showInfo("Information", (new StringBuilder("Use of ")).append(getTitle()).append(" is restricted to ").append(maxReg).append(" separate days during the trial period.").toString());
							f = n;
							break;
						}
						else if (get == today) {
							f = n;
							break;
						}
					}
					if (f == -1)
						enterState(7);
				}

				// While a session is stepping, the thread priority is raised by 3 and capped at
				// the maximum (5 becomes 8); it returns to normal once stepping stops.
				int priority = Thread.currentThread().getPriority();
				boolean step = false;
				// The paused branch only repaints, and only once per request flagged through
				// repaintPending.
				if (session != null)
					if (session == null ? false : session.isPaused())
					{
						if (repaintPending)
						{
							view.repaint();
							repaintPending = false;
						}
					} else
					{
						step = true;
					}
				if (step){
					if (priority == Thread.NORM_PRIORITY)
					{
						int higher = Math.min(priority + 3, Thread.MAX_PRIORITY);
						Thread.currentThread().setPriority(higher);
					}
					int curr = (int)(time / 1000L);
					long sleepTime;
					if (curr != lastSecond)
					{
						lastSecond = curr;
						int flag = session.tick(time);
						sleepTime = 200;
						// Tick result 2 prepares a looping sound before the repaint and starts it
						// after; result 1 only requests or selects a player.
						if (flag == 2)
							if (playerThread != null)
							{
								synchronized (playerThread)
								{
									playerThread.requestPlay(true);
									playerThread.notify();
								}
							} else
							{
								selectPlayer();
								// The direct path deducts the time selectPlayer took, so 60 ms
								// spent leaves a 140 ms sleep before the repaint.
								sleepTime -= System.currentTimeMillis() - time;
							}
						if (sleepTime > 0)
							try{
								Thread.sleep(sleepTime);
							}catch(Exception e)  {}
						repaintView();
                        if (flag == 2)
                        {
                            if (playerThread != null)
                                synchronized ( playerThread )
                                {
                                    playerThread.setLoop( true ) ;
                                    playerThread.notify() ;
                                }
                            else
                                startPlayer( activePlayer, false ) ;
                        }
                        else if (flag == 1)
                            if (playerThread != null )
                                synchronized (playerThread)
                                {
                                    playerThread.requestPlay( true ) ;
                                    playerThread.notify() ;
                                }
                            else
                                selectPlayer();
						int spent;
						// For an unlimited session that is not finished, at 6 or 7 seconds spent
						// with more than 10 remaining, this shows a message for 2 seconds, hides
						// the display, runs onExit and tells the platform the app is paused.
						if ((session != null) && (!session.isFinished()) && (session.isUnlimited())
								&& (spent = session.getSpentSeconds()) > 5 && spent <= 7
								&& session.getRemainingSeconds() > 10) {
                            String s = "Background sleep\nuntil next\nInterval";
                            view.showMessage(s, 5000);
                            view.repaint();
                            Thread.sleep(2000);
                            midlet.setCurrent(null);
                            onExit();
                            midlet.notifyPaused();
                        }
						if (!session.isFinished())
						{
							boolean isBacklightOn = getSetting(80) == 0;
							// refresh the backlight only every 10 seconds
							if (isBacklightOn && lastSecond % 10 == 0) {
								try{
									midlet.flashBacklight(100);
								}catch(Throwable ignored) {}
							}
						}
					}
				} else
				{
                    if ( Thread.NORM_PRIORITY != priority )
                        Thread.currentThread().setPriority( Thread.NORM_PRIORITY ) ;
				}
				// The next tick time is derived from the tick's start time, and a negative wait is
				// clamped to 0.
				next = computeNextTick(time);
				long waiting = next - System.currentTimeMillis(); 
				if (waiting < 0L)
					waiting = 0L;
				updatePeriod = waiting;
				break;
			}
			}
			if (timer != null)
			{
				// The Ticker, created in the constructor, turns the target time into the period
				// finally handed to the base class.
				updatePeriod = timer.timeUntil(next);
				if (updatePeriod < 0L)
					updatePeriod = 0L;
			}
			super.updateTick(updatePeriod);
	
		}catch (Throwable throwable)
		{
			// Rethrows any throwable unchanged, checked ones included.
			throw rethrow(throwable);
		}
	}

	public String handleCommand(FormItemSpec c)
	{
		String result = null;
		
		String label = c.hint;
		// An implicit List selection returns the chosen string as the result.
		if ( c.command == List.SELECT_COMMAND
		  && c.value instanceof List)
		{
			List list = (List)c.value;
			result = list.getString(list.getSelectedIndex());
		} else {
			// Labels are compared with ==, so only the identical String object matches, such as
			// the same interned literal.
			boolean isSelectCommand = label == "Start"
				|| label == List.SELECT_COMMAND.getLabel();
			
			if (isSelectCommand)
			{
				// Reads the list that updateMenu last built; with no selection selectedSetName
				// stays null and the current session is started.
				Displayable screen = activeScreen;
				selectedSetName = null;
				if (screen instanceof List)
				{
					List list = (List)screen;
					int selected = list.getSelectedIndex();
					if (selected != -1)
						selectedSetName = list.getString(selected);
					else
						ui.showToast("No selection", 2000);
				}
				// The reference comparison lets an equal name in a different String reach loadSet,
				// which then skips rebuilding a session with the same name.
				if (selectedSetName != null && selectedSetName != currentSet)
					loadSet(selectedSetName);
				startSession();
			} else if (session != null && label == "Stop")
				stopSession();
			else if (session != null && label == "Back")
			{
				closeSession();
				returnToMenu();
			} else if (session != null && label == "Pause")
				pauseSession();
			else if (session != null && label == "Restart")
				previousTrack();
			else if (session != null && label == "Resume")
				resumeSession();
			else if (session != null && label == "Volume +")
				adjustVolume(10);
			else if (session != null && label == "Volume -")
				adjustVolume(-10);
			else
				result = super.handleCommand(c);
		}
		return result;
	}

	protected final void returnToMenu()  { 
		if (view != null)
			view.setState(0);
		super.showMenu();
	}

	public void updateMenu( FormItemSpec c)
	{
		String label = c.label;
		// The title entry shows either a sorted list of stored sets or, while a session exists,
		// the timer canvas.
		if (label.equals(getTitle()))
		{
			if (session == null)
			{	
				Vector names = listSetsFromStore();
				Vector sorted = sortNames(names);

				String sortedNames[] = new String[names.size()];
				sorted.copyInto(sortedNames);
				List setSelect = new List(label, List.IMPLICIT, sortedNames, null);
				// With no stored sets, a form showing a message replaces the empty list.
				if (setSelect.size() == 0)
				{
					Form select = new Form(label);
					select.append("No Sets found");
					activeScreen = select;
				} else
				{
					activeScreen = setSelect;
					// Reselects the set chosen last time so the user returns to it.
					if (selectedSetName != null)
					{
						for (int i = 0; i < sortedNames.length; i++)
							if (sortedNames[i].equals(selectedSetName))
							{
								setSelect.setSelectedIndex(i, true);
								break;
							}

					}
				}
			} else
			{
				if (view == null)
					view = createDisplay();
				else
					repaintView();
				view.setSession(session);
				activeScreen = view;
			}
			c.value = activeScreen;
			c.data = getMenuCommands();
		} else if (label == "New" || label == "Duplicate")
		{

			// The 28-character limit matches the 28-byte name slot in settingsData.
			nameField = new TextField("Set Name", "", 28, TextField.ANY);
			Item items[] = {
					nameField
			};
			c.value = items;
			c.data = new Object[] {
					okCommand, CommonCommands.CANCEL
			};
		} else
		{
			super.updateMenu(c);
		}
	}

	private Vector listSetsFromStore()
	{

		// Keeps only stores ending in " ST" and not ending in storeSuffix, stripping the suffix;
		// for example, "Tabata ST" becomes "Tabata".
		String storeNames[] = midlet.listRecordStores();
		Vector names;
		names = new Vector();
		if (storeNames != null)
		{
			for (int k = 0; k < storeNames.length; k++)
			{
				String storeName = storeNames[k];
				if (!storeName.endsWith(storeSuffix))
				{
					String setName = storeName;
					if (setName.endsWith(" ST"))
						setName = setName.substring(0, setName.length() - " ST".length());
					else
						setName = null;
					if (setName != null)
						names.addElement(setName);
				}
			}

		}
		return names;
	}

	private void loadSet(String setName)
	{
		IndexedRecordStore set = null;
		try
		{
			// A new session is built only when there is none or it belongs to another set.
			if (session == null || !session.getName().equals(setName))
			{
				FormRecordView rec = new FormRecordView(registry, fieldItems);
				
				// The store is only constructed here; SettingsStore and TimerSession take it over.
				set = new IndexedRecordStore(midlet, toStoreName(setName), recordType);
				// a built-in set whose store is empty gets prepared first
				if (listSetNames().contains(setName))
				{
					Thread.yield();
					boolean doPrepare = false;
					set.open(rec);
					if (set.getNumRecords() <= 0)
						doPrepare = true;
					set.close();
					if (doPrepare == true)
					{
						ui.showProgress("Preparing " + setName);
						prepareSet();
					}
				}
				SettingsStore settings = new SettingsStore(set, rec, sessionLimit);
				session = new TimerSession(this, setName, settings);
			}
			currentSet = setName;
			// The worker is started on every load, including when the set was already loaded.
			playerThread.start();
		}catch(Exception e)
		{
			// On failure the store is closed and the exception is rethrown unchecked.
			if (set != null)
				set.close();
			throw rethrow(e);
		}
	}


	public final void setTarget( int index, int flags )
	{
		targetIndex = index ;
		targetFlag = flags ;
	}

	public final void adjustVolume(int increment)
	{
		// Volume lives at settings offset 2 as 0 to 100; an increment of 0 changes nothing.
		int level = getSetting(2);
		if (increment != 0)
		{
			// Example: a level of 95 plus 10 is clamped to 100.
			level = Math.max(0, Math.min(level + increment, 100));
			setSetting(2, level);
			// Replays the current target sound so the new level is heard.
			selectIndex(targetIndex);
			if (session != null)
			{
				PreferenceStore store = session.getStore();
				// Also stores the level in the session's preferences under the key for offset 2.
				store.put(SettingsStore.keyAt(2), "" + level);
			}
		}
	}

	// Puts the canvas in or out of its running mode, the mode of its on-screen controls.
	final void setRunning(boolean running)
	{
		if (view != null)
			view.setState(running ? 2 : 0);
	}

	/**
	 * Package-level static accessors that expose this screen's private player state and methods to
	 * other classes in the package.
	 */
	static PlayerWorker getPlayerThread(TimerScreen s) { return s.playerThread; }
	static Sound selectAndGetPlayer(TimerScreen s) { return s.selectPlayer(); }
	static int getTargetIndex(TimerScreen s) { return s.targetIndex; }
	static Sound getCurrentPlayer(TimerScreen s) { return s.activePlayer; }
	static void startPlayerFor(TimerScreen s, Sound player, boolean startOnce) { s.startPlayer(player, startOnce); }
	static void stopPlayerFor(TimerScreen s) { s.stopActivePlayer(); }

	public final byte getVolumeByte()
	{
		return (byte)getSetting(2);
	}

	private Sound selectPlayer()
	{
		byte volume = getVolumeByte();
		// At volume 0 nothing is prepared and the current player, possibly null, is returned.
		if (volume == 0)
			return activePlayer;
		int index = targetIndex;
		int endSoundNr = getSetting(82);
		boolean useEndSound = endSoundNr != 0;
		// -2 stands for the end sound; a chosen end sound replaces the default one
		if (index == -2 && useEndSound)
			index = endSoundNr - 1;
		if ((lastIndex == index && lastVolume == volume) && activePlayer != null)
			return activePlayer;
		Sound player;
		if (index == -2)
			player = createPlayer();
		else
			player = (Sound)players.elementAt(index);
		// Without mixing, only one player stays allocated; if deallocate fails, the old player is
		// closed instead.
		if (player != activePlayer && activePlayer != null && !mixingSupported)
		{
			try
			{
				activePlayer.deallocate();
			}
			catch (Exception e)
			{
				activePlayer.close();
			}
		}
		activePlayer = player;
		if (activePlayer instanceof PlayerPreset)
		{
			int loops = -2;
			PlayerPreset preset = (PlayerPreset)activePlayer;
			preset.setLoopCount(loops);
		}
		// A failed setVolume or prepare is ignored, and the cache is not updated, so the next call
		// tries again.
		try
		{
			player.setVolume(volume);
			player.prepare();
			lastVolume = volume;
			lastIndex = index;
		}
		catch (Exception e)
		{
		}
		return player;
	}

	private void startPlayer(Sound player, boolean startOnce)
	{
		if (player == null)
			return;
		// Vibrates when the vibrate setting is "On" and targetFlag is positive, even at volume 0.
		if (getSetting(0) == 0 && targetFlag > 0)
			midlet.vibrate();
		if (startOnce)
			repaintView();
		byte volume = getVolumeByte();
		if (volume <= 0)
			return;
		try
		{
			player.start();
		}
		catch (Exception e){
			// If playback cannot start, a 1.5-second alarm alert at the same volume is played
			// instead.
			midlet.playAlert(AlertType.ALARM, volume, 1500);
		}
	}

	void selectIndex(int index)
	{
		// Flag 0 means a volume preview never vibrates.
		setTarget(index, 0);
		if (playerThread != null)
		{
			synchronized (playerThread)
			{
				playerThread.requestLoop(true);
				playerThread.notify();
			}
		} else
		{
			startPlayer(selectPlayer(), false);
		}
	}

	protected abstract Sound createPlayer();

	private static String toStoreName(String setName)
	{
		return setName + " ST";
	}

	final void pauseSession()
	{
		// Has no effect on a finished session.
		if (session != null && !session.isFinished())
		{
			session.setSuspended(true);
			returnToMenu();
		}
	}

	final void resumeSession()
	{
		if (session != null && !session.isFinished())
		{
			session.resumeTimer();
			returnToMenu();
		}
	}

	final void nextTrack()
	{
		if (session != null && !session.isFinished())
		{
			session.next();
			repaintView();
		}
	}

	final void previousTrack()
	{
		if (session != null && !session.isFinished())
		{
			session.previous();
			repaintView();
		}
	}

	void startSession()
	{
		if (session != null){
			// If advancing fails, the canvas is shown; otherwise the sentinel makes the next tick
			// measure a new phase.
			boolean sessionActive = session.advance();
			if (!sessionActive)
			{
				ui.show(view);
			} else
			{
				returnToMenu();
				offsetMillis = Integer.MIN_VALUE;
				startTicking();
			}
		}
	}

	private long computeNextTick(long time)
	{
		// Until the phase is measured, ticks are one second apart.
		if (offsetMillis == Integer.MIN_VALUE)
			return time + 1000L;
		long inTheNext = time / 1000L * 1000L;
		// Example: with an offset of 250 and a time of 12100 the result is 12250; at 12250 or
		// 12300 it is 13250.
		if (offsetMillis <= (int)(time - inTheNext))
			inTheNext += 1000L;
		inTheNext += offsetMillis;
		return inTheNext;
	}

	void stopSession()
	{
		if (session != null)
		{
			// Clears the canvas decorations before the sound is stopped.
			if (view != null)
				ui.setDecorations(view, null, null, null, null);
			if (playerThread != null)
			{
				synchronized (playerThread)
				{
					playerThread.requestStop(true);
					playerThread.notify();
				}
			} else
				stopActivePlayer();
			session.stop();
			// isProtectedSet returns false here, so the menu returns unless a subclass protects
			// the set.
			if (!isProtectedSet(session.getName())) 
				returnToMenu();
		}
	}

	private void repaintView()
	{
		// view must already exist, since it is created by updateMenu or createDisplay.
		if (view.isShown())
			view.repaint();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so any throwable passes through unchecked; the declared return
		// type lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
