/*
 * Draws an interval timer on a MIDP canvas and turns key presses and taps into timer actions. Each
 * paint first rebuilds all layout state if reset has set layoutDirty. Then, holding a lock on the
 * TimerSession, it draws a header, a progress bar or ring, the time through a SegmentDisplay,
 * message boxes and lists of Button objects. Button codes are key codes or fixed values: 32752 to
 * 32767 for the step, Clear, Times and Start controls, and 32768 plus seconds for quick times.
 * handleKey turns those codes, game actions and typed digits into session changes, host calls and
 * setState transitions, and asks for a full repaint or one limited to the time area. keyPressed
 * and pointerPressed hand codes to a KeyRepeater, which showNotify creates and hideNotify stops.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.NinePatch;

public final class TimerCanvas extends Canvas {

	/**
	 * Created on the first showNotify. keyPressed starts it with a code, and keyReleased,
	 * pointerReleased and hideNotify stop it. handleKey reads its repeat count to choose between
	 * applying a step at once and repainting only the time area.
	 */
	private KeyRepeater keyRepeater;

	/**
	 * Longest paint seen, in milliseconds. Runs over 1000 ms are not recorded, so a single stall
	 * does not set it.
	 */
	private int maxPaintMillis = 0;

	private int canvasWidth;
	private int canvasHeight;

	/**
	 * Opaque white with a non-zero alpha byte. drawCenteredLines fills a box only for colours
	 * whose top byte is zero, so text drawn on this colour gets no box.
	 */
	private int backgroundColor = 0xFFFFFFFF;
	/**
	 * The same white with alpha byte 0x80. That byte is still non-zero, so message blocks drawn on
	 * focusColor get no box either.
	 */
	private int focusColor;

	private static int padding;

	private int minButtonSize;

	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font normalFont;
	private static Font smallFont;

	/**
	 * The header action shown in place of the elapsed time: 0x8001 Back, 0x8002 Skip, 0x8004 and
	 * 0x8008 audio level, 0x8010 controls open, 0x8080 a message. Any code with bit 0x8000 set
	 * makes showAction set messageExpiry.
	 */
	private int pendingAction;

	private String message;
	/**
	 * Time in ms when the current action ends, or 0 for none. paint returns to state 0 once this
	 * time has passed.
	 */
	private long messageExpiry;

	/**
	 * Bit flags: 1 shows the spent time, 2 the remaining time, 4 the minutes:seconds format, and 8
	 * the Restart and Skip buttons. The default of 11 sets 1, 2 and 8.
	 */
	private int options;

	private static NinePatch touchBack;

	private TimerSession session;
	/**
	 * The value last passed to setState. It starts at -1, so the first setState always counts as a
	 * change, and each relayout in paint resets it to 0.
	 */
	private int state;

	private SegmentDisplay textRenderer;

	/**
	 * Seconds still to add to the session duration. handleKey queues the change here, and paint
	 * applies it under the session lock before it reads the time.
	 */
	private int pendingOffset;
	/**
	 * Digits typed while the session is paused: at most five, with no leading zeros. The last two
	 * digits are seconds.
	 */
	private StringBuffer digitBuffer;

	/**
	 * Set when code 32756 opens the full quick-time grid. State 0 clears it, and so does any key
	 * that is not matched in handleKey's paused switch.
	 */
	private boolean timesMode;

	private boolean needsLayout;

	/**
	 * Number of minute digits at the last relayout. When this count changes the time text changes
	 * width, so handleKey forces needsLayout.
	 */
	private int lastDigitsLength;

	/**
	 * Bounds of the large time text in canvas coordinates, as x, y, width, height. x stays 0 until
	 * the single-text layout sets it. After that, handleKey repaints only this area while a key
	 * repeats.
	 */
	private int[] hitRect;
	private Image minusImage;
	private Image minusSelectedImage;
	private Image plusImage;
	private Image plusSelectedImage;

	/**
	 * Maps each key code to the IntPair position of its control in the running view. layoutButtons
	 * fills it and paint turns the entries into Buttons.
	 */
	private Hashtable buttonPositions;
	private int buttonColumnWidth;
	private int rowGap;
	private int buttonRowHeight;
	private int pressedKey;
	private int layoutTop;
	private int layoutHeight;
	private Hashtable keyLabels;
	/**
	 * Maps a Font to a Hashtable of measured string widths, used by measureWidth.
	 */
	private Hashtable widthCache;

	/**
	 * Width patterns for times with one to four minute digits. measureWidth measures these instead
	 * of the real digits, so every time of one length shares a single cached width.
	 */
	private String[] timePatterns;
	/**
	 * Widest stored label plus a margin, grown by loadKeyLabel. baseLabelWidth keeps the width
	 * over the step, Clear and Times labels before paint resets this field for the control labels.
	 */
	private int maxLabelWidth;
	private int baseLabelWidth;
	/**
	 * Number keys for the volume, restart and skip controls. The same values are the codes of
	 * those buttons, so a tap and a key press take the same path through handleKey.
	 */
	private static int keyVolumeUp;
	private static int keyVolumeDown;
	private static int keyRestart;
	private static int keySkip;

	private TimerScreen host;
	/**
	 * Read from hasPointerEvents at each relayout. It decides between touch buttons and key-name
	 * prefixes on labels.
	 */
	private boolean pointerEnabled;
	private ButtonList buttons;
	/**
	 * True while + and - step by 60 seconds, false while they step by 1 second.
	 */
	private boolean coarseStep;
	private int alphaLevels;
	/**
	 * Codes that isKeyHeld reports as already held.
	 */
	private Vector heldKeys;
	/**
	 * Set by reset. The next paint then rebuilds all layout fields, label tables and the digit
	 * buffer.
	 */
	private boolean layoutDirty;
	/**
	 * True in every non-zero state. Together with a paused session it selects the adjust view;
	 * otherwise it selects the control column.
	 */
	private boolean running;
	/**
	 * Static, so one tap switches every instance to the touch layout even when the platform
	 * reports no pointer.
	 */
	private static boolean pointerSeen;

	static {

		normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		padding = 2;

		touchBack = null;
		// Volume is on 2 and 8, restart on 4 and skip on 6. handleKey maps UP, DOWN, LEFT and
		// RIGHT to these same numbers.
		keyVolumeUp = Canvas.KEY_NUM2;
		keyVolumeDown = Canvas.KEY_NUM8;
		keyRestart = Canvas.KEY_NUM4;
		keySkip = Canvas.KEY_NUM6;
		pointerSeen = false;

	}

	/**
	 * Marks the layout as stale and asks for a repaint. The rebuild itself runs inside paint, so
	 * it uses the size and pointer state current at that time.
	 */
	public final void reset() {
		layoutDirty = true;
		repaint();
	}

	/**
	 * Sets the default fields and marks the layout dirty. It then reads the display's alpha level
	 * count through the host's MIDlet before calling DisplayHelper.init.
	 */
	public TimerCanvas(TimerScreen host) {
		focusColor = backgroundColor & 0x80FFFFFF;
		hitRect = new int[4];
		minusImage = null;
		minusSelectedImage = null;
		plusImage = null;
		plusSelectedImage = null;
		alphaLevels = -1;
		heldKeys = new Vector();
		messageExpiry = 0L;
		options = 11;
		state = -1;
		timePatterns = (new String[] { "9:99", "99:99", "999:99", "9999:99" });

		this.host = host;

		minButtonSize = 54;

		reset();

		if (alphaLevels == -1) {

			Display display = this.host.getMidlet().getDisplay();

			alphaLevels = display.numAlphaLevels();

			DisplayHelper.init(display);
		}

		widthCache = new Hashtable();
	}

	/**
	 * A new size makes every stored position invalid, so the whole layout is rebuilt on the next
	 * paint.
	 */
	protected final void sizeChanged(int width, int height) {
		reset();
		repaint();
	}

	/**
	 * Only a different session resets the layout and returns to state 0. Passing the current
	 * session again keeps any open controls.
	 */
	public final void setSession(TimerSession session) {
		if (session != this.session) {
			this.session = session;

			reset();

			setState(0);
		}
	}

	/**
	 * The new flags take effect on the next paint. Flag 8 is only read when layoutButtons runs.
	 */
	public final void setOptions(int flags) {
		options = flags;
	}

	/**
	 * Any Exception or Error thrown while painting ends the frame without reaching the caller.
	 */
	protected final void paint(Graphics g) {

		long start = System.currentTimeMillis();
		try {

			// Rebuild: every per-layout field, the label table and the digit buffer are reset.
			// Labels are then loaded in two passes so that two separate width maxima are kept.
			if (layoutDirty) {

				layoutDirty = false;

				running = false;
				coarseStep = false;
				timesMode = false;
				state = 0;
				buttonPositions = new Hashtable();
				rowGap = 3;
				pressedKey = 0;
				layoutTop = -1;
				layoutHeight = -1;
				pendingOffset = 0;
				pointerEnabled = hasPointerEvents();
				buttons = new ButtonList();
				needsLayout = true;

				message = null;
				pendingAction = 0;

				keyLabels = new Hashtable();
				digitBuffer = new StringBuffer();
				maxLabelWidth = 0;

				// First pass: the step, Clear and Times labels. Their widest width is saved as
				// baseLabelWidth and later sizes the step buttons.
				loadKeyLabel(32752);
				loadKeyLabel(32753);
				loadKeyLabel(32754);
				loadKeyLabel(32755);
				loadKeyLabel(32766);
				loadKeyLabel(32756);
				baseLabelWidth = maxLabelWidth;

				if (pointerEnabled) {
					minusImage = TimerScreen.loadImage("/images/minus.png");
					minusSelectedImage = TimerScreen
							.loadImage("/images/minusSelected.png");
					plusImage = TimerScreen.loadImage("/images/plus.png");
					plusSelectedImage = TimerScreen
							.loadImage("/images/plusSelected.png");
					// touchBack is static, so the nine-patch image is loaded once for all
					// instances. If the image is missing, touchBack stays null and buttons are
					// drawn as plain rectangles.
					if (touchBack == null) {
						Image backImage = TimerScreen
								.loadImage("/images/touchBack.png");

						if (backImage != null)
							touchBack = new NinePatch(backImage, 7, 7);
					}
				}

				// Second pass: only the running-view labels, plus Start, are measured.
				// maxLabelWidth then sizes the control column and the Clear and Start row.
				maxLabelWidth = 0;

				loadKeyLabel(keyVolumeUp);
				loadKeyLabel(keyVolumeDown);
				loadKeyLabel(keyRestart);
				loadKeyLabel(keySkip);
				loadKeyLabel(' ');
				loadKeyLabel('S');
				loadKeyLabel(0x7fff);
			}

			int width = getWidth();
			int height = getHeight();
			canvasWidth = width;
			canvasHeight = height;
			// The margin is canvasHeight / 100, capped at 2. Example: 150 pixels high gives 1, and
			// 320 gives 2.
			int margin = Math.min(2, canvasHeight / 100);
			g.setColor(backgroundColor);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			// The background is cleared before these checks, so an inactive or blocked host still
			// shows a blank screen.
			if (!host.isActive()) {
				return;
			}

			if (host.isBlocked()) {
				return;
			}

			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();

			if (textRenderer == null) {
				textRenderer = new SegmentDisplay();
			}

			int yPos = margin;

			int clipX = g.getClipX();

			if (session != null) {
				synchronized (session) {

					// Applies any offset that handleKey queued before the time is read, so the
					// digits drawn already include it.
					if (pendingOffset != 0) {
						session.adjustDuration(pendingOffset);
						pendingOffset = 0;
					}

					// Partial repaint of the remaining time only
					if ((clipX > 0) && (clipX == hitRect[0])) {
						// A clip starting at hitRect[0] comes from handleKey's repaint of the time
						// area. Only the minutes:seconds digits are redrawn inside that box, and
						// the rest of the frame stays as it was. Because clipX must be positive,
						// an unset hitRect x of 0 never matches.
						int remaining = session.getRemainingSeconds();
						String timeText = new StringBuffer().append(remaining / 60)
								.append(":").append(pad2(remaining % 60))
								.toString();
						textRenderer.drawDigits(g, timeText, hitRect[1] + 2,
								hitRect[3] - 4, -1);

						return;
					}
				}
			}

			if (session != null) {
				synchronized (session) {

					// A suspended session always returns to state 0, which closes any open
					// controls.
					boolean suspended = session.isSuspended();
					if (suspended) {
						setState(0);
					}

					String elapsedText = "";
					int elapsed = session.getElapsed();
					if (elapsed >= 0) {
						elapsedText = new StringBuffer().append(elapsed / 60).append(":")
								.append(pad2(elapsed % 60)).toString();
					}

					boolean finished = session.isFinished();

					String takenText = "";
					if (finished) {
						int taken = session.getFinishedAt()
								- session.getStartTick();
						// A time taken outside 0 to 86400 seconds counts as unknown. It then
						// becomes 0, which the summary shows as Stopped.
						if ((taken < 0) || (taken > 86400)) {
							taken = 0;
						}
						takenText = "";
						if (taken > 0) {
							int minutes = taken / 60;
							int seconds = taken % 60;
							// Example: 125 seconds gives Time taken 2m 05s, and 45 seconds gives
							// Time taken 45s.
							takenText = new StringBuffer()
									.append("Time taken ")
									.append(minutes == 0 ? ""
											: new StringBuffer()
													.append(minutes)
													.append("m ").toString())
									.append(pad2(seconds)).append("s")
									.toString();
						}
					}

					int index = session.getIndex();
					int size = session.size();
					int remaining = session.getRemainingSeconds();
					int initial = session.initialPendingCount(false);
					int countdown = 0;

					// Before the first interval (index below 0), the countdown is the pending
					// count plus one. Inside an interval, it is the remaining seconds once they
					// drop to the initial pending count. A countdown above repeatsForCurrent is
					// dropped, and a live countdown replaces the description with the next label.
					if (index < 0) {
						countdown = session.getPendingCount() + 1;
					} else if (remaining <= initial) {
						countdown = remaining;
					}

					String description = session.getDescription();
					int repeats = session.repeatsForCurrent();

					if (countdown > repeats) {
						countdown = 0;
					} else if (countdown > 0) {
						description = session.getNextLabel();
					}

					int spent = session.getSpentSeconds();
					int total = spent + remaining;

					boolean showSpent = (options & 1) != 0;
					boolean showRemaining = (options & 2) != 0;
					boolean longFormat = (options & 4) != 0;

					// A paused session always shows only the remaining time, so the adjust view
					// edits a single number.
					if (session.isPaused()) {
						showSpent = false;
						showRemaining = true;
					}

					// Totals of 100 seconds or more cannot be shown as two bare digits, so
					// minutes:seconds is forced.
					if (total >= 100) {
						longFormat = true;
					}

					// Blank fields keep the width of an empty time: two spaces for seconds, five
					// for m:ss.
					String spentText = longFormat ? "     " : "  ";
					if (showSpent && (spent >= 0)) {
						spentText = formatTime(spent, longFormat);
					}

					String remainingText = longFormat ? "     " : "  ";
					if (showRemaining && (remaining >= 0)) {
						// Typed digits are shown only while the session is paused. Once it runs
						// again they are discarded.
						if ((digitBuffer.length() != 0) && (!session.isPaused())) {
							digitBuffer.setLength(0);
						}

						if (digitBuffer.length() != 0) {
							remainingText = formatDigits();
						} else {
							remainingText = formatTime(remaining, longFormat);
						}
					}

					String mainText = showSpent ? spentText : remainingText;

					// Pad the shorter of the two texts so both line up
					int diff = remainingText.length() - spentText.length();
					// Example: spent 5:00 and remaining 10:00 differ by one character, so spent
					// becomes a space followed by 5:00 and the two texts right-align.
					if (diff != 0) {

						String spaces = "";

						for (int k = 0; k < Math.abs(diff); k++) {
							spaces = new StringBuffer().append(" ").append(spaces)
									.toString();
						}

						if (diff > 0) {
							spentText = new StringBuffer().append(spaces)
									.append(spentText).toString();
						}

						if (diff < 0) {
							remainingText = new StringBuffer().append(spaces)
									.append(remainingText).toString();
						}
					}

					String pausedText = suspended ? "PAUSED" : "";

					// The bits are tested in order, so 0x8001 wins over the others. The two audio
					// level cases differ only in which key set them.
					String actionText = ((pendingAction & 0x8001) == 0x8001) ? "Back"
							: ((pendingAction & 0x8002) == 0x8002) ? "Skip"
									: ((pendingAction & 0x8004) == 0x8004) ? new StringBuffer()
											.append("Audio Level ")
											.append(host.getVolumeByte()).toString()
											: ((pendingAction & 0x8008) == 0x8008) ? new StringBuffer()
													.append("Audio Level ")
													.append(host.getVolumeByte())
													.toString()
													: "";

					// A message is shown only while all of 0x8080 is set, which showMessage does.
					String messageText = ((pendingAction & 0x8080) == 0x8080) ? message
							: null;
					long now = System.currentTimeMillis();

					// An expired action returns the view to state 0. While an action is still
					// live, host.repaintPending is set on every frame.
					if (messageExpiry != 0L) {
						if (messageExpiry - now <= 0L) {
							setState(0);
							pendingAction = 0;
							messageExpiry = 0L;
						} else {
							host.repaintPending = true;
						}
					}

					Font font = normalFont;
					g.setFont(font);
					int fontHeight = font.getHeight();

					int headerBottom = margin + fontHeight;
					g.setColor(0xFFDDDDFF);
					g.fillRect(0, 0, canvasWidth, headerBottom);
					g.setColor(0xFF000066);
					g.drawLine(0, headerBottom, canvasWidth, headerBottom);

					// A finished session with no message gets a summary: its name, the interval
					// count when there is more than one, and the time taken or Stopped.
					if ((messageText == null) && finished) {
						int count = session.size();
						if (takenText.length() == 0) {
							takenText = "Stopped";
						}

						messageText = new StringBuffer()
								.append(session.getName())
								.append("\n")
								.append(count == 1 ? ""
										: new StringBuffer().append("Intervals ")
												.append(count).append("\n")
												.toString()).append(takenText)
								.toString();
					}

					if (messageText != null) {
						int bg = backgroundColor;
						int fg = 0xFF000066;

						int secondsNow = (int) (now / 1000L);

						// Blink the completion message every other second
						if (finished && ((secondsNow % 2) == 0)) {
							// 0x66 has a zero alpha byte, so drawCenteredLines fills a dark box
							// behind white text. On odd seconds bg keeps its alpha byte, no box is
							// drawn, and the text stays dark.
							bg = 0x66;
							fg = backgroundColor;
						}

						Vector messageLines = wrapText(font, messageText, canvasWidth
								- ((margin << 1) + (padding << 1)));

						drawCenteredLines(g, font, canvasWidth / 2,
								canvasHeight / 2, bg, fg, messageLines);
					} else {
						int ringInner = -1;

						StringBuffer counterText = new StringBuffer(5);

						if (session.getMaxRepeats() != 1) {
							int cycles = session.getCycleCount();
							counterText.append(new StringBuffer().append("")
									.append(cycles).toString());
						}

						// The counter is the cycle count, then two spaces, then the padded
						// interval position. Example: index 2 of 12 gives 3 /12, and index 9 of 12
						// gives 10/12. A single interval shows the total time instead, unless the
						// remaining time is already on screen.
						if (size < 2) {
							if ((remaining != 0) && (!showRemaining) && (total > 0)) {
								counterText.append(formatTime(total, longFormat));
							}
						} else {
							if (counterText.length() > 0) {
								counterText.append("  ");
							}

							counterText.append(index + 1);
							if (index + 1 < 10) {
								counterText.append(" ");
							}
							counterText.append("/");
							if (size < 10) {
								counterText.append(" ");
							}
							counterText.append(size);
						}

						// Precedence: PAUSED, then Starting before the first interval, then Ready
						// while paused, then Completed. The counter is used only when all of these
						// are empty.
						String status = pausedText.length() > 0 ? pausedText
								: (index < 0) ? "Starting" : session.isPaused() ? "Ready"
										: finished ? "Completed" : "";

						String leftText = status.length() > 0 ? status
								: counterText.toString();
						String rightText = actionText.length() > 0 ? actionText : elapsedText;

						// Progress is drawn only with a positive total and non-negative times: as
						// a header bar in long format, otherwise as a ring.
						if ((total > 0) && (spent >= 0) && (remaining >= 0)) {

							if (longFormat) {
								if ((actionText.length() <= 0) && (remaining != 0)) {
									// Progress bar in the header
									int minWidth = measureWidth(font, "99999");
									int left = Math.max(minWidth,
											measureWidth(font, leftText)) + 5;
									int right = Math.max(minWidth,
											measureWidth(font, rightText)) + 5;
									int barX = left;
									int barWidth = canvasWidth - left - right;
									int barY = yPos + 2;
									int barHeight = fontHeight - 4;

									g.setColor(backgroundColor);
									g.fillRect(barX, barY, barWidth, barHeight);
									g.setColor(0xFF000066);
									g.drawRect(barX, barY, barWidth, barHeight);

									barX += 3;
									barY += 3;
									barWidth -= 5;
									barHeight -= 5;

									// The bar spans the header between the left and right texts,
									// each of which reserves at least the width of 99999 plus 5.
									// Example: spent 30 of a total of 120 with an inner width of
									// 100 fills 25 pixels.
									int progress = (spent * barWidth) / total;
									g.setColor(0x3333FF);
									g.fillRect(barX, barY, progress, barHeight);
								}
							} else {
								// Progress ring around the time display
								int cx = canvasWidth / 2;
								int cy = canvasHeight / 2;
								int diameter = Math.min(canvasWidth, canvasHeight) * 95 / 100;
								// Angles are degrees clockwise from the top: each arc starts at 90
								// minus its start angle and sweeps negative. Example: total 60,
								// spent 15, repeats 5 and initial above 0 give spentAngle 90,
								// stepAngle 6 and warnAngle 330. With a gap of 2, the done arc is
								// 88, the current second 4, the rest 232 and the warning tail 28.
								int spentAngle = (spent * 360) / total;
								int stepAngle = 360 / total;
								int warnAngle = 361;

								// With no initial countdown, warnAngle stays at 361. The tail arc
								// then comes out negative and is not drawn.
								if (initial > 0) {
									warnAngle = ((total - repeats) * 360) / total;
								}

								int radius = diameter / 2;
								int gap = 2;

								int currentEnd = spentAngle + stepAngle;
								// Steps under 3 degrees, which means totals of 121 seconds or
								// more, shrink the gap to 1 so that the slivers stay visible.
								if (stepAngle < 3) {
									gap = 1;
								}

								int doneArc = spentAngle - gap;
								int restArc = warnAngle - currentEnd - gap;
								int tailArc = 360 - warnAngle - gap;
								int currentArc = stepAngle - gap;
								int currentColor = 0x9999FF;
								int overArc = 0;
								int tailStart = warnAngle;

								// Once the current second passes warnAngle, the done arc stops
								// there. The overrun from warnAngle to spentAngle is drawn red,
								// and the current segment turns pink.
								if (currentEnd > warnAngle) {
									doneArc = warnAngle - gap;
									overArc = spentAngle - warnAngle - gap;
									tailStart = currentEnd;
									tailArc = 360 - currentEnd - gap;
									currentColor = 0xFF9999;
								}

								int outer = radius + 2;
								g.setColor(backgroundColor);
								g.fillArc(cx - outer, cy - outer, outer << 1,
										outer << 1, 0, 360);
								if (doneArc > 0) {
									g.setColor(0x3333FF);
									g.fillArc(cx - radius, cy - radius, diameter,
											diameter, 90, -doneArc);
								}
								if (restArc > 0) {
									g.setColor(0xDDDDFF);
									g.fillArc(cx - radius, cy - radius, diameter,
											diameter, 90 - currentEnd, -restArc);
								}
								if (overArc > 0) {
									g.setColor(0xFF3333);
									g.fillArc(cx - radius, cy - radius, diameter,
											diameter, 90 - warnAngle, -overArc);
								}
								if (tailArc > 0) {
									g.setColor(0xFFDDDD);
									g.fillArc(cx - radius, cy - radius, diameter,
											diameter, 90 - tailStart, -tailArc);
								}
								if (currentArc > 0) {
									g.setColor(currentColor);
									g.fillArc(cx - radius, cy - radius, diameter,
											diameter, 90 - spentAngle, -currentArc);
								}

								// Filling the centre with the background turns the pie into a ring
								// 10 pixels wide. ringInner then tells the text code below to fit
								// inside that ring.
								g.setColor(backgroundColor);
								int inner = radius - 10;

								g.fillArc(cx - inner, cy - inner, inner << 1,
										inner << 1, 0, 360);
								ringInner = inner;
							}
						}

						g.setColor(0xFF000066);
						drawText(g, leftText, margin, yPos, 0xFF000066);
						int rightWidth = measureWidth(font, rightText);
						drawText(g, rightText, canvasWidth - margin - rightWidth, yPos,
								0xFF000066);

						int afterHeader = yPos + fontHeight;

						if (longFormat) {
							afterHeader += 2;
						}

						int cursor = afterHeader + margin;
						int contentTop = cursor;
						boolean paused = session.isPaused();

						// needsLayout empties the button list and calls touchBack.clear. The
						// branches below then rebuild buttons only while the list is empty.
						if (needsLayout) {
							buttons.setSize(0);
							if (touchBack != null) {
								touchBack.clear();
							}
							needsLayout = false;
						}

						// Three views: running and not paused shows the control column; running
						// with timesMode shows the full quick-time grid; anything else shows the
						// time display, with adjust controls when paused on a touch screen.
						if (running && !paused) {
							if (buttons.isEmpty()) {
								// layoutButtons runs again only when the header bottom or the
								// canvas height has changed since the last layout.
								if ((cursor != layoutTop) || (canvasHeight != layoutHeight)) {
									layoutTop = cursor;
									layoutHeight = canvasHeight;
									layoutButtons(g, cursor);
								}

								Enumeration enumeration = buttonPositions.keys();
								while (enumeration.hasMoreElements()) {
									Integer key = (Integer) enumeration.nextElement();
									int code = key.intValue();
									// While the session is suspended, only Pause and Stop are
									// offered.
									if (session.isSuspended() && (code != ' ') && (code != 'S')) {
										continue;
									}

									IntPair position = (IntPair) buttonPositions.get(key);
									int bx = position.first;
									int by = position.second;
									// A code with no stored label, for example one whose key name
									// could not be read, gets no button.
									String label = (String) keyLabels.get(new Integer(code));
									if (label != null) {
										Button button = new Button(label, code, bx, by,
												buttonColumnWidth, buttonRowHeight);
										buttons.addButton(button);
									}
								}
							}

							drawButtons(g, pickLabelFont());
						} else if (running && timesMode) {

							SettingsStore settings = session.getSettings();
							Font gridFont = normalFont;
							if (buttons.isEmpty()) {
								drawSplitGrid(g, new int[] { 2, contentTop,
										canvasWidth - 4, canvasHeight - contentTop - 2 },
										gridFont, settings);
							}

							drawButtons(g, gridFont);
						} else {

							Font descFont = normalFont;

							if (description.length() > 40) {
								descFont = smallFont;
							}

							if (countdown > 0) {
								descFont = smallFont;
							}

							Vector descLines = null;
							int halfDescHeight = 0;
							int descHeight = 0;

							if (description.length() > 0) {
								descLines = wrapText(descFont, description, canvasWidth
										- (margin << 1));
								halfDescHeight = descLines.size() * fontHeight / 2;
								descHeight = Math.max(fontHeight + 2, halfDescHeight << 1);
							}

							int highlight = -1;

							// While running and paused with no typed digits, SegmentDisplay gets 1
							// when coarseStep is set and 2 otherwise. It gets -1 in every other
							// case.
							if (running && paused && (digitBuffer.length() == 0)) {
								highlight = coarseStep ? 1 : 2;
							}

							textRenderer.setHighlight(highlight);

							g.setColor(0xFF000066);

							// The height left for the time, after the header, the description
							// block and two margins.
							int available = canvasHeight - cursor - descHeight - (margin << 1);

							if (countdown > 0) {
								String readyText = "Get Ready";
								Font readyFont = normalFont;

								Vector readyLines = wrapText(readyFont, readyText, canvasWidth
										- ((margin << 1) + (padding << 1)));
								int half = readyLines.size() * fontHeight / 2;
								int middle = cursor + half;
								drawCenteredLines(g, readyFont, canvasWidth / 2,
										middle, focusColor, 0xFF000066, readyLines);

								int numberTop = middle + half;
								int numberHeight = available - (half << 1);
								String countdownText = new StringBuffer().append("")
										.append(countdown).toString();
								int drawHeight = numberHeight;
								int bottom = numberTop + numberHeight;

								// Keep the number inside the ring
								if (ringInner != -1) {
									// Example: ringInner 100 gives a fit of 150, so a taller
									// number area is cut to 150 pixels and centred in its old
									// space.
									int fit = (ringInner * 3 / 4) << 1;
									if (fit < drawHeight) {
										numberTop += (drawHeight - fit) / 2;
										drawHeight = fit;
									}
								}

								textRenderer.drawText(g, countdownText, canvasWidth / 2,
										numberTop, canvasWidth, drawHeight, backgroundColor);

								cursor = bottom;
							} else if (index >= 0) {

								// half is the height of each of two stacked time lines, with one
								// pixel between them.
								int half = available / 2 - 1;

								int length = spentText.length();
								// A time longer than two characters has minutes. A background box
								// is cleared behind the digit area at the offset layoutDigits
								// returns, symmetric about the centre.
								if (length > 2) {
									cursor += 2;
									int offset = textRenderer.layoutDigits(canvasWidth / 2,
											canvasWidth, half, length);
									int boxX = canvasWidth / 2 + offset - 3;
									int boxWidth = canvasWidth - (boxX << 1);
									int boxY = cursor - 3;
									int boxHeight = available + 5;

									g.setColor(backgroundColor);
									g.fillRect(boxX + 1, boxY + 1, boxWidth - 1,
											boxHeight - 1);
								}

								Font buttonFont = smallFont;

								// Buttons are at least minButtonSize high (54), or the small
								// font's height if that is taller.
								int buttonHeight = Math.max(minButtonSize,
										buttonFont.getHeight());

								int[] extent;
								int centerY;

								if (ringInner == -1) {
									if (showSpent && showRemaining) {
										extent = textRenderer.drawText(g, spentText,
												canvasWidth / 2, cursor, canvasWidth,
												half, -1);
										int secondTop = cursor + (half + 1);
										textRenderer.drawText(g, remainingText,
												canvasWidth / 2, secondTop, canvasWidth,
												half, -1);

										centerY = secondTop + half / 2;
										cursor = secondTop + (half + 1);
									} else {

										int textTop = cursor;
										int textHeight = available;
										int textWidth = canvasWidth;
										// Leave room for the touch buttons below the time
										if (session.isPaused() && pointerEnabled) {
											int rowHeight = buttonHeight + 6;
											int[] minHeights = { buttonHeight,
													SegmentDisplay.getFontHeight(1) };
											// Tries to leave rows of step buttons around the text.
											// The first pass tries 5, 4 or 3 rows and needs a text
											// height of one button; the second tries 5 down to 1
											// row (never 2) and needs only the segment font's
											// height. rows/2 rows go above the text. The first fit
											// ends both loops. Example: rowHeight 60 and 3 rows
											// reserve 132 pixels and start the text 66 below
											// cursor.
											for (int pass = 0; pass < 2; pass++) {
												for (int rows = 5; rows > 0; rows--) {
													if ((rows == 2)
															|| ((rows == 1) && (pass == 0)))
														continue;
													int reserved = rowHeight * (rows - 1) + 12;
													textTop = cursor + rows / 2 * rowHeight + 6;
													textHeight = available - reserved;

													if (textHeight >= minHeights[pass]) {
														pass = minHeights.length;
														break;
													}
												}
											}
										}

										int cx = canvasWidth / 2;
										extent = textRenderer.drawText(g, mainText, cx,
												textTop, textWidth, textHeight, -1);

										centerY = textTop + textHeight / 2;
										cursor += available;
										int cy = textHeight / 2 + textTop;

										// hitRect is the text box grown by 2 pixels on each side.
										// Its width and height are twice the negated extent plus
										// 4, so extent[0] and extent[1] serve as the left and top
										// offsets from cx and cy.
										hitRect[0] = cx + extent[0] - 2;
										hitRect[1] = cy + extent[1] - 2;
										hitRect[2] = (-extent[0] << 1) + 4;
										hitRect[3] = (-extent[1] << 1) + 4;
									}
								} else {

									String[] lines;

									if (showSpent && showRemaining) {
										lines = (new String[] { spentText, remainingText });
									} else {
										lines = (new String[] { mainText });
									}

									// Inside the ring, the lines are centred on the canvas and
									// sized to ringInner.
									extent = textRenderer.drawLines(g, lines,
											canvasWidth / 2, canvasHeight / 2,
											ringInner, -1);

									centerY = canvasHeight / 2;
									cursor += available;
								}

								// Paused on a touch screen: step buttons, Clear and Start, and a
								// quick-time grid are placed in the space left around the text,
								// once per layout.
								if (paused && pointerEnabled) {
									if (buttons.isEmpty()) {
										int spaceAbove = centerY + extent[1] - contentTop;
										int spaceBelow = canvasHeight - centerY + extent[1];
										int sideSpace = canvasWidth / 2 + extent[0];
										boolean besideText = false;
										int stepX = 0;
										int gap = 6;
										int stepWidth = Math.max(minButtonSize,
												baseLabelWidth);
										int room = 0;

										// Buttons go beside the text when the side space exceeds a
										// button plus 12 pixels. Otherwise they go above and below
										// it: the gap shrinks from 6 to 2, and then the button
										// height shrinks to fit the space above.
										if (pointerEnabled) {
											if (sideSpace - (stepWidth + 12) > 0) {
												besideText = true;
											} else if ((room = spaceAbove - 6 - buttonHeight) <= 0) {
												gap = 2;
												if ((room = spaceAbove - 2 - buttonHeight) <= 0) {
													room = 0;
													buttonHeight = spaceAbove - 2;
												}
											}
										}

										boolean showCoarse;
										boolean showFine;
										if (pointerEnabled) {
											showCoarse = true;
											showFine = true;
										} else {
											if (length <= 2) {
												coarseStep = false;
											}
											showCoarse = coarseStep;
											showFine = !showCoarse;
										}

										int rowStep = buttonHeight + gap;
										int plusY;
										int minusY;
										int fineX;
										if (besideText) {
											plusY = centerY - rowStep;
											minusY = centerY + gap;
											fineX = canvasWidth - sideSpace + gap;
											if (rowStep > -extent[1]) {
												spaceAbove = centerY - rowStep - contentTop;
												spaceBelow = canvasHeight - centerY - rowStep;
											}
										} else {
											gap = Math.min(10, room);
											plusY = centerY + extent[1] - rowStep;
											minusY = centerY - extent[1] + gap;
											fineX = (canvasWidth - stepWidth) >> 1;
											spaceAbove -= rowStep;
											spaceBelow -= rowStep;
										}

										// Coarse 60-second buttons appear only when the time shows
										// minutes. When they are not beside the text, stepX
										// centres them in the left space and the fine buttons
										// mirror them on the right.
										if (length > 2) {
											if (besideText) {
												stepX = sideSpace - gap - stepWidth;
											} else {
												stepX = sideSpace + (canvasWidth / 2 - sideSpace) / 2
														- stepWidth / 2;
												fineX = canvasWidth - stepX - stepWidth;
											}

											sideSpace = Math.min(sideSpace, stepX - 6);

											if (showCoarse) {
												String coarsePlusLabel = (String) keyLabels
														.get(new Integer(32752));
												buttons.addButton(new Button(coarsePlusLabel, 32752,
														stepX + translateX, plusY + translateY,
														stepWidth, buttonHeight));

												String coarseMinusLabel = (String) keyLabels
														.get(new Integer(32753));
												buttons.addButton(new Button(coarseMinusLabel, 32753,
														stepX + translateX, minusY + translateY,
														stepWidth, buttonHeight));
											}
										} else {
											coarseStep = false;
										}

										if (showFine) {
											String finePlusLabel = (String) keyLabels
													.get(new Integer(32754));
											buttons.addButton(new Button(finePlusLabel, 32754,
													fineX + translateX, plusY + translateY,
													stepWidth, buttonHeight));

											String fineMinusLabel = (String) keyLabels
													.get(new Integer(32755));
											buttons.addButton(new Button(fineMinusLabel, 32755,
													fineX + translateX, minusY + translateY,
													stepWidth, buttonHeight));
										}

										int below = spaceBelow;
										// A Clear and Start row, centred on the width's quarter
										// points, needs more than a button plus 12 pixels below
										// the text. It is skipped when no time remains.
										if (spaceBelow > buttonHeight + 12) {
											stepWidth = Math.max(minButtonSize,
													maxLabelWidth);
											int leftX = (canvasWidth / 4) - (stepWidth / 2);
											int rightX = (canvasWidth * 3 / 4) - (stepWidth / 2);
											int rowY = cursor - (below + buttonHeight) / 2;

											if (remaining != 0) {
												String clearLabel = (String) keyLabels
														.get(new Integer(32766));
												buttons.addButton(new Button(clearLabel, 32766,
														leftX + translateX, rowY + translateY,
														stepWidth, buttonHeight));

												String startLabel = (String) keyLabels
														.get(new Integer(32767));
												buttons.addButton(new Button(startLabel, 32767,
														rightX + translateX, rowY + translateY,
														stepWidth, buttonHeight));
											}
										}

										SettingsStore settings = session.getSettings();
										Font gridFont = buttonFont;

										// The grid goes above the text if there is room, else
										// beside it. Otherwise a single Times-sized box is used
										// when it clears the step buttons. An empty rect means no
										// grid is drawn.
										int[] gridRect = new int[0];
										if (spaceAbove > buttonHeight + 12) {
											gridRect = (new int[] { 2, contentTop,
													canvasWidth - 4, spaceAbove });
										} else if (sideSpace > stepWidth + 12) {
											gridRect = (new int[] { 2, contentTop,
													sideSpace, cursor - contentTop });
										} else {
											gridFont = smallFont;
											int gridWidth = Math.max(35, measureWidth(smallFont,
													"Times"));
											int gridHeight = Math.max(35, smallFont.getHeight());
											int boxWidth = gridWidth + 6;
											int boxHeight = gridHeight + 6;
											if ((boxWidth < stepX) || (boxHeight < plusY)) {
												gridRect = (new int[] { 2, contentTop,
														boxWidth, boxHeight });
											}
										}
										if (gridRect.length > 0) {
											drawSplitGrid(g, gridRect, gridFont, settings);
										}
									}
									drawButtons(g, buttonFont);
								}
							}

							// The description is centred below whatever the time view used.
							int descTop = cursor + margin;

							if (descLines != null) {
								drawCenteredLines(g, descFont, canvasWidth / 2,
										descTop + halfDescHeight, focusColor, 0xFF000066,
										descLines);
							}
						}
					}
				}
			}

			// Paint time counts only full frames, because the partial and early-return paths
			// return before this point.
			int paintMillis = (int) (System.currentTimeMillis() - start);
			if ((paintMillis > maxPaintMillis) && (paintMillis <= 1000)) {
				maxPaintMillis = paintMillis;
			}

		} catch (Exception exception) {
		} catch (Error error) {
		}
	}

	/**
	 * Lays out quick-time buttons in the smallest grid within bounds that holds them all, or in
	 * the whole grid when they do not fit. Each button's code is 32768 plus its seconds, which
	 * handleKey turns back into a duration.
	 */
	private void drawSplitGrid(Graphics g, int bounds[], Font font,
			SettingsStore settings) {

		// Only the longest quick time matters here: it sets the width that every button in the
		// grid shares.
		Vector times = settings.getQuickTimes();

		int x = bounds[0];
		int y = bounds[1];
		int width = bounds[2];
		int height = bounds[3];

		int buttonHeight = Math.max(minButtonSize, font.getHeight());

		int longestTime = 0;

		for (int i = 0; i < times.size(); i++) {
			int seconds = ((Integer) times.elementAt(i)).intValue();
			if (seconds > longestTime)
				longestTime = seconds;
		}

		// The pattern is a colon followed by nines, sized for the longest time's minutes plus its
		// seconds. Example: a longest time of 600 seconds is 10 minutes, two digits, so the
		// pattern is :9999 and each button is that width plus 14.
		int timeDigits = Math.max(4, (Integer.toString(longestTime / 60))
				.length() + 3);

		StringBuffer pattern = new StringBuffer();

		for (int i = 0; i < timeDigits; i++)
			pattern.append((i == 0) ? ':' : '9');

		int buttonWidth = measureWidth(font, pattern.toString());
		buttonWidth = Math.max(minButtonSize, buttonWidth + 14);

		// Example: a 200 by 130 area with 54 by 54 buttons and 6-pixel gaps gives 2 rows and 3
		// columns.
		int rows = height / (buttonHeight + 6);
		int cols = width / (buttonWidth + 6);
		int maxSize = rows * cols;
		int count = times.size();
		int usedCols = cols;
		int usedRows = rows;

		if (maxSize > 0) {

			// Use the smallest grid that still holds every time
			if (maxSize > count) {

				// Picks the smallest rows × cols product not below count, with fewer rows first.
				// Example: a 3×4 area with 5 times gives 2×3, and all 5 times are shown.
				int best = maxSize;

				for (int i = 1; i <= rows; i++) {
					for (int j = 1; j <= cols; j++) {
						int cells = i * j;

						if ((cells >= count) && (cells < best)) {
							usedRows = i;
							usedCols = j;
							best = cells;
						}
					}
				}

				maxSize = count;
			}

			boolean reservedSlot = false;

			// Outside the full Times view, when not every time fits, the last cell becomes a link
			// to that view with code 32756. It is labelled Times when it is the only cell and ...
			// otherwise.
			if (!timesMode && count > maxSize) {
				reservedSlot = true;
			}

			if (reservedSlot) {
				maxSize--;
			}

			Vector recent = settings.getRecentTimes(maxSize);

			int[] xColumn = new int[usedCols];
			int xAdvance = width / usedCols;
			// Each column is xAdvance wide with the button centred in it, and the leftover pixels
			// are split on both sides. Example: width 200, 3 columns and a 54-pixel button give
			// xAdvance 66 and the first button at x + 7.
			int currentX = x + (xAdvance - buttonWidth + width % usedCols) / 2;

			for (int i = 0; i < usedCols; i++) {
				xColumn[i] = currentX;
				currentX += xAdvance;
			}

			int[] yRow = new int[usedRows];
			int yAdvance = height / usedRows;
			int currentY = y + (yAdvance - buttonHeight + height % usedRows) / 2;

			for (int i = 0; i < usedRows; i++) {
				yRow[i] = currentY;
				currentY += yAdvance;
			}

			int tx = g.getTranslateX();
			int ty = g.getTranslateY();

			int timeIndex = 0;

			for (int i = 0; (i < usedRows) && (timeIndex < count); i++) {
				for (int j = 0; j < usedCols; j++) {

					// A cell with no positive recent time keeps code 32768 and an empty label. A
					// missing entry throws, the exception is caught, and the cell still gets an
					// empty button.
					int code = 32768;

					String label = "";

					if (reservedSlot && (timeIndex == maxSize)) {
						if (timeIndex == 0) {
							label = "Times";
							buttonWidth = Math.max(minButtonSize,
									measureWidth(font, label));
						} else {
							label = "...";
						}
						code = 32756;
					} else {

						try {
							int time = ((Integer) recent.elementAt(timeIndex++))
									.intValue();
							if (time > 0) {
								// The code is 32768 plus the seconds, and handleKey subtracts
								// 32768 to get the duration back. Example: 90 seconds gives code
								// 32858 labelled 1:30.
								code = time + 32768;
								label = formatSeconds(time);
							}
						} catch (Exception exception) {
						}

					}

					// Button positions include the graphics translation; drawButton subtracts it
					// again before drawing.
					Button button = new Button(label, code, xColumn[j] + tx,
							yRow[i] + ty, buttonWidth, buttonHeight);
					buttons.addButton(button);
				}
			}
		}
	}

	/**
	 * Example: 75 with minutes gives 1:15, and without minutes gives 75.
	 */
	private static String formatTime(int seconds, boolean showMinutes) {

		String s;

		if (showMinutes) {
			s = new StringBuffer().append(seconds / 60).append(":")
					.append(pad2(seconds % 60)).toString();
		} else {
			s = pad2(seconds);
		}

		return s;
	}

	/**
	 * Left-pads to three digits and puts a colon before the last two. Example: 5 gives 0:05, 130
	 * gives 1:30, and 12345 gives 123:45.
	 */
	private String formatDigits() {

		String s = digitBuffer.toString();

		while (s.length() < 3) {
			s = new StringBuffer().append("0").append(s).toString();
		}

		int i = s.length() - 2;

		return new StringBuffer().append(s.substring(0, i)).append(":")
				.append(s.substring(i)).toString();
	}

	/**
	 * Splits on newlines and wraps each piece to the given width. The added newline makes the last
	 * piece end like the others. An empty piece adds no lines, because wrapLine returns none for
	 * it.
	 */
	private Vector wrapText(Font font, String text, int width) {

		Vector lines = new Vector();

		String padded = new StringBuffer().append(text).append("\n").toString();

		int start = 0;

		int end = 0;
		while ((end = padded.indexOf('\n', start)) != -1) {
			String line = padded.substring(start, end);

			Vector wrapped = wrapLine(font, width, line);

			for (int n = 0; n < wrapped.size(); n++) {
				lines.addElement(wrapped.elementAt(n));
			}

			start = end + 1;
		}

		return lines;
	}

	/**
	 * Centres the block of lines on x and y, with each line centred on its own width. The filled
	 * box behind them is drawn only when bg has a zero alpha byte, differs from fg, and there is
	 * at least one line.
	 */
	private void drawCenteredLines(Graphics g, Font font, int x, int y,
			int bg, int fg, Vector lines) {

		int count = lines.size();
		int positions[][] = new int[count][2];
		int maxWidth = 0;
		int minx = Integer.MAX_VALUE;

		int lineHeight = font.getHeight();

		for (int n = 0; n < count; n++) {
			String line = (String) lines.elementAt(n);

			int width = font.stringWidth(line);

			if (width > maxWidth) {
				maxWidth = width;
			}

			int left = x - (width + 1) / 2;
			if (left < minx)
				minx = left;
			positions[n][0] = left;

			// The block top is the same for every line: half the block height above y.
			int top = y - (lineHeight * count + 1) / 2;
			positions[n][1] = top + lineHeight * n;
		}

		boolean alpha = (bg & 0xFF000000) != 0;

		// Opaque background box behind the text
		if ((!alpha) && (fg != bg) && (count > 0)) {
			int boxWidth = maxWidth + (padding << 1) - 1;
			int boxHeight = lineHeight * count + (padding << 1) - 1;
			int boxX = minx - padding;
			int boxY = positions[0][1] - padding;
			g.setColor(bg);
			g.fillRect(boxX, boxY, boxWidth + 1, boxHeight + 1);
		}

		g.setFont(font);

		for (int n = 0; n < count; n++) {
			drawText(g, (String) lines.elementAt(n), positions[n][0],
					positions[n][1], fg);
		}

	}

	/**
	 * Empty text is skipped, so blank header fields change no colour or pixels.
	 */
	private static void drawText(Graphics g, String text, int x, int y, int color) {

		if (text.length() == 0) {
			return;
		}

		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Greedy wrap: the line grows one character at a time. When it gets wider than width, it
	 * breaks after the last space, or before the current character if the line has no space. A
	 * break at a space keeps that space at the end of the line, and the next line skips its
	 * leading spaces.
	 */
	private static Vector wrapLine(Font font, int width, String text) {
		Vector lines = new Vector();

		int length = text.length();
		int start = 0;
		int lastSpace = -1;
		int end = 0;
		while (end < length) {
			if (text.charAt(end++) == ' ') {
				// Skip leading spaces of a line
				if (end == start + 1) {
					start++;
					continue;
				}
				lastSpace = end - 1;
			}

			if (font.substringWidth(text, start, end - start) > width) {

				if (lastSpace == -1) {
					end--;
				} else {
					end = lastSpace + 1;
				}

				lines.addElement(text.substring(start, end));
				start = end;
				lastSpace = -1;
			}
		}

		if (end - start > 0) {
			lines.addElement(text.substring(start, end));
		}

		return lines;
	}

	/**
	 * Same minutes:seconds form as formatTime with minutes on. It is used for the quick-time
	 * labels.
	 */
	public static String formatSeconds(int seconds) {

		return new StringBuffer().append(seconds / 60).append(":")
				.append(pad2(seconds % 60)).toString();
	}

	/**
	 * Computes one centred column of control positions starting at y and stores them in
	 * buttonPositions. paint turns these positions into labelled Buttons.
	 */
	private void layoutButtons(Graphics g, int y) {

		boolean showTrack = (options & 8) != 0;

		boolean touch = pointerEnabled;
		int translateX = g.getTranslateX();
		int translateY = g.getTranslateY();
		int top = translateY + y;
		int width = canvasWidth;
		int rowHeight = 0;

		// Drop the track buttons when the rows would get too small
		for (int pass = 0; pass < 2; pass++) {

			// The divisor counts three base rows, plus a Stop row for touch, plus two track rows.
			// Example: 320 pixels high, top 40, touch and track give 280 / 7 = 40, so buttons of
			// 30 after a 10-pixel gap. That is under 54, so the second pass uses 280 / 5 = 56 and
			// 46-pixel buttons.
			rowHeight = (canvasHeight - top)
					/ (3 + (touch ? 1 : 0) + (showTrack ? 2 : 0) + 1);
			rowGap = Math.min(width, rowHeight);
			rowGap = Math.min(10, rowGap);
			rowGap = Math.max(2, rowGap);
			buttonColumnWidth = width - rowGap;
			buttonColumnWidth = Math.min(maxLabelWidth, canvasWidth - rowGap);
			// buttonRowHeight becomes each button's height, and rowGap is the space between rows,
			// clamped to 2..10.
			buttonRowHeight = rowHeight - rowGap;

			// If the buttons come out shorter than minButtonSize, the track buttons are dropped
			// and the layout recomputed once. The second result is kept either way.
			if (buttonRowHeight >= minButtonSize) {
				break;
			}
			showTrack = false;
		}

		// Positions include the graphics translation, as every Button position does. The first row
		// centre sits half a row and half a gap below top.
		int left = (canvasWidth - buttonColumnWidth) / 2 + translateX;
		int firstY = (rowHeight + rowGap) / 2 + top;
		int row = 0;

		// row counts the rows placed so far, so Pause follows directly after the track rows, or
		// after the volume rows when the track rows are absent.
		Integer keyVolUpItem = new Integer(keyVolumeUp);
		row++;
		putButton(keyVolUpItem, new IntPair(this, left + 0, firstY + rowHeight * 0));

		Integer keyVolDnItem = new Integer(keyVolumeDown);
		row++;
		putButton(keyVolDnItem, new IntPair(this, left + 0, firstY + rowHeight * 1));

		if (showTrack) {
			Integer restartItem = new Integer(keyRestart);
			row++;
			putButton(restartItem, new IntPair(this, left + 0, firstY + rowHeight * 2));

			Integer skipItem = new Integer(keySkip);
			row++;
			putButton(skipItem, new IntPair(this, left + 0, firstY + rowHeight * 3));
		}

		// Pause takes the next row. Stop, on touch screens only, takes the row after it.
		putButton(new Integer(' '), new IntPair(this, left + 0, firstY + rowHeight
				* row++));

		if (touch) {
			putButton(new Integer('S'), new IntPair(this, left + 0, firstY
					+ rowHeight * row));
		}
	}

	private void putButton(Integer item, IntPair pair) {
		buttonPositions.put(item, pair);
	}

	/**
	 * State 0 closes the controls and clears any pending action and message. Any other state sets
	 * running. State 1 also opens a timed 0x8010 action: 30 seconds when entered from a closed
	 * state, 2 seconds when already running. Any change of state sets needsLayout so the buttons
	 * are rebuilt.
	 */
	protected final void setState(int newState) {

		// Before the first paint there is no button list yet, so one is created here and marked
		// for layout.
		if (buttons == null) {
			buttons = new ButtonList();
			needsLayout = true;
		}
		if (state != newState) {
			needsLayout = true;
		}

		if (newState != 0) {
			if (newState == 1) {
				showAction(0x8010, !running ? 30 : 2);
			}
			running = true;
		} else {
			timesMode = false;
			running = false;
			pendingAction = 0;
			messageExpiry = 0L;
			message = null;
		}
		state = newState;
	}

	/**
	 * State 2 opens the running view with no timed action. Any leftover action or expiry is
	 * dropped, so the adjust controls stay open until another key closes them.
	 */
	public final void resumeSession() {
		setState(2);
		pendingAction = 0;
		messageExpiry = 0L;
	}

	/**
	 * Only codes with bit 0x8000 start an expiry. showAction(0, 2) just clears pendingAction.
	 */
	private void showAction(int type, int seconds) {
		pendingAction = type;
		if ((pendingAction & 0x8000) != 0) {
			messageExpiry = (System.currentTimeMillis() + (seconds * 1000));
		}
	}

	/**
	 * Stores the label for a code in keyLabels and grows maxLabelWidth. Codes with no label are
	 * ignored.
	 */
	private void loadKeyLabel(int keyCode) {
		String label = null;
		if (keyCode == keyVolumeUp) {
			label = "Volume +";
		} else if (keyCode == keyVolumeDown) {
			label = "Volume -";
		} else if (keyCode == keyRestart) {
			label = "Restart";
		} else if (keyCode == keySkip) {
			label = "Skip";
		} else if (keyCode == ' ') {
			label = "Pause";
		} else if (keyCode == 'S') {
			label = "Stop";
		} else if (keyCode == 32767) {
			label = "Start";

		} else if (keyCode == 32752) {
			label = "+";
		} else if (keyCode == 32753) {
			label = "-";
		} else if (keyCode == 32754) {
			label = "+";
		} else if (keyCode == 32755) {
			label = "-";
		} else if (keyCode == 32766) {
			label = "Clear";
		} else if (keyCode == 32756) {
			label = "Times";
		}

		// Without a touch screen, prefix the label with the key to press
		if ((label != null) && (!pointerEnabled)) {
			String keyName = null;
			// Step codes borrow the names of the volume keys, because handleKey treats those keys
			// as + and - while the session is paused. A key bound to a game action is named by
			// that action's key code.
			int code = keyCode;
			if ((keyCode == 32752) || (keyCode == 32754)) {
				code = keyVolumeUp;
			} else if ((keyCode == 32753) || (keyCode == 32755)) {
				code = keyVolumeDown;
			}
			try {
				try {
					int action = getGameAction(code);
					if (action != 0) {
						code = getKeyCode(action);
					}
				} catch (IllegalArgumentException e) {
				}
				keyName = getKeyName(code);
			} catch (Exception e) {
			}

			// No key name means no label, and so no button for that code.
			if (keyName == null) {
				label = null;
			} else {
				if (keyName.equals(" ")) {
					keyName = "Space";
				}
				label = new StringBuffer().append("[").append(keyName)
						.append("] ").append(label).toString();
			}
		}

		if (label != null) {
			keyLabels.put(new Integer(keyCode), label);

			int k = measureWidth(normalFont, label);
			// Example: a 60-pixel label on a touch screen makes maxLabelWidth 74.
			if (k > maxLabelWidth) {
				maxLabelWidth = k;
				maxLabelWidth += (pointerEnabled ? 14 : 2);
			}
		}
	}

	/**
	 * Picks the normal font only when it fits the shortest button's height and the widest label
	 * fits the narrowest button minus 4 pixels. Otherwise the small font is used.
	 */
	private Font pickLabelFont() {

		Font font = null;

		int minWidth = canvasWidth;
		int minHeight = canvasHeight;

		for (int i = 0; i < buttons.size(); i++) {

			Button button = buttons.buttonAt(i);

			int buttonWidth = button.getWidth();
			int buttonHeight = button.getHeight();

			if (buttonWidth < minWidth) {
				minWidth = buttonWidth;
			}
			if (buttonHeight < minHeight) {
				minHeight = buttonHeight;
			}
		}

		if ((normalFont.getHeight() <= minHeight)
				&& (maxLabelWidth <= minWidth - 4)) {
			font = normalFont;
		} else {
			font = smallFont;
		}

		return font;
	}

	private void drawButtons(Graphics g, Font font) {

		for (int i = 0; i < buttons.size(); i++) {

			Button button = buttons.buttonAt(i);
			drawButton(g, font, button);
		}
	}

	/**
	 * Draws a frame 2 pixels larger than the button on each side, using local coordinates.
	 */
	private void drawButton(Graphics g, Font font, Button button) {
		int code = button.getCode();
		String label = button.getLabel();
		int x = button.getX();
		int y = button.getY();
		int width = button.getWidth();
		int height = button.getHeight();

		int lx = x - g.getTranslateX();
		int ly = y - g.getTranslateY();
		boolean pressed = code == pressedKey;

		int bx = lx - 2;
		int by = ly - 2;
		int bw = width + 4;
		int bh = height + 4;

		boolean scaleImage = false;
		boolean drawn = false;
		Image image = null;

		// The + and - buttons use their images, switching to the selected image while pressed.
		// Other buttons use the touchBack nine-patch when it draws, and a filled rectangle
		// otherwise.
		if ((code == 32752) || (code == 32754)) {
			image = pressed ? plusSelectedImage : plusImage;
			scaleImage = image != null;
		} else if ((code == 32753) || (code == 32755)) {
			image = pressed ? minusSelectedImage : minusImage;
			scaleImage = image != null;
		} else if (touchBack != null) {
			drawn = touchBack.draw(g, bx, by, bw, bh);
		}

		if ((!drawn) && (image != null)) {
			g.drawImage(image, bx + bw / 2, by + bh / 2, Graphics.HCENTER | Graphics.VCENTER);
			drawn = true;
		}

		int fill;
		if (!drawn) {

			// A pressed button is solid blue.
			fill = pressed ? 0x0000FF : 0x9999FF;
			// A pressed button gets a black outline, and an unpressed one a blue (255) outline.
			int outline = pressed ? 0 : 255;

			g.setColor(fill);
			g.fillRect(bx, by, bw, bh);
			g.setColor(outline);
			g.drawRect(bx, by, bw - 1, bh - 1);
		}

		// Image buttons carry their own sign, so the label is drawn only on the others, centred
		// vertically and horizontally.
		if (!scaleImage) {
			g.setColor(0xFFFFFF);
			g.setFont(font);

			fill = (height - font.getHeight()) / 2;
			g.drawString(label, lx + width / 2, ly + fill, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Zero-pads values below 10. Example: 7 gives 07, and 42 gives 42.
	 */
	private static String pad2(int value) {

		String s = value < 10 ? "0" : "";
		s = new StringBuffer().append(s).append(Integer.toString(value))
				.toString();
		return s;
	}

	private int measureWidth(Font font, String s) {
		int length = s.length();

		// Times share one cached width per digit count
		if ((length > 3) && (length < 7)) {

			if (s.charAt(length - 3) == ':') {

				// Example: 12:34 has length 5 and a colon at index 2, so 99:99 is measured
				// instead.
				s = timePatterns[length - 4];
			}
		}

		Integer width = null;

		// Strings over 20 characters are measured directly and never cached.
		if (s.length() <= 20) {

			Hashtable widths = (Hashtable) widthCache.get(font);
			if (widths == null) {
				widths = new Hashtable();
				widthCache.put(font, widths);
			} else {
				width = (Integer) widths.get(s);
			}
			if (width == null) {
				width = new Integer(font.stringWidth(s));
				// Each font's table is emptied once it holds more than 100 widths, which bounds
				// memory.
				if (widths.size() > 100) {
					widths.clear();
				}

				widths.put(s, width);
			}

			return width.intValue();
		} else {
			return font.stringWidth(s);
		}
	}

	/**
	 * Shows the text in a centred box for the given number of seconds, through the 0x8080 action.
	 */
	public final void showMessage(String s, int duration) {
		message = s;
		showAction(0x8080, duration);
	}

	/**
	 * Passes Integer.MIN_VALUE to adjustDuration, empties the typed digits and rebuilds the
	 * layout. It needs a session to be set.
	 */
	public final void clearDigits() {

		session.adjustDuration(Integer.MIN_VALUE);
		digitBuffer.setLength(0);

		needsLayout = true;
		repaint();
	}

	/**
	 * Works in three stages: typed digits while paused, mapping game actions to codes, and then
	 * acting on the code according to the session state. It ends by choosing between a relayout, a
	 * full repaint and a repaint of hitRect only.
	 */
	protected final void handleKey(int keyCode) {

		if (host.isLocked()) {
			showMessage("Screen locked.\nPress Unlock", 2);
			return;
		}

		if (keyCode == 0) {
			return;
		}

		int originalKeyCode = keyCode;
		int nextState = 0;
		boolean needsRepaint = false;
		boolean timeChanged = false;

		// Lower case becomes upper case, so s works like S.
		if ((keyCode >= 'a') && (keyCode <= 'z')) {
			keyCode -= 'a' - 'A';
		}

		// Digits typed while ready set the duration directly
		if (session.isPaused()) {
			boolean digitChanged = false;
			int oldLength = digitBuffer.length();

			int digit = keyCode - Canvas.KEY_NUM0;

			if ((digit >= 0) && (digit <= 9)) {
				digitBuffer.append((char) (digit + '0'));
				// At most five digits are kept; a sixth drops the oldest.
				if (digitBuffer.length() > 5) {
					digitBuffer.deleteCharAt(0);
				}

				// Leading zeros are removed. A buffer that ends up empty, for example after typing
				// 0 first, clears the time.
				while ((digitBuffer.length() > 0)
						&& (digitBuffer.charAt(0) == '0')) {
					digitBuffer.deleteCharAt(0);
				}

				if (digitBuffer.length() == 0) {
					clearDigits();
				}

				digitChanged = true;
				// A code of 0 skips both later stages.
				keyCode = 0;

			} else if (keyCode == Canvas.KEY_POUND) {
				// The pound key works as backspace on the typed digits.
				if (oldLength > 0) {
					digitBuffer.setLength(oldLength - 1);
					digitChanged = true;
					keyCode = 0;
				}
			} else if (oldLength != 0) {
				// Any other key discards the typed digits.
				digitBuffer.setLength(0);
			}

			if (digitChanged) {

				// Reads the digits right to left: units of seconds, tens of seconds, then minutes.
				// A tens digit of 6 to 9 carries one minute. Example: 130 gives 90 seconds; 75
				// gives 1 minute 15 seconds; 1234 gives 12:34. pendingOffset becomes the
				// difference from the current remaining time.
				int seconds = 0;
				int minutes = 0;

				int length = digitBuffer.length();
				for (int i = 0; i < length; i++) {

					int digitValue = digitBuffer.charAt(length - 1 - i) - '0';

					switch (i) {
					case 0:
						seconds += digitValue;
						break;
					case 1:
						if (digitValue < 6) {
							seconds += digitValue * 10;
							break;
						}

						seconds += (digitValue - 6) * 10;
						minutes++;
						break;
					default:
						for (int k = 0; k < i - 2; k++) {
							digitValue *= 10;
						}

						minutes += digitValue;
						break;
					}
				}

				pendingOffset = (seconds + (minutes * 60))
						- session.getRemainingSeconds();

			}

			timeChanged = digitBuffer.length() > 0;
		}

		if (keyCode != 0) {
			try {
				// Game actions A to D become the four step codes, directions become the number
				// keys 2, 4, 6 and 8, and fire becomes 5, so the d-pad and the number keys share
				// one path. An invalid code makes getGameAction throw, and the code is kept.
				switch (getGameAction(keyCode)) {
				case Canvas.GAME_A:
					keyCode = 32752;
					break;
				case Canvas.GAME_B:
					keyCode = 32754;
					break;
				case Canvas.GAME_C:
					keyCode = 32753;
					break;
				case Canvas.GAME_D:
					keyCode = 32755;
					break;
				case Canvas.RIGHT:
					keyCode = Canvas.KEY_NUM6;
					break;
				case Canvas.DOWN:
					keyCode = Canvas.KEY_NUM8;
					break;
				case Canvas.LEFT:
					keyCode = Canvas.KEY_NUM4;
					break;
				case Canvas.UP:
					keyCode = Canvas.KEY_NUM2;
					break;
				case Canvas.FIRE:
					keyCode = Canvas.KEY_NUM5;
					break;
				default:
					break;
				}
			} catch (IllegalArgumentException e) {
			}
		}

		if (keyCode != 0) {

			if (session.isPaused()) {

				boolean resume = true;

				switch (keyCode) {
				// The coarse step codes set coarseStep and the fine ones clear it, before the step
				// size is read.
				case 32752:
				case 32753:
					coarseStep = true;
					break;
				case 32754:
				case 32755:
					coarseStep = false;
					break;
				default:
					break;
				}

				int step = coarseStep ? 60 : 1;
				int multiplier = -1;

				// A quick time button carries its duration in the code
				if (originalKeyCode > 32768) {
					// Sets the duration to the button's seconds, then continues as Start.
					session.adjustDuration((originalKeyCode - 32768)
							- session.getRemainingSeconds());
					keyCode = 32767;
				}

				switch (keyCode) {
				case ' ':
				case Canvas.KEY_NUM0:
				case 32766:
					clearDigits();
					timeChanged = true;
					break;
				case Canvas.KEY_NUM2:
				// The + cases set multiplier to 1 and fall through to the - cases, which keep -1.
				// Both queue pendingOffset as one step.
				case 32752:
				case 32754:
					multiplier = 1;
				case Canvas.KEY_NUM8:
				case 32753:
				case 32755:
					timeChanged = true;
					pendingOffset = step * multiplier;
					resume = true;
					break;
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6:
					coarseStep = !coarseStep;
					timeChanged = true;
					break;
				case Canvas.KEY_NUM5:
				case 32767:
					// Start works only with time left. State 0 then closes the controls.
					if (session.getRemainingSeconds() > 0) {
						host.startSession();
						resume = false;
						setState(0);
					}
					break;
				case 32756:
					needsRepaint = true;
					resume = false;
					setState(3);
					timesMode = true;
					showAction(0x8010, 30);
					break;
				default:
					// Any other key closes the Times grid if it is open, and otherwise toggles
					// between coarse and fine steps.
					if (timesMode) {
						timesMode = false;
						resume = true;
						break;
					}
					coarseStep = !coarseStep;
					break;
				}
				if (resume) {
					resumeSession();
				}
			} else if (session.getFinishedAt() != Integer.MIN_VALUE) {
				// Once finished, any key stops the session. While suspended, any key resumes it.
				host.stopSession();
				setState(0);
			} else if (session.isSuspended()) {
				host.resumeSession();
				setState(0);
			} else if ((originalKeyCode != ' ') && (originalKeyCode != Canvas.KEY_NUM0)) {
				if ((keyCode != 'S') && (keyCode != Canvas.KEY_NUM5)) {
					switch (keyCode) {
					case Canvas.KEY_NUM2:
						host.adjustVolume(10);
						nextState = 0x8004;
						needsRepaint = true;
						break;
					case Canvas.KEY_NUM4:
						if ((options & 8) != 0) {
							host.previousTrack();
							nextState = 0x8001;
						}
						break;
					case Canvas.KEY_NUM6:
						if ((options & 8) != 0) {
							host.nextTrack();
							nextState = 0x8002;
						}
						break;
					case Canvas.KEY_NUM8:
						host.adjustVolume(-10);
						nextState = 0x8008;
						needsRepaint = true;
						break;
					default:
						break;
					}
					// With nextState 0 this just clears the action.
					showAction(nextState, 2);
					// A key with no action toggles the controls: it opens state 1 when they are
					// closed and closes them when open. Negative codes other than
					// Integer.MIN_VALUE, which is the code of a tap on no button, do nothing here.
					if ((nextState == 0)
							&& ((keyCode > 0) || (keyCode == Integer.MIN_VALUE))) {
						setState(running ? 0 : 1);
						needsRepaint = true;
					}
				} else {
					host.stopSession();
					setState(0);
				}
			} else {
				host.pauseSession();
				setState(0);
			}
		}

		if (timeChanged) {

			// A change in the count of minute digits, or reaching zero, forces a relayout. A
			// single press applies pendingOffset at once. While a key repeats and hitRect is set,
			// only the time area is repainted, and paint applies the offset there.
			int remaining = session.getRemainingSeconds();

			boolean reachedZero = false;
			int digitsLength;
			if (digitBuffer.length() > 0) {
				digitsLength = digitBuffer.length() - 2;
			} else {
				int newTotal = remaining + pendingOffset;
				// Example: a new total of 600 seconds is 10 minutes, two digits.
				digitsLength = new StringBuffer().append("")
						.append(newTotal / 60).toString().length();
				if (newTotal == 0) {
					reachedZero = true;
				}
			}

			if ((remaining != 0) && (!reachedZero)) {
				if (digitsLength != lastDigitsLength) {
					needsLayout = true;
					needsRepaint = true;
					lastDigitsLength = digitsLength;

				} else if (keyRepeater.getRepeatCount() == 0) {
					needsRepaint = true;
					session.adjustDuration(pendingOffset);
					pendingOffset = 0;

				} else if (hitRect[0] == 0) {
					needsRepaint = true;

				} else {
					repaint(hitRect[0], hitRect[1], hitRect[2], hitRect[3]);
				}
			} else {
				needsLayout = true;
				needsRepaint = true;
			}
		}

		if (needsRepaint) {
			repaint();
		}
	}

	/**
	 * A key not in heldKeys is recorded as pressed for highlighting and handed to the KeyRepeater.
	 */
	protected final void keyPressed(int keyCode) {

		if (!isKeyHeld(keyCode)) {
			pressedKey = keyCode;
			keyRepeater.start(keyCode);
		}

	}

	protected final void keyRepeated(int keyCode) {

		isKeyHeld(keyCode);
	}

	protected final void keyReleased(int keyCode) {

		if (!isKeyHeld(keyCode)) {

			keyRepeater.stop();

		}
	}

	private boolean isKeyHeld(int keyCode) {

		return heldKeys.contains(new Integer(keyCode));
	}

	/**
	 * Reports a pointer when the platform reports press or motion events, or once pointerPressed
	 * has seen any tap.
	 */
	public final boolean hasPointerEvents() {

		boolean pointer = super.hasPointerEvents();

		if (!pointer) {
			if (super.hasPointerMotionEvents()) {
				pointer = true;
			} else if (pointerSeen) {
				pointer = true;
			}
		}

		return pointer;
	}

	/**
	 * The first tap on a canvas set up without pointer support sets pointerSeen and rebuilds the
	 * layout with touch buttons. A tap outside every button sends Integer.MIN_VALUE, which
	 * handleKey treats as toggling the controls.
	 */
	protected final void pointerPressed(int x, int y) {

		if ((!pointerEnabled) && (!pointerSeen)) {
			pointerSeen = true;
			reset();
		}

		Button button = buttons.findAt(x, y);

		int keyCode = Integer.MIN_VALUE;
		if (button != null) {
			keyCode = button.getCode();
		}

		pressedKey = keyCode;

		keyPressed(keyCode);

	}

	protected final void pointerReleased(int x, int y) {

		keyRepeater.stop();

	}

	protected final void hideNotify() {

		if (keyRepeater != null) {
			keyRepeater.stop();
			keyRepeater.destroy();

		}
		super.hideNotify();

	}

	/**
	 * Asks the MIDlet to resume when the host is suspended. The first call only creates the
	 * KeyRepeater; later calls start it with code 0, and handleKey returns at once for 0.
	 */
	protected final void showNotify() {

		if (host.isSuspended()) {
			host.getMidlet().resumeRequest();
		}

		if (keyRepeater == null) {
			keyRepeater = new KeyRepeater(this);
			return;
		}

		keyRepeater.start(0);

	}

	/**
	 * Longest full paint seen, never above 1000 ms.
	 */
	int getMaxPaintMillis() {

		return maxPaintMillis;

	}

	/**
	 * Clears the pressed highlight so the next paint draws every button unpressed. It always
	 * returns 0.
	 */
	int resetPressedKey(int i) {

		pressedKey = 0;

		return 0;

	}

}
