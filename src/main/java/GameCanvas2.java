import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Screen controller driven by state codes: 0 race, 10 menu, 11 pause popup, 15 message, 16 message
 * over the race, 20 startup, 21 intro, 22 splash, 25 car select, 30 to 36 and 40 one-frame actions
 * drawn as a loading screen, 9999 name form.
 */
public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener
{
	private static MainMidlet midlet;
	public static Display display;
	public boolean running, paused;
	public static boolean checkPending, hidden;
	
	private final String mainMenu[] = { MainMidlet.strings[0], MainMidlet.strings[1], MainMidlet.strings[2], MainMidlet.strings[3], MainMidlet.strings[4], MainMidlet.strings[5], MainMidlet.strings[6] };
	private final String helpMenu[] = { MainMidlet.strings[7], MainMidlet.strings[8], MainMidlet.strings[9]};
	private String soundMenu[], optionsMenu[], highScoreMenu[];
	private String trialMenu[];
	public static final String levelPrefixes[] = { MainMidlet.strings[67], MainMidlet.strings[68], MainMidlet.strings[69] };
	private String menuItems[];
	private int cursor, menuStack[] = new int[4], stackTop;
	private int highlight, highlightStep, visibleCount, scrollTop;
	private int blinkTimer;
	private int scrollIndex;
	
	private RaceScene gameScreen;
	private Sprite logo, logoImage, accIcon, sideArrows[], verticalArrows[], tooltipImages[], speedIcon, menuIcons[];
	private String optionLabels[], optionLines[][];
	private int logoWidth, logoHeight;
	private static int pressedKeys, keyState;
	private int phase;
	public static int frameCount;
	private int itemCount, itemHeight, boxHeight, selectedIndex, slide, transition;
	
	public static short state;
	private static Random random = new Random();
	/**
	 * Bit n enables level ID n (0 to 5) in the time trial menu; stored with the records.
	 */
	public static int enabledMask = 0x01;
	/**
	 * Bit n unlocks car n (0 to 10); 0x07 starts with cars 0 to 2 open. Stored with the records.
	 */
	private static int unlockMask = 0x07;
	private String prevMenu[], subMenu[];
	private int pulse, pulseDir;

	private static DataInputStream resourceStream;
	private static String resourcePath = "";	
	private static String resourceNames[];
	private static int resourceOffsets[];
	private static short resourceSizes[];
	private static int resourcePos;

	private static int highScores[], bestTimes[];
	private static String highScoreNames[], bestTimeNames[];

	private static String playerName = MainMidlet.strings[57], lastName = "";
	private static int lastScore;
	
	private boolean uploadEnabled;
	private boolean uploadOk;
	private String uploadResult, uploadUrl, gameCode, portalCode;
	public static boolean scoreUploaded = true;
	private ByteArrayOutputStream payload;
	private DataOutputStream payloadData;
	private int payloadOffset;
	
	private TextField nameField;
	private Command okCommand;

	private boolean hideCancel, returning;
	
	private int baseTileSize, tileSize, tileAnim, tileIndex, tileOffset, tileDelay;
	private boolean tileGrow;
	
	public GameCanvas2(MainMidlet owner)
	{
		midlet = owner;
		state = 20; // show startup logo
		display = Display.getDisplay(owner);
		display.setCurrent(this);
		setLights(true);
		new Thread(this).start();
	}
	
	/** Load sprites, menu icons, etc. Sprites must be accessed after calling this method. */
	private void loadImages()
	{
		// Sprites below are loaded only once and kept across menus.
		openResource("/res_0.bin");
		// arrow bitmaps
		if (sideArrows == null) sideArrows = new Sprite("arrows1.png", false).split(7, 11);
		if (verticalArrows == null) verticalArrows = new Sprite("arrows2.png", false).split(11, 7);
		if (logoImage == null) initLogo();
		if (RaceScene.uiIcons == null) RaceScene.uiIcons = new Sprite("pu_icons.png", false).split(13, 16);
		// button tooltips
		if (tooltipImages == null) tooltipImages = new Sprite("tooltips.png", false).split(10, 8);
	}
	
	/** Load the menu images and reset the backdrop. */
	private void reset()
	{
		loadImages();
		resetTiles();
	}
	
	/** Import logo bitmap and initialize animation. */
	private void initLogo()
	{
		logoImage = new Sprite("logo.png", true);
		logoWidth = logoImage.width;
		logoHeight = 0;
		pulse = 100;
		pulseDir = -1;
		logoImage.rebuildMask(logoWidth, logoHeight);
		phase = 0;
		pressedKeys = 0;
	}

	/** Draw the logo animation phases. */
	private void drawLogo(Graphics g)
	{
		logoImage.drawMask(g, (128 - logoImage.scaledWidth) >> 1, 5 + (logoImage.height >> 1) - (logoImage.scaledHeight >> 1));
	}
	
	/** Update logo scaling and translation values. */
	private void animateLogo()
	{
		if (phase == 0) // introduction
		{
			// The logo is revealed one pixel row per frame.
			logoHeight++;
			if (logoHeight > logoImage.height) 
			{
				phase = 1;
				logoHeight = logoImage.height;				
			}
			logoImage.rebuildMask(logoWidth, logoHeight);
		}
		else if (phase == 1) // pulsing animation
		{
			if (pulseDir == 1) 
			{
				pulse += 2;
				if (pulse > 100 + 20) 
				{
					pulse = 100 + 20;
					pulseDir = 0;
				}
				logoImage.setScale(pulse);
			}
			else if (pulseDir == 0)
			{
				pulse -= 2;
				if (pulse < 100) 
				{
					pulse = 100;
					pulseDir = -1;
				}
				logoImage.setScale(pulse);
			}
			else
			{
				// A negative pulseDir doubles as a pause counter: from -1 down to -50, so about 49
				// frames pass at normal scale before the next pulse.
				pulseDir--;
				if (pulseDir == -50) pulseDir = 1;
			}	
		}
	}
	
	/** Show a menu with one item. */
	private void showMessage(String category, String text, boolean hideCancel)
	{
		showMenu(new String[]{ category }, new String[]{ text }, null, hideCancel);
	}
	
	/** Show a menu with one or more items. */
	private void showMenu(String labels[], String details[], Sprite icons[], boolean hideCancel)
	{
		int i;
		optionLabels = labels;
		menuIcons = icons;
		optionLines = new String[labels.length][];
		itemCount = labels.length;
		// A single-item message gets a 46 px body (125 - 79), which fits four 10 px lines because
		// the drawing loop allows offsets 0 to 30. The 36 px body of several items fits three. The
		// scroll limits of length - 4 and length - 3 in updateMenu must match these heights.
		itemHeight = itemCount == 1 ? 125 - 79 : 36;
		boxHeight = itemCount == 1 ? 17 : 20;
		for (i = 0; i < itemCount; i++)
		{
			optionLines[i] = wrapText(details[i], 116, smallFont);
		}
		// Pushes the caller's cursor, and goBack pops it. menuStack holds only four entries, so
		// menus, messages and car select must not nest deeper.
		menuStack[stackTop++] = cursor;
		cursor = 0;
		selectedIndex = 0;
		scrollIndex = visibleCount - 1;
		transition = 0;
		slide = -125;
		this.hideCancel = hideCancel;
		// State 11 is the pause popup drawn over the race. A message opened from it becomes 16 so
		// the race stays the backdrop, and goBack maps 15 back to 10 and anything else back to 11.
		state = (short)(state != 11 ? 15 : 16); // message over the game stays a popup
	}
	
	/** Return to previous menu. */
	private void goBack()
	{
		if (prevMenu != null)
		{
			setMenu(prevMenu, menuStack[--stackTop]);
			prevMenu = null;
			optionLabels = null;
			menuIcons = null;
			optionLines = null;
			state = (short)(state == 15 ? 10 : 11);
		}
		else
		{
			// With no parent menu the message followed a race, so a qualifying score still gets
			// the name prompt before the main menu.
			if (isHighScore(RaceScene.score))
			{
				showNameInput(MainMidlet.strings[54], playerName);				
			}
			else
			{
				setMenu(mainMenu, -2);
				state = 10;			
			}
		}
	}
	
	/** Handle user input for menus with one item. */
	private void updateMenu()
	{
		// handle slide animation
		if (slide != 0)
		{
			slide += 20;
			if (slide >= 0) slide = 0;
		}
		
		// handle exit
		if (transition != 0)
		{
			transition += 20;
			if (transition > 128)
			{
				goBack();
				return;
			}
		}
		
		// move to next menu item
		if (wasPressed(16) && itemCount > 1)
		{
			cursor = 0;
			if (++selectedIndex == itemCount) selectedIndex = 0;
		}
		// move to previous menu item
		else if (wasPressed(8) && itemCount > 1)
		{
			cursor = 0;
			if (--selectedIndex == -1) selectedIndex = itemCount - 1;
		}
		// scroll one line down
		else if (wasPressed(4)) 
		{
			if (transition != 0)
			{
				goBack();
				return;
			}
			if (slide != 0) 
			{
				slide = 0;
			}
			else if (cursor < optionLines[selectedIndex].length - (itemCount > 1 ? 3 : 4))
			{
				cursor++;
			}
		}
		// scroll one line up
		else if (wasPressed(2)) 
		{
			if (transition != 0)
			{
				goBack();
				return;
			}
			if (slide != 0) 
			{
				slide = 0;
			}
			else if (cursor > 0)
			{
				cursor--;
			}
		}
		else if (wasPressed(64) || wasPressed(hideCancel ? 128 : 256))
		{
			if (transition != 0)
			{
				goBack();
				return;
			}
			if (slide != 0) 
			{
				slide = 0;
			}
			else
			{
				// play fade-out animation
				transition = 1;
			}
		}
	}
	
	/** Draw menu with one item. */
	private void drawMenu(Graphics g)
	{
		int x, y, width, text_x, text_y, i;
		int label_x, label_y;	
		x = 3;
		y = 128 - itemHeight - 7 - 5 + transition;
		// With several items the label box is 14 px narrower, leaving room for the side arrows.
		width = 122 - (itemCount > 1 ? 14 : 0);
		label_x = (128 - width) >> 1;
		label_y = y - boxHeight - 7 - 5;
		
		// bottom menu
		g.setColor(0x000000);
		g.fillRoundRect(x + 3 + slide, y + 3, 122, itemHeight, 12, 12);
		g.setColor(0x7fb27b);
		g.fillRoundRect(x + slide, y, 122, itemHeight, 12, 12);
		// top menu
		g.setColor(0x000000);
		g.fillRoundRect(label_x + 3 - slide, label_y + 3, width, boxHeight, 12, 12);
		g.setColor(0x7fb27b); 
		g.fillRoundRect(label_x - slide, label_y, width, boxHeight, 12, 12);
		
		// top menu text
		drawShadowText(g, optionLabels[selectedIndex], x + 61 - slide, label_y + ((boxHeight - 10) >> 1), Graphics.TOP | Graphics.HCENTER);

		// bottom menu text
		g.setColor(0xffffff); 
		text_x = x + 61 + slide;
		text_y = y + 3;
		i = cursor;
		for (int offset = 0; offset < itemHeight - 2 * 3 - 10 + 1; offset += 10)
		{
			g.drawString(optionLines[selectedIndex][i], text_x, text_y + offset, Graphics.TOP | Graphics.HCENTER);
			i++;
			if (i == optionLines[selectedIndex].length) break;
		}
		
		if (slide == 0)
		{
			// animate vertical arrows
			if (cursor > 0) verticalArrows[0].draw(g, 58, y - 7 - 1 - (frameCount >> 1 & 1));
			if (i < optionLines[selectedIndex].length) verticalArrows[1].draw(g, 58, y + itemHeight + 1 + (frameCount >> 1 & 1));
			// animate horizontal arrows
			if (itemCount > 1)
			{
				sideArrows[0].draw(g, x - (frameCount >> 1 & 1), label_y + 10 - 5);
				sideArrows[1].draw(g, label_x + slide + width + (frameCount >> 1 & 1), label_y + 10 - 5);
			}

			// draw bottom buttons
			if (transition == 0) drawButtons(g, hideCancel ? 1 : 2);
		}
		
		// draw icons
		if (menuIcons != null)
		{
			// top
			menuIcons[selectedIndex].draw(g, label_x - slide + 8, label_y + 10 - (menuIcons[selectedIndex].width >> 1) - 1);
		}
	}

	/** Show the menu. */
	private void setMenu(String menu[], int value)
	{
		menuItems = menu;
		blinkTimer = 0;
		// -1 opens a submenu and pushes the current cursor. -2 starts over with an empty stack.
		// Any other value restores a cursor the caller popped.
		if (value == -1)
		{
			menuStack[stackTop++] = cursor;
			cursor = 0;
		}
		else if (value == -2)
		{
			stackTop = 0;
			cursor = 0;
		}
		else
		{
			cursor = value;
		}
		highlightStep = 12;
		highlight = 128;
		visibleCount = Math.min(menuItems.length, 3);
		// Scrolls so the cursor is the last visible row, e.g. cursor 4 with three visible rows
		// gives scrollTop 2.
		scrollTop = cursor < visibleCount ? 0 : (cursor + 1 - visibleCount);
		scrollIndex = 0;
		// Items slide in from the left one after another; scrollIndex counts the rows already
		// shown.
		slide = -128 + 38;
		transition = 0;
	}

	/** Draw the menu. */
	private void drawSubMenu(Graphics g)
	{
		// draw menu items
		int width, x, y;
		// Each row is shifted right by divisor pixels for a diagonal layout spread over 18 px, so
		// three rows step by 9 px. Math.max avoids dividing by zero in a one-item menu.
		int divisor = Math.max(1, visibleCount - 1);
		divisor = 18 / divisor;
		width = Math.min(visibleCount, scrollIndex + 1);
		x = 10;
		y = 46;
		int k = scrollTop;
		int i, dx, dy;
		
		g.setFont(smallFont);
		for (i = 0; i < width; i++)
		{
			dx = k == scrollIndex + scrollTop ? slide : 0;
			dy = i == scrollIndex ? transition : 0;
			
			// shadow
			g.setColor(0x000000);
			g.fillRoundRect(x + 2 + dx, y + 2 + dy, 90, 17, 12, 12);
			// menu item
			if (k == cursor)
			{
				if (blinkTimer == 0)
				{
					g.setColor((highlight << 16) | ((highlight + 30) << 8) | highlight);
				}
				else
				{
					g.setColor(0xffffff);
				}
			}
			else
			{
				g.setColor(0x7fb27b);
			}
			g.fillRoundRect(x + dx, y + dy, 90, 17, 12, 12);
			// draw text
			g.setColor(k == cursor ? 0x000000 : 0xffffff); 
			g.drawString(menuItems[k], x + 45 + dx, y + dy + 3 + 1, Graphics.TOP | Graphics.HCENTER);
			
			// move to next item
			x += divisor;
			y += 23;
			k++;
		}
		
		if (slide == 0 && transition == 0)
		{
			// draw top/bottom arrows
			if (cursor > 0) verticalArrows[0].draw(g, 49, 38 - (frameCount >> 1 & 1));
			if (cursor < menuItems.length - 1) verticalArrows[1].draw(g, 10 + divisor * (visibleCount - 1) + 39, y - 6 + 1 + (frameCount >> 1 & 1));

			drawButtons(g, subMenu == null && menuItems != optionsMenu ? 2 : 3);
		}
	}

	/** Handle user input for menu. */
	private void updateSubMenu()
	{
		if (transition > 0)
		{
			// delay in between menu exit animations
			if (transition > 128 - (46 + scrollIndex * 23))
			{
				--scrollIndex;
				if (scrollIndex < 0) 
				{
					activateItem();
				}
				else
				{
					transition = 1;
				}
			}
			else
			{
				// play fade-out animation
				transition += 20;
			} 
		}
		else if (slide < 0)
		{
			slide += 15;
			if (slide >= 0)
			{
				if (scrollIndex < visibleCount - 1)
				{
					scrollIndex++;
					// Reached only while scrollIndex < visibleCount - 1, so the divisor here is at
					// least 1. Each later row starts further left by its diagonal offset, e.g.
					// -(90 + 2 * 9) = -108 for the third of three.
					int divisor = 18 / (visibleCount - 1);
					slide = -(90 + scrollIndex * divisor);
				}
				else
				{
					slide = 0;
				}			
			}
		}
		
		// Highlight pulses between 128 and 200 in steps of 12. Green adds 30, at most 230, so
		// every channel stays within one byte.
		highlight = highlight + highlightStep;
		if (highlight > 200)
		{
			highlight = 200;
			highlightStep = -highlightStep;
		}
		else if (highlight < 128)
		{
			highlight = 128;
			highlightStep = -highlightStep;
		}
		
		if (blinkTimer > 0) blinkTimer--;
		
		// handle user input
		if (wasPressed(2)) // need to stop animation before changing cursors
		{
			if (slide != 0) 
			{
				slide = 0;
				// Skips the entry animation; scrollIndex = visibleCount makes drawSubMenu draw
				// every row.
				scrollIndex = visibleCount;
			}
			else if (transition != 0)
			{
				activateItem();
			}
			else
			{
				if (cursor > 0) cursor--;
				if (cursor < scrollTop) scrollTop--;
			}
		}
		else if (wasPressed(4))
		{
			if (slide != 0) 
			{
				slide = 0;
				scrollIndex = visibleCount;
			}
			else if (transition != 0)
			{
				activateItem();
			}
			else
			{
				if (cursor < menuItems.length - 1) cursor++;
				if (cursor - scrollTop >= visibleCount) scrollTop++;
			}
		}
		else if (wasPressed(64) || wasPressed(256))
		{
			if (slide != 0) 
			{
				slide = 0;
				scrollIndex = visibleCount;
			}
			else if (transition != 0)
			{
				activateItem();
			}
			else
			{
				GameCanvas.playSound(3, false);
				blinkTimer = 3;
				String label = menuItems[cursor];
				// Toggle items change in place without the exit animation.
				if (label == MainMidlet.strings[26] || label == MainMidlet.strings[27] || label == MainMidlet.strings[28] || label == MainMidlet.strings[29]) 
				{
					activateItem();
				}
				else
				{
					// play fade-out animation
					scrollIndex = visibleCount - 1;
					transition = 1;
					slide = 0;
				}
			}
		}
		else if (wasPressed(128))
		{
			// Only submenus and the pause menu can be backed out of. The main menu ignores this
			// key, matching the single tooltip drawn for it.
			if ((subMenu != null || menuItems == optionsMenu) && slide == 0 && transition == 0)
			{
				// play transition animation
				returning = true;
				scrollIndex = visibleCount - 1;
				transition = 1;
				slide = 0;
			}
		}
	}
	
	/** Perform action when an item is selected. */
	private void activateItem()
	{
		// handle returning from sub menu
		if (returning)
		{
			returning = false;
			// Backing out of the pause menu resumes the race directly, without the startLevel call
			// the resume item makes.
			if (menuItems == optionsMenu) 
			{
				state = 0;
				paused = false;
			}
			else
			{
				setMenu(subMenu, menuStack[--stackTop]);
			}
			subMenu = null;
			return;
		}
		
		// Labels are compared by reference. Every menu entry is the very object from
		// MainMidlet.strings, so a copied or concatenated string with equal text would match none
		// of these branches. Trial menu labels are built strings, so that menu is told apart by
		// its array instead.
		String label = menuItems[cursor];
		
		if (menuItems == mainMenu)
		{
			if (label == MainMidlet.strings[0])
			{
				showLoading();
				RaceScene.mode = 0;
				RaceScene.levelIndex = 0;
				subMenu = mainMenu;
				openCarSelect();
			}
			else if (label == MainMidlet.strings[1])
			{
				buildTrialMenu();
				RaceScene.mode = 1;
				setMenu(trialMenu, -1);
				subMenu = mainMenu;
			}
			else if (label == MainMidlet.strings[3])
			{
				setMenu(highScoreMenu, -1);
				subMenu = mainMenu;
			}
			else if (label == MainMidlet.strings[4])
			{
				buildSoundMenu();
				setMenu(soundMenu, -1);
				subMenu = mainMenu;
			}
			else if (label == MainMidlet.strings[2])
			{
				setMenu(helpMenu, -1);
				subMenu = mainMenu;
			}
			else if (label == MainMidlet.strings[5])
			{
				prevMenu = mainMenu;
				showMessage(MainMidlet.strings[5], MainMidlet.strings[70], true);
			}
			else if (label == MainMidlet.strings[6]) // exit
			{
				stop();
			}
		}
		else if (menuItems == helpMenu)
		{
			if (label == MainMidlet.strings[7])
			{
				prevMenu = helpMenu;
				showMessage(MainMidlet.strings[7], MainMidlet.formatString(10, keyLabels), true);
			}
			else if (label == MainMidlet.strings[8])
			{
				prevMenu = helpMenu;
				showMessage(MainMidlet.strings[8], MainMidlet.strings[11], true);
			}
			else if (label == MainMidlet.strings[9])
			{
				prevMenu = helpMenu;
				
				// show pages with power-up icons
				showMenu
				(
					new String[] { MainMidlet.strings[16], MainMidlet.strings[17], MainMidlet.strings[18], MainMidlet.strings[19], MainMidlet.strings[20] },
					new String[] { MainMidlet.strings[21], MainMidlet.strings[22], MainMidlet.strings[23], MainMidlet.strings[24], MainMidlet.strings[25] },
					RaceScene.uiIcons, true
				);
			}	
		}
		else if (menuItems == soundMenu || menuItems == optionsMenu)
		{
			if (label == MainMidlet.strings[26]) // sfx on (select for off)
			{
				menuItems[cursor] = MainMidlet.strings[27];
				soundEnabled = false;
				GameCanvas.stopSound();
			}
			else if (label == MainMidlet.strings[27]) // sfx off (select for on)
			{
				menuItems[cursor] = MainMidlet.strings[26];
				soundEnabled = true;
			}
			else if (label == MainMidlet.strings[29]) // vibration off (select for on)
			{
				menuItems[cursor] = MainMidlet.strings[28];
				vibrationEnabled = true;
				vibrate(100);
			}
			else if (label == MainMidlet.strings[28]) // vibration on (select for off)
			{
				menuItems[cursor] = MainMidlet.strings[29];
				vibrationEnabled = false;
			}
			else if (label == MainMidlet.strings[2])
			{
				setMenu(helpMenu, -1);
				subMenu = optionsMenu;
			}
			else if (label == MainMidlet.strings[30]) // back to main menu
			{
				state = 31;
			}
			else if (label == MainMidlet.strings[31]) // resume game
			{
				state = 0;
				paused = false;
				gameScreen.startLevel();
			}
		}
		else if (menuItems == trialMenu)
		{
			showLoading();
			// use bit position for level ID if more levels are coded than enabled
			int i = 0;
			for (int k = 0; k < 6; k++)
			{
				if ((enabledMask & (1 << k)) != 0)
				{
					// Counts only set bits, so the cursor picks the n-th enabled level, e.g.
					// enabledMask 0x05 with cursor 1 selects level ID 2.
					if (i++ == cursor)
					{
						RaceScene.levelIndex = k;
						break;
					}
				}
			}
			subMenu = trialMenu;
			openCarSelect();
		}
		else if (menuItems == highScoreMenu)
		{
			if (label == MainMidlet.strings[0]) // high scores
			{
				prevMenu = highScoreMenu;
				showMessage(MainMidlet.strings[0], formatScores(highScoreNames, highScores, false), true);
			}
			else if (label == MainMidlet.strings[1]) // best times
			{
				prevMenu = highScoreMenu;
				showMessage(MainMidlet.strings[1], formatScores(bestTimeNames, bestTimes, true), true);
			}
			else if (label == MainMidlet.strings[52]) // online list
			{
				prevMenu = highScoreMenu;
				if (uploadOk)
				{
					showMessage(MainMidlet.strings[52], uploadResult, true);
				}
				else // fetch list from server
				{
					state = 36; // pop-up
					uploadScore(2, gameCode, portalCode, "", "");
				}
			}			
			else if (label == MainMidlet.strings[53]) // upload score
			{
				prevMenu = highScoreMenu;
				
				if (scoreUploaded) // player has not entered a new highscore since last upload
				{
					showMessage(MainMidlet.strings[52], MainMidlet.strings[55], true);
				}
				else
				{
					state = 36; // pop-up
					uploadScore(1, gameCode, portalCode, lastName, String.valueOf(lastScore));
				}
			}
		}		
	}

	/** Unlock the next locked car and show the result. */
	private void unlockNextCar()
	{
		gameScreen = null;
		System.gc();
		reset();
		String text = "";
		// Unlocks the lowest locked car and saves at once. With every car unlocked, the message
		// carries no car name.
		for (int i = 0; i < 11; i++)
		{
			if ((unlockMask & (1 << i)) == 0)
			{
				unlockMask |= 1 << i;
				text = MainMidlet.strings[34] + MainMidlet.strings[35 + i];
				saveRecords("WACKY");
				break;
			}
		}
		prevMenu = null;
		showMessage(MainMidlet.strings[0], MainMidlet.strings[33] + text, false);
	}
	
	/** Ask for the player name after a new record, else return to the main menu. */
	private void showResult()
	{
		gameScreen = null;
		System.gc();
		reset();
		if (RaceScene.mode == 1)
		{
			if (RaceScene.bonus > bestTimes[RaceScene.levelIndex])
			{
				// save player name
				showNameInput(MainMidlet.strings[54], playerName);
			}
			else // return to main menu
			{
				setMenu(mainMenu, -2);
				state = 10;
			}
		}
		else if (RaceScene.mode == 0)
		{
			if (isHighScore(RaceScene.score))
			{
				// save player name
				showNameInput(MainMidlet.strings[54], playerName);
			}
			else // return to main menu
			{
				setMenu(mainMenu, -2);
				state = 10;
			}
		}
	}

	/** Build the time trial menu from enabled levels. */
	private void buildTrialMenu()
	{
		int i, k, size;
		size = 0;
		for (i = 0; i < 6; i++)
		{
			if ((enabledMask & (1 << i)) != 0) size++;
		}
		trialMenu = new String[size];
		k = 0;
		for (i = 0; i < 6; i++)
		{
			if ((enabledMask & (1 << i)) != 0)
			{
				// A level ID maps to prefix and number, e.g. ID 4 gives levelPrefixes[1] + "2".
				// formatScores labels bestTimes the same way, so their index is the level ID.
				trialMenu[k++] = levelPrefixes[i % 3] + (i / 3 + 1);
			}
		}
	}
	
	/** Build sound submenu. */
	private void buildSoundMenu()
	{
		soundMenu = new String[2];
		int k = 0;
		soundMenu[k++] = soundEnabled ? MainMidlet.strings[26] : MainMidlet.strings[27];
		soundMenu[k++] = vibrationEnabled ? MainMidlet.strings[28] : MainMidlet.strings[29];
	}
	
	/** Build and show in-game options menu. */
	public void showPauseMenu()
	{
		optionsMenu = new String[5];
		int k = 0;
		optionsMenu[k++] = MainMidlet.strings[30];
		optionsMenu[k++] = MainMidlet.strings[31];
		optionsMenu[k++] = MainMidlet.strings[2];
		optionsMenu[k++] = soundEnabled ? MainMidlet.strings[26] : MainMidlet.strings[27];
		optionsMenu[k++] = vibrationEnabled ? MainMidlet.strings[28] : MainMidlet.strings[29];
		setMenu(optionsMenu, -2);
		subMenu = null;
		// Clears the key that opened the pause menu so it is not taken as a menu command.
		pressedKeys = 0;
		state = 11;
	}

	/** Setup random shuffle of menu background. */
	private void resetTiles()
	{
		baseTileSize = 16;
		tileSize = baseTileSize;
		tileGrow = true;
		tileDelay = 20;
		tileAnim = -1;
		tileOffset = 0;
	}
		
	/** Update the menu backdrop. */
	private void updateTiles()
	{
		if (--tileDelay == 0)
		{
			// 0 and 1 slide a row sideways, 2 and 3 slide a column vertically, and 4 zooms and
			// picks a new base size of 12 to 36 px.
			tileAnim = randomPositive(5);
			tileOffset = 0;
			if (tileAnim < 2)
			{
				// With base 16 this gives randomPositive(7), so index 0 to 6.
				tileIndex = randomPositive(128 / baseTileSize - 1);
			}
			else if (tileAnim < 4)
			{
				tileIndex = randomPositive(128 / baseTileSize - 1);
			}
			else
			{
				baseTileSize = 12 + randomPositive(25);
			}
		}
		
		if (tileAnim == 4)
		{
			// Zoom grows tiles to 64 px, then shrinks them to the new base size and ends the
			// animation.
			if (tileGrow)
			{
				if (tileSize < 64)
				{
					tileSize++;
					if (tileSize >= 64) 
					{
						tileSize = 64;
						tileGrow = false;
					}
				}
			}
			else
			{
				if (tileSize > baseTileSize)
				{
					tileSize--;
					if (tileSize <= baseTileSize) 
					{
						tileAnim = -1;
						tileDelay = 1;
						tileSize = baseTileSize;
						tileGrow = true;
					}
				}
			}
		}
		else if (tileAnim != -1)
		{
			// A slide moves a row or column two tiles at 2 px per frame. Two tiles keep the
			// checker colours aligned, so the band snaps back unseen. tileDelay = 1 starts the
			// next animation on the following frame.
			if (tileOffset >= tileSize << 1)
			{
				tileAnim = -1;
				tileDelay = 1;
				tileOffset = 0;
			}
			
			if (tileOffset < tileSize << 1)
			{
				tileOffset += 2;
				if (tileOffset > tileSize << 1) tileOffset = tileSize << 1;
			}
		}
	}
	
	/** Draw the backdrop to the window. */
	private void drawTiles(Graphics g)
	{
		int x, y, width, height, i, k;
		boolean check;
		// clear backdrop
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 128);
		
		// draw background as a checkerboard of tiles
		check = true;
		width = 128;
		height = 128;
		i = 64;
		k = 64;
		x = i - (tileSize >> 1);
		y = k - (tileSize >> 1);
		int tileX = 64 / baseTileSize;
		int tileY = 64 / baseTileSize;
		// The grid starts at the centre tile and steps outward until it is over two tiles off
		// screen, so shifted bands never expose the white fill. check flips per step to keep the
		// colours consistent, and tileX and tileY keep row and column numbers relative to the
		// centre.
		while(x > -(tileSize << 1))
		{
			check = !check;
			x -= tileSize;
			tileX--;
		}
		while(y > -(tileSize << 1))
		{
			check = !check;
			y -= tileSize;
			tileY--;
		}
		i = tileY;
		for (int row = y; row < height + (tileSize << 1); row += tileSize)
		{
			check = !check; // flip state for each row
			boolean check2 = check;
			k = tileX;
			for (int col = x; col < width + (tileSize << 1); col += tileSize)
			{
				// set cell color
				g.setColor(check2 ? 0x6356 : 0x7052);
				
				// draw or animate cell
				if (tileAnim == -1)
				{
					g.fillRect(col, row, tileSize, tileSize);
				}
				else if (tileAnim == 0 && i == tileIndex)
				{
					g.fillRect(col + tileOffset, row, tileSize, tileSize);
				}
				else if (tileAnim == 1 && i == tileIndex)
				{
					g.fillRect(col - tileOffset, row, tileSize, tileSize);
				}
				else if (tileAnim == 2 && k == tileIndex)
				{
					g.fillRect(col, row + tileOffset, tileSize, tileSize);
				}
				else if (tileAnim == 3 && k == tileIndex)
				{
					g.fillRect(col, row - tileOffset, tileSize, tileSize);
				}
				else
				{
					g.fillRect(col, row, tileSize, tileSize);
				}
				check2 = !check2; // flip state for each column
				k++;
			}
			i++;
		}
	}

	/** Draw bottom buttons depending on context. */
	private void drawButtons(Graphics g, int value)
	{
		// mask = 1 for right button (next action)
		// mask = 2 for left button (cancel/back)
		if ((value & 1) != 0) tooltipImages[1].draw(g, 118, 120);
		if ((value & 2) != 0) tooltipImages[0].draw(g, 0, 120);
	}
	
	/** Show loading tooltip. */
	private void showLoading()
	{
		state = 30;
		// Paints the loading screen immediately, before the caller's blocking load work on this
		// same thread.
		repaint();
		serviceRepaints();
	}
	
	/** Create the intro sequence. */
	private void showIntro()
	{
		logo = new Sprite("ms.png", true);
		phase = 0;
		pulse = 0;
		logoWidth = logo.width;
		logoHeight = logo.height;
		state = 21;
	}
	
	/** Play the intro sequence. */
	private void updateIntro()
	{
		if (phase == 0)
		{
			// scale intro logo up
			pulse += 10;
			logo.setScale(pulse);
			// pulse starts at 0 and rises by 10, reaching exactly 100 after ten frames; a step
			// that does not divide 100 would never end this phase.
			if (pulse == 100) 
			{
				phase = 1;
			}
		}
		else if (phase < 15) // delay 15 frames
		{
			phase++;
		}
		else if (phase == 15) // slide intro off screen
		{
			logoWidth -= 4;
			if (logoWidth < 0) 
			{
				logoWidth = 0;
				phase = 16;
			}
			else
			{
				logo.rebuildMask(logoWidth, logoHeight);
			}
		}
		else if (phase == 16)
		{
			// intro is finished
			initLogo();
			state = 22; // show splash
			logo = new Sprite("splash.png", false);
			GameCanvas.playSound(2, false);
		}
	}
	
	/** Draw the current intro frame. */
	private void drawIntro(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 128);
		if (logoWidth > 0 && pulse > 0) logo.drawMask(g, (128 - logo.scaledWidth) >> 1, (128 - logo.scaledHeight) >> 1);
	}

	/** Draw the splash screen. */
	private void drawSplash(Graphics g)
	{
		// draw splash with a blinking prompt
		logo.drawTransparent(g, (128 - logo.width) >> 1, (128 - logo.height) >> 1);
		if ((frameCount & 2) != 0)
		{
			drawShadowText(g, MainMidlet.strings[64], 64, 108, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	/** Handle splash screen input. */
	private void updateSplash()
	{
		if (wasAnyPressed())
		{
			showLoading();
			logo = null;
			reset();
			setMenu(mainMenu, -2);
			state = 10;
		}
 	}

	/** Show car select screen. */
	private void openCarSelect()
	{
		menuStack[stackTop++] = cursor;
		transition = 0;
		slide = -125;
		menuIcons = new Sprite[11];
		accIcon = new Sprite("cs_acc.png", false);
		speedIcon = new Sprite("cs_speed.png", false);
		optionLines = new String[11][];
		for (int i = 0; i < 11; i++)
		{
			optionLines[i] = wrapText(MainMidlet.strings[35 + i], 116, smallFont);
		}
		// Here menuItems holds one name label per car, indexed by carIndex, so it needs eleven
		// entries.
		menuItems	= new String[]
		{
			MainMidlet.strings[47],
			MainMidlet.strings[46],
			MainMidlet.strings[48],
			MainMidlet.strings[46],
			MainMidlet.strings[49],
			MainMidlet.strings[49],
			MainMidlet.strings[48],
			MainMidlet.strings[49],
			MainMidlet.strings[47],
			MainMidlet.strings[50],
			MainMidlet.strings[50]
		};
				
		state = 25;
	}

	/** Process car select input. */
	private void updateCarSelect()
	{
		// handle slide animation
		if (slide != 0)
		{
			slide += 20;
			if (slide >= 0) slide = 0;
		}
			
		// handle exit
		if (transition != 0)
		{
			transition += 20;
			if (transition > 128)
			{
				finishCarSelect();
				return;
			}
		}
			
		// select previous car
		if (wasPressed(8))
		{
			if (slide == 0 && transition == 0)
			{
				RaceScene.carIndex--;
				if (RaceScene.carIndex < 0) RaceScene.carIndex = 10;
			}
		}
		// select next car
		else if (wasPressed(16))
		{
			if (slide == 0 && transition == 0)
			{
				RaceScene.carIndex++;
				if (RaceScene.carIndex == 11) RaceScene.carIndex = 0;
			}
		}
		else if (wasPressed(64) || wasPressed(256))
		{
			// Locked cars can be browsed but not confirmed; backing out works regardless.
			if ((unlockMask & (1 << RaceScene.carIndex)) != 0) // make sure the car is unlocked
			{
				if (transition != 0)
				{
					finishCarSelect();
					return;
				}
				if (slide != 0)
				{
					slide = 0;
				}
				else
				{
					transition = 1;
				}
			}
		}
		else if (wasPressed(128))
		{
			// Set before the exit animation, so finishCarSelect restores the menu instead of
			// starting the race.
			returning = true;
			if (transition != 0)
			{
				finishCarSelect();
				return;
			}
			if (slide != 0)
			{
				slide = 0;
			}
			else
			{
				transition = 1;
			}
		}
	}
		
	private void finishCarSelect()
	{
		optionLines = null;
		menuIcons = null;
		accIcon = null;
		speedIcon = null;
		if (returning)
		{
			returning = false;
			setMenu(subMenu, menuStack[--stackTop]);
			// Coming from the time trial menu, the restored menu still needs the main menu as its
			// parent. From the main menu there is none.
			if (subMenu == trialMenu) 
			{
				subMenu = mainMenu;
			}
			else
			{
				subMenu = null;
			}
			state = 10;
		}
		else
		{
			paused = false;
			showLoading();
			// The menu logo is dropped to free memory before the race scene is built; loadImages
			// reloads it through initLogo afterwards.
			logoImage = null;
			System.gc();
			RaceScene.playerIndex = 2;
			gameScreen = new RaceScene(this, true);
			state = 0;
		}
	}
		
	/** Draw car select screen. */
	private void drawCarSelect(Graphics g)
	{
		int arrowSpan = 101;
		int width = 122;
		int x = ((128 - width) >> 1) + slide;
		int y = 10 + transition;
		final Sprite icon = RaceScene.uiIcons[4];
		
		int text_x, text_y;
		text_y = y + 5 + 4;
		
		// calculate meter values
		int accMeter = (RaceScene.enginePowers[RaceScene.carIndex] - 200) / 5;
		int speedMeter = 7 - (RaceScene.dragTable[RaceScene.carIndex] - 50) / 2;
		int dx = 3;
		int dy = 8;
		int spacingX = 2;
		int meterY = text_y + 20 + 10;
		
		// draw top menu
		g.setColor(0x000000);
		g.fillRoundRect(x + 3, y + 3, width, 108, 12, 12);
		g.setColor(0x7fb27b);
		g.fillRoundRect(x, y, width, 108, 12, 12);
		boolean unlocked = (unlockMask & (1 << RaceScene.carIndex)) != 0;
		for (int i = 0; i < optionLines[RaceScene.carIndex].length; i++)
		{
			drawShadowText(g, optionLines[RaceScene.carIndex][i], 64 + slide, text_y + i * 10, Graphics.TOP | Graphics.HCENTER);
		}
		
		// meters
		int meterX = ((128 - ((dx + spacingX) * 8 + speedIcon.width + 5)) >> 1) + slide;
		
		// speed meter
		speedIcon.drawTransparent(g, meterX, meterY);
		text_x = meterX + speedIcon.width + 5;
		int barY = meterY + ((speedIcon.height - dy) >> 1);
		for (int i = 0; i < 8; i++)
		{
			g.setColor(i <= speedMeter ? 0xe5301c : 0x24211f);
			g.fillRect(text_x, barY, dx, dy);
			text_x += dx + spacingX;
		}
		
		// acceleration meter
		meterY += speedIcon.height + 2;
		accIcon.drawTransparent(g, meterX, meterY);
		text_x = meterX + speedIcon.width + 5;
		barY = meterY + ((accIcon.height - dy) >> 1);
		for (int i = 0; i < 8; i++)
		{
			g.setColor(i <= accMeter ? 0xe5301c : 0x24211f);
			g.fillRect(text_x, barY, dx, dy);
			text_x += dx + spacingX;
		}
		
		// draw car label, blinking while the car is locked
		meterY += accIcon.height + 6;
		g.setColor(0xffffff);
		if (unlocked || (frameCount & 2) != 0)
		{
			g.drawString(unlocked ? menuItems[RaceScene.carIndex] : MainMidlet.strings[51], meterX + speedIcon.width + 5, meterY + 3, Graphics.TOP | Graphics.LEFT);
		}
		icon.draw(g, meterX + accIcon.width - icon.width, meterY);
		
		// draw side arrows
		int arrowY = y + 54 - 5;
		sideArrows[0].draw(g, x + (width >> 1) - (arrowSpan >> 1) - 7 - (frameCount >> 1 & 1) - 2, arrowY);
		sideArrows[1].draw(g, x + (width >> 1) + (arrowSpan >> 1) + (frameCount >> 1 & 1) + 2, arrowY);
		
		if (slide == 0 && transition == 0) drawButtons(g, 3);
	}

	/** Show enter name prompt. */
	private void showNameInput(String title, String text)
	{
		state = 9999;
		Form inputForm = new Form(title);
		nameField = new TextField(null, text, 15, TextField.ANY);
		inputForm.append(nameField);
		okCommand = new Command(MainMidlet.strings[65], Command.OK, 1);
		inputForm.addCommand(okCommand);
		inputForm.setCommandListener(this);
		display.setCurrent(inputForm);
	}
	
	/** Store the entered name and return to the canvas. */
	public void commandAction(Command command, Displayable d) 
	{
		if (command == okCommand)
		{
			playerName = nameField.getString().trim();
			prevMenu = mainMenu;
			// Clears the stack. showMessage in state 35 pushes once, and goBack pops that into the
			// main menu via prevMenu.
			int k = menuStack.length;
			while (k-- != 0) menuStack[k] = 0;
			stackTop = 0;
			cursor = 0;

			// Only a score at least as high as the one waiting for upload replaces it and marks it
			// as not yet uploaded.
			if (RaceScene.score >= lastScore)
			{
				// remember score for upload
				scoreUploaded = false;
				lastScore = RaceScene.score;
				lastName = nameField.getString().trim();
			}
			okCommand = null;
			nameField = null;
			pressedKeys = 0;
			state = 35; // store result, show list
			display.setCurrent(this);
		}
	}

	/** Draw a message with a shadow in the small font. */
	public static void drawShadowText(Graphics g, String txt, int x, int y, int anchor)
	{
		g.setFont(smallFont);
		g.setColor(0);
		g.drawString(txt, x + 1, y + 1, anchor);
		g.setColor(0xffffff);
		g.drawString(txt, x, y, anchor);
	}
	   
	/** Draw a message with a shadow in the large font. */
	public static void drawText(Graphics g, String txt, int x, int y, int anchor)
	{
		g.setFont(largeFont);
		g.setColor(0);
		g.drawString(txt, x + 1, y + 1, anchor);
		g.setColor(0xffffff);
		g.drawString(txt, x, y, anchor);
	}

	/** Check if specified score is a high score. */
	private boolean isHighScore(int score)
	{
		// A score must beat the tenth entry strictly; a tie with last place is not entered.
		return score > highScores[9];
	}

	/** Insert the specified high score in the list. */
	private void insertScore(int score, String name)
	{
		int i = findScoreSlot(score);

		// move entries down to insertion position
		for (int k = 9; k > i; k--)
		{
			highScores[k] = highScores[k - 1];
			highScoreNames[k] = highScoreNames[k - 1];
		}
		
		// insert score
		highScores[i] = score;
		highScoreNames[i] = name;
	}
	
	/** Search for the position to insert a new top score. */
	private int findScoreSlot(int score)
	{
		// keep array sorted in descending order
		// find slot
		for (int i = 9; i > 0; i--)
		{
			if (score > highScores[i])
			{
				if (score <= highScores[i - 1])
				{
					return i;
				}
			}
		}
		
		// new top score
		return 0;
	}

	/** Format score list for display. */
	private String formatScores(String names[], int scores[], boolean showCategories)
	{
		String s = "";
		for (int i = 0; i < scores.length; i++)
		{
			if (showCategories)
			{
				String category = levelPrefixes[i % 3] + (i / 3 + 1);
				s += category + "\n" + names[i] + " - " + scores[i] + "\n\n";
			}
			else
			{
				s += (i + 1) + ". " + names[i] + " - " + scores[i] + "\n";
			}
		}
		return s.trim();
	}

	/** Fill score lists with default data and read the upload settings. */
	private void loadConfig()
	{
		int i;
		
		// initialize blank score list
		highScores = new int[10];
		highScoreNames = new String[10];
		for (i = 0; i < 10; i++)
		{
			// Defaults run from 1000 down to 100, so the list starts sorted descending as
			// findScoreSlot requires.
			highScores[i] = (10 - i) * 100;
			highScoreNames[i] = MainMidlet.strings[58 + (i % 3)];
		}

		// initialize blank times list
		bestTimes = new int[6];
		bestTimeNames = new String[6];
		for (i = 0; i < 6; i++)
		{
			bestTimes[i] = (6 - i) * 100;
			bestTimeNames[i] = MainMidlet.strings[58 + (i % 3)];
		}

		// highscore upload settings
		String s = midlet.getAppProperty("ms-highscoreUpload");
		if (s != null) uploadEnabled = s.trim().equals("1");
		
		if (uploadEnabled)
		{
			// get configuration string
			s = midlet.getAppProperty("ProvisionX-Highscore-Url");
			if (s != null) uploadUrl = s.trim();

			// get configuration string
			s = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
			if (s != null) gameCode = s.trim();

			// get configuration string
			s = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
			if (s != null) portalCode = s.trim();
			
			highScoreMenu = new String[] { MainMidlet.strings[0], MainMidlet.strings[1], MainMidlet.strings[52], MainMidlet.strings[53] };
		}
		else
		{
			highScoreMenu = new String[] { MainMidlet.strings[0], MainMidlet.strings[1] };
		}
	}

	/** Build the upload request and send it on a new thread. */
	private void uploadScore(int action, String code, String portal, String name, String score)
	{
		try
		{
			payload = new ByteArrayOutputStream();
			payloadData = new DataOutputStream(payload);
			// Packet: int action (1 uploads a score, 2 fetches the list), portal code, game code,
			// then name and value UTF pairs.
			payloadData.writeInt(action);
			payloadData.writeUTF(portal);
			payloadData.writeUTF(code);
			
			// fields after the header are encoded before sending
			payloadOffset = payload.size();
			
			payloadData.writeUTF("playerName");
			payloadData.writeUTF(name);
			payloadData.writeUTF("score");
			payloadData.writeUTF(score);
			new Thread(this).start();
			// Marked as uploaded as soon as the thread starts, so a repeated request shows the
			// already-uploaded message instead of sending again.
			if (action == 1) scoreUploaded = true;
		}
		catch (Exception e)
		{
			prevMenu = highScoreMenu;
			showMessage(MainMidlet.strings[52], MainMidlet.strings[56], true);
			if (action == 1) scoreUploaded = false;
		}
	}

	/** Connect to server and start upload. */
	private void sendScore()
	{
		// Runs on the upload thread, alongside the frame loop, and switches the screen itself
		// through showMessage.
		HttpConnection http = null;
		OutputStream out = null;
		DataInputStream in = null;
		try
		{
			byte[] data = payload.toByteArray();
			String key = "YOUR_UPLOAD_KEY";
			int k;

			// encode the packet's body after the header
			if (key != null && key.length() > 0)
			{
				byte[] keyBytes = key.getBytes();
				// Each body byte is XORed with the key byte at its position in the whole packet
				// modulo the key length. The count starts at the packet start, not at
				// payloadOffset.
				for (k = payloadOffset; k < data.length; k++)
				{
					data[k] = (byte)(data[k] ^ keyBytes[k % keyBytes.length]);
				}
			}

			payload.close();
			payloadData.close();
			http = (HttpConnection) Connector.open(uploadUrl);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Length", Integer.toString(data.length));
			http.setRequestProperty("Connection", "close");
			out = http.openOutputStream();
			
			out.write(data);
			out.flush();
			out.close();
			in = http.openDataInputStream();

			if (http.getResponseCode() == 200)
			{
				// read the server's response
				ByteArrayOutputStream itemStream = new ByteArrayOutputStream();
				int byteData;
				while ((byteData = in.read()) != -1)
				{
					itemStream.write(byteData);
				}
				byte[] itemData = itemStream.toByteArray();
				itemStream.close();

				in.close();

				ByteArrayInputStream packetStream = new ByteArrayInputStream(itemData);
				if (packetStream != null)
				{
					DataInputStream packetData = new DataInputStream(packetStream);
					// skip the packet header
					packetData.readLong();
					int distributionStatus = packetData.readInt();
					// get list of names and score values
					if (distributionStatus == 1)
					{
						int myPosition = packetData.readInt();
						packetData.readUTF();
						int scoreLen = packetData.readInt();
						if (scoreLen > 10) scoreLen = 10;
						if (myPosition != -1)
						{
							uploadResult = MainMidlet.strings[61] + myPosition + "\n\n";
						}
						else
						{
							uploadResult = "";
						}
						for (int i = 0; i < scoreLen; i++)
						{
							uploadResult += (i + 1) + ". " + packetData.readUTF() + " " + packetData.readUTF() + "\n";
						}
						// uploadOk caches the list; later views show uploadResult without
						// contacting the server again.
						uploadOk = true;
						prevMenu = highScoreMenu;
						showMessage(MainMidlet.strings[52], uploadResult, true);
					}
				}
			}
			if (http != null) http.close();
			// showMessage moves state off 36, so still being 36 here means no list was shown and
			// the failure message is needed.
			if (state == 36)
			{
				// no result list was received
				prevMenu = highScoreMenu;
				showMessage(MainMidlet.strings[52], MainMidlet.strings[56], true);
			}
		}
		catch (Exception e)
		{
			prevMenu = highScoreMenu;
			showMessage(MainMidlet.strings[52], MainMidlet.strings[56], true);
		}
		finally
		{
			try
			{
				if (in != null) in.close();
				if (http != null) http.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/** Read a data file from the package archive. */
	public static void openResource(String filename)
	{
		try
		{
			// file is already open
			if (resourcePath.equals(filename)) return;
			closeResource(true);
			resourcePath = filename;
			resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath));
			
			// read header
			short fileStart = resourceStream.readShort(); // file offset where contents start
			short resourceCount = resourceStream.readShort();
			resourceNames = new String[resourceCount];
			resourceOffsets = new int[resourceCount];
			// Sizes are signed shorts, so an entry must stay under 32768 bytes.
			resourceSizes = new short[resourceCount];
			for (int i = 0; i < resourceNames.length; i++)
			{
				resourceNames[i] = resourceStream.readUTF();
				resourceOffsets[i] = resourceStream.readInt() + fileStart; // 4 bytes long
				resourceSizes[i] = resourceStream.readShort(); // 2 bytes long
			}
			resourcePos = fileStart;
		}
		catch (Exception e)
		{
			return;
		}
	}
	
	/** Read bytes from the given resource. */
	public static byte[] readResource(String filename)
	{
		try
		{
			byte data[];
			for (int i = 0; i < resourceNames.length; i++)
			{
				if (filename.equals(resourceNames[i]))
				{
					// The stream only moves forward. A later entry is reached by skipping; an
					// earlier one reopens the file and skips from 0. Reading entries in file order
					// avoids the reopen.
					if (resourceStream != null && resourcePos <= resourceOffsets[i])
					{
						if (resourcePos <= resourceOffsets[i])
						{
							resourceStream.skipBytes(resourceOffsets[i] - resourcePos);
						}
					}
					else
					{
						// cannot skip backward - need to recreate stream and then skip ahead
						closeResource(false);
						resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath));
						resourceStream.skipBytes(resourceOffsets[i]);
					}

					data = new byte[resourceSizes[i]];
					resourceStream.readFully(data);
					// resourcePos mirrors the absolute stream position after each read.
					resourcePos = resourceOffsets[i] + resourceSizes[i];
					return data;
				}
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/** Close the current resource file. */
	public static void closeResource(boolean freeRef)
	{
		if (resourceStream != null) 
		{ 
			// Also forgets the index, so the next openResource reads a fresh header even for the
			// same file.
			if (freeRef)
			{
				resourcePath = "";
				resourceNames = null;
				resourceOffsets = null; 
				resourceSizes = null;
			}
			
			try
			{
				resourceStream.close();
				resourceStream = null;
			}
			catch (Exception e)
			{
			}
			System.gc();
		}	
	}

	/** Read the stored settings and high scores, if available. */
	public boolean loadRecords(String db)
	{
		boolean success = false;
		try
		{
			RecordStore file = RecordStore.openRecordStore(db, true);
			if (file.getNumRecords() > 0)
			{
				// Everything lives in record 1; an empty store leaves the defaults from
				// loadConfig. A read error stops midway, keeps the values read so far, and returns
				// false.
				byte[] bytes = file.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
				DataInputStream data = new DataInputStream(byteStream);
				soundEnabled = data.readBoolean();
				vibrationEnabled = data.readBoolean();
				unlockMask = data.readInt();
				enabledMask = data.readInt();
				scoreUploaded = data.readBoolean();
				lastScore = data.readInt();
				lastName = data.readUTF();
				playerName = data.readUTF();
				// Field order must mirror saveRecords exactly, including both lists stored last
				// entry first. The arrays come from loadConfig, which has to run before this.
				for (int i = 9; i >= 0; i--)
				{
					highScoreNames[i] = data.readUTF();
					highScores[i] = data.readInt();
				}
				for (int i = 5; i >= 0; i--)
				{
					bestTimeNames[i] = data.readUTF();
					bestTimes[i] = data.readInt();
				}
				data.close();
				byteStream.close();
				success = true;
			}
			file.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		return success;
	}

	/** Store the settings and high scores. */
	public static boolean saveRecords(String db)
	{
		try
		{
			RecordStore file = RecordStore.openRecordStore(db, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(byteStream);
			data.writeBoolean(soundEnabled);
			data.writeBoolean(vibrationEnabled);
			data.writeInt(unlockMask);
			data.writeInt(enabledMask);
			data.writeBoolean(scoreUploaded);
			data.writeInt(lastScore);
			data.writeUTF(lastName);
			data.writeUTF(playerName);
			for (int i = 9; i >= 0; i--)
			{
				data.writeUTF(highScoreNames[i]);
				data.writeInt(highScores[i]);
			}
			for (int i = 5; i >= 0; i--)
			{
				data.writeUTF(bestTimeNames[i]);
				data.writeInt(bestTimes[i]);
			}

			byte[] bytes = byteStream.toByteArray();
			data.close();
			byteStream.close();
			// The first save adds record 1; later saves overwrite it.
			if (file.getNumRecords() <= 0)
			{
				file.addRecord(bytes, 0, bytes.length);
			}	
			else
			{
				file.setRecord(1, bytes, 0, bytes.length);
			}
			file.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Split a string into multiple lines according to the specified length. */
	private static String[] wrapText(String text, int maxWidth, Font font)
	{
		// break text into lines that are no larger than the specified maximum width
		int lineStart = 0;
		String lineText = "";
		int index = 0;
		int end = text.length();
		int lineEnd;
		Vector lines = new Vector();
		
		// Each line grows break by break until it would exceed maxWidth, then falls back to the
		// last break that fit.
		do
		{
			// find the next line feed
			int prevStart = lineStart;
			lineEnd = text.indexOf('\n', prevStart);
			do
			{
				int prevIndex = index;
				String prevLine = lineText;

				// find the next allowed break
				index = nextWrapBreak(text, index);

				// A line feed before the next break ends the line there and is consumed below.
				if (lineEnd > -1 && lineEnd < index) index = lineEnd; // position line break at next line feed if it occurs first
				lineText = text.substring(lineStart, index).trim(); // remove surrounding spaces and newlines
				
				if (font.stringWidth(lineText) <= maxWidth)
				{
					if (index == lineEnd)
					{
						index++; // skip '\n'
						break;
					}
				}
				else if (prevIndex == prevStart)
				{
					// this is the first word - must split word into multiple lines
					for (int i = lineText.length() - 1; i > 0; i--)
					{
						String word = lineText.substring(0, i);
						if (font.stringWidth(word) <= maxWidth) 
						{
							index = prevIndex + i;
							lineText = word;
							break;
						}
					}
					break;
				}
				else
				{
					index = prevIndex;
					lineText = prevLine;
					break;
				}
			} 
			while (index < end);

			// store line
			lines.addElement(lineText);
			lineStart = index;
		} 
		while (lineStart < end);

		// convert vector to string array
		String s[] = new String[lines.size()];
		lines.copyInto(s);
		return s;
	}

	/** Return the next location where a line break is allowed. */
	private static int nextWrapBreak(String text, int index)
	{
		int nextBreak;
		
		// wide characters may break anywhere
		int ch = index < text.length() ? text.charAt(index) : ' ';
		if (isWide(ch))
		{
			return (index + 1);
		}
		else
		{
			while (true)
			{
				nextBreak = text.indexOf(' ', index); // next space
				if (nextBreak != 0) break;
				index++;
			}
			
			// Go to the end of the word to avoid wrapping partway through a word.
			if (nextBreak == -1)
			{
				nextBreak = text.length();
			}
			else
			{
				// The break falls just after the space, so the space stays on the earlier line,
				// where trim drops it.
				nextBreak++;
			}

			// Check for wide characters within the word.
			for (int i = index + 1; i < nextBreak; i++)
			{
				ch = text.charAt(i);
				if (isWide(ch)) return i;
			}
			return nextBreak;
		}
	}
	
	/** Return TRUE for wide (CJK) characters, which allow a line break anywhere. */
	private static boolean isWide(int ch)
	{
		// Hangul syllables from 0xac00 are outside these ranges and wrap at spaces like Latin
		// text.
		return (ch >= 0x2e80 && ch < 0xac00) || (ch >= 0xf900 && ch < 0xfb00) || (ch >= 0xff00 && ch < 0xffe0);
	}

	/** Poll user input. */
	public static boolean wasPressed(int keys)
	{
		// Clears every pending bit, not only the matched ones. So at most one press is acted on
		// per frame, and the order of the checks in each update method decides which key wins.
		if ((pressedKeys & keys) != 0)
		{
			pressedKeys = 0;
			return true;
		}
		return false;
	}
	
	/** Poll for any user input. */
	public static boolean wasAnyPressed()
	{
		if (pressedKeys != 0)
		{
			pressedKeys = 0;
			return true;
		}
		return false;
	}
	
	public static void clearKeys()
	{
		keyState = pressedKeys = 0;
	}
	
	/** Record the key in the pressed and held key masks. */
	public void keyPressed(int keyCode) 
	{
		int mask = mapKey(keyCode);
		// this key also pauses the game
		if (mask == 128) paused = true;
		// keyState keeps held keys for gameplay until release; pressedKeys latches presses until a
		// wasPressed or wasAnyPressed call consumes them.
		keyState |= mask;
		pressedKeys |= mask;
	}
	
	public void keyReleased(int keyCode) 
	{
		keyState &= ~mapKey(keyCode);
	}
	
	/** Map hardware key code to an input bit. */
	private int mapKey(int keyCode)
	{
		// These codes are tested before getGameAction, so the device's game-action mapping cannot
		// turn them into directions.
		if (keyCode == KEY_NUM5) return 64;
		if (keyCode == -7) return 128;
		if (keyCode == -6) return 256;
		switch (keyCode)
		{	
			case KEY_NUM1:
				return 0x200;
			case KEY_NUM3:
				return 0x400;
			case KEY_NUM7:
				return 0x800;
			case KEY_NUM9:
				return 0x1000;
			case KEY_NUM2:
				return 2;
			case KEY_NUM8:
				return 4;
			case KEY_NUM4:
				return 8;
			case KEY_NUM6:
				return 16;
		}
			
		// handle cursor emulation by way of directional buttons
		switch (getGameAction(keyCode))
		{
			case DOWN:
				return 4;
			case UP:
				return 2;
			case LEFT:
				return 8;
			case RIGHT:
				return 16;
			case FIRE:
				return 64;
		}

		// An unmapped key still yields a nonzero bit, so wasAnyPressed and the startup skip react
		// to it.
		return 0x20;
	}
	
	/** Advance the current screen by one frame. */
	private void tick()
	{
		if (checkPending) checkPending = !isEnabled();
		
		switch (state)
		{
			case 10: // show menu
				updateTiles();
				animateLogo();
				updateSubMenu();
				break;
			case 15: // show message
				updateTiles();
				animateLogo();
				updateMenu();
				break;
			case 11: // show popup
				updateSubMenu();
				break;
			case 16: // show popup message
				updateMenu();
				break;
			case 0: // gameplay
				gameScreen.update(keyState);
				break;
			case 20: // load data while the startup logo is shown
				// Startup runs over several frames. First the archive is opened and the logo set
				// so it gets painted. Then config, sounds and records load once. Then the logo
				// waits 750 ms or any held key.
				if (logo == null)
				{
					openResource("/res_0.bin");
					logo = new Sprite("cn.png", false);
					phase = -1;
				}
				else if (phase == -1)
				{
					// Milliseconds are truncated to int; the subtraction below stays correct
					// across wraparound.
					phase = (int)System.currentTimeMillis();
					// loadConfig allocates the score arrays that loadRecords fills, so this order
					// matters.
					loadConfig();
					loadSounds();
					loadRecords("WACKY");
				}
				else if (((int)System.currentTimeMillis() - phase > 750) || (keyState != 0))
				{
					// show intro
					showIntro();
				}
				break;
			case 21: // show intro
				updateIntro();
				break;
			case 22: // show splash screen
				updateSplash();
				animateLogo();
				break;
			case 31: // return to main menu
				gameScreen = null;
				System.gc();
				reset();
				setMenu(mainMenu, -2);
				state = 10;
				break;
			case 25: // car select screen
				updateTiles();
				updateCarSelect();
				break;
			case 32: // race result
				showResult();
				break;
			case 33: // restart the game scene
				// The old scene is released before the new one is built, so it can be collected
				// during construction.
				gameScreen = null;
				gameScreen = new RaceScene(this, false);
				state = 0;
				break;
			case 34: // unlock next car
				unlockNextCar();
				break;
			case 35: // store the new result and show the list
			{
				if (RaceScene.mode == 1)
				{
					bestTimes[RaceScene.levelIndex] = RaceScene.bonus;
					bestTimeNames[RaceScene.levelIndex] = playerName;
					showMessage(MainMidlet.strings[1], formatScores(bestTimeNames, bestTimes, true), false);
				}
				else if (RaceScene.mode == 0)
				{
					insertScore(RaceScene.score, playerName);
					showMessage(MainMidlet.strings[0], formatScores(highScoreNames, highScores, false), false);
				}
				saveRecords("WACKY");
				subMenu = null;
				break;
			}
		}
		
		frameCount++;
	}

	/** Draw the game canvas. */
	public void paint(Graphics g)
	{
		switch (state)
		{
			case 0: // game
				gameScreen.render(g);
				drawButtons(g, 1);
				break;
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 40:
				g.setColor(0x6356);
				g.fillRect(0, 0, 128, 128);
				drawShadowText(g, state == 36 ? MainMidlet.strings[63] : MainMidlet.strings[62], 64, 59, Graphics.TOP | Graphics.HCENTER);
				break;
			case 10: // show menu
				drawTiles(g);
				drawLogo(g);
				drawSubMenu(g);
				break;
			case 15: // show message
				drawTiles(g);
				drawLogo(g);
				drawMenu(g);
				break;
			case 11: // show popup
				gameScreen.render(g);
				drawSubMenu(g);
				break;
			case 16: // show popup message
				gameScreen.render(g);
				drawMenu(g);
				break;
			case 20: // show startup logo
				g.setColor(0xffffff);
				g.fillRect(0, 0, 128, 128);
				if (logo != null) logo.draw(g, (128 - logo.width) >> 1, (128 - logo.height) >> 1);
				break;
			case 21: // show intro
				drawIntro(g);
				break;
			case 22: // show splash image
				drawSplash(g);
				drawLogo(g);
				break;
			case 25: // car select scroll box
				drawTiles(g);
				drawCarSelect(g);
				break;
		}
	}
	
	public void hideNotify()
	{
		hidden = true;
		paused = true;
		// While another displayable such as the name form is current, sound is left alone.
		if (display.getCurrent() == this) stopSound();
	}
	
	public void run()
	{
		// This Runnable serves two threads. The constructor starts the frame loop. uploadScore
		// later starts another thread on the same object, and because running is already true,
		// that thread only sends the request and returns. An upload started before the loop set
		// running would enter the frame loop itself, so uploadScore must only be called while the
		// loop runs.
		if (running)
		{
			// send highscore
			sendScore();
			return;
		}
		running = true;
		
		while (running)
		{
			long time = System.currentTimeMillis();
			// An exception in a frame is swallowed so the loop keeps running and the same step is
			// tried again next frame.
			try
			{
				tick();
				repaint();
				serviceRepaints();
				
				// delay for next frame
				long elapsed = System.currentTimeMillis() - time;
				// Aims at one frame per 60 ms; a slower frame is followed at once, with no
				// catch-up.
				if (elapsed < 60L) Thread.sleep(60L - elapsed);
			}
			catch (Exception e)
			{
			}
		}
		stopSound();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/** Exit game. */
	public void stop()
	{
		running = false;
	}
	
	/** Generate a random integer greater than -range and less than range. */
	public static int nextRandom(int range)
	{
		// range must be nonzero; the result lies between -(range - 1) and range - 1.
		return random.nextInt() % range;
	}

	/** Generate a random positive integer less than the specified value. */
	public static int randomPositive(int range)
	{
		// Gives 0 to range - 1. A remainder is never Integer.MIN_VALUE, so abs stays non-negative.
		return Math.abs(random.nextInt() % range);
	}

}
