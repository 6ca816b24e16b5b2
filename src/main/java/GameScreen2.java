/*
 * Drives a 128×160 MIDP game screen: updateFrame advances a page state machine (start, intro,
 * init, two splash pages, menu, loading pages, game) once per tick, and drawFrame paints whichever
 * page screenState names. Menus are data-driven: loadLevelData splits a record into a table of
 * 9-byte node entries and a pool of 4-byte cells, enterNode lays out a node's view rectangle and
 * soft keys, and handleKey and handleSelect turn node action codes and cell commands into page or
 * node changes. Progress lives in the saveHeader and scoreData byte arrays, written through
 * saveRecord until one write fails. Subclasses supply loading, drawing and game logic through the
 * abstract hooks, and handleAppState(0) must run first because it creates the Random, the sound
 * player and the players table.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen2 extends GameCanvas
{
  /**
   * Set by selectPage whenever the page actually changes; nothing in this class clears it.
   */
  boolean stateDirty;

  /**
   * Top edge used by setTextBox for its fixed text box.
   */
  final static int spacing = 18;
  /**
   * These are MIDP Graphics anchor flag sums: 17 is TOP|HCENTER, 20 TOP|LEFT, 24 TOP|RIGHT, 3
   * HCENTER|VCENTER and 6 VCENTER|LEFT.
   */
  static int topCenterAnchor = 17;
  static int topLeftAnchor = 20;
  private static int topRightAnchor = 24;
  private static int textAnchor = 3;

  static int vertAnchor = 6;
  static Image splashImage;
  static int languageIndex = 0;
  static int menuState = 0;

  /**
   * screenState holds one of these; updateFrame and drawFrame treat any value at or below P_START
   * as the start page, so P_START must stay the smallest.
   */
  final static int // Page IDs
      P_START = 0,
      P_INIT = 1,
      P_MENU = 3,
      P_LOAD_GAME = 4,
      P_GAME = 5,
      P_LOAD_MENU = 6,
      P_SPLASH1 = 7,
      P_INTRO = 8,
      P_SPLASH2 = 2;

  /**
   * Its length bounds languageIndex on the intro page, so the cursor moves between 0 and 4.
   */
  final static int[] cursorSlots = {0, 1, 2, 3, 4};
  /**
   * historyList holds the visible window of historyEntries on the intro page; updateFrame slides
   * it when the cursor is on its first or last element, and otherwise moves historyOffset inside
   * it.
   */
  static String[] historyEntries;
  Vector historyList;
  final static int maxHistory = cursorSlots.length;

  int historyOffset = 0;

  final static int TOTAL_SOUNDS = 10;

  /**
   * screenState starts at P_START so the first updateFrame switches to the intro. idleTicks drives
   * key repeat in updateMenu, and loadingProgress feeds the startup progress bar.
   */
  static int	
      screenState = P_START
             ,gameState
             ,pendingAction
             ,gameMode = 0
             ,menuDepth
             ,frameTimer
             ,idleTicks
             ,loadingProgress = 0
             ,gameLoadStep = 0
             ,menuLoadStep = 0;
  /**
   * drawFrame shows frame loadingProgress - 1 out of startupSteps - 1, so with 6 steps a progress
   * of 3 draws frame 2 of 5.
   */
  private static int startupSteps = 6;

  /**
   * saveHeader is written as record 1 and scoreData as record 0. As read here, header bytes 0 and
   * 1 hold the avatar pair (byte 1 below zero meaning none chosen), byte 9 mirrors gamesLeft,
   * bytes 18 to 21 hold the amount shown at season end, and bytes 18 to 61 are cleared for a new
   * season.
   */
  byte[] saveData = null, scoreData = null, saveHeader = null;

  /**
   * saveFailed is sticky: after the first failed saveRecord no further records are written.
   * needsRedraw marks the header as changed, so key 107 writes it.
   */
  private static boolean saveFailed, needsRedraw;

  /**
   * Set by resetProgress; while true, command 2 opens node 25 instead of starting, and key 107
   * clears it.
   */
  static boolean noContestant;

  static SoundPlayer audioPlayer;

  static Image bgImage;
  static Image hudImage;
  static Image overlayImage;
  static Image tileImage;
  static Sprite[] avatarSprites;
  static Sprite[] decorSprites;
  /**
   * Three rows of 24 ints created in handleAppState(0); columns 2 and 3 hold each player's avatar
   * pair.
   */
  static int[][] players;

  static int sequenceIndex;

  static boolean pauseRequested;

  static int difficulty;
  static int playerCount, activePlayer;
  static boolean opponentTurn;
  static int returnScreen;

  private static boolean headerDirty;

  /**
   * flagBits is reloaded from inputFlags every game tick and tested bit-wise by hasRedrawFlag;
   * drawnFlags is zeroed at the start of every drawFrame.
   */
  static int layoutFlags = 0, flagBits, drawnFlags, inputFlags;

  static boolean needsRepaint;

  static int frameDelta, elapsedMs, savedTimer, savedFlags;
  static int stateTimer, actionTimer, borderTimer;

  /**
   * Soft key label string ids; a value of 0 or below leaves that side of the bar empty.
   */
  private static int rightSoftId = -1, leftSoftId = -1;
		  
  /**
   * Soft keys in force when pauseGame ran, which resumeGame puts back.
   */
  static int savedLeftSoftIdValue = 0, savedRightSoftIdValue = 0;

  private static Random random;

  byte[] clueTexts;
  /**
   * gamesLeft counts the games still to play in a season; it restarts at 5 and is mirrored into
   * header byte 9.
   */
  int clueOffset, savedOffset, nextClueOffset, gamesLeft;

  /**
   * textLines receives the result of the deferred wrapText call in updateFrame. lineScroll is the
   * first visible line, and atLastLine tells scrollText that the last line is already shown.
   */
  static String[] textLines;
  static int lineCount, lineScroll;
  static boolean atLastLine;
  static String defaultText;

  // Expansion text
  static String[] valueLines;

  /**
   * Nine bytes per menu node: title, type, first and last cell, packed soft keys, primary and
   * secondary action, one byte not read here, then the tertiary action.
   */
  private static byte[] levelTable;
  /**
   * Four bytes per cell: item type, count or command, target node, and flag bits tested by
   * drawPageText and the nextCell methods.
   */
  static byte[] cellData;	  
  /**
   * Text view rectangle, set per node type by enterNode and read by wrapText and drawTextLines.
   */
  static int viewLeft;
  private static int viewTop;
  static int viewWidth2;
  private static int viewHeight2;
  
  /**
   * nodeIndex is the entered node, firstColumn and lastRow bound its cells, currentNode is the
   * cell handleSelect acts on, and nodeType picks the layout and scrolling.
   */
  static int nodeTitle, nodeIndex, currentNode, nodeType = -1, firstColumn, lastRow;

  /**
   * Action codes from the node entry, sent to handleKey by fire, the action keys and the remaining
   * select keys; a tertiary value of 100 makes that key fall back to handleSelect.
   */
  private static int primaryAction, secondaryAction, tertiaryAction;

  /**
   * True on node types 1, 2, 4, 5 and 6; it shortens the key repeat delay and lets up and down
   * scroll text.
   */
  static boolean scrolling = false;
  /**
   * Set while wrapText has returned its placeholder and the real wrap is still due on the next
   * updateFrame.
   */
  private static boolean loadingTextFlag = false;
  /**
   * Values parked by setTextBox and restored by commitTextBox; only one level is kept, so calls
   * must pair without nesting.
   */
  private static int savedViewLeft, savedViewTop, savedViewWidth, savedViewHeight, savedLineScroll, savedLineCount;

  public static String versionName = "1.0.0";

  /**
   * The cheat flags are switched in updateFrame only while cheatsEnabled is set; demoNoticeOpen
   * and buyOfferOpen are dialogs drawn over the menu or game.
   */
  public static boolean demoNoticeOpen = false, buyOfferOpen = false, cheatsEnabled = false, cheatAlwaysRight = false, cheatAlwaysWrong = false, cheatMoney = false;

  private static boolean clearScreenFlag;

  /**
   * Per-line marquee state: a positive length shows that many characters of the line, sliding by
   * the offset each frame.
   */
  static int[] scrollLengths;
  static int[] scrollOffsets;

  static boolean gamePaused;

  /**
   * demoStartMs of 0 means the demo timer has not started, and pauseStartMs of 0 means no pause is
   * being timed.
   */
  public static long demoDurationMs = 60000L;
  private static long demoStartMs = 0L;
  private static long nowMs = 0L;
  private static boolean demoOver = false;
  private static long pauseStartMs = 0L;
  private static boolean seasonOver = false;

  /**
   * loadMenuStep and loadGameStep are called once per tick while their loading page is shown;
   * returning false moves on to the menu or game page.
   */
  abstract boolean loadMenuStep(boolean firstCall);

  abstract boolean loadGameStep(boolean firstCall);

  /**
   * Polled every tick on P_INIT; once it returns true, the menu is shown at node 16.
   */
  abstract boolean isLoaded();

  abstract boolean onStartup();

  abstract void clearHeader();

  abstract void unloadGame();

  abstract void updateLevelLayout();

  /**
   * Receives the four direction states after updateMenu has applied key repeat.
   */
  abstract boolean handleActions(boolean up, boolean down, boolean left, boolean right);

  /**
   * When false, updateMenu stops after direction handling, so fire and action keys are ignored
   * that tick.
   */
  abstract boolean canUpdateInput();

  abstract boolean canProcessKey();

  abstract void onEnterMenu();

  abstract void onStartupLoaded();

  abstract void toggleSound();

  abstract void drawMenu(Graphics g);

  abstract void drawTile(Graphics g, int y, int itemType, int count, int cellIndex);

  abstract void drawProgressBar(Graphics g, int id, int x, int y, int frame, int frameCount);

  abstract void drawGameLoading(Graphics g);

  abstract void drawMenuLoading(Graphics g);

  abstract void updateTimers();

  abstract void onShowGame();

  abstract void onPause();

  abstract void onResumeChosen();

  abstract void saveState();

  abstract void leaveGame(boolean quit, boolean won, boolean toMenu);

  abstract String formatMoney(int level);

  abstract void drawGame(Graphics g);

  abstract void onResume();

  /**
   * Used for texts wider than 120 pixels that hold a space; the two halves are drawn on
   * consecutive lines.
   */
  abstract String[] splitInTwo(String text);

  abstract void drawDialog(Graphics g, boolean large);

  abstract void drawIntro(Graphics g);

  abstract boolean isIntroReady();

  public GameScreen2(MIDlet dlet) {
    super(dlet);
  }

  /**
   * The result lies in 0 to i - 1, because the remainder keeps the sign of nextInt and Math.abs
   * drops it. This needs handleAppState(0) to have created the generator, and i must not be zero.
   */
  static int random(int i) {
    return Math.abs(random.nextInt() % i);
  }

  /**
   * Runs page-specific setup first, then resetKeys so a key still down from the old page is not
   * seen by the new one. stateDirty is raised only on a real change, while a repaint is always
   * requested.
   */
  final void selectPage(int newPage) {
    switch(newPage) {

      case P_LOAD_GAME: 
    	setSoftKeys(-1, -1);
        break;

      case P_MENU: 	  
        // Cell 0 is fixed up before node 0 is laid out, since its command depends on header byte
        // 8.
        resetCellFlags();
        enterNode(0);
        onEnterMenu();
        break;

      case P_LOAD_MENU: 	  
    	setSoftKeys(-1, -1);
        break;

      case P_GAME: 
        clearScreenFlag = true;
        onShowGame();
        // Demo time counts from the moment the game page is shown.
        if(demoEnabled)      
    	  demoStartMs = System.currentTimeMillis();
        break;
    }

    resetKeys();

    if(screenState != newPage) {
      stateDirty = true;
      screenState = newPage;
    }
    requestRepaint();
  }

  /**
   * A step one past either end wraps to the other end: wrap(3, 3) gives 0 and wrap(-1, 3) gives 2.
   * Values further out are not folded.
   */
  static int wrap(int i, int maxHeight) {
    if(i >= maxHeight) i = 0;
    if(i < 0) i = maxHeight - 1;
    
	return i;
  }

  /**
   * Leaves the clip set to the full 128 by 160 screen.
   */
  static void clearScreen(Graphics g) {
    g.setColor(0);
    g.setClip(0, 0, 128, 160);
    g.fillRect(0, 0, 128, 160);
  }

  /**
   * Shifts the angle by 90 degrees and folds it once: 0 becomes sin 90, about 257, and 300 becomes
   * 390 - 360, so sin 30.
   */
  static int cosDegrees(int ptrSprite) {
    int newptr = ptrSprite + 90;

    while(newptr > 360) newptr -= 360;

    return sinDegrees(newptr);
  }

  // Fixed Point Sin(x)
  static int sinDegrees(int ptrSprite) {
    // Expects 0 to 360. The sign is taken first, then the angle is folded into 0 to 90: 200
    // becomes 20 and is negated, and 300 becomes 60 and is negated.
    final int divisor = 180;
    boolean isPositive = (ptrSprite <= divisor);

    if(ptrSprite > (divisor / 2)) {
      if(ptrSprite < (divisor + ( divisor / 2))) {
        if(ptrSprite < divisor) 
          ptrSprite = divisor - ptrSprite;
        else
          ptrSprite -= divisor;
      } else 
        ptrSprite = (divisor * 2) - ptrSprite;
    }

    final int newptr = (ptrSprite * 804) / divisor; // Degrees to radians, 8.8 fixed point
    final int pos = (newptr * newptr * newptr) >> 16; // (x(3/6) - x(5/120)) / 256

    // Taylor series x - x^3/6 + x^5/120 in 8.8 fixed point. For 90 degrees x is 402 and pos is
    // 991, so 402 - 165 + 20 gives 257, close to 256 for 1.0.
    final int val = newptr + ((-pos / 6) + ( ((((pos) * ((newptr * newptr) >> 8))) / 120)  >> 8));

    if(isPositive) 
      return val;
    else 
      return -val;
  }

  /**
   * alpha is a percentage: lerpPoint(0, 0, 50, 100, 20) gives 10, 20.
   */
  static int[] lerpPoint(int x1, int y1, int x2, int y2, int alpha) {
    int ret[] = new int[2];
    ret[0] = x1 + alpha * (x2 - x1) / 100;
    ret[1] = y1 + alpha * (y2 - y1) / 100;

    return ret;
  }

  // Blends two RGB colours, k being the weight of i out of 256
  static int blendColor(int i, int j, int k) {
    // Each channel is (k * a + (256 - k) * b) / 256, with shifts and masks doing the divide. A k
    // of 256 returns i, and a k of 128 gives the midpoint, so 0xff0000 and 0x000000 give 0x7f0000.
    int l = 256 - k;
    i = (((k * ((i >> 16) & 0xff) + l * ((j >> 16) & 0xff)) << 8) & 0xff0000) + ((k * ((i >> 8) & 0xff) + l * ((j >> 8) & 0xff)) & 0xff00) + ((k * (i & 0xff) + l * (j & 0xff)) >> 8);
    return i;
  }

  static String formatNumber(int i)
  {
    // For 1234567 the commas go in at index 4 and then index 1, giving 1,234,567.
    final StringBuffer s = new StringBuffer(Integer.toString(i));
    // Each inserted comma lengthens the buffer by one
    for(int k = 3; k < s.length(); k += 4)
      s.insert(s.length() - k, ',');

    return s.toString();
  }

  /**
   * Draws sprites 0 through j inclusive, so the array needs j + 1 entries.
   */
  public static void drawSprites(Graphics g, Sprite level[], int i, int j, int xStart, int yStart, int frameNumber) {
    for(int k = 0; k <= j; k++)
      level[k].draw(g, xStart, 12, frameNumber);
  }

  // Writes an integer into 4 bytes of a byte array in big-endian order.
  static void writeInt(byte[] savedata, int off, int i) {
    // The lowest byte goes last, so 0x01020304 is stored as 01 02 03 04.
    for(int k = 3; k >= 0; k--) {
      savedata[off + k] = (byte) i;
      i >>= 8;
    }
  }

  // Reads 4 bytes from a byte array in big-endian order and returns an integer.
  final int readIntBE(byte[] data, int offset) {
	int startPos = offset;
	int bytesToRead = 4;
    int value = 0;
    for(int i = 0; i < bytesToRead; i++)
      value = value << 8 | (data[startPos + i] & 0xff);

    return value;
  }

  static void playSound(int i) {
    audioPlayer.play(i);
  }

  /**
   * Record 1 holds the header; once any save has failed, this write is skipped for good.
   */
  final void writeHeader() {
	if(!saveFailed) {
	    saveFailed |= !saveRecord(1, saveHeader);
	}
  }

  /**
   * Lets the subclass fill the save buffers first, then writes scoreData as record 0. The first
   * autosave also sets header byte 8 and writes the header.
   */
  final void autosave() {
    saveState();

    if(!saveFailed) {
      saveFailed |= !saveRecord(0, scoreData);
      if(saveHeader[8] == 0) {
        saveHeader[8] = 1;
        writeHeader();
      }
    }
  }

  /**
   * Resets the season to five games with an unset avatar (header byte 1 of -1). With clearData, an
   * avatar is picked at once, scoreData is dropped and cell 0 is fixed up for the new header.
   */
  final void resetProgress(boolean clearData) {
    clearHeader();
    saveHeader[1] = -1;
    saveHeader[7] = 1;
    clueOffset = 0;
    nextClueOffset = 0;
    saveHeader[10] = 0;
    saveHeader[14] = 0;
    gamesLeft = 5;
    saveHeader[9] = 5;
    writeHeader();
    noContestant = true;
    if(clearData) {
      ensureAvatar();
      scoreData = null;
      resetCellFlags();
    }
  }

  static void requestRedraw() {
    needsRedraw = true;
  }

  /**
   * A negative header byte 1 means no avatar has been chosen yet.
   */
  final void ensureAvatar() {
    if(saveHeader[1] < 0)
      randomAvatar(0);
  }

  /**
   * Picks a slot of 0 or 1 and a value of 0 to 2 that no earlier player row uses. For player 0,
   * the pair is also stored in header bytes 0 and 1.
   */
  final Sprite[] randomAvatar(int ptr) {
    final int slot = random(2);

    int randomSlot = random(3);
    // Pick a value not already taken by an earlier slot
    boolean regen = true;
    // Each clash draws a new value and rescans all earlier rows, since the new value may clash
    // with a row already checked.
    while(regen) {
    	regen = false;
        for(int i = 0; i < ptr; i++) {
		  if(players[i][3] == randomSlot) {
  		  	regen = true;
  		  	randomSlot = random(3);
  		  }
        }
    }

    if(ptr == 0) {
		saveHeader[0] = (byte)slot;
		saveHeader[1] = (byte)randomSlot;
    }

	players[ptr][2] = slot;
	players[ptr][3] = randomSlot;
	
	return null;
  }

  /**
   * Record 1030 holds a node count byte, then nine bytes per node, then the cells. With a count of
   * 2, bytes 1 to 18 fill levelTable and everything from byte 19 on becomes cellData.
   */
  final void loadLevelData(int levelId) {            
      byte[] levelData = copyRecord(1030);
      levelTable = new byte[(levelData[0]) * 9];
      
      for(int i = 1; i < levelTable.length + 1; i++) 
        levelTable[i - 1] = levelData[i];
      
      cellData = new byte[levelData.length - (levelTable.length + 1)];
      
      for(int i = levelTable.length + 1; i < levelData.length; i++) 
        cellData[i - (levelTable.length + 1)] = levelData[i];

      // Restarts frame timing after the record read and copy, as wrapText and the record wrappers
      // do.
      resetFrameTime();
  }

  /**
   * Parks the current view and scroll values, then sets a box at left 6, top 18 and width 118 with
   * the given height, scroll and line count. commitTextBox must follow to put the old values back.
   */
  static void setTextBox(int left, int top, int width, int height, int lineScrollValue, int lineCountValue) {
    savedViewLeft = viewLeft;
    savedViewTop = viewTop;
    savedViewWidth = viewWidth2;
    savedViewHeight = viewHeight2;
    savedLineScroll = lineScroll;
    savedLineCount = lineCount;
    viewLeft = 6;
    viewTop = spacing;
    viewWidth2 = 118;
    viewHeight2 = height;
    lineScroll = lineScrollValue;
    lineCount = lineCountValue;
  }

  static void commitTextBox() {
    viewLeft = savedViewLeft;
    viewTop = savedViewTop;
    viewWidth2 = savedViewWidth;
    viewHeight2 = savedViewHeight;
    lineScroll = savedLineScroll;
    lineCount = savedLineCount;
  }

  /**
   * Loads node nodeId's nine-byte entry, lays out its view rectangle by type, sets its soft keys
   * and starts at its first cell.
   */
  private void enterNode(int nodeId) {
    requestRepaint();
    frameTimer = 0;
    int offset = nodeId * 9;
    nodeIndex = nodeId;
    nodeTitle = levelTable[offset];
    currentNode = firstColumn = levelTable[offset + 2];
    lastRow = levelTable[offset + 3];
    nodeType = levelTable[offset + 1];
    primaryAction = levelTable[offset + 5];
    secondaryAction = levelTable[offset + 6];
    tertiaryAction = levelTable[offset + 8];
    switch(nodeType) {

      case 0:
      case 2:
        viewLeft = 18;
        viewTop = 65;
        viewWidth2 = 96;
        viewHeight2 = 64;
        break;

      case 1:
      case 5:
      case 6:
      case 7:
      case 10:
        viewLeft = 5;
        viewTop = 45;
        viewWidth2 = 118;
        viewHeight2 = 99;
        // A node with a positive title byte loses 10 pixels at the top, so the view becomes top
        // 55, height 89.
        if(levelTable[nodeIndex * 9] > 0) {
          viewTop += 10;
          viewHeight2 -= 10;
        }

        if(nodeType == 7) {
          viewTop -= 1;
          viewWidth2 = 72;
        }
        break;

      case 3:
      case 4:
        viewLeft = 16;
        viewTop = 45;
        viewWidth2 = 96;
        viewHeight2 = 64;
        break;
    }
    
    // High nibble is the left soft key, low nibble the right one
    final int keys = levelTable[offset + 4];
    // With a keys byte of 0x23 the left key gets id 2 and the right key id 3; the mask keeps this
    // right for bytes above 0x7f, which are negative.
    int low = (keys & 0xf0) >> 4;
    int high = keys & 0xf;
    setSoftKeys(low, high);
    updateLevelLayout();
    // Entering a type 7 node starts a new season when no games remain, and always clears header
    // byte 8 so cell 0 leads back to the new-game flow.
    if(nodeType == 7) {
      if(gamesLeft == 0) {
        saveHeader[7] = 1;
        clueOffset = 0;
        nextClueOffset = 0;
        writeInt(saveHeader, 10, 0);
        writeInt(saveHeader, 14, 0);
        gamesLeft = 5;
        saveHeader[9] = (byte) gamesLeft;
        writeHeader();
      }

      saveHeader[8] = 0;
      resetCellFlags();
    }

    scrolling = (nodeType == 1 || nodeType == 4 || nodeType == 5 || nodeType == 6 || nodeType == 2);
  }

  /**
   * Returns the next cell up to lastRow whose flag byte shares a bit with skipMask. When none does
   * it returns cellIndex itself, so callers detect the end by an unchanged index.
   */
  static int nextCellRight(int cellIndex, int skipMask) {
    int found = cellIndex;
    do {
      cellIndex++;
      if(cellIndex > lastRow) return found;
    } while((cellData[(cellIndex << 2) + 3] & skipMask) == 0);
    return cellIndex;
  }

  /**
   * Walks back toward firstColumn for a cell whose flag byte has the bit of value 2, returning
   * cellIndex unchanged when there is none.
   */
  static int nextCellLeft(int cellIndex, int skipMask) {
    int found = cellIndex;
    do {
      cellIndex--;
      if(cellIndex < firstColumn) return found;
    } while((cellData[(cellIndex << 2) + 3] & 2) == 0);
    return cellIndex;
  }

  /**
   * Codes below 100 enter that node, and codes from 101 up run the commands in the switch. A
   * pending season end is handled first and swallows the key.
   */
  private void handleKey(int key, boolean isFirstPress, boolean isRepeat) {
	  // Leaving a marquee node type drops the per-line scroll state, so the next text starts
	  // fresh.
	  if((nodeType == 5 || nodeType == 6) && (key == 108 || key == 0)) {
		  scrollLengths = null;
		  scrollOffsets = null;
	  }
	  
	  if(seasonOver && (key == 108 || key == 101)) {
		  // Starts a new season: header bytes 18 to 61 are cleared, five games are set, and the
		  // player is sent to node 2.
		  for(int i = 18; i < 62; i++)
		     saveHeader[i] = 0;

		  saveHeader[7] = 1;
		  clueOffset = 0;
		  nextClueOffset = 0;
		  writeInt(saveHeader, 10, 0);
		  writeInt(saveHeader, 14, 0);
		  gamesLeft = 5;
		  saveHeader[9] = (byte) gamesLeft;
		  writeHeader();
		  pendingAction = 0;
		  difficulty = 3;
		  seasonOver = false;
		  enterNode(2);
		  return;
	  }

	  // Inside the buy offer, code 104 is turned into 112, leaving the game instead of resuming.
	  if(buyOfferOpen && key == 104) key = 112;
	  if (key < 100) enterNode(key);
	  switch(key) {
	    case 101:
	    	handleSelect();
	      	break;
	      	
		case 102:
		    if(!demoEnabled && screenState == P_GAME)
		      autosave();

			selectPage(P_MENU);
	    	break;
	    	
		case 103:
			unloadGame();
	    	resetProgress(true);
	    	enterNode(3);
			audioPlayer.setTrack(8, 6144, -1, 0);
			if(audioPlayer.isSoundOn()) audioPlayer.play(8);
			break;

		case 104:
	    	onResumeChosen();
	    	break;
	    	
		case 105:
		case 106:
		    // Only a fresh press sets the sound choice: 105 turns sound on and 106 turns it off.
		    // Outside demo builds, a failed save shows node 20 instead of the splash.
		    if(isRepeat) break;
		    audioPlayer.setEnabled(key == 105);
		    if(!demoEnabled && saveFailed) {
		    	enterNode(20);
		    	break;
		    }
		    
			audioPlayer.play(9);          
			selectPage(P_SPLASH1);
			break;
			
		case 107:
			if(needsRedraw)
				writeHeader();
			
		    needsRedraw = false;			      
		      
		    // isRepeat is true when updateMenu saw key 15 down with the action key; the player
		    // then goes back to node 3 or 0 without clearing noContestant.
		    if(isRepeat) {
		         if(returnScreen == 3){
		             enterNode(3);
		         } else {
		        	enterNode(0);
		         }
		       
		       break;
		     }
		      
		     noContestant = false;
		     enterNode(returnScreen);
		     break;

		case 108:
			startNextGame();
			break;

		case 112:
			leaveGame(true, false, false);
			break;

		// Resets the season counters and header bytes 8, 10 and 14, then falls into 114 to load
		// the game.
		case 113:
			saveHeader[7] = 1;
			saveHeader[9] = 5;
			clueOffset = 0;
			nextClueOffset = 0;
			gamesLeft = 5;
			saveHeader[8] = 0;
			writeInt(saveHeader, 10, 0);
			writeInt(saveHeader, 14, 0);
			writeHeader();
			// fall through

		case 114:
		    selectPage(P_LOAD_GAME);
		    break;

		case 115:
			leaveGame(true, false, true);
			break;
		    
	    default:
	    	break;
	  }
  }

  /**
   * Edits the player's avatar pair in the header and in players row 0; any handled id marks the
   * header for writing.
   */
  final void handleMenuCommand(int messageId, int param) {
    boolean redraw = true;

    switch(messageId) {
      case 15:
    	saveHeader[0] = (byte) (1 - saveHeader[0]);
    	players[0][2] = saveHeader[0];
    	ensureAvatar();
    	break;

      case 18:
        // param steps through 0 to 2 with wrap, so 2 + 1 gives 0 and 0 - 1 gives 2.
        saveHeader[1] = (byte) wrap(saveHeader[1] + param, 3);
        players[0][3] = saveHeader[1];
        break;

      case 22:
      	randomAvatar(0);
        break;

      default:
        redraw = false;
    }

    if(redraw) needsRedraw = true;

  }

  /**
   * Acts on the cell at currentNode: its byte 1 is the command and byte 2 the target node. Demo
   * builds intercept some cells before that.
   */
  private void handleSelect() {
      
    if(!canProcessKey()) return;
    
    int command = 0;
    int target = 0;

    // In a demo, an open buy offer is closed and demoUrl is opened.
    if(buyOfferOpen && demoEnabled) {
      buyOfferOpen = false;
      if(demoEnabled && demoUrl != null) 
        GameScreen.openUrl(demoUrl);
      return;
    }

    if(currentNode == -1 && demoEnabled) {
      if(demoEnabled && demoUrl != null) 
        GameScreen.openUrl(demoUrl);
    } else if(currentNode == 21) {        
      if(demoEnabled) {
        buyOfferOpen = true;        
        return;
      }

      int offset = currentNode << 2;
      command = cellData[offset + 1];
      target = cellData[offset + 2];
    } else if(currentNode == 0) {
      if(!demoEnabled) {
        int offset = currentNode << 2;
        command = cellData[offset + 1];
        target = cellData[offset + 2];
      } else {
        // In a demo, the first select on cell 0 only opens the notice; the second closes it and
        // runs the cell's command.
        if(!demoNoticeOpen) {
          demoNoticeOpen = true;
          return;
        }

        demoNoticeOpen = false;        
        int offset = currentNode << 2;
        command = cellData[offset + 1];
        target = cellData[offset + 2];
      }      
    } else if(currentNode == -2) {
    	if(upsellEnabled && upsellUrl != null) GameScreen.openUrl(upsellUrl);
    } else {
        int offset = currentNode << 2;
        command = cellData[offset + 1];
        target = cellData[offset + 2];
    }

    // command stays 0 with target 0 on the branches that read no cell, so they end by entering
    // node 0.
    switch(command) {
      default:
        break;

      case 0:
        enterNode(target);
        return;

      case 1:
        toggleSound();
        return;

      case 2:
        // Command 2 opens node 25 while there is no contestant, node 26 while header byte 8 is
        // set, and node 2 otherwise.
        difficulty = 3;
        if(noContestant) {
          enterNode(25);
          returnScreen = 2;
          needsRedraw = true;
          break;
        }

        if(saveHeader[8] > 0) {
          enterNode(26);
          break;
        }

        pendingAction = 0;
        enterNode(2);
        break;

      // Command 10 sets difficulty 1 and then acts as mode 3. gameMode is command - 7: 7 gives
      // mode 0 with 3 players, 8 gives mode 1 with 1 player, and 9 and 10 give 3 players.
      case 10:
        difficulty = 1;
        // fall through

      case 7:
      case 8:
      case 9:
        saveHeader[8] = 0;
        gameMode = command - 7;
        playerCount = gameMode == 1 ? 1 : 3;
        startNextGame();
        break;

      case 11:
        enterNode(6);
        if(noContestant) {
          needsRedraw = true;
        }          

        returnScreen = 3;
        break;

      case 12:
        onResumeChosen();
        break;

      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
        handleMenuCommand(command, 1);
        break;
    }

  }

  /**
   * With games left, node 19 is entered; otherwise seasonOver makes drawFrame show the season
   * result and makes handleKey wait for code 101 or 108.
   */
  private void startNextGame() {
    if(gamesLeft > 0) 
      enterNode(19);
    else 
      seasonOver = true;
  }

  /**
   * && binds tighter than ||: the result is true for a mask bit in getKeysDownPrev, or for one in
   * getKeysDown once idleTicks passes threshold, which gives key repeat.
   */
  final boolean hasInputMask(int mask, int threshold) {
    if((getKeysDownPrev() & mask) != 0 || (getKeysDown() & mask) != 0 && idleTicks > threshold)
      return true;
    else
      return false;
  }

  /**
   * Polls the four directions with repeat and passes them to handleActions, then maps fire, action
   * and the remaining select keys to the node's three actions.
   */
  private void updateMenu() {
    int repeatDelay = scrolling ? 150 : 400;
    frameTimer += frameDelta;
    // Each mask combines several key bits for one direction.
    boolean upHeld = hasInputMask(262146, repeatDelay);
    boolean downHeld   = hasInputMask(16777280, repeatDelay);
    boolean leftHeld = hasInputMask(1048580, repeatDelay);
    boolean rightHeld    = hasInputMask(4194336, repeatDelay);
    // idleTicks is read before it is advanced and zeroed after any direction fires, so a held key
    // repeats once per repeatDelay; at 50 ms frames and a 400 ms delay that is about every ninth
    // frame.
    idleTicks += frameDelta;
    if(upHeld || downHeld || rightHeld || leftHeld)
      idleTicks = 0;

    handleActions(upHeld, downHeld, leftHeld, rightHeld);
    
    if(!canUpdateInput())  return;

    boolean repeat = isKeyDown((byte) 15);
    if(isFirePressed(false))
      handleKey(primaryAction, false, false);
    else if(isActionHeld()) {
      handleKey(secondaryAction, false, repeat);
      
      // In a demo, the action key also closes the notice or buy offer and moves to node 0 or to
      // the current cell's target node.
      if(demoNoticeOpen && demoEnabled) {demoNoticeOpen = false; currentNode = -1; enterNode(0);}
      if(buyOfferOpen && demoEnabled) {buyOfferOpen = false; int offset = currentNode << 2; enterNode(cellData[offset + 2]);}      
    } else {
      boolean scrollPressed = wasKeyDown((byte) 8) || wasKeyDown((byte) 21);
      boolean tertiaryPressed = scrollPressed;
      // A tertiary action of 100 means none; outside scrolling nodes, the key then selects the
      // current cell.
      if(tertiaryPressed && tertiaryAction != 100)
        handleKey(tertiaryAction, false, false);
      else if(tertiaryPressed && !scrolling)
        handleSelect();
    }

    // Up moves toward the first line and down toward the last.
    if(scrolling) if(upHeld) scrollText(true); else if(downHeld) scrollText(false);    
  }

  /**
   * When header byte 8 is set, cell 0 is pointed to node 7 through command 0; otherwise it gets
   * command 2.
   */
  private void resetCellFlags() {
      if(saveHeader[8] > 0) {
        cellData[1] = 0;
        cellData[2]	= 7;
      } else
        cellData[1] = 2;
  }

  /**
   * Replaces every occurrence, searching again from the start after each one.
   */
  private static String replaceAll(String source, final String target, final String replacement) {
    int i = source.indexOf(target);
    for(; i != -1; i = source.indexOf(target)){
      source = (new StringBuffer()).append(source.substring(0, i)).append(replacement).append(source.substring(i + target.length())).toString();      
    }

    return source;
  }

  /**
   * The first call on the menu page only returns a one-line placeholder and sets loadingTextFlag.
   * updateFrame then calls again on the next tick with the node's cell range, which does the real
   * work. width is the capacity of the line array, not a pixel width.
   */
  final String[] wrapText(int textId, int endId, int width) {
	    if(!loadingTextFlag && screenState == P_MENU) {
	        loadingTextFlag = true;
	        valueLines = null;
	        lineCount = 1;
	        lineScroll = 0;
	        atLastLine = false;
	        String[] lines = new String[1];
	        lines[0] = "Please Wait...";
	        return lines;
	    }
	    
	    valueLines = null;
	  
	    final String[] lines = new String[width];
	    int lineCounter = 0;
	    // The ids are string ids; -1, 61, 62 and 144 are built here instead of read.
	    for(int stringId = textId; stringId <= endId; stringId++) {      
		      String wrappedText;
			
		      if(stringId == -1)
		        wrappedText = defaultText;
			  else if(stringId == 62) 
				wrappedText = (new StringBuffer())
					.append(readString(79))
		            .append("\n")
		            .append(readString(39))
			        .append(versionName).toString();
			  else if(stringId == 61) 
				wrappedText = "";
			  else if(stringId == 144) 
				wrappedText = (new StringBuffer())
					.append(playDemoText)
					.append("\n")
					.append("\n")
					.append(demoLimitText)
					.append("\n")
					.append("\n").toString();
			  else	wrappedText = readString(stringId);
			     
		      // String 72 has LSK and RSK replaced by strings 44 and 45.
		      if(stringId == 72)
		            wrappedText = replaceAll(replaceAll(wrappedText, "LSK", readString(44)), "RSK", readString(45));
		      else if(stringId == 68 && nodeIndex == 30)
		            wrappedText = replaceAll(wrappedText, readString(13), readString(148));
		      
		      final int stringLength = wrappedText.length();
		      int pos = 0, pos2 = 0;
		      // This leaves 4 pixels of margin at each side of the view width, so a 118-pixel view
		      // keeps 110.
		      final int availableWidth = viewWidth2 - 4 - 4;
			
		      while(pos < stringLength) {
		        boolean encounteredNewline = false;
		        int width2 = 0;
		        // Adds character widths until the sum passes the limit, a newline is met or the
		        // text ends.
		        for(; width2 <= availableWidth && pos2 < stringLength; pos2++) {
		          final char c = wrappedText.charAt(pos2);
					 
		          if(c == '\n') {
		            encounteredNewline = true;
		            break;
		          }
		          
		          width2 += measureChar(c);
		        }
			
		        if(pos2 < stringLength && wrappedText.charAt(pos2) == ' ' && pos2 > 0) pos2--;		        
		        int breakIndex;
		        if(encounteredNewline) {
		          breakIndex = pos2;
		        } else if(pos2 == stringLength) {
		          breakIndex = stringLength - 1;
		        } else {	        				
		          // Breaks after the last space or period before the stop point. With no such
		          // break the line is cut at the stop point, and a break lying before the line
		          // start cuts one character earlier.
		          breakIndex = Math.max(wrappedText.lastIndexOf(' ', pos2), wrappedText.lastIndexOf('.', pos2 - 1));
		          if(breakIndex == -1)
		            breakIndex = Math.min(pos2, stringLength - 1);
		          else if(breakIndex < pos)
		            breakIndex = pos2 - 1;
		        }
			    	      
		        // trim drops the newline or space left at the break.
		        lines[lineCounter] = wrappedText.substring(pos, breakIndex + 1).trim();
		        pos2 = pos = breakIndex + 1;
		        lineCounter++;
		     }
		}
	    
		// Game states 6, 8 and 13 get a blank line at the end of the text.
		if(screenState == P_GAME && (gameState == 6 || gameState == 8 || gameState == 13)) {
			lines[lineCounter] = "";
			lineCounter++;
		}
		  
		lineCount = lineCounter;
		lineScroll = 0;
		atLastLine = false;
		loadingTextFlag = false;
		resetFrameTime();
		return lines;
	  }

  /**
   * Keeps lineScroll between 0 and lineCount - 1, and stops going forward once drawTextLines has
   * shown the last line.
   */
  private static void scrollText(boolean isDown) {
    if(isDown) {
      if(lineScroll > 0) lineScroll--;
    } else {
      if(lineScroll < lineCount - 1 && !atLastLine) lineScroll++;
    }
  }

  // Print text and draw a scrollbar at the right margin when necessary
  final void drawTextLines(Graphics g, String lines[]) {
      
    // k is the spare height. Text that fits is centred vertically; text that overflows starts at
    // the top, is shifted 2 pixels left and gets a scrollbar.
    g.setClip(0, viewTop, 128, viewHeight2);
    int i = 0;
    setFontIndex(0);
    final int j = getLineHeight(); // Line Height
    final int k = viewHeight2 - (lineCount * j); // Buffer
    int l = viewTop;
    if(k < 0)
      i = -2;
    else
      l = viewTop + (k >> 1);
    
    int m;
    int xCoord;
    int stringWidth2;
    for(m = lineScroll; m < lineCount && l < (viewTop + viewHeight2); l += j, m++) {
      if(lines[m] != null) {
        int col = topCenterAnchor;
        if(valueLines != null) col = topLeftAnchor;
        // Single-column text is centred in the view; with valueLines the label goes left and the
        // value right.
        xCoord = viewLeft + i + (valueLines == null ? (viewWidth2 - 4) / 2 + 1 : 0);
    	       
				String toDraw = null;
				// Marquee example: with a 20-character line and a 12-character window, offsets -10
				// to -1 hold the start, 0 to 8 slide, and 9 to 18 hold the end, then the offset
				// goes back to -10.
				if(scrollLengths != null && scrollLengths[m] > 0) {
			        if(scrollOffsets[m] >= 0 && scrollOffsets[m] + scrollLengths[m] <= lines[m].length())
			          toDraw = lines[m].substring(scrollOffsets[m], scrollOffsets[m] + scrollLengths[m]);
			        else
			          if(scrollOffsets[m] < 0)
			            toDraw = lines[m].substring(0, scrollLengths[m]);
			          else
			            toDraw = lines[m].substring(lines[m].length() - scrollLengths[m], lines[m].length());
			        scrollOffsets[m]++;
			        if(scrollOffsets[m] + scrollLengths[m] > lines[m].length() + 10) {
			          scrollOffsets[m] = -10;
			        }
			        drawString(g, toDraw, xCoord, l, col);
			      } else {
			    	  drawString(g, lines[m], xCoord, l, col);				      
			      }
			      
			      if(valueLines != null && valueLines[m] != null) {					      
			    	  drawString(g, valueLines[m], viewLeft + i + viewWidth2, l, topRightAnchor);
			      }
		}
      
    }

    // m is the first line not drawn, so reaching lineCount means the end is visible.
    if(m == lineCount)
      atLastLine = true;
    else
      atLastLine = false;
    clipToView(g);
    if(k < 0) {
      // The thumb spans lines lineScroll to m over a track of viewHeight2 - 1 pixels; with 20
      // lines, 10 shown and a 100-pixel view, the thumb covers 0 to 49 at the start. A thumb as
      // tall as the track means all lines are shown.
      int stringWidth1 = viewHeight2 - 1;
      stringWidth2 = (viewTop + (lineScroll * stringWidth1) / lineCount);
      xCoord = (viewTop + (m * stringWidth1) / lineCount);
      if(xCoord - stringWidth2 == stringWidth1) {
        atLastLine = true;
        return;
      }
      g.setColor(0x4444ff);
      g.setClip(viewLeft + viewWidth2 - 4, stringWidth2, 3, xCoord - stringWidth2);
      g.fillRect(viewLeft + viewWidth2 - 4, stringWidth2, 3, xCoord - stringWidth2);
      g.setColor(0xaaaaaa);
      g.setClip((viewLeft + viewWidth2 - 4) - 1, viewTop, 5, stringWidth1 + 1);
      g.drawRect((viewLeft + viewWidth2 - 4) - 1, viewTop, 4, stringWidth1);
	} else {
	  atLastLine = true;
	  return;
	}
	      
  }

  static boolean hasRedrawFlag(int mask) {
    if((flagBits & mask) != 0)
      return true;
    else
      return false;
  }

  /**
   * Tests bit 0x10 of drawnFlags, which drawFrame zeroes at the start of every frame.
   */
  static boolean wasFrameDrawn(int i) {
    if((drawnFlags & 0x10) != 0)
      return true;
    else
      return false;
  }

  static boolean hasLayout(int k) {
    if((layoutFlags & k) != 0)
      return true;
    else
      return false;
  }
  
  /**
   * Only the first call acts: sound stops, the soft keys are parked, node 5 is shown and the
   * subclass is told.
   */
  private void pauseGame() {
    if(!gamePaused) {
      audioPlayer.stopPlayer();
      gamePaused = true;
      needsRepaint = true;
      savedLeftSoftIdValue = leftSoftId;
      savedRightSoftIdValue = rightSoftId;
      enterNode(5);
      onPause();
    }
  }

  final void resumeGame() {
    if(gamePaused) {
      gamePaused = false;
      onResume();
      leftSoftId = savedLeftSoftIdValue;
      rightSoftId = savedRightSoftIdValue;
      headerDirty = true;
      flagBits |= 1;
      // Moves the demo start forward by the paused time, so a pause from 10000 to 15000 ms adds
      // 5000.
      nowMs = System.currentTimeMillis();
      demoStartMs += nowMs - pauseStartMs;
      pauseStartMs = 0;
    }
  }  

  /**
   * Level 0 gets string 100; the others get string 101 followed by their number counted from 1, so
   * level 2 gives string 101 then 3.
   */
  static String playerName(int level) {      
    if(level == 0) 
      return readString(100);
    else 
      return (new StringBuffer()).append(readString(101)).append(level + 1).toString();
  }

  // Draws the visible cells of the current node, one per line
  final void drawPageText(Graphics g) {
    int y = viewTop;
    setFontIndex(0);
    final int lineHeight = getLineHeight();
    // Centring counts every cell from firstColumn to lastRow, visible or not.
    final int levelContainerHeight = (lastRow - firstColumn + 1) * lineHeight;
    
    if(levelContainerHeight < viewHeight2)
      y += (viewHeight2 - levelContainerHeight) >> 1;
    
    int cellIndex = firstColumn;
    
    // The first cell is drawn if its flag bit 1 is set; the loop then follows nextCellRight and
    // ends when it returns the same index.
    do {      
      int index = cellIndex;      
      byte count = cellData[(cellIndex << 2) + 1];
      byte flag = cellData[(cellIndex << 2) + 3];
      byte itemType = cellData[(cellIndex << 2) + 0];
      
      if((flag & 1) != 0) {
    	  drawTile(g, y, itemType, count, cellIndex);
    	  y += lineHeight;
      }
      
      cellIndex = nextCellRight(cellIndex, 1);
      if(index == cellIndex) {        
        break;
      }
    } while(true);
  }

  /**
   * Height 150 keeps drawing off the soft key bar, which drawHeader paints from y 150.
   */
  static void resetClip(Graphics g) {
    g.setClip(0, 0, 128, 150);
    g.clipRect(0, 0, 128, 150);
  }

  /**
   * Tiles tileImage along the bottom strip and draws each soft key label whose id is above 0,
   * left-aligned at x 2 and right-aligned at x 126.
   */
  private void drawHeader(Graphics g){
    // Soft key bar
    final int tileWidth = tileImage.getWidth();
    final int availWidth = 128;
    int zero = 0;
    
    g.setClip(0, 0, 128, 160);
    for(int i = zero; i < availWidth; i += tileWidth)
      g.drawImage(tileImage, i, 150, topLeftAnchor);

    setFontIndex(0);
    final int lsk = leftSoftId;
    final int rsk = rightSoftId;
    if(lsk > 0)
      drawString(g, readString(lsk), 2, 148, topLeftAnchor);
    if(rsk > 0)
      drawString(g, readString(rsk), 126, 148, topRightAnchor);

    headerDirty = false;
  }

  /**
   * Marks the bar dirty so the next drawFrame repaints it.
   */
  static void setSoftKeys(int leftId, int rightId) {
	    headerDirty = true;
	    rightSoftId = rightId;
	    leftSoftId = leftId;	    
  }

  /**
   * The codes are those wasKeyDown takes; checkBack also accepts 8 and 21.
   */
  final boolean isFirePressed(boolean checkBack) {
      return wasKeyDown((byte) 27) || checkBack && (wasKeyDown((byte) 8) || wasKeyDown((byte) 21));
  }

  private boolean isActionHeld() {
      return wasKeyDown((byte) 29) || wasKeyDown((byte) 15);
  }

  /**
   * Cheats, node 6 shortcuts and demo-over keys run before frame timing and key polling, then the
   * page state machine runs. Pages other than menu and game return early.
   */
  public final void updateFrame() {
	  if(cheatsEnabled) {
	        if(isKeyDown((byte) 3)) {
	          cheatAlwaysRight = true;
	          cheatAlwaysWrong = false;
	        } else if(isKeyDown((byte) 10)) {
	          cheatAlwaysRight = false;
	          cheatAlwaysWrong = true;
	        } else if(isKeyDown((byte) 16)) {
	          cheatMoney = !cheatMoney;
	        }
	 }

    // On node 6, fire goes to node 2 and the action key to node 0 before anything else this tick.
    if(currentNode == 6) {
      if(isFirePressed(true)) {
        enterNode(2);
        return;
      }

      if(isActionHeld()) {
        enterNode(0);

        return;
      }

    }

    // After the demo time ends, the action key leaves the game for the menu loading page and node
    // returnScreen, and fire opens demoUrl.
    if(demoEnabled && isActionHeld() && demoOver) {
      demoOver = false;
      currentNode = 0;
      leaveGame(true, false, false);
      selectPage(P_LOAD_MENU);
      enterNode(returnScreen);
      
      demoStartMs = 0;
      return;
    }
    if(demoEnabled && isFirePressed(true) && demoOver) {
      demoStartMs = 0;
      if(demoEnabled && demoUrl != null) GameScreen.openUrl(demoUrl);
    }

    frameDelta = getFrameTime();

    // Finishes the wrap deferred by the placeholder call to wrapText.
    if(loadingTextFlag) {
      textLines = wrapText(firstColumn, lastRow, 256);
    }

	updateKeys();
	
    if(screenState <= P_START) {

		setFrameDelay(35);
		selectPage(P_INTRO);
		onStartup();
		return;
    } else if(screenState == P_INIT) {
    
		if(isLoaded()) {
			selectPage(P_MENU);            
			enterNode(16);      
			onStartupLoaded();			
			bgImage = null;
			hudImage = null;
		}
  
		return;
    } else if(screenState == P_INTRO) {
    	if(isIntroReady()) {
    		setSoftKeys(6, 0);
    		if(isFirePressed(true)) {
    			historyEntries = null;
	   		    	historyList = null;
	   		    	historyOffset = 0;
	   		    	loadingProgress = 0;
	   		    	selectPage(P_INIT);
			return;
    		}

		// The cursor moves within historyList, and at its first or last element the window slides
		// by one entry instead, keeping its size. With the window showing entries 1 to 3 and the
		// cursor on 1, up drops 3 and adds 0 in front.
		if((wasKeyDown((byte) 1) || wasKeyDown((byte) 18)) && languageIndex > 0) {
	        if(historyEntries[languageIndex].equals(historyList.firstElement())) {
	            historyList.removeElementAt(historyList.size() - 1);
	            historyList.insertElementAt(historyEntries[languageIndex - 1], 0);
              } else {
	            historyOffset--;
	       }

	        languageIndex--;
		} else {
			if((wasKeyDown((byte) 6) || wasKeyDown((byte) 24)) && languageIndex < cursorSlots.length - 1) {
	              if(historyEntries[languageIndex].equals(historyList.lastElement())) {
	                  historyList.removeElementAt(0);
	                  historyList.addElement(historyEntries[languageIndex + 1]);
	              } else {
	                  historyOffset++;
	              }
	              
	              languageIndex++;
	       }
		}
      }
    		
	return;
    }

      // Loading runs one step per tick until the step reports that it is done.
      if(screenState == P_LOAD_GAME) {
        if(!loadGameStep(true)) selectPage(P_GAME);        
        return;
      }
      
      if(screenState == P_LOAD_MENU) {
    	  if(!loadMenuStep(true)) {
    		  selectPage(P_MENU);
    		  enterNode(returnScreen);
    		  // Nodes other than 16 get onResume once the menu is back.
    		  if(nodeIndex != 16) 
    			  onResume();
    	  }
        
    	  return;
      } 
            
      // Each splash shows for 3000 ms of summed frame time; the second leads to the menu at node 0
      // and plays sound 8.
      if(screenState == P_SPLASH1) {
    	  elapsedMs += frameDelta;
    	  
		  if(elapsedMs >= 3000) {
			  selectPage(P_SPLASH2);
			  elapsedMs = 0;			  
			  splashImage = null;
			  audioPlayer.stopTrack(9);
		  }
     }
      
      if(screenState == P_SPLASH2) {
    	  elapsedMs += frameDelta;
    	  
		  if(elapsedMs >= 3000) {
			  selectPage(P_MENU);
			  audioPlayer.play(8);
			  enterNode(0);
			  overlayImage = null;
		  }
	  }
      
      if(screenState == P_MENU) {
        updateMenu();
        return;
      }
      
      if(screenState != P_GAME) {
        return;
      }

	  // The demo version's play time; it stands still while the game is paused
	  if(demoEnabled) {
	    nowMs = System.currentTimeMillis();
	    if(gamePaused) {
	      if(pauseStartMs == 0) pauseStartMs = nowMs;
	    } else if(nowMs - demoStartMs > demoDurationMs && demoStartMs != 0) {
	      demoOver = true;
	      gamePaused = true;
	    }
	  }

	  // Game-tick flags are taken fresh from inputFlags each tick.
	  flagBits = inputFlags;
 
      if(gamePaused) {
        updateMenu();        
        return;
      }
      
      // The pause key only works where the right soft key shows id 7, and timers run only on ticks
      // that do not pause.
      if(rightSoftId == 7 && isActionHeld()) {
          pauseGame();
      }
      
      else updateTimers();
  }

  /**
   * Node 6 and a busy state draw nothing, and the start, init and splash pages return after
   * drawing their own screen. Other pages draw their content clipped above the soft key bar, then
   * the bar when it is dirty or on a full repaint.
   */
  public final void drawFrame(Graphics g) {
	  if(currentNode == 6) {
		  return;
	  }
	  
	  if(busy)
		  return;

	  drawnFlags = 0;
	  needsRepaint = isFullRepaint();
    
	  if(screenState <= P_START) {
		  clearScreen(g);
		  g.setColor(0xffffff);		  
		  g.drawString("...", 64, 70, topCenterAnchor);
		  return;	  	
	  }

      if(screenState == P_INIT) {
    	  if(loadingProgress <= 0)
    		  return;
    	  
    	  clearScreen(g);
    	  // Minus binds tighter than >>, so bgImage is centred and hudImage is drawn to its right.
    	  final int xPos = (128 - bgImage.getWidth() >> 1);
    	  final int yPos = (160 - bgImage.getHeight() >> 1);
    	  g.drawImage(bgImage, xPos, yPos, topLeftAnchor);
    	  g.drawImage(hudImage, xPos + bgImage.getWidth(), yPos, topLeftAnchor);
    	  drawProgressBar(g, 3, 64, 120, loadingProgress - 1, startupSteps - 1);
    	  return;
      }
      
      if(screenState == P_INTRO) {
    	  clearScreen(g);
    	  drawIntro(g);
    	  // Without tileImage, the intro stops before the soft key bar, which needs it.
    	  if(tileImage == null) 
    		  return;
      }
			
      if(screenState == P_SPLASH1) {
          clearScreen(g);
          g.drawImage(splashImage, 128 - splashImage.getWidth() >> 1, 160 - splashImage.getHeight() >> 1, 0);
          return;
      }
      
      if(screenState == P_SPLASH2) {
    	  clearScreen(g);
    	  g.drawImage(overlayImage, 64, 80, textAnchor);
    	  return;
      }
      
      resetClip(g);

      if(screenState == P_LOAD_GAME) {
    	  drawGameLoading(g);
      } else if(screenState == P_LOAD_MENU) {
    	  drawMenuLoading(g);
      } else if(screenState == P_MENU) {
        drawMenu(g);          
        
        if(seasonOver) {
          drawDialog(g, true);          
          setFontIndex(0);
          final String s = readString(66);
          int i = 0;
          
    	  // Long texts with a space are split over two lines; either way, the amount line starts
    	  // four line heights below y 76.
    	  if(textWidth(s) >= 120 && s.indexOf(" ") != -1) {
        	  final String as[] = splitInTwo(s);
        	  drawString(g, as[0], 64, 76, textAnchor);
        	  drawString(g, as[1], 64, 76 + getLineHeight(), textAnchor);
        	  i = 76 + (getLineHeight() << 2);
          } else {
        	  drawString(g, s, 64, 76, textAnchor);
        	  i = 76 + (getLineHeight() << 2);
          }  
        			
          // The amount comes from header bytes 18 to 21.
          final String s1 = formatMoney(readIntBE(saveHeader, 18));
          final String s2 = (new StringBuffer())
	   		     .append(readString(149))
          		 .append(" ").toString(); 
          
	      if(textWidth((new StringBuffer()).append(s2).append(s1).toString()) >= 120){
	    	  drawString(g, s2, 64, i, textAnchor);
	    	  drawString(g, s1, 64, i + getLineHeight(), textAnchor);           			
	      } else
	    	  drawString(g, (new StringBuffer())
	    			.append(s2)
	    			.append(s1).toString(), 64, i, textAnchor);
          setSoftKeys(3, 0);
        }
        
        if(demoNoticeOpen) {
          drawDialog(g, true);          
          setFontIndex(0);          
          drawString(g, readString(142), 64, 84, textAnchor);
          
		  if(textWidth(demoLimitText) >= 120 && demoLimitText.indexOf(" ") != -1) {
			  final String lines[] = splitInTwo(demoLimitText);
			  drawString(g, lines[0], 64, 107 - (getLineHeight() >> 1), topCenterAnchor);
			  drawString(g, lines[1], 64, 107 + (getLineHeight() >> 1), topCenterAnchor);
		      
		  }  else
			  drawString(g, demoLimitText, 64, 107, textAnchor);

          setSoftKeys(1, 2);
        }
      } else if(screenState == P_GAME) {
    	  // Cleared once after selectPage(P_GAME), so leftovers from the previous page are wiped.
    	  if(clearScreenFlag) {
    	    clearScreen(g);
    	    clearScreenFlag = false;
    	  }
    	  flagBits |= inputFlags;
    	  // Bit 1 of the flags forces a full repaint while play runs.
    	  if(hasRedrawFlag(1) && !gamePaused) {
    	    needsRepaint = true;
    	  }

    	  drawGame(g);
    	  if(!buyOfferOpen && !demoOver) {
    	    if(gamePaused) {
    	      drawMenu(g);
    	    }
    	  } else {
    	    drawDialog(g, false);    	  
    	    setFontIndex(0);    	  
		    drawString(g, readString(145), 64, 83, textAnchor);
		    final String s = readString(146);
		  
    	    if(textWidth(s) >= 120 && s.indexOf(" ") != -1) {
    		  final String lines[] = splitInTwo(s);
    		  drawString(g, lines[0], 64, 103 - (getLineHeight() >> 1), topCenterAnchor);
    		  drawString(g, lines[1], 64, 103 + (getLineHeight() >> 1), topCenterAnchor);
    	    } else
    		  drawString(g, s, 64, 103, topCenterAnchor);

    	    setSoftKeys(1, 13);
    	  }
      }

      if(headerDirty || needsRepaint) 
    	  drawHeader(g);

      // Demo builds without demoUrl, and upsell builds without upsellUrl, wait 200 ms and end the
      // MIDlet after the frame is drawn.
      if(demoEnabled && demoUrl == null) {
      	try
          {
              Thread.sleep(200L);
          }
          catch(InterruptedException interruptedexception) { }
      	midlet.notifyDestroyed();
      	return;
      }

      if(upsellEnabled && upsellUrl == null) {
      	try
          {
              Thread.sleep(200L);
          }
          catch(InterruptedException interruptedexception) { }
      	midlet.notifyDestroyed();
      }
  }

  protected abstract boolean saveRecord(int slot, byte[] data);

  /**
   * Both wrappers restart frame timing after the storage call, as loadLevelData does.
   */
  public final byte[] readRecord(int ptr) {
    final byte[] data = super.readRecord(ptr);
    resetFrameTime();
    return data;
  }

  public final boolean writeRecord(int ptr, byte[] savedata) {
    final boolean flag = super.writeRecord(ptr, savedata);
    resetFrameTime();
    return flag;
  }

  /**
   * State 0 creates the shared objects every other method relies on. State 1 pauses a pausable
   * game or stops menu sound, and sets busy so drawFrame paints nothing. State 5 calls onResume,
   * and every state is then passed to the superclass.
   */
  public final void handleAppState(int state) {    
	  if(state == 0) {      
		  audioPlayer = new SoundPlayer(this, TOTAL_SOUNDS);      
		  players = new int[3][24];
		  setFrameDelay(16); 
		  setMaxFrameTime(80); 
		  random = new Random();      
	  } else if(state == 1) {
		  if(screenState == P_GAME && rightSoftId == 7) {
			  pauseGame();
		  } else if(screenState == P_MENU) {
			  audioPlayer.stopPlayer();
		  }
		  
		  busy = true;
	  } else if(state != 2 && state == 5) {
		  onResume();
	  }
	  
	  super.handleAppState(state);
  }
}
