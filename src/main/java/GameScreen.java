/*
 * Runs the menus, the loading screens and a three-round quiz board game on a 128-pixel-wide
 * canvas, using helpers and shared state from GameScreen2 and GameCanvas. Loading is split into
 * numbered steps: isLoaded, loadGameStep, loadMenuStep and isIntroReady each do one step per call,
 * advance a shared counter and report whether to call again, so a progress bar can be drawn
 * between steps. Menu navigation changes menuState through enterNode, while play is a state
 * machine in which setState prepares each gameState and updateState, run every frame from
 * updateTimers, reacts to keys and timers. The board is fifteen cells in cellStates, and
 * per-player numbers live in rows of GameScreen2.players (column 12 money, 13 given answer, 15
 * wager, 16 rank). saveState and onShowGame pack and restore this state in scoreData, which
 * saveRecord writes back into saveData together with the header.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all game state is static, so it is shared by the static helpers and outlives any one
 * instance; only the eight play-time sprite arrays belong to the instance, loaded by loadGameStep
 * and released by unloadGame.
 */
public final class GameScreen extends GameScreen2 {
  /**
   * Play-time sprite sets. Each is filled by one step of loadGameStep and set back to null in
   * unloadGame, so drawing code must only run between those two points.
   */
  private Sprite[] cellSprites = null;
  private Sprite[] bigFont = null;
  private Sprite[] smallFont = null;
  private Sprite[] frameSprites = null;
  private Sprite[] coinSprites = null;
  private Sprite[] leftIcons = null;
  private Sprite[] rightIcons = null;
  private Sprite[] hintSprites = null;

  /**
   * Gradient strips for the moving panel border: two horizontal strips of 124x2 and two vertical
   * strips of 2x125, built in step 4 of loadGameStep. Each pair holds the same two colors in
   * opposite order, which lets drawBorderAnim swap them halfway through its cycle.
   */
  private static Image flipImageA = null;
  private static Image flipImageB = null;
  private static Image flipVertA = null;
  private static Image flipVertB = null;
  /**
   * Finishing place: state 23 sets it to 1 plus each opponent with more money, state 24 forces 3,
   * and leaveGame counts a win only when it is 1.
   */
  private static int winnerCount;
  /**
   * Round index: -1 before the first nextStage call, then 0 and 1 for the board rounds and 2 for
   * the final. It scales rowValue and picks which block of names and details applies.
   */
  private static int stage;
  /**
   * Selected board cell, column 0..2 and row 0..4; the matching cell index is selCol + selRow * 3,
   * the form used by cellStates and isGoalCell.
   */
  private static int selCol;
  private static int selRow;
  /**
   * Cell selected before the latest move, used to slide the title bar and fade out the old glow.
   * prevCol -1 means no move animation is running.
   */
  private static int prevCol;
  private static int prevRow;
  /**
   * Cell selected before prevCol, kept so the board redraw covers it one more time. drawGame sets
   * lastCol back to -1 after each board draw.
   */
  private static int lastCol;
  private static int lastRow;
  /**
   * Cursor whose meaning depends on gameState: answer slot 0..3 in states 6 and 20, buzz or pass
   * 0..1 in states 5 and 13, wager row 0..1 in states 12 and 18, and the position in rankOrder in
   * state 21.
   */
  private static int focusIndex;
  /**
   * Highlight bar position, moved from fromX to toX by animateHighlight. These values are passed
   * to drawAnswerHighlight as y coordinates.
   */
  private static int targetX;
  private static int fromX;
  private static int toX;
  /**
   * Milliseconds since the highlight began moving; once past 200 the highlight snaps to toX.
   */
  private static int animTime;
  /**
   * Player who buzzed in or whose answer or final result is being shown. It can differ from
   * GameScreen2.activePlayer, the player who picks the next cell.
   */
  private static int actingPlayer;
  /**
   * Buzz time of each opponent, in ms of stateTimer, set by setupAiDelays. 500000 marks an
   * opponent who will not buzz on this clue. Index 0 is never set.
   */
  private static int[] aiDelays = new int[3];
  /**
   * Order of answer indices 0..3 shown in the four answer slots. Index 0 is the right answer
   * throughout, so the slot holding 0 is the correct one.
   */
  private static byte[] shuffleOrder = new byte[4];
  /**
   * Set once a choice is committed (a cell picked, a buzz, an answer). The handling state then
   * waits about 200 ms of actionTimer before acting on it. setState clears it on every change.
   */
  private static boolean inRound;
  /**
   * True after a wager was set for a goal cell in state 9, so winnings and losses use
   * players[...][15] instead of the row value. Entering state 3 clears it.
   */
  private static boolean hasBetPlaced;
  /**
   * Wrapped lines of the current message from setMessage. scrollPos is the first visible line out
   * of maxScroll lines, and scrollLocked stops further downward scrolling once the last line is on
   * screen.
   */
  private static String[] statusLines = null;
  private static int maxScroll;
  private static int scrollPos;
  private static boolean scrollLocked;
  /**
   * Who carries the HUD turn marker: 0 nobody, 1 activePlayer, 2 actingPlayer. It only changes
   * through setTurnOwner.
   */
  private static int turnOwner;
  /**
   * Text read from the clue block by onShowGame: seven stage names and 31 levels, each level with
   * a name, a subtitle and four details. Detail 0 is the right answer. Level 30 and stage name 6
   * belong to the final round.
   */
  private static String[] stageNames = new String[7];
  private static String[] levelNames = new String[31];
  private static String[][] detailTable = new String[31][4];
  private static String[] subtitles = new String[31];
  /**
   * Clues still to play this round (15, or 5 in mode 2), decremented by finishSelection. During
   * the reveal in state 1 it instead counts the cells still hidden.
   */
  private static int shotsLeft;
  /**
   * Board of 3 columns by 5 rows at index col + row * 3: 0 played or empty, 1 open and showing its
   * value, 2 hidden before the reveal, 3 a goal cell marked during state 9.
   */
  private static byte[] cellStates = new byte[15];
  /**
   * Each holds a full cell index in the col + row * 3 form, which isGoalCell compares with the
   * selection. goalRow is -1 when the round has only one goal cell.
   */
  private static int goalCol;
  private static int goalRow;
  /**
   * Key repeat for wager entry: sameCount counts the steps taken while a key stays down, and
   * betRepeat is the ms per step, shrinking from 200 to 30.
   */
  private static int sameCount;
  private static int betRepeat;
  /**
   * Per player, whether the final result has been worked out. Once it is set, a later
   * showPlayerResult uses the stored outcome instead of rolling again. It is saved with each
   * player's row.
   */
  private static boolean[] settled = new boolean[3];
  /**
   * Per player, whether showPlayerResult has already applied the final wager to the money, so
   * saveState knows to reverse it.
   */
  private static boolean[] changedBet = new boolean[3];
  /**
   * Player indices ordered from rank 3 down to rank 1, as filled by updateRanks. Stage 1 opens
   * with rankOrder[0], and the final results are shown in this order.
   */
  private static int[] rankOrder = new int[3];
  /**
   * Players whose money is above zero, counted by updateRanks.
   */
  private static int winCount;
  /**
   * Title bar text. Set it through setHudText, which also flags the bar for redraw.
   */
  private static String hudText = null;
  /**
   * Category intro of state 2: pageIndex picks which of the stage's three names is shown, and
   * subPhase steps through panel, name and slide-out.
   */
  private static int subPhase;
  private static int pageIndex;
  /**
   * Milliseconds since the selection moved, capped at 300. It drives the title slide and the glow
   * fade.
   */
  private static int boardAnim;
  /**
   * Look of the highlight: 0 neutral, 1 the chosen answer is right, 2 wrong. drawAnswerHighlight
   * picks its colors and end-cap frame from it.
   */
  private static int buttonState;
  /**
   * Center x of a title too wide for the bar. It moves left each frame and wraps back to the right
   * edge.
   */
  private static int scrollX;
  /**
   * layoutFlags as of the last drawGame. setState compares it with the new layout to decide which
   * areas must be cleared.
   */
  private static int lastState2;
  /**
   * Center x of each of the three player slots in the HUD.
   */
  private static int[] columnX = {22, 64, 106};

  /**
   * Menu background loaded from /s.png. It is null while a game runs or when loading failed, and
   * drawBackground then fills a plain color instead.
   */
  private static Image backgroundImage;

  private static Sprite[] menuSprites = null;

  private static Sprite[] overlaySprites = null;

  private static Sprite[] symbolSprites = null;

  private static Sprite[] panelSprites = null;

  /**
   * Byte position in the clue text for the next readLine call.
   */
  private static int readPos;
  private static int sessionSeed;
  /**
   * Counts menu frames. drawBackground skips the demo text on every tenth frame, so it flickers.
   */
  private static int frameCounter;
  /**
   * Counter for blinking the more-games entry: the entry shows while the count is below 10 and is
   * blank from 10 to 15, after which the count restarts.
   */
  private static int blinkCounter = 0;
  /**
   * Layout of the save record: part 0 is game progress, 354 bytes at offset 0, and part 1 is the
   * 62-byte header at offset 354. Both sliceSaveData and saveRecord index these two arrays.
   */
  private static int[] saveOffsets = {0, 354};
  private static int[] saveLengths = {354, 62};

  /**
   * Makes two font slots. Slot 1 is filled in step 3 of isLoaded and slot 0 in step 4 of
   * isIntroReady.
   */
  public GameScreen(MIDlet parent) {
    super(parent);
    GameCanvas.fonts = new BitmapFont[2];
  }

  /**
   * Puts the menu sprite slots back to their first frames. Every load or unload path that calls
   * compactPages calls this right after it.
   */
  private void resetAnimations() {
    setSpriteFrame(3, 1028, 0);
    setSpriteFrame(5, 1024, 0);
    setSpriteFrame(6, 1024, 1);
    setSpriteFrame(7, 1025, 2);
    setSpriteFrame(10, 1026, 0);
    setSpriteFrame(9, 1025, 1);
  }

  /**
   * Stops audio and hands the link to the platform, then closes the MIDlet whether the request
   * worked or threw. A null url does nothing at all.
   */
  public static void openUrl(String url) {
    if (url != null) {
      GameScreen2.audioPlayer.stopPlayer();
      try {
        GameCanvas.midlet.platformRequest(url);
        GameCanvas.midlet.notifyDestroyed();
      } catch (Exception e) {
        GameCanvas.midlet.notifyDestroyed();
      }
    }
  }

  /**
   * A missing or unreadable image is ignored. backgroundImage then stays null and drawBackground
   * uses a filled rectangle. The method always returns true.
   */
  final boolean onStartup() {
    try {
      backgroundImage = Image.createImage("/s.png");
    } catch (IOException e) {
    }
    return true;
  }

  /**
   * Does one start-up loading step per call, chosen by loadingProgress, then advances the counter
   * and returns false. Past step 5 it returns true. Step 4 repeats without advancing while
   * loadMenuStep still has work, so menu loading runs inside this sequence.
   */
  final boolean isLoaded() {
    switch (GameScreen2.loadingProgress) {
    case 0:
      GameScreen2.bgImage = loadImage(1042);
      GameScreen2.hudImage = loadImage(1041);
      addPage(1028);
      markPageKept(1028, true);
      setSpriteFrame(3, 1028, 0);
      GameScreen2.decorSprites = loadGlyphs(1036);
      break;
    case 1:
      // Both the strings and the clue text are chosen by language: each resource ID adds
      // languageIndex to a base.
      loadStrings(5120 + GameScreen2.languageIndex);
      super.clueTexts = copyRecord(7168 + GameScreen2.languageIndex);
      loadLevelData(1030);
      copyRecord(1029);
      // Application properties turn on cheats, the demo and the upsell. Each is read only when
      // present, and a flag counts as on only for the text true, in any case.
      if (GameCanvas.midlet.getAppProperty("Glu-Cheats-Enable") != null)
      {
        GameScreen2.cheatsEnabled =
            GameCanvas.midlet.getAppProperty("Glu-Cheats-Enable")
            .toLowerCase().equals("true");
      }
      if (GameCanvas.midlet.getAppProperty("Glu-Wap-Type") != null)
      {
        // The WAP type must be a number; other text makes parseInt throw out of this step.
        GameCanvas.wapType = Integer.parseInt(GameCanvas.midlet
            .getAppProperty("Glu-Wap-Type"));
      }
      // Demo and upsell settings are read only for WAP type 2.
      if (GameCanvas.wapType == 2) {
        GameCanvas.demoUrl = GameCanvas.midlet
            .getAppProperty("Glu-Demo-URL");
        GameCanvas.upsellUrl = GameCanvas.midlet
            .getAppProperty("Glu-Upsell-URL");
        if (GameCanvas.midlet.getAppProperty("Glu-Demo-Play-Limit") != null)
        {
          Integer.parseInt(GameCanvas.midlet
              .getAppProperty("Glu-Demo-Play-Limit"));
        }
        if (GameCanvas.midlet.getAppProperty("ms-demoDuration") != null)
        {
          GameScreen2.demoDurationMs = Long.parseLong(GameCanvas.midlet
              .getAppProperty("ms-demoDuration"));
        }
        // Builds the demo limit text by putting the duration in seconds where the string has xx.
        // The string must contain xx. With 30000 ms and 'Play xx sec.' (xx at 5), the result is
        // 'Play' + ' ' + '30' + ' sec': the character before xx and the last character are
        // dropped.
        String text = GameCanvas.readString(144);
        int xxIndex = text.indexOf("xx");
        // When xx starts the string, the seconds are placed in front and the rest is kept whole.
        if (xxIndex == 0) {
          GameCanvas.demoLimitText = String
              .valueOf(GameScreen2.demoDurationMs / 1000L)
              + text.substring(2);
        } else {
          GameCanvas.demoLimitText = text.substring(0, xxIndex - 1) +
          " "
          + String.valueOf(GameScreen2.demoDurationMs / 1000L)
          + text.substring(xxIndex + 2, text.length() - 1);
        }
        if (GameCanvas.midlet.getAppProperty("Glu-Demo-Enabled") != null)
        {
          GameCanvas.demoEnabled =
              GameCanvas.midlet.getAppProperty("Glu-Demo-Enabled")
              .toLowerCase().equals("true");
        }
        if (GameCanvas.midlet.getAppProperty("Glu-Upsell-Enabled") != null)
        {
          GameCanvas.upsellEnabled =
              GameCanvas.midlet.getAppProperty("Glu-Upsell-Enabled")
              .toLowerCase().equals("true");
        }
        if (GameCanvas.demoEnabled) {
          GameCanvas.buyText = GameCanvas.readString(141);
          GameCanvas.readString(145);
          GameCanvas.demoText = GameCanvas.readString(147);
          GameCanvas.readString(146);
          GameCanvas.playDemoText = GameCanvas.readString(142);
        }
        if (GameCanvas.upsellEnabled) {
          GameCanvas.moreGamesText = GameCanvas.readString(143);
        }
      }
      if (GameCanvas.midlet.getAppProperty("MIDlet-Version") != null) {
        GameScreen2.versionName = GameCanvas.midlet
            .getAppProperty("MIDlet-Version");
      }
      break;
    case 2:
      // Reads the save record and splits it into progress (scoreData) and header (saveHeader).
      // With no record both slices are null, a blank 416-byte buffer is made, and resetProgress is
      // called to rebuild the header. It must leave saveHeader non-null, because the next lines
      // read it.
      super.saveData = readRecord(GameScreen2.languageIndex);
      super.scoreData = sliceSaveData(0);
      super.saveHeader = sliceSaveData(1);
      if (super.saveData == null) {
        super.saveData = new byte[416];
      }
      if (super.saveHeader == null) {
        resetProgress(false);
      }
      // -1 in header byte 1 sets noContestant, which makes node type 7 in updateLevelLayout only
      // redraw.
      if (super.saveHeader[1] == -1) {
        GameScreen2.noContestant = true;
      }
      // Header bytes 0 and 1 hold the player's avatar choice, which drawAvatar turns into frames.
      // Bytes 10 and 14 start big-endian offsets into the clue text, and byte 9 holds the games
      // left.
      GameScreen2.players[0][2] = super.saveHeader[0];
      GameScreen2.players[0][3] = super.saveHeader[1];
      super.clueOffset =
          readIntBE(super.saveHeader, 10);
      super.gamesLeft = super.saveHeader[9];
      super.nextClueOffset =
          readIntBE(super.saveHeader, 14);
      break;
    case 3:
      GameScreen2.avatarSprites = loadGlyphs(4096);
      addPage(1024);
      addPage(1025);
      addPage(1026);
      markPageKept(1024, true);
      markPageKept(1025, true);
      markPageKept(1026, true);
      GameScreen2.overlayImage = loadImage(1044);
      GameScreen2.splashImage = loadImage(2050);
      GameScreen2.tileImage = loadImage(1043);
      menuSprites = loadGlyphs(1032);
      panelSprites = loadGlyphs(1033);
      symbolSprites = loadGlyphs(1034);
      resetAnimations();
      GameCanvas.fonts[1] =
          new BitmapFont("font_main_menu");
      break;
    case 4:
      // Returning without advancing repeats this step until the menu loader has no more steps.
      if (loadMenuStep(false)) {
        return false;
      }
      break;
    case 5:
      ensureAvatar();
      break;
    default:
      resetFrameTime();
      return true;
    }
    GameScreen2.loadingProgress++;
    resetFrameTime();
    return false;
  }

  private static String readLine(byte[] data) {
    int length;
    for (length = 0; (char) data[GameScreen.readPos + length] != '\n'
        && (char) data[GameScreen.readPos + length] != '|'; length++) {
    }

    String line = null;

    try
    {
      if ((char) data[GameScreen.readPos + length] == '\n') {
        line = new String(data, readPos, length, "UTF-8");
      } else {
        line = new String(data, readPos, length, "UTF-8");
      }
    }
    catch (Exception e) {
    }
    readPos = readPos + length + 1;
    return line;
  }

  /**
   * Does one game-loading step per call and returns true while steps remain. From step 13 on it
   * loads page data and returns false without advancing, so gameLoadStep stays there until
   * unloadGame resets it. drawGameLoading shows progress as gameLoadStep out of 13.
   */
  final boolean loadGameStep(boolean disposeCaches) {
    switch (GameScreen2.gameLoadStep) {
    case 0:
      // Menu resources and music go first, and the menu loader restarts at 0, so a later return to
      // the menu loads them again.
      backgroundImage = null;
      overlaySprites = null;
      GameScreen2.audioPlayer.stopPlayer();
      GameScreen2.audioPlayer.stopTrack(8);
      GameScreen2.menuLoadStep = 0;
      compactPages();
      resetAnimations();
      // Fresh detail table; onShowGame fills it from the clue text.
      detailTable = new String[31][4];
      // Header byte 8 at zero means no game to resume (onShowGame reads it the same way), and
      // writeHeader is then called.
      if (super.saveHeader[8] == 0) {
        writeHeader();
      }
      break;
    case 1:
      cellSprites = loadGlyphs(3081);
      break;
    case 2:
      bigFont = loadGlyphs(3079);
      smallFont = loadGlyphs(3080);
      break;
    case 3:
      frameSprites = loadGlyphs(3082);
      break;
    case 4:
      // Builds the four border gradient strips once per game load. Each pair uses the same two
      // colors in both directions.
      flipImageA = Image.createImage(124, 2);
      drawGradient(flipImageA.getGraphics(), 0, 0, 124, 2,
          3634895, 2482);
      flipImageB = Image.createImage(124, 2);
      drawGradient(flipImageB.getGraphics(), 0, 0, 124, 2,
          2482, 3634895);
      flipVertA = Image.createImage(2, 125);
      GameCanvas.fillGradient(flipVertA.getGraphics(), 0, 0, 2,
          125, 2482, 3634895);
      flipVertB = Image.createImage(2, 125);
      GameCanvas.fillGradient(flipVertB.getGraphics(), 0, 0, 2,
          125, 3634895, 2482);
      break;
    case 5:
      coinSprites = loadGlyphs(3085);
      break;
    case 6:
      leftIcons = loadGlyphs(3083);
      break;
    case 7:
      rightIcons = loadGlyphs(3084);
      break;
    case 8:
      hintSprites = loadGlyphs(3086);
      break;
    case 9:
    case 10:
      break;
    case 11:
      addPage(3072);
      addPage(3075);
      addPage(3073);
      addPage(3074);
      addPage(3076);

      // Slots 5 and 6 go back to the idle arrow frames that animateArrows also restores.
      setSpriteFrame(5, 1024, 0);
      setSpriteFrame(6, 1024, 1);
      setSpriteFrame(20, 3075, 1);
      setSpriteFrame(21, 3075, 2);
      setSpriteFrame(22, 1026, 1);
      setSpriteFrame(23, 3073, 0);
      setSpriteFrame(19, 3075, 0);
      // The highlight starts in its neutral look.
      buttonState = 0;
      setSpriteFrame(14, 3076, 1);
      break;
    case 12:
      // Registers game sounds 1 to 7, the same IDs that playSound uses during play and unloadGame
      // stops.
      GameScreen2.audioPlayer
          .setTrack(1, 6145, 1, 0);
      GameScreen2.audioPlayer
          .setTrack(2, 6146, 1, 0);
      GameScreen2.audioPlayer
          .setTrack(3, 6147, 1, 0);
      GameScreen2.audioPlayer
          .setTrack(4, 6148, 1, 0);
      GameScreen2.audioPlayer
          .setTrack(5, 6149, 1, 0);
      GameScreen2.audioPlayer
          .setTrack(6, 6151, 1, 0);
      GameScreen2.audioPlayer
          .setTrack(7, 6152, 1, 0);
      break;
    default:
      loadPageData(null);
      resetFrameTime();
      return false;
    }
    GameScreen2.gameLoadStep++;
    resetFrameTime();
    return true;
  }

  /**
   * Drops every play-time sprite set, stops the seven game sounds and rewinds gameLoadStep, so the
   * next game load starts from step 0.
   */
  final void unloadGame() {
    cellSprites = null;
    bigFont = null;
    smallFont = null;
    frameSprites = null;
    hintSprites = null;
    coinSprites = null;
    leftIcons = null;
    rightIcons = null;
    GameScreen2.audioPlayer.stopTrack(1);
    GameScreen2.audioPlayer.stopTrack(2);
    GameScreen2.audioPlayer.stopTrack(3);
    GameScreen2.audioPlayer.stopTrack(4);
    GameScreen2.audioPlayer.stopTrack(5);
    GameScreen2.audioPlayer.stopTrack(6);
    GameScreen2.audioPlayer.stopTrack(7);
    GameScreen2.gameLoadStep = 0;
    resetFrameTime();
  }

  /**
   * Loads the menu one step per call, like loadGameStep, with nine counted steps shown by
   * drawMenuLoading. When reset is true, step 0 first unloads the game. Steps with no work still
   * advance the counter.
   */
  final boolean loadMenuStep(boolean reset) {
    switch (GameScreen2.menuLoadStep) {
    case 0:
      if (reset) {
        unloadGame();
        compactPages();
        resetAnimations();
      }
      break;
    case 1:
    case 2:
    case 5:
    case 7:
      break;
    case 3:
      onStartup();
      break;
    case 4:
      overlaySprites = loadGlyphs(2048);
      break;
    case 6:
      setSpriteFrame(8, 1025, 0);
      break;
    case 8:
      // Track 8 is the one onResume and toggleSound start again on menu pages.
      GameScreen2.audioPlayer
          .setTrack(8, 6144, -1, 0);
      GameScreen2.audioPlayer
          .setTrack(9, 6153, 1, 0);
      break;
    default:
      return false;
    }
    GameScreen2.menuLoadStep++;
    resetFrameTime();
    return true;
  }

  /**
   * Replaces the header with a new 62-byte array of zeros; the old array is not reused.
   */
  final void clearHeader() {
    super.saveHeader = new byte[62];
    for (int i = 0; i < 62; i++) {
      super.saveHeader[i] = 0;
    }
  }

  /**
   * Returns true for menuState 0 or below and for 6, 9, 10, 11, 14 and 15. Other menu states, such
   * as the slides 1 and 2, return false.
   */
  final boolean canUpdateInput() {
    if (GameScreen2.menuState > 0 && GameScreen2.menuState != 9
        && GameScreen2.menuState != 6 &&
        GameScreen2.menuState != 14
        && GameScreen2.menuState != 15 &&
        GameScreen2.menuState != 10
        && GameScreen2.menuState != 11) {
      return false;
    }
    return true;
  }

  /**
   * Handles menu keys for the current menuState and always returns false. State 11 changes a
   * setting with left or right, state 0 moves the carousel, states 1 and 2 wait 500 ms for their
   * slide, and 7 and 8 wait 500 ms and then move on by nodeType. On list nodes 3, 7 and 10, up and
   * down move the cursor.
   */
  final boolean handleActions(boolean up, boolean down, boolean left,
      boolean right) {
    if (GameScreen2.menuState == 11) {
      // cellData holds four bytes per menu entry. Byte 0 is its text ID and byte 1 its command,
      // which is passed here with the direction of change.
      int cellIndex = GameScreen2.currentNode << 2;
      byte cellState = GameScreen2.cellData[(cellIndex + 1)];
      if (left && !GameScreen2.scrolling) {
        handleMenuCommand(cellState, -1);
        setSpriteFrame(5, 1024, 2);
      } else if (right && !GameScreen2.scrolling) {
        handleMenuCommand(cellState, 1);
        setSpriteFrame(6, 1024, 3);
      } else {
        animateArrows();
      }
    }
    if (GameScreen2.menuState == 0) {
      int oldNode = GameScreen2.currentNode;
      // Besides nodes 0 and up, the carousel uses -1 for the demo entry, left of node 0, and -2
      // for the more-games entry, between nodes 0 and 1. Moving left from node 0 opens the demo
      // entry when the demo is on.
      if (left && !GameScreen2.demoNoticeOpen && !GameScreen2.buyOfferOpen) {
        if (GameScreen2.currentNode == 0) {
          if (GameCanvas.demoEnabled) {
            GameScreen2.currentNode = -1;

            // Menu state 2 is the slide for left moves and 1 for right moves. Both last 500 ms of
            // frameTimer before handleActions returns to state 0.
            enterNode(2);
          } else if (GameCanvas.upsellEnabled && !GameCanvas.demoEnabled)
          {
            GameScreen2.currentNode = GameScreen2
                .nextCellLeft(GameScreen2.currentNode, 2);
            if (oldNode != GameScreen2.currentNode) {
              enterNode(2);
            }
          }
        } else if (GameScreen2.currentNode == 1) {
          if (GameCanvas.upsellEnabled) {
            GameScreen2.currentNode = -2;
            enterNode(2);
          } else if (GameCanvas.demoEnabled && !GameCanvas.upsellEnabled) {
            GameScreen2.currentNode = GameScreen2
                .nextCellLeft(GameScreen2.currentNode, 2);
            if (oldNode != GameScreen2.currentNode) {
              enterNode(2);
            }
          } else {
            GameScreen2.currentNode = GameScreen2
                .nextCellLeft(GameScreen2.currentNode, 2);
            if (oldNode != GameScreen2.currentNode) {
              enterNode(2);
            }
          }
        }
        else if (GameScreen2.currentNode == -2) {
          if (GameCanvas.upsellEnabled) {
            GameScreen2.currentNode = 0;
          }
          enterNode(2);
        } else {
          GameScreen2.currentNode = GameScreen2
              .nextCellLeft(GameScreen2.currentNode, 2);
          if (oldNode != GameScreen2.currentNode) {
            enterNode(2);
          }
        }
      }
      if (right && !GameScreen2.demoNoticeOpen && !GameScreen2.buyOfferOpen) {
        if (GameScreen2.currentNode == -2) {
          GameScreen2.currentNode = 1;
          enterNode(1);
        } else if (GameScreen2.currentNode == 0) {
          if (GameCanvas.upsellEnabled) {
            GameScreen2.currentNode = -2;
            enterNode(1);
          } else {
            GameScreen2.currentNode = GameScreen2
                .nextCellRight(GameScreen2.currentNode, 2);
          }
        } else {
          GameScreen2.currentNode = GameScreen2
              .nextCellRight(GameScreen2.currentNode, 2);
        }
        // A move that leaves currentNode unchanged starts no slide.
        if (oldNode != GameScreen2.currentNode) {
          enterNode(1);
        }
      }
    } else if (GameScreen2.menuState == 2
        || GameScreen2.menuState == 1) {
      animateArrows();
      if (GameScreen2.frameTimer >= 500) {
        enterNode(0);
      }
    } else if (GameScreen2.menuState == 7 ||
        GameScreen2.menuState == 8) {
      if (GameScreen2.frameTimer >= 500) {
        // After the 500 ms transition, nodeType picks the next state: 0 back to the carousel, 1, 5
        // and 6 to text page 9, 2 to 6, 7 to settings 11, and 10 to 10.
        switch (GameScreen2.nodeType) {
        case 0:
          enterNode(0);
          break;
        case 1:
        case 5:
        case 6:
          enterNode(9);
          break;
        case 2:
          enterNode(6);
          break;
        case 7:
          enterNode(11);
          break;
        case 10:
          enterNode(10);
          break;
        default:
          break;
        }
      }
    }
    // On list pages up and down move the cursor between entries.
    if (GameScreen2.nodeType == 3 ||
        GameScreen2.nodeType == 7 ||
        GameScreen2.nodeType == 10) {
      if (up) {
        GameScreen2.currentNode = GameScreen2
            .nextCellLeft(GameScreen2.currentNode, 2);
      } else if (down) {
        GameScreen2.currentNode = GameScreen2
            .nextCellRight(GameScreen2.currentNode, 2);
      }
    }
    return false;
  }

  /**
   * Plays the pressed-arrow animation in slots 5 and 6. Whenever advanceSprite returns false for a
   * slot, it puts that slot back to its idle frame.
   */
  private void animateArrows() {
    if (!advanceSprite(5, GameScreen2.frameDelta)) {
      setSpriteFrame(5, 1024, 0);
    }
    if (!advanceSprite(6, GameScreen2.frameDelta)) {
      setSpriteFrame(6, 1024, 1);
    }
  }

  /**
   * Opens the screen for the selected nodeType: carousel, text pages, settings list, statistics,
   * game summary or the game pages. For lists it moves currentNode off an entry whose byte 3 lacks
   * the 0x2 flag, so the cursor starts on an entry with that flag.
   */
  final void updateLevelLayout() {
    switch (GameScreen2.nodeType) {
    case 0:
      enterNode(0);
      if (GameScreen2.currentNode > 0) {
        if ((GameScreen2.cellData[((GameScreen2.currentNode << 2) + 3)] & 0x2) == 0)
        {
          GameScreen2.currentNode = GameScreen2
              .nextCellRight(GameScreen2.currentNode, 2);
        }
        return;
      }
      // With the demo on, node 0 is checked first, and then the cursor is parked on the demo entry
      // -1 so the carousel opens there.
      if (GameCanvas.demoEnabled) {
        GameScreen2.currentNode = 0;
        if ((GameScreen2.cellData[((GameScreen2.currentNode << 2) + 3)] & 0x2) == 0)
        {
          GameScreen2.currentNode = GameScreen2
              .nextCellRight(GameScreen2.currentNode, 2);
        }
        GameScreen2.currentNode = -1;
        return;
      }
      if ((GameScreen2.cellData[((GameScreen2.currentNode << 2) + 3)] & 0x2) == 0)
      {
        GameScreen2.currentNode = GameScreen2
            .nextCellRight(GameScreen2.currentNode, 2);
      }
      return;
    case 1:
      enterNode(9);
      setFontIndex(0);
      GameScreen2.textLines = wrapText(GameScreen2.firstColumn,
          GameScreen2.lastRow, 256);
      return;
    case 2:
      enterNode(6);
      setFontIndex(0);
      GameScreen2.textLines = wrapText(GameScreen2.firstColumn,
          GameScreen2.lastRow, 256);
      return;
    case 3:
      enterNode(14);
      if ((GameScreen2.cellData[((GameScreen2.currentNode << 2) + 3)] & 0x2) == 0)
      {
        GameScreen2.currentNode = GameScreen2
            .nextCellRight(GameScreen2.currentNode, 2);
      }
      return;
    case 4:
      enterNode(15);
      setFontIndex(0);
      GameScreen2.textLines = wrapText(GameScreen2.firstColumn,
          GameScreen2.lastRow, 256);
      return;
    case 5:
    {
      // Statistics page: seven labels from strings 80 to 86 beside values read as big-endian ints
      // from the header between offsets 18 and 58. Money uses formatMoney, and the others show
      // count pairs, e.g. 12 at offset 22 and 20 at offset 26 give 12/20.
      GameScreen2.valueLines = new String[7];
      GameScreen2.textLines = new String[7];
      for (int i = 0; i < 7; i++) {
        GameScreen2.textLines[i] = GameCanvas.readString(i + 80);
      }
      GameScreen2.valueLines[0] = formatMoney(readIntBE(super.saveHeader, 18));
      GameScreen2.valueLines[1] = readIntBE(super.saveHeader, 22) + "/"
          + readIntBE(super.saveHeader, 26);
      GameScreen2.valueLines[2] = formatMoney(readIntBE(super.saveHeader, 30));
      GameScreen2.valueLines[3] = formatMoney(readIntBE(super.saveHeader, 34));
      GameScreen2.valueLines[4] = readIntBE(super.saveHeader, 38) + "/"
          + readIntBE(super.saveHeader, 42);
      GameScreen2.valueLines[5] = readIntBE(super.saveHeader, 46) + "/"
          + readIntBE(super.saveHeader, 50);
      GameScreen2.valueLines[6] = readIntBE(super.saveHeader, 54) + "/"
          + readIntBE(super.saveHeader, 58);
      GameScreen2.lineCount = 7;
      GameScreen2.lineScroll = 0;
      GameScreen2.atLastLine = false;
      // With cheats on and the money cheat set, every value shows fixed cheat text.
      if (GameScreen2.cheatsEnabled && GameScreen2.cheatMoney) {
        String cheatText = formatMoney(-999999);
        for (int i = 0; i < 7; i++) {
          GameScreen2.valueLines[0] = cheatText;
          GameScreen2.valueLines[1] = "190/190";
          GameScreen2.valueLines[2] = cheatText;
          GameScreen2.valueLines[3] = cheatText;
          GameScreen2.valueLines[4] = "190/190";
          GameScreen2.valueLines[5] = "190/190";
          GameScreen2.valueLines[6] = "190/190";
        }
      }
      // A label too wide to fit beside its value within 120 pixels minus a 5-pixel gap gets the
      // length of its longest fitting prefix in scrollLengths and -10 in scrollOffsets; labels
      // that fit keep 0. For example a value 40 pixels wide leaves 75 pixels for its label.
      GameScreen2.scrollLengths = new int[7];
      GameScreen2.scrollOffsets = new int[7];
      for (int i = 0; i < 7; i++) {
        if (GameScreen2.textLines[i] != null && GameScreen2.valueLines[i] != null) {
          setFontIndex(0);
          int room = 120 - textWidth(GameScreen2.valueLines[i]) - 5;
          if (textWidth(GameScreen2.textLines[i]) > room) {
            // shorten the label until it fits beside its value
            for (int cut = GameScreen2.textLines[i].length() - 1; cut >= 0; cut--) {
              if (textWidth(GameScreen2.textLines[i].substring(0, cut)) <= room) {
                GameScreen2.scrollLengths[i] = cut;
                GameScreen2.scrollOffsets[i] = -10;
                break;
              }
            }
          }
        }
      }
      enterNode(9);
      return;
    }
    case 6:
      // buildSummary fills the same line arrays for the end-of-game summary.
      buildSummary();
      enterNode(9);
      return;
    case 7:
      enterNode(11);
      // With no contestant chosen, the settings page only asks for a redraw.
      if (GameScreen2.noContestant) {
        GameScreen2.requestRedraw();
        return;
      }
      break;
    case 8:
      // Node types 8 and 9 both switch to the game-loading page.
      selectPage(GameScreen2.P_LOAD_GAME);
      return;
    case 9:
      selectPage(GameScreen2.P_LOAD_GAME);
      break;
    case 10:
      enterNode(10);
      return;
    default:
      break;
    }
  }

  /**
   * Switches menuState and restarts frameTimer, which times slides and transitions. Nodes 0 and 6
   * set flagBits to 4 when coming from state 8 and to 2 otherwise. Nodes 1 and 2 show the pressed
   * right or left arrow, and node 14 asks for a repaint.
   */
  private void enterNode(int node) {
    switch (node) {
    case 0:
    case 6:
      if (GameScreen2.menuState == 8)
        GameScreen2.flagBits = 4;
      else
        GameScreen2.flagBits = 2;
      break;
    case 1:
      setSpriteFrame(6, 1024, 3);
      break;
    case 2:
      setSpriteFrame(5, 1024, 2);
      break;
    case 14:
      requestRepaint();
      break;
    default:
      break;
    }
    GameScreen2.frameTimer = 0;
    GameScreen2.menuState = node;
  }

  final boolean canProcessKey() {
    if (GameScreen2.menuState == 0 && GameScreen2.menuState == 11 && GameScreen2.menuState == 14) {
      return false;
    }
    return true;
  }

  final void onPause() {
    // Pausing opens the pause list, menu state 14.
    enterNode(14);
  }

  final void onResumeChosen() {
    resumeGame();
  }

  final void onEnterMenu() {
    enterNode(0);
  }

  final void onStartupLoaded() {
    enterNode(6);
  }

  /**
   * Menu card: a 98x64 box from (x + 15, y - 35) under panel sprite 7 centered at x + 64. x 0
   * centers it on the 128-pixel screen, and x = ±128 places it fully off screen for slides.
   */
  private void drawMenuPanel(Graphics g, int x, int y) {
    g.setColor(2927335);
    g.fillRect(x + 15, y - 35, 98, 64);
    drawSprite(g, panelSprites, 7, x + 64, y, 0);
  }

  /**
   * On a full repaint the background is drawn, unless stateDirty was set, which skips it once and
   * is cleared. The bar shows gameLoadStep out of 13, the number of counted steps in loadGameStep.
   */
  final void drawGameLoading(Graphics g) {
    if (isFullRepaint()) {
      if (super.stateDirty) {
        super.stateDirty = false;
      } else {
        drawBackground(g);
      }
    }
    g.setColor(2927335);
    g.fillRect(4, 47, 120, 99);

    drawSprite(g, panelSprites, 9, 0, 0, 0);

    setFontIndex(0);
    drawString(g,
        GameCanvas.readString(77),
        64, 70, GameScreen2.topCenterAnchor);

    drawProgressBar(g, 3, 64, 110,
        GameScreen2.gameLoadStep, 13);
  }

  /**
   * Same as drawGameLoading, but the card is centered at y 80 and the bar counts menuLoadStep out
   * of 9.
   */
  final void drawMenuLoading(Graphics g) {
    if (isFullRepaint()) {
      if (super.stateDirty) {
        super.stateDirty = false;
      } else {
        drawBackground(g);
      }
    }
    drawMenuPanel(g, 0, 80);
    setFontIndex(0);
    drawString(g,
        GameCanvas.readString(77),
        64, 80 - getLineHeight(),
        GameScreen2.topCenterAnchor);
    drawProgressBar(g, 3, 64, 80 + getLineHeight(), GameScreen2.menuLoadStep, 9);
  }

  /**
   * Draws frame sprite 3 at x 64, then as many whole segments as fit into value/max of 59 pixels
   * starting 29 pixels left of left, then an end cap. For value 6 of 13 with 4-pixel segments: 6 *
   * 59 / 13 = 27, and 27 / 4 = 6 segments.
   */
  final void drawProgressBar(Graphics g, int spriteSet, int left, int y, int value, int max) {
    drawSprite(g, GameScreen2.decorSprites, 3, 64, y, 0);
    Sprite bar = GameScreen2.decorSprites[1];
    int count = value * 59 / max / bar.width;
    int fillLeft = left - 29;
    for (int i = 0; i < count; i++) {
      bar.draw(g, fillLeft, y, 0);
      fillLeft += bar.width;
    }
    GameScreen2.decorSprites[2].draw(g, fillLeft, y, 0);
  }

  /**
   * Draws menu states 0..11 (carousel, slides, settings and text pages) and 12..16 (pause panel
   * sliding in or out, pause list and text). Negative states draw nothing. In states 0..11 the
   * background is redrawn in full every frame and needsRepaint stays set.
   */
  final void drawMenu(Graphics g) {
    if (GameScreen2.menuState < 0) {
      return;
    }
    if (GameScreen2.menuState >= 0 && GameScreen2.menuState <= 11) {
      frameCounter++;
      GameScreen2.needsRepaint = true;
      if (true) {
        drawBackground(g);
      } else if (GameScreen2.hasRedrawFlag(2) ||
          GameScreen2.menuState == 3 ||
          GameScreen2.menuState == 2 ||
          GameScreen2.menuState == 1 ||
          GameScreen2.menuState == 7) {
        g.setColor(3429050);
        g.fillRect(0, 61, 128, 72);
        GameScreen2.flagBits = 0;
      } else if (GameScreen2.hasRedrawFlag(4) ||
          GameScreen2.menuState == 8) {
        g.setColor(3429050);
        g.fillRect(0, 40, 128, 110);
        GameScreen2.flagBits = 0;
      }

      // slide goes from 0 to 128 pixels over the 500 ms transition, e.g. 250 ms gives 64.
      int slide = (GameScreen2.frameTimer << 7) / 500;
      if (GameScreen2.menuState != 5) {
        if (GameScreen2.menuState < 6 &&
            GameScreen2.menuState != 3) {
          // Arrows show only where the carousel can move: left when past the first entry or on -2,
          // right when before the last.
          if (GameScreen2.currentNode == 0 && GameCanvas.demoEnabled) {
            drawSprite(g, menuSprites, 5, 10, 87, 0);
            drawSprite(g, menuSprites, 6, 117, 87, 0);
          } else {
            if (GameScreen2.currentNode > GameScreen2.firstColumn || GameScreen2.currentNode == -2)
            {
              drawSprite(g, menuSprites, 5, 10, 87, 0);
            }
            if (GameScreen2.currentNode < GameScreen2.lastRow) {
              drawSprite(g, menuSprites, 6, 117, 87, 0);
            }
          }
        }
        if (GameScreen2.menuState <= 6)
        {
          // State 1 moves both cards left and state 2 moves them right, so the old card leaves as
          // the new one enters from 128 pixels away.
          if (GameScreen2.menuState == 1) {
            drawMenuPanel(g, -slide, 100);
            drawMenuPanel(g, 128 - slide, 100);
          } else if (GameScreen2.menuState == 2) {
            drawMenuPanel(g, slide, 100);
            drawMenuPanel(g, slide - 128, 100);
          } else {
            drawMenuPanel(g, 0, 100);
          }
          // State 3 folds the card. phase runs 0..255 over 600 ms and pulse is 256 at both ends
          // and 0 in the middle, so the half height goes 32, 0, 32 around y 97 while skew tilts
          // the edges by up to about 10 pixels.
          if (GameScreen2.menuState == 3) {
            g.setColor(545206);
            g.setClip(15, 65, 98, 64);
            g.fillRect(15, 65, 98, 64);

            int phase = 255 * GameScreen2.frameTimer / 600;
            int pulse = Math.abs(phase - 128) << 1;
            int half = pulse * 64 >> 9;
            int topY = 97 - half;
            int bottomY = half + 97;
            int skew;
            if (phase < 128) {
              skew = phase * 10 >> 7;
            } else {
              skew = -((256 - phase) * 10) >> 7;
            }
            g.setColor(GameScreen2.blendColor(2927077, 2127262, pulse));
            GameCanvas.drawTriangle(g, skew + 15, topY, 113 - skew,
                topY, 15 - skew, bottomY);
            GameCanvas.drawTriangle(g, 15 - skew, bottomY,
                113 - skew, topY, skew + 113, bottomY);
          }
        } else {
          g.setColor(2927335);
          g.fillRect(4, 53, 120, 92);
          drawSprite(g, panelSprites, 8, 0, 0, 0);
          setFontIndex(0);
          if (GameScreen2.menuState != 8) {
            drawString(g, GameCanvas.readString(GameScreen2.nodeTitle), 64, 43, GameScreen2.topCenterAnchor);
          }
          if (GameScreen2.menuState == 11) {
            drawAvatar(g, 0, 100, 105);
            drawSprite(g, symbolSprites, 10, 100, 105, 0);
            drawPageText(g);
          } else if (GameScreen2.menuState == 10) {
            drawPageText(g);
          }
        }
        setGlyphs(overlaySprites);

        // In the plain case (node 2 or above), leftText is the selected entry's label, rightText
        // the entry before it and centerText the entry after it. Near nodes -2 to 1 the demo and
        // more-games entries take their places. While scrolling, all three stay null.
        String leftText = null;
        String centerText = null;
        String rightText = null;
        if (!GameScreen2.scrolling) {
          if (GameScreen2.currentNode == -1) {
            leftText = GameCanvas.buyText;
            centerText = GameCanvas.playDemoText;
            rightText = "";
          } else if (GameScreen2.currentNode == 0) {
            if (GameCanvas.demoEnabled && GameCanvas.upsellEnabled) {
              leftText = GameCanvas.playDemoText;
              centerText = GameCanvas.moreGamesText;
              rightText = GameCanvas.buyText;
            } else if (GameCanvas.demoEnabled && !GameCanvas.upsellEnabled) {
              leftText = GameCanvas.playDemoText;
              centerText = getPlayerLabel(1);
              rightText = GameCanvas.buyText;
            } else if (!GameCanvas.demoEnabled && GameCanvas.upsellEnabled)
            {
              leftText = getPlayerLabel(GameScreen2.currentNode);
              centerText = GameCanvas.moreGamesText;
              rightText = getPlayerLabel(GameScreen2.currentNode - 1);
            } else {
              leftText = getPlayerLabel(GameScreen2.currentNode);
              centerText = getPlayerLabel(GameScreen2.currentNode + 1);
              rightText = getPlayerLabel(GameScreen2.currentNode - 1);
            }
          } else if (GameScreen2.currentNode == -2) {
            leftText = GameCanvas.moreGamesText;
            centerText = getPlayerLabel(1);
            rightText = GameCanvas.playDemoText;
            if (!GameCanvas.demoEnabled) {
              rightText = getPlayerLabel(0);
            }
          } else if (GameScreen2.currentNode == 1) {
            if (GameCanvas.upsellEnabled) {
              leftText = getPlayerLabel(GameScreen2.currentNode);
              centerText = getPlayerLabel(GameScreen2.currentNode + 1);
              rightText = GameCanvas.moreGamesText;
            } else if (!GameCanvas.upsellEnabled && GameCanvas.demoEnabled) {
              leftText = getPlayerLabel(GameScreen2.currentNode);
              centerText = getPlayerLabel(GameScreen2.currentNode + 1);
              rightText = GameCanvas.playDemoText;
            } else {
              leftText = getPlayerLabel(GameScreen2.currentNode);
              centerText = getPlayerLabel(GameScreen2.currentNode + 1);
              rightText = getPlayerLabel(GameScreen2.currentNode - 1);
            }
          } else {
            leftText = getPlayerLabel(GameScreen2.currentNode);
            centerText = getPlayerLabel(GameScreen2.currentNode + 1);
            rightText = getPlayerLabel(GameScreen2.currentNode - 1);
          }
        }
        switch (GameScreen2.menuState) {
        case 0:
          // the upsell entry blinks
          if (leftText == GameCanvas.moreGamesText &&
              GameCanvas.upsellEnabled) {
            if (blinkCounter < 10) {
              drawCenteredText(g,
                  leftText, 64);
            } else {
              drawCenteredText(g, "", 64);
            }
            if (blinkCounter >= 15) {
              blinkCounter = 0;
            }
            blinkCounter++;
            return;
          }
          drawCenteredText(g, leftText, 64);
          return;
        case 1:
          // State 1: rightText leaves to the left as leftText comes in from x 192.
          drawCenteredText(g,
              rightText, 64 - slide);

          drawCenteredText(g,
              leftText, 192 - slide);

          break;
        case 2:
          // State 2: centerText leaves to the right as leftText comes in from x -64.
          drawCenteredText(g,
              centerText, slide + 64);

          drawCenteredText(g,
              leftText, slide - 64);

          return;
        case 6:
        case 9:
          setFontIndex(0);
          drawTextLines(g, GameScreen2.textLines);
          return;
        case 11:
          return;
        default:
          break;
        }
        return;
      }
      // Menu state 5 shows a loading card whose bar loops every 2000 ms of frameTimer, filling 0
      // to 99 of 100.
      drawMenuPanel(g, 0, 100);
      setFontIndex(0);
      drawString(g, GameCanvas.readString(78), 64, 70, GameScreen2.topCenterAnchor);
      drawProgressBar(g, 3, 64, 110, Math.abs(GameScreen2.frameTimer % 2000) / 20, 100);
    } else if (GameScreen2.menuState >= 12 &&
        GameScreen2.menuState <= 16) {
      // Pause states 12 and 13 slide the panel in from the left and out to the right over 500 ms.
      // Other states keep it centered.
      int pos = 64;
      if (GameScreen2.menuState == 12)
        pos = -64 + (GameScreen2.frameTimer << 7) / 500;
      else if (GameScreen2.menuState == 13)
        pos = 64 + (GameScreen2.frameTimer << 7) / 500;
      drawMenuPanel(g,
          pos - 64, 86);
      if (GameScreen2.menuState == 14) {
        drawPageText(g);
        return;
      }
      if (GameScreen2.menuState == 15)
      {
        setFontIndex(0);
        drawTextLines(g, GameScreen2.textLines);
      }
    }
  }

  /**
   * Draws one menu line centered in the view, and for type 1 appends the sound on or off text. The
   * selected line gets the two arrow sprites beside its text: at its ends for node type 7, and
   * otherwise swapped and 11 pixels further out.
   */
  final void drawTile(Graphics g, int y, int textId, int type, int index) {
    String text = GameCanvas.readString(textId);
    setFontIndex(0);
    if (type == 1) {
      text = text + (GameScreen2.audioPlayer.isSoundOn() ? GameCanvas.readString(35) : GameCanvas.readString(36));
    }
    int center = GameScreen2.viewLeft + (GameScreen2.viewWidth2 >> 1);
    if (index == GameScreen2.currentNode) {
      int half = textWidth(text) >> 1;
      int left = center - half;
      int right = center + half;
      if (GameScreen2.nodeType == 7) {
        drawSprite(g, menuSprites, 5, left, y, 0);
        drawSprite(g, menuSprites, 6, right, y, 0);
      } else {
        drawSprite(g, menuSprites, 6, left - 11, y, 0);
        drawSprite(g, menuSprites, 5, right + 11, y, 0);
      }
    }
    drawString(g, text, center, y, GameScreen2.topCenterAnchor);
  }

  /**
   * Label of menu entry index, from cellData byte 0, plus a sound on or off suffix when byte 1 is
   * 1. Indexes outside firstColumn..lastRow give an empty string, so the carousel draws nothing
   * past its ends.
   */
  private static String getPlayerLabel(int index) {
    if (index >= GameScreen2.firstColumn && index <= GameScreen2.lastRow) {
      String label = GameCanvas.readString(GameScreen2.cellData[index << 2]);
      if (GameScreen2.cellData[(index << 2) + 1] == 1) {
        if (GameScreen2.audioPlayer.isSoundOn()) {
          label = label + GameCanvas.readString(37);
        } else {
          label = label + GameCanvas.readString(38);
        }
      }
      return label;
    }
    return "";
  }

  private void drawBackground(Graphics g) {
    if (backgroundImage != null) {
      g.setClip(0, 0, getWidth(), getHeight());
      g.drawImage(backgroundImage, 0, 0, GameScreen2.topLeftAnchor);
    } else {
      g.setColor(3429050);
      g.fillRect(0, 0, 128, 150);
    }
    // In demo mode the demo text is drawn on nine of every ten frames.
    if (GameCanvas.demoEnabled) {
      setFontIndex(0);
      if (frameCounter % 10 != 0) {
        drawString(g, GameCanvas.demoText, 64, 36, GameScreen2.topCenterAnchor);
      }
    }
  }

  /**
   * Uses font 1. Text at least 98 pixels wide that contains a space is split into lines at y 72
   * and 100; other text is drawn as one line at y 86.
   */
  private void drawCenteredText(Graphics g, String text, int x) {
    setFontIndex(1);
    if (textWidth(text) >= 98 && text.indexOf(" ") != -1) {
      String[] lines = splitInTwo(text);
      drawString(g, lines[0], x, 72, GameScreen2.topCenterAnchor);
      drawString(g, lines[1], x, 100, GameScreen2.topCenterAnchor);
      return;
    }
    drawString(g, text, x, 86, GameScreen2.topCenterAnchor);
  }

  /**
   * Picks the sound to start again on resume: nothing while the game is paused, track 8 on menu
   * pages other than node 16, and sound 6 in game states 19 and 20.
   */
  final void onResume() {
    if (GameScreen2.gamePaused && GameScreen2.screenState == GameScreen2.P_GAME) {
      return;
    }
    if (GameScreen2.screenState == GameScreen2.P_MENU && GameScreen2.nodeIndex != 16) {
      GameScreen2.playSound(8);
      return;
    }
    if (GameScreen2.gameState == 19 || GameScreen2.gameState == 20) {
      GameScreen2.playSound(6);
    }
  }

  /**
   * Flips sound on or off. From the carousel it first enters the folding card, state 3. When sound
   * ends up on, it plays track 8 on the settings page (state 10) and sound 4 elsewhere.
   */
  final void toggleSound() {
    if (GameScreen2.menuState == 0) {
      enterNode(3);
    }
    GameScreen2.audioPlayer.setEnabled(!GameScreen2.audioPlayer.isSoundOn());
    if (GameScreen2.audioPlayer.isSoundOn() && GameScreen2.menuState == 10) {
      GameScreen2.playSound(8);
      return;
    }
    if (GameScreen2.audioPlayer.isSoundOn()) {
      GameScreen2.playSound(4);
    }
  }

  /**
   * Enters a game state with its entry actions. setState with enter false rebuilds only the
   * screen, which is how a saved state is restored.
   */
  private void enterState(int state) {
    setState(state, true);
  }

  /**
   * Sets up game state 0..24: timers, soft keys, HUD text, message and layoutFlags, which tell
   * drawGame what to draw. With enter true it also runs one-time effects such as sounds, scoring
   * and AI choices, and stores gameState. Afterwards it compares the new layout with lastState2 to
   * mark areas for redraw, and may autosave.
   */
  private void setState(int state, boolean enter) {
    GameScreen2.stateTimer = 0;
    GameScreen2.actionTimer = 0;
    GameScreen2.borderTimer = 0;
    inRound = false;
    GameScreen2.opponentTurn = GameScreen2.activePlayer != 0;
    focusIndex = 0;
    boardAnim = 0;
    GameScreen2.inputFlags = 0;
    GameScreen2.opponentTurn = GameScreen2.activePlayer != 0;
    // Amount at stake for the current clue: the placed bet after a goal cell, otherwise the row
    // value. For example row 2 in stage 1 gives 3 * 200 * 2 = 1200.
    int wager = hasBetPlaced ? GameScreen2.players[GameScreen2.activePlayer][15] : rowValue(selRow);
    if (GameScreen2.gameState == 20) {
      GameScreen2.audioPlayer.stopPlayer();
    }
    // Leaving the reveal (old state 1) puts the cursor on the top-left cell.
    if (GameScreen2.gameState == 1) {
      selCol = 0;
      selRow = 0;
    }
    switch (state) {
    case 0:
      GameScreen2.setSoftKeys(93, 7);
      setTurnOwner(0);
      setHudText(GameCanvas.readString(129));
      GameScreen2.layoutFlags = 128;
      setSpriteFrame(24, 3074, 0 + stage);
      break;
    case 1:
      if (enter) {
        GameScreen2.playSound(1);
      }
      GameScreen2.layoutFlags = 1024;
      GameScreen2.flagBits = 288;
      setTurnOwner(0);
      setHudText(GameCanvas.readString(97 + stage));
      break;
    case 2:
      GameScreen2.setSoftKeys(93, 7);
      setSpriteFrame(24, 3074, 0 + stage);
      setTurnOwner(0);
      subPhase = 0;
      pageIndex = 0;
      GameScreen2.layoutFlags = 512;
      if (GameScreen2.gameMode == 2) {
        setHudText(GameCanvas.readString(130));
        break;
      }
      setHudText(GameCanvas.readString(131));
      break;
    // State 3 is cell selection. On entry it ends the round when no clues are left (mode 2 goes to
    // results 23, other modes call nextStage), then moves the cursor to an open cell. On an
    // opponent's turn the opponent may pick a random cell and commits at once.
    case 3:
      GameScreen2.layoutFlags = 1024;
      GameScreen2.flagBits = 32;
      setHudText(getStageName(selCol));
      GameScreen2.setSoftKeys(GameScreen2.opponentTurn ? -1 : 1, 7);
      setTurnOwner(1);
      if (enter) {
        prevCol = -1;
        hasBetPlaced = false;
        if (shotsLeft <= 0) {
          if (GameScreen2.gameMode == 2) {
            enterState(23);
            return;
          }
          nextStage();
          return;
        }
        selectFirstAvailable();
        if (GameScreen2.opponentTurn) {
          randomAiPick();
          inRound = true;
        }
      }
      break;
    case 4:
      setTurnOwner(0);
      GameScreen2.setSoftKeys(93, 7);
      GameScreen2.layoutFlags = 1032;
      if (selRow == 4) {
        GameScreen2.inputFlags |= 0x160;
      }
      break;
    // State 5 shows the clue and waits for buzzes. On entry, if nobody can still buzz, it goes
    // straight to the answer page 14. The buzz soft key and flag show only while the player has
    // not answered (players[0][13] below 0).
    case 5:
    {
      if (enter && noPendingBuzz()) {
        enterState(14);
        return;
      }
      setTurnOwner(0);
      boolean canBuzz = GameScreen2.players[0][13] < 0;
      GameScreen2.setSoftKeys(canBuzz ? 1 : -1, 7);
      setHudText(getStageName(selCol));
      setMessage(getLevelName(selCol, selRow));
      setSpriteFrame(13, 3076, 0);
      GameScreen2.layoutFlags = 35;
      if (canBuzz) {
        GameScreen2.layoutFlags |= 0x40;
      }
      break;
    }
    // States 6 and 20 show the four answers. An opponent in stages 0 and 1 answers on entry: a
    // right answer goes to 7, and a wrong one stores an answer nobody gave and goes to 8.
    // Otherwise, opponents still waiting to buzz get their delay cut to a tenth.
    case 6:
    case 20:
    {
      if (enter) {
        if (stage < 2 && actingPlayer > 0) {
          if (aiAnswersCorrectly()) {
            enterState(7);
            return;
          }
          GameScreen2.players[actingPlayer][13] = pickWrongAnswer();
          enterState(8);
          return;
        }
        for (int i = 1; i < GameScreen2.playerCount; i++) {
          // e.g. 5800 becomes 580. 500000 is left alone, so noPendingBuzz still treats that
          // opponent as out.
          if (aiDelays[i] > 500 && aiDelays[i] != 500000) {
            aiDelays[i] /= 10;
          }
        }
      }
      if (state != 20) {
        setTurnOwner(2);
      }
      fromX = 25;
      toX = 25;
      targetX = 25;
      GameScreen2.setSoftKeys(1, 7);
      int amount = hasBetPlaced ? GameScreen2.players[GameScreen2.activePlayer][15] : rowValue(selRow);
      if (state == 20) {
        amount = GameScreen2.players[0][15];
      }
      setHudText(getSubtitle(selCol, selRow) + insertNumber(GameCanvas.readString(112), amount));
      buttonState = 0;
      setSpriteFrame(13, 3076, 0);
      GameScreen2.layoutFlags = 38;
      break;
    }
    // State 7, right answer. On entry the acting player wins the wager and becomes the one who
    // picks next. The message names the player, the subtitle, the right detail and the amount.
    case 7:
    {
      String amountText = formatMoney(wager);
      if (enter) {
        GameScreen2.playSound(4);
        GameScreen2.activePlayer = actingPlayer;
        addMoney(actingPlayer, wager);
      }
      setHudText(getStageName(selCol));
      setTurnOwner(2);
      GameScreen2.setSoftKeys(8, 7);
      GameScreen2.layoutFlags = 33;
      int msgId = actingPlayer == 0 ? 106 : 107;
      setMessage(GameScreen2.playerName(actingPlayer) + GameCanvas.readString(msgId) + getSubtitle(selCol, selRow)
          + "... " + getDetail(selCol, selRow, 0) + "\n\n" + GameScreen2.playerName(actingPlayer)
          + GameCanvas.readString(actingPlayer == 0 ? 110 : 134) + amountText + ".");
      break;
    }
    // State 8, wrong answer: on entry the wager is taken away. The message quotes the answer given
    // and, after a goal-cell bet, also the right one.
    case 8:
    {
      String amountText = formatMoney(wager);
      if (enter) {
        GameScreen2.playSound(5);
        addMoney(actingPlayer, -wager);
      }
      setHudText(getStageName(selCol));
      setTurnOwner(2);
      GameScreen2.setSoftKeys(8, 7);
      GameScreen2.layoutFlags = 33;
      String given = getDetail(selCol, selRow, GameScreen2.players[actingPlayer][13]);
      String correction = "";
      if (hasBetPlaced) {
        correction = GameCanvas.readString(104) + getSubtitle(selCol, selRow) + "... "
            + getDetail(selCol, selRow, 0) + "\n\n";
      }
      int msgId = actingPlayer == 0 ? 108 : 109;
      setMessage(GameScreen2.playerName(actingPlayer) + GameCanvas.readString(msgId) + getSubtitle(selCol, selRow)
          + "... " + given + "\n\n" + correction + GameScreen2.playerName(actingPlayer)
          + GameCanvas.readString(actingPlayer == 0 ? 111 : 135) + amountText + ".\n");
      break;
    }
    // State 9 marks the goal cell as state 3. On entry it records that a bet is placed, makes the
    // picker the acting player and sets the opponents' wagers.
    case 9:
      if (enter) {
        hasBetPlaced = true;
        actingPlayer = GameScreen2.activePlayer;
        chooseAiFinalWagers();
      }
      GameScreen2.layoutFlags = 1024;
      setCell(selCol, selRow, (byte) 3);
      setHudText(GameCanvas.readString(127));
      break;
    // State 10 empties the goal cell on entry and plays sound 3.
    case 10:
      if (enter) {
        setCell(selCol, selRow, (byte) 0);
      }
      GameScreen2.playSound(3);
      GameScreen2.layoutFlags = 1280;
      GameScreen2.inputFlags = 288;
      break;
    case 11:
      GameScreen2.layoutFlags = 128;
      setSpriteFrame(24, 3074, 3);
      break;
    // States 12 and 18 are wager entry, 12 for a goal cell and 18 for the final. When an opponent
    // owns the goal cell, its wager is only shown. Otherwise the player's wager starts at 5 (the
    // minimum in state 12) or 0, and key repeat is reset.
    case 12:
    case 18:
      buttonState = 0;
      fromX = 65;
      toX = 65;
      targetX = 65;
      if (GameScreen2.opponentTurn && state == 12) {
        GameScreen2.layoutFlags = 33;
        GameScreen2.setSoftKeys(93, 7);
        setMessage(GameScreen2.playerName(GameScreen2.activePlayer)
            + insertNumber(GameCanvas.readString(actingPlayer == 0 ? 122 : 137),
                GameScreen2.players[GameScreen2.activePlayer][15]));
        break;
      }
      setSpriteFrame(5, 1024, 0);
      setSpriteFrame(6, 1024, 1);
      setHudText(getStageName(selCol));
      if (state == 18) {
        setTurnOwner(0);
      }
      GameScreen2.layoutFlags = 48;
      GameScreen2.setSoftKeys(1, 7);
      sameCount = 0;
      betRepeat = 200;
      GameScreen2.players[0][15] = 0;
      if (state == 12) {
        GameScreen2.players[0][15] = 5;
      }
      break;
    // State 13 shows the goal clue. 99 is layout 35 plus flag 64 for the buzz or pass choice,
    // which is taken off on an opponent's turn.
    case 13:
      setHudText(getStageName(selCol));
      setMessage(getLevelName(selCol, selRow));
      setSpriteFrame(13, 3076, 0);
      GameScreen2.layoutFlags = 99;
      if (GameScreen2.opponentTurn) {
        GameScreen2.layoutFlags -= 64;
        GameScreen2.setSoftKeys(93, 7);
        break;
      }
      GameScreen2.setSoftKeys(96, 7);
      break;
    // State 14 shows the right answer after nobody got it, with a different opening string for a
    // goal cell.
    case 14:
    {
      setHudText(getStageName(selCol));
      setTurnOwner(0);
      GameScreen2.setSoftKeys(8, 7);
      GameScreen2.layoutFlags = 33;
      String prefix;
      if (isGoalCell()) {
        prefix = GameCanvas.readString(103);
      } else {
        prefix = GameCanvas.readString(102);
      }
      setMessage(prefix + GameCanvas.readString(104) + " " + getSubtitle(selCol, selRow) + "... "
          + getDetail(selCol, selRow, 0));
      break;
    }
    // State 15 starts the final. On entry the middle-column cells in rows 2 and 3 are set to state
    // 2 and the cursor goes to column 1, row 2.
    case 15:
      if (enter) {
        setCell(1, 2, (byte) 2);
        setCell(1, 3, (byte) 2);
        selCol = 1;
        selRow = 2;
      }
      setTurnOwner(2);
      GameScreen2.setSoftKeys(93, 7);
      GameScreen2.layoutFlags = 1024;
      GameScreen2.flagBits = 288;
      setHudText(GameCanvas.readString(99));
      break;
    case 16:
      setTurnOwner(2);
      GameScreen2.layoutFlags = 1032;
      break;
    case 17:
      setTurnOwner(2);
      setHudText(GameCanvas.readString(113));
      setMessage(stageNames[6]);
      GameScreen2.layoutFlags = 33;
      GameScreen2.setSoftKeys(8, 7);
      break;
    case 19:
      setTurnOwner(0);
      GameScreen2.setSoftKeys(1, 7);
      setMessage(levelNames[30]);
      setHudText(getStageName(0));
      setSpriteFrame(13, 3076, 0);
      GameScreen2.layoutFlags = 99;
      break;
    // State 21 shows the final results one player at a time in rankOrder, starting at focusIndex
    // 0, and resets changedBet.
    case 21:
      setTurnOwner(2);
      GameScreen2.flagBits |= 1;
      setHudText(stageNames[6]);
      GameScreen2.setSoftKeys(8, 7);
      GameScreen2.layoutFlags = 33;
      focusIndex = 0;
      updateRanks();
      changedBet = new boolean[3];
      showPlayerResult();
      break;
    // State 23 ends the game. winnerCount is 1 plus each opponent with more money, and with
    // opponents the message names that place using strings from 118 on, e.g. one richer opponent
    // gives string 119.
    case 23:
    {
      GameScreen2.setSoftKeys(8, -1);
      GameScreen2.layoutFlags = 33;
      setHudText(GameCanvas.readString(128));
      winnerCount = 1;
      for (int i = 1; i < GameScreen2.playerCount; i++) {
        if (GameScreen2.players[i][12] > GameScreen2.players[0][12]) {
          winnerCount++;
        }
      }
      String rankText = "";
      if (GameScreen2.playerCount > 1) {
        rankText = GameCanvas.readString(125) + GameCanvas.readString(118 + winnerCount - 1) + "\n\n";
      }
      setMessage(rankText + GameCanvas.readString(124) + formatMoney(GameScreen2.players[0][12]) + ".");
      break;
    }
    // State 24 ends the game when the player has no money for the final round. winnerCount 3 makes
    // leaveGame count no win.
    case 24:
      winnerCount = 3;
      GameScreen2.setSoftKeys(8, -1);
      GameScreen2.layoutFlags = 33;
      setHudText(GameCanvas.readString(128));
      setMessage(GameCanvas.readString(100) + GameCanvas.readString(126));
      break;
    default:
      break;
    }
    // Layout 1024 is the board, so both lower frame areas are flagged for redraw. Leaving a layout
    // with flag 2 flags the bottom strip instead.
    if (GameScreen2.hasLayout(1024)) {
      GameScreen2.flagBits |= 0x140;
    } else if ((lastState2 & 2) != 0 && !GameScreen2.hasLayout(2)) {
      GameScreen2.flagBits |= 0x80;
    }
    // Compares the old layout in lastState2 with the new one to choose between a full repaint and
    // a frame-only redraw bit.
    if ((lastState2 & 0x15) != 0 && !GameScreen2.hasLayout(21)) {
      requestRepaint();
    } else if ((lastState2 & 0x295) != 0 && !GameScreen2.hasLayout(661)) {
      GameScreen2.flagBits |= 0x10;
    }
    if (enter) {
      GameScreen2.gameState = state;
      // Autosaves on entering selection when shotsLeft is a multiple of 5 (15, 10, 5, 0), except
      // the very first 15 of stage 0, and never in demo mode.
      if (!GameCanvas.demoEnabled && GameScreen2.gameState == 3 && shotsLeft % 5 == 0 && (stage != 0 || shotsLeft != 15)) {
        autosave();
      }
    }
  }

  /**
   * Flags the HUD slot of the old marker holder and of the new one for redraw (bit 512 << player),
   * then stores the owner. Owner 0 only redraws the previous holder when one existed.
   */
  private static void setTurnOwner(int owner) {
    if (owner == 0) {
      if (turnOwner != 0) {
        if (turnOwner == 2) {
          GameScreen2.flagBits |= 512 << actingPlayer;
        } else {
          GameScreen2.flagBits |= 512 << GameScreen2.activePlayer;
        }
      }
    } else if (owner == 2) {
      GameScreen2.flagBits |= 512 << actingPlayer;
    } else {
      GameScreen2.flagBits |= 512 << GameScreen2.activePlayer;
    }
    turnOwner = owner;
  }

  /**
   * Runs once per frame: adds frameDelta to the three game timers, advances the animated sprites,
   * wraps borderTimer into 0..2400 for the border cycle, and then runs updateState.
   */
  final void updateTimers() {
    GameScreen2.stateTimer += GameScreen2.frameDelta;
    GameScreen2.actionTimer += GameScreen2.frameDelta;
    GameScreen2.borderTimer += GameScreen2.frameDelta;
    if (GameScreen2.hasLayout(2)) {
      advanceSprite(13, GameScreen2.frameDelta);
    }
    advanceSprite(19, GameScreen2.frameDelta);
    advanceSprite(20, GameScreen2.frameDelta);
    if (GameScreen2.borderTimer > 2400) {
      GameScreen2.borderTimer -= 2400;
    }
    GameScreen2.idleTicks += GameScreen2.frameDelta;
    updateState();
  }

  /**
   * One frame of the game state machine. Each case reads the keys and timers of the current
   * gameState and, when done, calls enterState for the next one. Direction keys repeat every 400
   * ms, and any of them resets idleTicks.
   */
  private void updateState() {
    boolean upKey = hasInputMask(262146, 400);
    boolean downKey = hasInputMask(16777280, 400);
    boolean leftKey = hasInputMask(1048580, 400);
    boolean rightKey = hasInputMask(4194336, 400);
    if (upKey || downKey || leftKey || rightKey) {
      GameScreen2.idleTicks = 0;
    }
    switch (GameScreen2.gameState) {
    // Round title: waits 3 s or fire, then starts the reveal, or in stage 2 the final-round intro,
    // state 15.
    case 0:
      if (!isFirePressed(true) && GameScreen2.stateTimer < 3000) {
        break;
      }
      if (stage == 2) {
        enterState(15);
        return;
      }
      enterState(1);
      return;
    case 1:
      // Reveal: every 130 ms one random hidden cell opens, and fire opens them all at once.
      // shotsLeft counts hidden cells, and reaching -1 ends the reveal and resets it to the clues
      // to play. In mode 2 only the middle column, cells 1, 4, 7, 10 and 13, is used.
      if (isFirePressed(true)) {
        for (int i = 0; i < 15; i++) {
          if (GameScreen2.gameMode != 2 || i % 3 == 1) {
            cellStates[i] = 1;
          }
        }
        shotsLeft = -1;
      } else if (GameScreen2.stateTimer > 130) {
        if (shotsLeft > 0) {
          GameScreen2.stateTimer -= 130;
          // reveal a random hidden cell
          int skip = GameScreen2.random(shotsLeft);
          int i = 0;
          while (true) {
            int cell = i;
            if (GameScreen2.gameMode == 2) {
              cell = i * 3 + 1;
            }
            if (cellStates[cell] == 2 && --skip < 0) {
              selCol = cell % 3;
              selRow = cell / 3;
              cellStates[cell] = 1;
              break;
            }
            i++;
          }
        }
        shotsLeft--;
      }
      if (shotsLeft < 0) {
        shotsLeft = 15;
        if (GameScreen2.gameMode == 2) {
          shotsLeft = 5;
        }
        enterState(2);
        return;
      }
      break;
    case 2:
    {
      // Category intro: each name shows its panel for 1000 ms (300 ms after the first), the name
      // for 1500 ms and the slide for 600 ms. After the third name, or the first in mode 2, or on
      // fire, it goes to selection.
      boolean done = false;
      if (subPhase == 0) {
        if (GameScreen2.stateTimer > 300 && pageIndex > 0 || GameScreen2.stateTimer > 1000) {
          GameScreen2.stateTimer = 0;
          subPhase = 1;
        }
      } else if (subPhase == 1) {
        if (GameScreen2.stateTimer > 1500) {
          if (pageIndex == 2 || GameScreen2.gameMode == 2) {
            done = true;
          }
          GameScreen2.stateTimer = 0;
          subPhase = 2;
        }
      } else if (subPhase == 2 && GameScreen2.stateTimer > 600) {
        GameScreen2.stateTimer = 0;
        pageIndex++;
        subPhase = 0;
      }
      if (!done && !isFirePressed(true)) {
        break;
      }
      enterState(3);
      return;
    }
    case 3:
    {
      // Runs the 300 ms move animation; when it ends, prevCol becomes -1 and the title is flagged
      // for redraw.
      if (prevCol >= 0) {
        if (boardAnim >= 300) {
          boardAnim = 0;
          prevCol = -1;
          GameScreen2.flagBits |= 8;
        }
        boardAnim += GameScreen2.frameDelta;
        boardAnim = Math.min(300, boardAnim);
      }
      // On an opponent's turn its pick shows, with the committed look from 800 ms on, and is
      // played at 1000 ms or on fire.
      if (GameScreen2.opponentTurn) {
        if (GameScreen2.stateTimer <= 1000 && !isFirePressed(true)) {
          if (GameScreen2.stateTimer >= 800) {
            inRound = true;
          }
          return;
        }
        finishSelection();
        return;
      }
      int oldCol = selCol;
      int oldRow = selRow;
      // After the player commits, 200 ms pass before the cell is played, so the pressed look
      // shows.
      if (inRound) {
        if (GameScreen2.actionTimer > 200) {
          finishSelection();
          return;
        }
        break;
      }
      moveSelection(upKey, downKey, leftKey, rightKey);
      setHudText(getStageName(selCol));
      // On a move, the old cell becomes prevCol for the fade, and the cell before that becomes
      // lastCol, so the board redraw covers all three.
      if (oldCol != selCol || oldRow != selRow) {
        setHudText(getStageName(selCol));
        boardAnim = 0;
        if (prevCol != selCol || prevRow != selRow) {
          lastCol = prevCol;
          lastRow = prevRow;
        }
        prevCol = oldCol;
        prevRow = oldRow;
      }
      // Only an open cell (state 1) can be chosen.
      if (isFirePressed(true) && getCell(selCol, selRow) == 1) {
        inRound = true;
        GameScreen2.actionTimer = 0;
        return;
      }
      break;
    }
    case 4:
      // Zoom into the clue: after 300 ms or on fire it enters state 5, resets the keys and runs
      // state 5 once in the same frame.
      if (!isFirePressed(true) && GameScreen2.stateTimer <= 300 || GameScreen2.gameState != 4) {
        break;
      }
      enterState(5);
      resetKeys();
      updateState();
      return;
    case 5:
      // After a buzz it waits 200 ms, then plays the buzz sound and opens the answers. With no
      // buzz for 6.6 s it goes to answer page 14, unless an opponent buzzes in that frame. Fire
      // buzzes when focus is on the first choice and passes otherwise; a pass stores answer 4 and
      // pushes stateTimer past the limit, so the timeout runs next frame.
      if (inRound) {
        if (GameScreen2.actionTimer >= 200) {
          GameScreen2.playSound(2);
          enterState(6);
          return;
        }
        break;
      }
      if (GameScreen2.stateTimer > 6600) {
        if (checkAiBuzz()) {
          return;
        }
        GameScreen2.playSound(7);
        enterState(14);
        return;
      }
      if (isFirePressed(true) && GameScreen2.players[0][13] < 0) {
        if (focusIndex == 0) {
          actingPlayer = 0;
          inRound = true;
          GameScreen2.actionTimer = 0;
          return;
        }
        GameScreen2.players[0][13] = 4;
        GameScreen2.stateTimer += 10000;
        return;
      }
      if (leftKey) {
        focusIndex = 0;
        return;
      }
      if (rightKey) {
        focusIndex = 1;
        return;
      }
      if (upKey) {
        scrollText(true);
        return;
      }
      if (downKey) {
        scrollText(false);
        return;
      }
      if (checkAiBuzz()) {
        return;
      }
      break;
    case 6:
    case 20:
    {
      // 200 ms after an answer is committed, the attempt is counted, and a right answer (the slot
      // holding 0) adds to the right-answer, goal and final stats. The final, state 20, goes to
      // results 21; otherwise the cheat flags may change the outcome before state 7 or 8.
      if (inRound) {
        if (GameScreen2.actionTimer >= 200) {
          GameScreen2.audioPlayer.stopPlayer();
          int player = GameScreen2.activePlayer;
          if (GameScreen2.gameState == 20) {
            player = 0;
            GameScreen2.activePlayer = 0;
            actingPlayer = 0;
          }
          GameScreen2.players[actingPlayer][17]++;
          if (shuffleOrder[focusIndex] == 0) {
            GameScreen2.players[actingPlayer][18]++;
            if (isGoalCell() && stage != 2) {
              GameScreen2.players[GameScreen2.activePlayer][20]++;
            }
            if (stage == 2) {
              GameScreen2.players[player][21] = 1;
            }
          }
          byte answer = shuffleOrder[focusIndex];
          GameScreen2.players[actingPlayer][13] = answer;
          if (GameScreen2.gameState == 20) {
            enterState(21);
            break;
          }
          if (answer == 0) {
            if (!GameScreen2.cheatsEnabled || !GameScreen2.cheatAlwaysWrong) {
              enterState(7);
              break;
            }
          } else if (GameScreen2.cheatsEnabled && GameScreen2.cheatAlwaysRight) {
            enterState(7);
            break;
          }
          enterState(8);
          return;
        }
        break;
      }
      int oldFocus = focusIndex;
      // After 6.6 s with no answer the player loses the row value, or the wager on a goal cell or
      // in the final, and is marked with answer 4. The final goes to results, a goal cell to the
      // answer page, and a normal clue back to buzzing for the others.
      if (GameScreen2.stateTimer > 6600 && !inRound) {
        int amount = !isGoalCell() && stage != 2 ? rowValue(selRow)
            : GameScreen2.players[GameScreen2.activePlayer][15];
        setHudText(getSubtitle(selCol, selRow) + insertNumber(GameCanvas.readString(112), amount));
        if (GameScreen2.gameState != 20) {
          addMoney(actingPlayer, -amount);
        }
        GameScreen2.players[GameScreen2.gameState == 20 ? 0 : actingPlayer][13] = 4;
        if (GameScreen2.gameState == 20) {
          focusIndex = -1;
          enterState(21);
          return;
        }
        if (isGoalCell()) {
          enterState(14);
          GameScreen2.playSound(7);
          return;
        }
        enterState(5);
        resetKeys();
        updateState();
        GameScreen2.playSound(7);
        return;
      }
      if (isFirePressed(true)) {
        inRound = true;
        GameScreen2.actionTimer = 0;
        targetX = toX;
        // buttonState shows the result on the highlight: 1 for a right answer, 2 for a wrong one.
        if (shuffleOrder[focusIndex] == 0) {
          buttonState = 1;
        } else {
          buttonState = 2;
        }
      } else if (upKey) {
        focusIndex = GameScreen2.wrap(focusIndex - 1, 4);
      } else if (downKey) {
        focusIndex = GameScreen2.wrap(focusIndex + 1, 4);
      } else {
        animateHighlight();
      }
      if (focusIndex != oldFocus) {
        fromX = targetX;
        // Answer slots are 26 pixels apart starting at 25, e.g. slot 2 sits at 77.
        toX = 25 + focusIndex * 26;
        animTime = 0;
      }
      return;
    }
    case 7:
    case 14:
      // Fire returns to selection, and up and down scroll the message.
      if (isFirePressed(true)) {
        enterState(3);
      }
      if (upKey) {
        scrollText(true);
        return;
      }
      if (downKey) {
        scrollText(false);
        return;
      }
      break;
    case 8:
      // After a wrong answer, fire goes to selection for a goal cell, to the answer page when
      // nobody else can buzz, or back to buzzing otherwise.
      if (isFirePressed(true)) {
        if (isGoalCell()) {
          enterState(3);
        } else if (noPendingBuzz()) {
          enterState(14);
        } else {
          enterState(5);
          resetKeys();
          updateState();
        }
      }
      if (upKey) {
        scrollText(true);
        GameScreen2.flagBits |= 0x1000;
        return;
      }
      if (downKey) {
        scrollText(false);
        GameScreen2.flagBits |= 0x1000;
        return;
      }
      break;
    case 9:
      // Goal cell flash: fire skips to wager entry; otherwise the animation state 10 follows after
      // 1 s.
      if (isFirePressed(true)) {
        enterState(12);
        setCell(selCol, selRow, (byte) 0);
        return;
      }
      if (GameScreen2.stateTimer > 1000) {
        enterState(10);
        return;
      }
      break;
    case 10:
      if (isFirePressed(true)) {
        enterState(12);
        return;
      }
      if (GameScreen2.stateTimer >= 1000) {
        enterState(11);
        return;
      }
      break;
    case 11:
      if (!isFirePressed(true) && GameScreen2.stateTimer < 3000) {
        break;
      }
      enterState(12);
      return;
    case 12:
    case 18:
    {
      // Wager entry. An opponent's goal wager shows for 1 s. The player changes the bet in steps
      // of 100: a goal wager stays within 5 and the larger of money and 1000 per stage + 1, and a
      // final wager within 0 and the money. Fire with focus on row 1 sets the maximum.
      if (GameScreen2.gameState == 12 && GameScreen2.opponentTurn) {
        if (GameScreen2.stateTimer <= 1000 && !isFirePressed(true)) {
          break;
        }
        enterState(13);
        return;
      }
      int minBet = 0;
      int maxBet = GameScreen2.players[0][12];
      if (GameScreen2.gameState == 12) {
        minBet = 5;
        maxBet = Math.max((stage + 1) * 1000, maxBet);
      }
      if (focusIndex == 0) {
        // A press moves one step, and a held key moves one step per betRepeat ms.
        boolean decrease = leftKey | ((getKeysDown() & 0x100004) != 0 && GameScreen2.stateTimer >= betRepeat);
        boolean increase = rightKey | ((getKeysDown() & 0x400020) != 0 && GameScreen2.stateTimer >= betRepeat);
        // When getKeysDownPrev shows a left or right key, the repeat timing starts over at 200 ms.
        if ((getKeysDownPrev() & 0x500024) != 0) {
          GameScreen2.stateTimer = 0;
          betRepeat = 200;
          sameCount = 0;
        }
        if (decrease || increase) {
          int bet = GameScreen2.players[0][15];
          // steps is how many repeat periods have passed; the remainder stays in stateTimer for
          // the next frame. After 3, 8, 15 and 30 steps the period drops to 150, 100, 60 and 30
          // ms.
          int steps = GameScreen2.stateTimer / betRepeat;
          GameScreen2.stateTimer %= betRepeat;
          int step = Math.max(1, steps);
          // holding the key speeds up the change
          if (++sameCount >= 3) {
            betRepeat = 150;
          }
          if (sameCount >= 8) {
            betRepeat = 100;
          }
          if (sameCount >= 15) {
            betRepeat = 60;
          }
          if (sameCount >= 30) {
            betRepeat = 30;
          }
          if (decrease) {
            // Steps snap to whole hundreds: from 1250 one step down gives 1250 - 50 = 1200 and one
            // step up gives 1250 + 50 = 1300.
            bet -= step * 100 - bet % 100;
          }
          if (increase) {
            bet += step * 100 - bet % 100;
          }
          // Clamped between minBet and maxBet, e.g. from 5 one step up gives 100.
          int clamped = Math.min(Math.max(bet, minBet), maxBet);
          GameScreen2.players[0][15] = clamped;
          return;
        }
      }
      if (upKey && focusIndex != 0) {
        focusIndex = 0;
        fromX = 98;
        toX = 65;
        animTime = 0;
        return;
      }
      if (downKey && focusIndex != 1) {
        focusIndex = 1;
        fromX = 65;
        toX = 98;
        animTime = 0;
        return;
      }
      if (isFirePressed(true)) {
        if (focusIndex == 1) {
          GameScreen2.players[0][15] = maxBet;
        }
        if (GameScreen2.gameState == 18) {
          if (GameScreen2.audioPlayer.isSoundOn()) {
            GameScreen2.playSound(6);
          }
          enterState(19);
          return;
        }
        enterState(13);
        return;
      }
      animateHighlight();
      return;
    }
    case 13:
      // Goal clue: 6.6 s or fire opens the answers; left and right only move the buzz or pass
      // choice.
      if (!isFirePressed(true) && GameScreen2.stateTimer < 6600) {
        if (leftKey) {
          focusIndex = 0;
          return;
        }
        if (rightKey) {
          focusIndex = 1;
          return;
        }
        if (upKey) {
          scrollText(true);
          return;
        }
        if (downKey) {
          scrollText(false);
          return;
        }
        break;
      }
      enterState(6);
      return;
    case 15:
      // Final-round intro screens 15 and 16 each wait 300 ms or fire.
      if (!isFirePressed(true) && GameScreen2.stateTimer < 300) {
        break;
      }
      enterState(16);
      return;
    case 16:
      if (!isFirePressed(true) && GameScreen2.stateTimer < 300) {
        break;
      }
      enterState(17);
      return;
    case 17:
      if (isFirePressed(true)) {
        enterState(18);
        return;
      }
      break;
    case 19:
      // Final clue: fire or 6.6 s opens the answers.
      if (isFirePressed(true) || GameScreen2.stateTimer > 6600) {
        enterState(20);
      }
      if (upKey) {
        scrollText(true);
        return;
      }
      if (downKey) {
        scrollText(false);
        return;
      }
      break;
    case 21:
      // Each fire shows the next player's result, and after the last player comes the game-end
      // state 23.
      if (isFirePressed(true)) {
        if (++focusIndex >= GameScreen2.playerCount) {
          enterState(23);
        } else {
          showPlayerResult();
        }
        GameScreen2.flagBits |= 1;
      }
      if (upKey) {
        scrollText(true);
        return;
      }
      if (downKey) {
        scrollText(false);
        return;
      }
      break;
    case 23:
    case 24:
      // Fire leaves the game; only winnerCount 1 counts as a win.
      if (isFirePressed(true)) {
        leaveGame(false, winnerCount == 1, false);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Moves the message one line, stopping at the top, at maxScroll - 1, and when scrollLocked says
   * the last line is shown. flagBits is set to 1, replacing other bits, to redraw the text.
   */
  private static void scrollText(boolean up) {
    if (up) {
      if (scrollPos > 0) {
        scrollPos--;
      }
    } else if (scrollPos < maxScroll - 1 && !scrollLocked) {
      scrollPos++;
    }
    GameScreen2.flagBits = 1;
  }

  /**
   * Returns -1 outside the 3x5 board; moveSelection relies on this while searching rows.
   */
  private static int getCell(int col, int row) {
    if (col >= 0 && col < 3 && row >= 0 && row < 5) {
      return cellStates[col + row * 3];
    }
    return -1;
  }

  /**
   * No bounds check; callers must pass board coordinates.
   */
  private static void setCell(int col, int row, byte state) {
    cellStates[col + row * 3] = state;
  }

  /**
   * A negative amount subtracts. The player's HUD slot is flagged for redraw.
   */
  private static void addMoney(int player, int amount) {
    GameScreen2.players[player][12] += amount;
    GameScreen2.flagBits |= 512 << player;
  }

  /**
   * Level index: mode 2 uses the row alone, the final uses 30, and otherwise it is 15 per stage
   * plus 5 per column plus the row, e.g. stage 1, column 2, row 3 gives 28.
   */
  private static String getLevelName(int col, int row) {
    if (GameScreen2.gameMode == 2) {
      return levelNames[row];
    }
    if (stage == 2) {
      return levelNames[30];
    }
    return levelNames[15 * stage + col * 5 + row];
  }

  /**
   * Three names per stage, e.g. stage 1, column 2 gives 5. The final uses 6, and mode 2 always
   * uses 0.
   */
  private static String getStageName(int col) {
    if (GameScreen2.gameMode == 2) {
      return stageNames[0];
    }
    if (stage == 2) {
      return stageNames[6];
    }
    return stageNames[3 * stage + col];
  }

  /**
   * Same level indexing as getLevelName; answer 0 is the right answer.
   */
  private static String getDetail(int col, int row, int answer) {
    if (GameScreen2.gameMode == 2) {
      return detailTable[row][answer];
    }
    if (stage == 2) {
      return detailTable[30][answer];
    }
    return detailTable[15 * stage + col * 5 + row][answer];
  }

  /**
   * Same level indexing as getLevelName.
   */
  private static String getSubtitle(int col, int row) {
    if (GameScreen2.gameMode == 2) {
      return subtitles[row];
    }
    if (stage == 2) {
      return subtitles[30];
    }
    return subtitles[15 * stage + col * 5 + row];
  }

  /**
   * Moves targetX in a straight line from fromX to toX over 200 ms, e.g. 25 to 51 at 100 ms gives
   * 38.
   */
  private static void animateHighlight() {
    if ((animTime += GameScreen2.frameDelta) > 200) {
      targetX = toX;
      return;
    }
    targetX = fromX + (toX - fromX) * animTime / 200;
  }

  /**
   * Moves the cursor among open cells with wrap-around. Up and down step through the column until
   * an open cell; left and right change column and look for the open cell nearest the current row.
   * With one clue or fewer left, it does nothing.
   */
  private void moveSelection(boolean up, boolean down, boolean left, boolean right) {
    if (shotsLeft <= 1) {
      return;
    }
    if (!left && !right) {
      if (!up && !down) {
        return;
      }
      int step = 1;
      if (up) {
        step = -1;
      }
      do {
        selRow = GameScreen2.wrap(selRow + step, 5);
      } while (getCell(selCol, selRow) != 1);
      return;
    }
    int step = 1;
    if (left) {
      step = -1;
    }
    while (true) {
      selCol = GameScreen2.wrap(selCol + step, 3);
      // look for the nearest open row in the new column
      for (int distance = 0; distance <= 4; distance++) {
        selRow -= distance;
        if (getCell(selCol, selRow) == 1) {
          return;
        }
        selRow += distance * 2;
        if (getCell(selCol, selRow) == 1) {
          return;
        }
        selRow -= distance;
      }
    }
  }

  /**
   * True when the selected cell index equals goalCol or goalRow.
   */
  private static boolean isGoalCell() {
    int cell;
    if ((cell = selCol + selRow * 3) != goalCol && cell != goalRow) {
      return false;
    }
    return true;
  }

  /**
   * True when nobody can still buzz. The player counts while unanswered; an opponent counts only
   * while unanswered and set to buzz (delay below 500000).
   */
  private static boolean noPendingBuzz() {
    for (int i = 0; i < GameScreen2.playerCount; i++) {
      if (GameScreen2.players[i][13] < 0 && (i == 0 || aiDelays[i] < 500000)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Commits the selected cell: uses one clue, clears every answer, shuffles the answers and draws
   * new buzz times. A goal cell adds to the picker's goal count and goes to state 9; a normal cell
   * is emptied and the zoom state 4 follows.
   */
  private void finishSelection() {
    shotsLeft--;
    for (int i = 0; i < GameScreen2.playerCount; i++) {
      GameScreen2.players[i][13] = -1;
    }
    shuffleAnswers();
    setupAiDelays();
    if (isGoalCell()) {
      GameScreen2.players[GameScreen2.activePlayer][19]++;
      setState(9, true);
      return;
    }
    setCell(selCol, selRow, (byte) 0);
    setState(4, true);
  }

  /**
   * Swaps each slot with a random slot, so the array stays an ordering of 0..3.
   */
  private static void shuffleAnswers() {
    for (int i = 0; i < 4; i++) {
      int other = GameScreen2.random(4);
      byte swap = shuffleOrder[i];
      shuffleOrder[i] = shuffleOrder[other];
      shuffleOrder[other] = swap;
    }
  }

  /**
   * Sets the message, wraps it to the box from (6, 18) to (118, 114) and scrolls to the top. The
   * wrapped line count becomes maxScroll.
   */
  private void setMessage(String text) {
    GameScreen2.flagBits |= 0x1000;
    GameScreen2.defaultText = text;
    setFontIndex(0);
    GameScreen2.setTextBox(6, 18, 118, 114, 0, 0);
    statusLines = wrapText(-1, -1, 16);
    maxScroll = GameScreen2.lineCount;
    scrollPos = 0;
    GameScreen2.commitTextBox();
  }

  /**
   * Works out and shows the final result for the player at rankOrder[focusIndex]. An unsettled
   * opponent gets a random answer 1..3 and a right-or-wrong roll, while a settled one keeps its
   * stored outcome. A player with no money gets a fixed text; otherwise the wager is added or
   * taken and the new total shown. settled and changedBet are then set.
   */
  private void showPlayerResult() {
    actingPlayer = rankOrder[focusIndex];
    int answer = GameScreen2.players[actingPlayer][13];
    boolean correct = false;
    if (actingPlayer > 0) {
      if (!settled[actingPlayer]) {
        correct = aiAnswersCorrectly();
        // The random wrong-looking answer is stored even when the roll is right; a right result
        // quotes detail 0 in the message.
        answer = 1 + GameScreen2.random(3);
        GameScreen2.players[actingPlayer][13] = answer;
      } else if (GameScreen2.players[actingPlayer][14] != 1) {
        correct = answer == 0;
      } else {
        correct = true;
      }
    } else if (answer >= 0 && answer < 4) {
      correct = answer == 0;
    }
    String name = GameScreen2.playerName(actingPlayer);
    String text;
    if (GameScreen2.players[actingPlayer][12] <= 0) {
      text = name + GameCanvas.readString(actingPlayer == 0 ? 126 : 139);
    } else if (correct) {
      GameScreen2.players[actingPlayer][14] = 1;
      addMoney(actingPlayer, GameScreen2.players[actingPlayer][15]);
      String head;
      if (actingPlayer == 0) {
        head = name + GameCanvas.readString(106);
      } else {
        head = name + GameCanvas.readString(107);
      }
      String line = head + subtitles[30] + "... " + getDetail(0, 0, 0);
      text = line + "\n" + GameScreen2.playerName(actingPlayer)
          + insertAmount(GameCanvas.readString(actingPlayer == 0 ? 121 : 136),
              GameScreen2.formatNumber(GameScreen2.players[actingPlayer][15]))
          + GameCanvas.readString(actingPlayer == 0 ? 123 : 138)
          + formatMoney(GameScreen2.players[actingPlayer][12]);
    } else {
      GameScreen2.players[actingPlayer][14] = 0;
      addMoney(actingPlayer, -GameScreen2.players[actingPlayer][15]);
      String line;
      if (answer >= 0 && answer < 4) {
        String head;
        if (actingPlayer == 0) {
          head = name + GameCanvas.readString(108);
        } else {
          head = name + GameCanvas.readString(109);
        }
        line = head + subtitles[30] + "... ";
        if (answer < 4 && answer > 0) {
          line = line + getDetail(0, 0, answer);
        }
      } else {
        line = name + GameCanvas.readString(actingPlayer == 0 ? 132 : 140);
      }
      text = line + "\n\n" + GameScreen2.playerName(actingPlayer)
          + insertAmount(GameCanvas.readString(actingPlayer == 0 ? 121 : 136),
              GameScreen2.formatNumber(GameScreen2.players[actingPlayer][15]))
          + GameCanvas.readString(actingPlayer == 0 ? 123 : 138)
          + formatMoney(GameScreen2.players[actingPlayer][12]) + ".";
    }
    settled[actingPlayer] = true;
    changedBet[actingPlayer] = true;
    setMessage(text);
  }

  /**
   * Leaves play for the menu. Quitting autosaves (or clears the save in demo mode) and sets return
   * screen 4 or 0. Finishing clears the saved game and adds this game to the header stats, then
   * writes the header and sets return screen 18.
   */
  final void leaveGame(boolean quit, boolean won, boolean toMenu) {
    if (quit) {
      if (GameCanvas.demoEnabled) {
        clearSave();
      } else {
        autosave();
      }
      if (toMenu) {
        GameScreen2.returnScreen = 4;
      } else {
        GameScreen2.returnScreen = 0;
      }
    } else {
      clearSave();
      int recordOffset;
      // Multiplayer games in mode 0 count games at offset 26 and wins at 22, and keep their best
      // money at 30; all others keep their best at 34.
      if (GameScreen2.gameMode == 0 && GameScreen2.playerCount > 1) {
        GameScreen2.writeInt(super.saveHeader, 26, readIntBE(super.saveHeader, 26) + 1);
        if (won) {
          GameScreen2.writeInt(super.saveHeader, 22, readIntBE(super.saveHeader, 22) + 1);
        }
        recordOffset = 30;
      } else {
        recordOffset = 34;
      }
      // Only a win can raise the best money and adds to the total at 18. Answers go to 42 and 38,
      // and goal cells to 50 and 46.
      int money = GameScreen2.players[0][12];
      if (won) {
        if (money > readIntBE(super.saveHeader, recordOffset)) {
          GameScreen2.writeInt(super.saveHeader, recordOffset, money);
        }
        GameScreen2.writeInt(super.saveHeader, 18, readIntBE(super.saveHeader, 18) + money);
      }
      GameScreen2.writeInt(super.saveHeader, 42, readIntBE(super.saveHeader, 42) + GameScreen2.players[0][17]);
      GameScreen2.writeInt(super.saveHeader, 38, readIntBE(super.saveHeader, 38) + GameScreen2.players[0][18]);
      GameScreen2.writeInt(super.saveHeader, 50, readIntBE(super.saveHeader, 50) + GameScreen2.players[0][19]);
      GameScreen2.writeInt(super.saveHeader, 46, readIntBE(super.saveHeader, 46) + GameScreen2.players[0][20]);
      // Final-round stats count only when the game ended in state 23 after the final stage.
      if (GameScreen2.gameState == 23 && stage == 2) {
        GameScreen2.writeInt(super.saveHeader, 58, readIntBE(super.saveHeader, 58) + 1);
        if (GameScreen2.players[0][21] > 0) {
          GameScreen2.writeInt(super.saveHeader, 54, readIntBE(super.saveHeader, 54) + 1);
        }
      }
      saveRecord(1, super.saveHeader);
      GameScreen2.returnScreen = 18;
    }
    selectPage(GameScreen2.P_LOAD_MENU);
  }

  /**
   * Moves to the next round and deals a fresh board. Entering stage 1 lets rankOrder[0], the
   * lowest-ranked player, pick first, and each new stage stores the player's money in
   * players[0][22 + stage - 1]. The final needs money above zero; otherwise state 24 ends the
   * game.
   */
  private void nextStage() {
    if (++stage > 0) {
      if (stage == 1) {
        updateRanks();
        GameScreen2.activePlayer = rankOrder[0];
      }
      GameScreen2.players[0][22 + stage - 1] = GameScreen2.players[0][12];
    }
    if (stage == 2 && GameScreen2.players[0][12] <= 0) {
      setState(24, true);
      return;
    }
    shotsLeft = 15;
    // Goal cells are drawn from indices 6..14 (rows 2 to 4). Stage 1 draws again until the two
    // differ, while the other stages set goalRow to -1, leaving a single goal cell.
    goalRow = goalCol = 6 + GameScreen2.random(9);
    selCol = 0;
    selRow = 0;
    while (goalCol == goalRow) {
      if (stage == 1) {
        goalRow = 6 + GameScreen2.random(9);
        continue;
      }
      goalRow = -1;
    }
    // Mode 2 uses the middle column only: goal cell 7, 10 or 13 and five clues.
    if (GameScreen2.gameMode == 2) {
      selCol = 1;
      shotsLeft = 5;
      goalCol = 7 + 3 * GameScreen2.random(3);
    }
    for (int i = 0; i < 15; i++) {
      // Rounds 0 and 1 start hidden for the reveal; the final board starts empty.
      if (stage < 2) {
        cellStates[i] = 2;
      } else {
        cellStates[i] = 0;
      }
    }
    setState(0, true);
    updateRanks();
    chooseAiWagers();
  }

  /**
   * Rank is 1 plus the number of richer players, so ties share a rank, e.g. money 500, 500, 200
   * gives ranks 1, 1, 3. rankOrder then lists players from rank 3 to rank 1, higher index first
   * within a rank, giving 2, 1, 0 here.
   */
  private static void updateRanks() {
    winCount = 0;
    for (int i = 0; i < GameScreen2.playerCount; i++) {
      if (GameScreen2.players[i][12] > 0) {
        winCount++;
      }
      int rank = 1;
      for (int j = 0; j < GameScreen2.playerCount; j++) {
        if (GameScreen2.players[i][12] < GameScreen2.players[j][12]) {
          rank++;
        }
      }
      GameScreen2.players[i][16] = rank;
    }
    int slot = 0;
    for (int rank = 3; rank >= 1; rank--) {
      for (int j = GameScreen2.playerCount - 1; j >= 0; j--) {
        if (GameScreen2.players[j][16] == rank) {
          rankOrder[slot] = j;
          slot++;
        }
      }
    }
  }

  /**
   * Starts or resumes a game when the game page appears. It parses the current clue block, stores
   * the clue offsets in the header, and then either restores every field from scoreData when
   * header byte 8 marks a saved game or sets up a new game with shuffled answers, cleared scores,
   * new opponents and the first round.
   */
  final void onShowGame() {
    GameScreen2.audioPlayer.stopPlayer();
    GameScreen2.stateTimer = 0;
    GameScreen2.actionTimer = 0;
    GameScreen2.borderTimer = 0;
    GameScreen2.gamePaused = false;
    hudText = "";
    turnOwner = 0;
    scrollX = 128;
    if (super.saveHeader[8] > 0) {
      GameScreen2.gameMode = super.scoreData[3];
    } else {
      // A new game starts at the clue block after the last one played.
      super.clueOffset = super.nextClueOffset;
    }
    sessionSeed = 0;
    if (super.clueTexts == null) {
      super.clueTexts = copyRecord(7168 + GameScreen2.languageIndex);
      resetFrameTime();
    }
    byte[] text = super.clueTexts;
    readPos = super.clueOffset;
    int stageIndex = 0;
    int levelIndex = 0;
    // Reads 38 entries: six stage names, each followed by five levels (name, subtitle and four
    // details), then a seventh name and level 30 for the final.
    int inGroup = 5;
    // a stage name is followed by five levels, each with subtitle and four answers
    for (int i = 0; i < 38; i++) {
      if (inGroup < 5) {
        levelNames[levelIndex] = readLine(text);
        subtitles[levelIndex] = readLine(text);
        for (int j = 0; j < 4; j++) {
          detailTable[levelIndex][j] = readLine(text);
        }
        levelIndex++;
        inGroup++;
      } else {
        stageNames[stageIndex] = readLine(text);
        stageIndex++;
        inGroup = 0;
      }
    }
    // In mode 2 nextClueOffset does not move, so the next game reads the same block again.
    if (GameScreen2.gameMode != 2) {
      super.nextClueOffset = readPos;
    }
    GameScreen2.writeInt(super.saveHeader, 10, super.clueOffset);
    GameScreen2.writeInt(super.saveHeader, 14, super.nextClueOffset);
    super.saveHeader[9] = (byte) super.gamesLeft;
    settled[2] = false;
    settled[1] = false;
    settled[0] = false;
    // Restore follows saveState's layout: bytes 0..18 single fields, 19..22 shuffleOrder, 23..37
    // the board, 38..41 savedOffset, and from 54 three players of 24 ints plus a settled flag, 100
    // bytes each, ending at 354.
    if (super.saveHeader[8] > 0) {
      stage = super.scoreData[0];
      GameScreen2.activePlayer = super.scoreData[1];
      GameScreen2.gameState = super.scoreData[2];
      GameScreen2.gameMode = super.scoreData[3];
      GameScreen2.difficulty = GameScreen2.gameMode == 3 ? 1 : 3;
      GameScreen2.playerCount = super.scoreData[4];
      goalCol = super.scoreData[5];
      goalRow = super.scoreData[6];
      shotsLeft = super.scoreData[7];
      selCol = super.scoreData[8];
      selRow = super.scoreData[9];
      focusIndex = super.scoreData[10];
      actingPlayer = super.scoreData[11];
      inRound = super.scoreData[12] == 1;
      GameScreen2.layoutFlags = super.scoreData[13];
      hasBetPlaced = super.scoreData[15] == 1;
      turnOwner = super.scoreData[18];
      GameScreen2.setSoftKeys(super.scoreData[16], super.scoreData[17]);
      super.savedOffset = readIntBE(super.scoreData, 38);
      prevCol = selCol;
      prevRow = selRow;
      System.arraycopy(super.scoreData, 19, shuffleOrder, 0, 4);
      System.arraycopy(super.scoreData, 23, cellStates, 0, 15);
      int offset = 54;
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 24; j++) {
          GameScreen2.players[i][j] = readIntBE(super.scoreData, offset);
          offset += 4;
        }
        settled[i] = 1 == readIntBE(super.scoreData, offset);
        offset += 4;
      }
      updateRanks();
      // setState with enter false rebuilds the saved state's screen without repeating its entry
      // effects. Buzz times are drawn again, and so are opponent wagers unless a bet was placed.
      setState(GameScreen2.gameState, false);
      setupAiDelays();
      if (!hasBetPlaced) {
        chooseAiWagers();
      }
      return;
    }
    for (int i = 0; i < 4; i++) {
      shuffleOrder[i] = (byte) i;
    }
    shuffleAnswers();
    super.scoreData = new byte[354];
    stage = -1;
    // The player's columns 0..11, including the avatar choice in 2 and 3, are kept; the scoring
    // columns 12..23 are cleared.
    for (int j = 12; j < 24; j++) {
      GameScreen2.players[0][j] = 0;
    }
    for (int i = 1; i < GameScreen2.playerCount; i++) {
      for (int j = 0; j < 24; j++) {
        GameScreen2.players[i][j] = 0;
      }
      // Opponent skill is 15 per difficulty plus 0..10, and buzz chance is 40 plus 10 per
      // difficulty plus 0..10, e.g. difficulty 3 gives 45..55 and 70..80.
      GameScreen2.players[i][9] = 15 * GameScreen2.difficulty + GameScreen2.random(11);
      GameScreen2.players[i][10] = 40 + 10 * GameScreen2.difficulty + GameScreen2.random(11);
      if (i > 0) {
        randomAvatar(i);
      }
    }
    GameScreen2.activePlayer = 0;
    // Each new game uses one of gamesLeft, stored in header byte 9.
    super.gamesLeft--;
    super.saveHeader[9] = (byte) super.gamesLeft;
    nextStage();
    writeHeader();
    if (!GameCanvas.demoEnabled) {
      autosave();
    }
  }

  private static void setHudText(String text) {
    hudText = text;
    GameScreen2.flagBits |= 8;
  }

  /**
   * Clue value: 200 per row times stage + 1, e.g. row 4 is 1000 in stage 0 and 2000 in stage 1.
   */
  private static int rowValue(int row) {
    return (row + 1) * 200 * (stage + 1);
  }

  /**
   * Keeps the column and takes the first open row from the current one down. Failing that, it
   * takes the first open cell scanning columns left to right. With no open cell nothing changes.
   */
  private void selectFirstAvailable() {
    for (int row = selRow; row < 5; row++) {
      if (getCell(selCol, row) == 1) {
        selRow = row;
        setHudText(getStageName(selCol));
        return;
      }
    }
    for (int col = 0; col < 3; col++) {
      for (int row = 0; row < 5; row++) {
        if (getCell(col, row) == 1) {
          selCol = col;
          selRow = row;
          setHudText(getStageName(col));
          return;
        }
      }
    }
  }

  /**
   * Drops the saved game; header byte 8 at zero means there is nothing to resume.
   */
  private void clearSave() {
    super.scoreData = null;
    super.saveHeader[8] = 0;
  }

  /**
   * Packs the game into a new 354-byte scoreData in the layout onShowGame reads back. Single
   * fields are stored as bytes, so they must fit in -128..127, and player columns are stored as
   * 4-byte ints.
   */
  final void saveState() {
    super.scoreData = new byte[354];
    super.scoreData[0] = (byte) stage;
    super.scoreData[1] = (byte) GameScreen2.activePlayer;
    super.scoreData[2] = (byte) GameScreen2.gameState;
    super.scoreData[3] = (byte) GameScreen2.gameMode;
    super.scoreData[4] = (byte) GameScreen2.playerCount;
    super.scoreData[5] = (byte) goalCol;
    super.scoreData[6] = (byte) goalRow;
    super.scoreData[7] = (byte) shotsLeft;
    super.scoreData[8] = (byte) selCol;
    super.scoreData[9] = (byte) selRow;
    super.scoreData[10] = (byte) focusIndex;
    super.scoreData[11] = (byte) actingPlayer;
    super.scoreData[12] = (byte) (inRound ? 1 : 0);
    super.scoreData[13] = (byte) GameScreen2.layoutFlags;
    super.scoreData[14] = 0;
    super.scoreData[15] = (byte) (hasBetPlaced ? 1 : 0);
    super.scoreData[16] = (byte) GameScreen2.savedLeftSoftIdValue;
    super.scoreData[17] = (byte) GameScreen2.savedRightSoftIdValue;
    super.scoreData[18] = (byte) turnOwner;
    GameScreen2.writeInt(super.scoreData, 38, super.savedOffset);
    System.arraycopy(shuffleOrder, 0, super.scoreData, 19, 4);
    System.arraycopy(cellStates, 0, super.scoreData, 23, 15);
    int offset = 54;
    for (int i = 0; i < 3; i++) {
      // In state 21, a wager already applied by showPlayerResult is reversed in the live money and
      // its changedBet cleared before the row is written.
      if (GameScreen2.gameState == 21 && changedBet[i]) {
        if (GameScreen2.players[i][14] == 1 && changedBet[i]) {
          GameScreen2.players[i][12] -= GameScreen2.players[i][15];
          changedBet[i] = false;
        } else if (changedBet[i] && GameScreen2.players[i][12] >= 0 && GameScreen2.players[i][14] == 0) {
          GameScreen2.players[i][12] += GameScreen2.players[i][15];
          changedBet[i] = false;
        }
      }
      for (int j = 0; j < 24; j++) {
        GameScreen2.writeInt(super.scoreData, offset, GameScreen2.players[i][j]);
        offset += 4;
      }
      GameScreen2.writeInt(super.scoreData, offset, settled[i] ? 1 : 0);
      offset += 4;
    }
  }

  /**
   * Puts $ or -$ before the formatted absolute amount through insertAmount; in language 4 the
   * amount comes before the $, separated by a space.
   */
  final String formatMoney(int amount) {
    int abs = Math.abs(amount);
    String sign = "$";
    if (amount < 0) {
      sign = "-$";
    }
    return insertAmount(sign, GameScreen2.formatNumber(abs));
  }

  /**
   * End-of-game summary: labels 87 to 92, leaving out the two opponent rows in a one-player game,
   * beside the player's money, the opponents' money, and the money won in round 1, round 2 and the
   * final, taken from the snapshots in players[0][22] and [23].
   */
  private void buildSummary() {
    GameScreen2.valueLines = new String[6];
    GameScreen2.textLines = new String[6];
    int row = 0;
    for (int i = 0; i < 6; i++) {
      if (GameScreen2.playerCount > 1 || i != 1 && i != 2) {
        GameScreen2.textLines[row] = GameCanvas.readString(i + 87);
        row++;
      }
    }
    int firstStage = GameScreen2.players[0][22];
    int secondStage = GameScreen2.players[0][23] - firstStage;
    int total = GameScreen2.players[0][12];
    int line = 0;
    GameScreen2.valueLines[line++] = formatMoney(total);
    if (GameScreen2.playerCount > 1) {
      GameScreen2.valueLines[line++] = formatMoney(GameScreen2.players[1][12]);
      GameScreen2.valueLines[line++] = formatMoney(GameScreen2.players[2][12]);
    }
    GameScreen2.valueLines[line++] = formatMoney(firstStage);
    GameScreen2.valueLines[line++] = formatMoney(secondStage);
    GameScreen2.valueLines[line] = formatMoney(total - firstStage - secondStage);
    GameScreen2.lineCount = GameScreen2.playerCount > 1 ? 6 : 4;
    GameScreen2.lineScroll = 0;
    GameScreen2.atLastLine = false;
    if (GameScreen2.cheatsEnabled && GameScreen2.cheatMoney) {
      int cheatLine = 0;
      String cheatText = formatMoney(-999999);
      GameScreen2.valueLines[cheatLine++] = cheatText;
      if (GameScreen2.playerCount > 1) {
        GameScreen2.valueLines[cheatLine++] = cheatText;
        GameScreen2.valueLines[cheatLine++] = cheatText;
      }
      GameScreen2.valueLines[cheatLine++] = cheatText;
      GameScreen2.valueLines[cheatLine++] = cheatText;
      GameScreen2.valueLines[cheatLine] = cheatText;
      // The money cheat also sets gamesLeft to 0.
      super.gamesLeft = 0;
    }
    // Shortens labels that do not fit beside their values, as on the statistics page.
    GameScreen2.scrollLengths = new int[6];
    GameScreen2.scrollOffsets = new int[6];
    for (int i = 0; i < 6; i++) {
      if (GameScreen2.textLines[i] != null && GameScreen2.valueLines[i] != null) {
        setFontIndex(0);
        int room = 120 - textWidth(GameScreen2.valueLines[i]) - 5;
        if (textWidth(GameScreen2.textLines[i]) > room) {
          for (int cut = GameScreen2.textLines[i].length() - 1; cut >= 0; cut--) {
            if (textWidth(GameScreen2.textLines[i].substring(0, cut)) <= room) {
              GameScreen2.scrollLengths[i] = cut;
              GameScreen2.scrollOffsets[i] = -10;
              break;
            }
          }
        }
      }
    }
  }

  /**
   * The opponent keeps the cell chosen by selectFirstAvailable on 80 of 100 rolls; otherwise it
   * takes a random open cell, the skip-th in column order.
   */
  private void randomAiPick() {
    if (GameScreen2.random(100) < 80) {
      return;
    }
    int skip = GameScreen2.random(shotsLeft);
    for (int col = 0; col < 3; col++) {
      for (int row = 0; row < 5; row++) {
        if (getCell(col, row) == 1 && --skip < 0) {
          selCol = col;
          selRow = row;
          return;
        }
      }
    }
  }

  /**
   * Sets each unsettled opponent's wager in players[i][15]. The leader bets so that its total
   * would be one more than double the second player's money: own 1500 against 1000 bets 501, and
   * own 3000 bets -999, clamped to 0. If the second player has no money, it bets own * buzz chance
   * / 40, at most all its money. Others bet everything, nothing, or a random whole hundred below
   * their money.
   */
  private static void chooseAiWagers() {
    for (int i = 1; i < GameScreen2.playerCount; i++) {
      if (!settled[i]) {
        if (GameScreen2.players[i][16] == 1) {
          int second = rankOrder[1];
          int own = GameScreen2.players[i][12];
          int other;
          if ((other = GameScreen2.players[second][12]) > 0) {
            GameScreen2.players[i][15] = (other << 1) + 1 - own;
          } else {
            GameScreen2.players[i][15] = own * GameScreen2.players[i][10] / 40;
          }
          GameScreen2.players[i][15] = Math.min(GameScreen2.players[i][12], Math.max(0, GameScreen2.players[i][15]));
        } else {
          int choice;
          if ((choice = GameScreen2.random(3)) == 0) {
            GameScreen2.players[i][15] = GameScreen2.players[i][12];
          } else if (choice == 1) {
            GameScreen2.players[i][15] = 0;
          } else {
            int hundreds;
            if ((hundreds = GameScreen2.players[i][12] / 100) == 0) {
              GameScreen2.players[i][15] = 0;
            } else {
              GameScreen2.players[i][15] = GameScreen2.random(hundreds) * 100;
            }
          }
        }
      }
    }
  }

  /**
   * Sets opponents' goal-cell wagers when state 9 is entered. With money at or below the limit of
   * 1000 per stage + 1, an opponent bets the limit or a random hundred below it; richer ones bet
   * everything, the minimum 5, or a random hundred below their money.
   */
  private static void chooseAiFinalWagers() {
    for (int i = 1; i < GameScreen2.playerCount; i++) {
      int limit = (stage + 1) * 1000;
      if (GameScreen2.players[i][12] <= limit) {
        if (GameScreen2.random(2) == 0) {
          GameScreen2.players[i][15] = limit;
        } else {
          GameScreen2.players[i][15] = GameScreen2.random(limit / 100) * 100;
        }
      } else {
        int choice;
        if ((choice = GameScreen2.random(3)) == 0) {
          GameScreen2.players[i][15] = GameScreen2.players[i][12];
        } else if (choice == 1) {
          GameScreen2.players[i][15] = 5;
        } else {
          int hundreds = GameScreen2.players[i][12] / 100;
          GameScreen2.players[i][15] = GameScreen2.random(hundreds) * 100;
        }
      }
    }
  }

  /**
   * A roll against each opponent's buzz chance decides whether it buzzes on this clue. If it does,
   * it buzzes after 5000 ms plus up to 1600 ms shortened by skill, e.g. skill 50 and a roll of 800
   * give 5000 + 400 = 5400.
   */
  private static void setupAiDelays() {
    for (int i = 1; i < GameScreen2.playerCount; i++) {
      int speed = GameScreen2.players[i][9];
      int buzzChance = GameScreen2.players[i][10];
      if (GameScreen2.random(100) <= buzzChance) {
        aiDelays[i] = 5000 + GameScreen2.random(1600) * (100 - speed) / 100;
      } else {
        // never buzzes in this round
        aiDelays[i] = 500000;
      }
    }
  }

  /**
   * Lets the first opponent, in index order, whose delay has passed and who has not answered buzz
   * in, as the acting player, and starts the 200 ms wait. It returns true whenever such an
   * opponent exists, including while a buzz is already under way.
   */
  private static boolean checkAiBuzz() {
    int best = -1;
    int bestDelay = 0;
    for (int i = 1; i < GameScreen2.playerCount; i++) {
      int delay;
      if ((delay = aiDelays[i]) <= GameScreen2.stateTimer && GameScreen2.players[i][13] < 0 && (best < 0 || delay < bestDelay)) {
        best = i;
        bestDelay = delay;
        if (!inRound) {
          actingPlayer = i;
          inRound = true;
          GameScreen2.actionTimer = 0;
          return true;
        }
      }
    }
    if (best >= 0) {
      return true;
    }
    return false;
  }

  /**
   * The chance is skill + 75 - 5 per level (stage + row, or 8 in the final), capped at 95. Skill
   * 45 in stage 1, row 4 gives 45 + 75 - 25 = 95; in the final it gives 80.
   */
  private static boolean aiAnswersCorrectly() {
    int skill = GameScreen2.players[actingPlayer][9];
    int level = stage + selRow;
    if (stage >= 2) {
      level = 8;
    }
    int chance = Math.min(95, skill + 75 - level * 5);
    if (GameScreen2.random(100) < chance) {
      return true;
    }
    return false;
  }

  /**
   * Draws answers 1..3 until it finds one that no player holds in column 13, and returns it.
   */
  private static int pickWrongAnswer() {
    int answer;
    int unused;
    do {
      answer = 1 + GameScreen2.random(3);
      unused = 1;
      for (int i = 0; i < GameScreen2.playerCount; i++) {
        if (GameScreen2.players[i][13] == answer) {
          unused = 0;
        }
      }
    } while (unused == 0);
    return answer;
  }

  /**
   * Draws the game screen from layoutFlags, repainting only areas flagged in flagBits unless
   * needsRepaint sets all 24 bits. Order: frame, title bar (sliding during selection), HUD with
   * avatars and money, board, then one panel (flip, answers, wager, intros or message box), and
   * last the zoom and hint overlays.
   */
  final void drawGame(Graphics g) {
    GameScreen2.needsRepaint |= (GameScreen2.menuState == 13 || GameScreen2.menuState == 12) && GameScreen2.gamePaused;
    if (GameScreen2.gamePaused && !GameScreen2.needsRepaint) {
      return;
    }
    if (GameScreen2.needsRepaint) {
      GameScreen2.flagBits = 16777215;
    }
    GameScreen2.resetClip(g);
    lastState2 = GameScreen2.layoutFlags;
    if (GameScreen2.hasRedrawFlag(16)) {
      if (!GameScreen2.needsRepaint) {
        g.setClip(0, 0, 128, Layout.hudTop + 30);
      }
      drawFrameBackground(g);
      GameScreen2.drawnFlags |= 0x10;
    } else {
      if (GameScreen2.hasRedrawFlag(64)) {
        frameSprites[3].draw(g, 0, 12, 0);
        frameSprites[3].draw(g, 128, 12, 2);
      }
      if (GameScreen2.hasRedrawFlag(32)) {
        GameScreen2.drawSprites(g, frameSprites, 0, 2, 0, 12, 0);
        GameScreen2.drawSprites(g, frameSprites, 0, 2, 128, 12, 2);
      }
      if (GameScreen2.hasRedrawFlag(128)) {
        g.setClip(0, 142, 128, 8);
        drawFrameBackground(g);
      }
    }
    if (GameScreen2.hasLayout(1024)) {
      g.setColor(0);
      g.fillRect(0, 110, 128, 50);
      requestRepaint();
    }
    GameScreen2.resetClip(g);
    // While the selection moves to another column, the old and new titles slide by up to 128
    // pixels. The direction reverses for wrap-around moves more than one column apart.
    if (GameScreen2.gameState == 3 && prevCol >= 0 && prevCol != selCol) {
      int offset = 128 * boardAnim / 300;
      if (prevCol < selCol) {
        offset = -offset;
      }
      if (Math.abs(prevCol - selCol) > 1) {
        offset = -offset;
      }
      drawTitleBar(g, getStageName(prevCol), offset, true);
      drawTitleBar(g, hudText, offset - 128, true);
      if (offset > 0) {
        drawTitleBar(g, getStageName(prevCol), offset, true);
        drawTitleBar(g, hudText, offset - 128, true);
      } else {
        drawTitleBar(g, getStageName(prevCol), offset, true);
        drawTitleBar(g, hudText, offset + 128, true);
      }
    } else {
      drawTitleBar(g, hudText, 0, true);
    }
    if (!GameScreen2.hasLayout(21)) {
      int top = Layout.hudTop;
      if (!GameScreen2.wasFrameDrawn(16)) {
        g.setClip(0, top, 128, 30);
        drawFrameBackground(g);
        GameScreen2.resetClip(g);
      }
      for (int i = 0; i < 3; i++) {
        if (i < GameScreen2.playerCount) {
          g.setClip(0, top, 128, 30);
          drawAvatar(g, i, columnX[i], Layout.hudTextY);
          GameScreen2.resetClip(g);
        }
        // Money at zero or above uses the big font; below zero it uses the small font over a
        // marker sprite.
        if (GameScreen2.needsRepaint || GameScreen2.hasRedrawFlag(512 << i)) {
          drawSprite(g, symbolSprites, 10, columnX[i], Layout.hudTextY, 0);
          if (i < GameScreen2.playerCount) {
            int money = GameScreen2.players[i][12];
            String moneyText = formatMoney(money);
            int x = columnX[i];
            if (money >= 0) {
              setGlyphs(bigFont);
              drawString(g, moneyText, x, Layout.hudTextY, GameScreen2.topCenterAnchor);
            } else {
              cellSprites[6].draw(g, x, Layout.hudTextY - 4, 0);
              setGlyphs(smallFont);
              drawString(g, moneyText, columnX[i], Layout.hudTextY, GameScreen2.topCenterAnchor);
            }
            // The turn marker sits on the picker when turnOwner is 1 and on the acting player when
            // it is 2.
            if (turnOwner == 1 && GameScreen2.activePlayer == i || turnOwner == 2 && actingPlayer == i) {
              drawSprite(g, symbolSprites, 22, x, Layout.hudTextY, 0);
            }
          }
        }
      }
    }
    if (GameScreen2.hasLayout(1024)) {
      setFontIndex(0);
      // With no previous cell, the glow shows at full strength.
      if (prevCol < 0) {
        boardAnim = 300;
      }
      // fade goes from 0 to 256 over 300 ms, e.g. 150 ms gives 128. The new cell fades in as the
      // old one fades out.
      int fade = (Math.min(300, boardAnim) << 8) / 300;
      for (int col = 0; col < 3; col++) {
        int x = 13 + col * 34;
        for (int row = 0; row < 5; row++) {
          // A cell is redrawn on a full repaint, a board redraw, or when it is the current,
          // previous or earlier cell, so a cursor move repaints at most three cells.
          if (GameScreen2.needsRepaint || GameScreen2.hasRedrawFlag(256) || col == prevCol && row == prevRow
              || col == selCol && row == selRow || col == lastCol && row == lastRow) {
            // Cells are 34 by 12 pixels starting at (13, 13).
            int y = 13 + row * 12;
            int left = x + 1;
            int right = x + 34 - 1;
            int bottom = y + 12 - 1;
            drawHLine(g, left, right, y, 5088958);
            drawHLine(g, left, right, bottom - 1, 5066061);
            drawHLine(g, left, right, bottom, 0);
            g.setColor(265398);
            g.fillRect(left, y + 1, 33, 9);
            g.setColor(0);
            g.drawLine(x, y, x, bottom);
            g.drawLine(right + 1, y, right + 1, bottom);
            if (GameScreen2.gameState == 3) {
              if (col == selCol && row == selRow) {
                drawCellGlow(g, x, y, fade);
                if (inRound) {
                  g.setColor(2927335);
                  g.fillRect(x + 3, y + 2, 29, 7);
                }
              } else if (col == prevCol && row == prevRow && boardAnim < 300) {
                drawCellGlow(g, x, y, 256 - fade);
              }
            }
            int state;
            // Open cells show their dollar value. Hidden and goal cells show a back sprite under a
            // frame chosen by stage, with frame 4 only for a goal cell in stage 0.
            if ((state = getCell(col, row)) == 1) {
              drawString(g, insertNumber("$", rowValue(row)), x + 17, y, GameScreen2.topCenterAnchor);
            } else if (state == 2 || state == 3) {
              cellSprites[3].draw(g, x, 13 + row * 12, 0);
              int frame = 0;
              if (state == 3) {
                frame = 4;
              }
              if (stage == 1) {
                frame = 1;
              } else if (stage == 2) {
                frame = 2;
              }
              cellSprites[frame].draw(g, x, 13 + row * 12, 0);
            }
          }
        }
      }
      lastCol = -1;
    }
    if (GameScreen2.hasLayout(256)) {
      drawFlip(g);
    } else if (!GameScreen2.hasLayout(1) && (GameScreen2.gameState != 8 || !GameScreen2.hasRedrawFlag(4096))) {
      if (GameScreen2.hasLayout(4)) {
        drawBigPanel(g, 0, true, false);
        setFontIndex(0);
        if (!GameScreen2.gamePaused) {
          drawAnswerHighlight(g, targetX);
          int y = 25;
          for (int i = 0; i < 4; i++) {
            String answer;
            if (GameScreen2.gameState == 20) {
              answer = getDetail(0, 0, shuffleOrder[i]);
            } else {
              answer = getDetail(selCol, selRow, shuffleOrder[i]);
            }
            drawAnswerText(g, answer, y);
            y += 26;
          }
        }
      } else if (GameScreen2.hasLayout(16)) {
        drawWager(g);
      } else if (GameScreen2.hasLayout(128)) {
        drawIntroPanel(g, 0);
      } else if (GameScreen2.hasLayout(512)) {
        // The intro name is stage * 3 + pageIndex. In the slide phase the panel comes in from the
        // right as the name leaves to the left over 600 ms.
        String name = stageNames[stage * 3 + pageIndex];
        if (subPhase == 0) {
          drawIntroPanel(g, 0);
        } else if (subPhase == 1) {
          drawCategoryIntro(g, 0, name);
        } else {
          int x = -128 * GameScreen2.stateTimer / 600;
          drawIntroPanel(g, x + 128);
          drawCategoryIntro(g, x, name);
        }
      }
    } else {
      drawBigPanel(g, 0, true, !GameScreen2.hasRedrawFlag(4096));
      if (GameScreen2.hasLayout(64)) {
        GameScreen2.setTextBox(6, 18, 118, 102, scrollPos, maxScroll);
        // States 13 and 19 offer one choice, so the second button and its label are not drawn.
        boolean single = GameScreen2.gameState == 13 || GameScreen2.gameState == 19;
        int first;
        int second;
        // The focused button gets sprite 20 and the other gets 21.
        if (focusIndex != 0 && !single) {
          first = 21;
          second = 20;
        } else {
          first = 20;
          second = 21;
        }
        drawSprite(g, coinSprites, first, 35, 126, 0);
        if (!single) {
          drawSprite(g, coinSprites, second, 95, 126, 0);
        }
        setFontIndex(0);
        drawString(g, GameCanvas.readString(96), 35, 123, GameScreen2.topCenterAnchor);
        if (!single) {
          drawString(g, GameCanvas.readString(95), 95, 123, GameScreen2.topCenterAnchor);
        }
      } else {
        GameScreen2.setTextBox(6, 18, 118, 114, scrollPos, maxScroll);
      }
      // The message is drawn when flagged, but not while paused in states 5, 6, 13, 19 and 20.
      if (GameScreen2.hasRedrawFlag(4096) && (!GameScreen2.gamePaused || GameScreen2.gameState != 6
          && GameScreen2.gameState != 5 && GameScreen2.gameState != 13 && GameScreen2.gameState != 19
          && GameScreen2.gameState != 20)) {
        drawTextLines(g, statusLines);
        scrollLocked = GameScreen2.atLastLine;
      }
      GameScreen2.commitTextBox();
      requestRepaint();
    }
    GameScreen2.resetClip(g);
    if (GameScreen2.hasLayout(8)) {
      drawZoom(g);
    }
    if (GameScreen2.hasLayout(2)) {
      drawSprite(g, hintSprites, 13, 0, 142, 0);
    }
  }

  private static void drawHLine(Graphics g, int x1, int x2, int y, int color) {
    g.setColor(color);
    g.drawLine(x1, y, x2, y);
  }

  private void drawBarLine(Graphics g, int x, int y, int color) {
    drawHLine(g, x, x + 128, y, color);
  }

  /**
   * Splits text at a space near half its width. It takes the first space at or past the middle,
   * unless the previous space is further from the end than that space is (lastWidth > restWidth);
   * for a total of 100 with spaces at 45 and 70, it splits at 45. The space starts the second
   * line.
   */
  final String[] splitInTwo(String text) {
    int total = textWidth(text);
    String[] lines = new String[2];
    int lastSpace = 0;
    int splitAt = 0;
    int lastWidth = 0;
    int restWidth = 0;
    int width = 0;
    // break at the space nearest to half the width
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      width += measureChar(ch);
      if (ch == ' ') {
        if (width >= total >> 1) {
          restWidth = total - width;
          splitAt = i;
          break;
        }
        lastWidth = width;
        lastSpace = i;
      }
    }
    if (lastWidth > restWidth) {
      lines[0] = text.substring(0, lastSpace);
      lines[1] = text.substring(lastSpace, text.length());
    } else {
      lines[0] = text.substring(0, splitAt);
      lines[1] = text.substring(splitAt, text.length());
    }
    return lines;
  }

  /**
   * Draws the 128x13 title bar at x with framing lines and centered text. Text wider than 122
   * pixels ignores x and scrolls left from scrollX by frameDelta / 32 pixels per frame, starting
   * again at the right once it is fully gone.
   */
  private void drawTitleBar(Graphics g, String text, int x, boolean framed) {
    drawBarLine(g, x, 0, 5329233);
    drawBarLine(g, x, 1, 0);
    drawBarLine(g, x, 2, 5088958);
    drawBarLine(g, x, 11, 0);
    drawBarLine(g, x, 12, 5066061);
    g.setColor(265398);
    g.fillRect(x + 1, 3, 126, 8);
    g.setColor(0);
    g.drawLine(x, 0, x, 12);
    g.drawLine(x + 127, 0, x + 127, 12);
    setFontIndex(0);
    int width;
    if ((width = textWidth(text)) > 122) {
      // too wide: scroll the text as a ticker
      if (scrollX + width / 2 < 0) {
        scrollX = 128 + width / 2;
      }
      drawString(g, text, scrollX, 1, GameScreen2.topCenterAnchor);
      scrollX -= GameScreen2.frameDelta >> 5;
      return;
    }
    drawString(g, text, x + 64, 1, GameScreen2.topCenterAnchor);
  }

  /**
   * Clears the screen to black and draws five frame pieces down each side, mirrored on the right.
   */
  private void drawFrameBackground(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 160);
    GameScreen2.drawSprites(g, frameSprites, 0, 5, 0, 12, 0);
    GameScreen2.drawSprites(g, frameSprites, 0, 5, 128, 12, 2);
  }

  /**
   * Avatar frames come in pairs: players[p][2] selects a group of six and [3] a pair within it,
   * e.g. values 1 and 2 give frames 10 and 11.
   */
  private static void drawAvatar(Graphics g, int player, int x, int y) {
    int frame = 2 * GameScreen2.players[player][3] + 6 * GameScreen2.players[player][2];
    GameScreen2.avatarSprites[frame].draw(g, x, y, 0);
    GameScreen2.avatarSprites[frame + 1].draw(g, x, y, 0);
  }

  /**
   * Grows a box from the selected cell to the full panel (0, 12) to (128, 141) over 300 ms of
   * stateTimer, with a dark border of 1 to 3 pixels and a light inner border of the same width.
   */
  private void drawZoom(Graphics g) {
    int progress = GameScreen2.stateTimer * 100 / 300;
    int left = 13 + selCol * 34;
    int right = 13 + selCol * 34 + 34;
    int top = 13 + selRow * 12;
    int bottom = 13 + selRow * 12 + 12;
    int[] from = GameScreen2.lerpPoint(left, top, 0, 12, progress);
    int[] to = GameScreen2.lerpPoint(right, bottom, 128, 141, progress);
    g.setColor(2482);
    g.fillRect(from[0], from[1], to[0] - from[0], to[1] - from[1]);
    int border = Math.min(3, Math.max(1, progress * 4 / 100));
    g.setColor(0);
    for (int i = 0; i < border; i++) {
      g.drawRect(from[0] + i, from[1] + i, to[0] - from[0] - i * 2, to[1] - from[1] - i * 2);
    }
    g.setColor(7137279);
    for (int i = border; i < border << 1; i++) {
      g.drawRect(from[0] + i, from[1] + i, to[0] - from[0] - i * 2, to[1] - from[1] - i * 2);
    }
  }

  /**
   * Fills the quad as triangles 1-2-4 and 4-2-3, so the points must go in order around the shape.
   */
  private void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    GameCanvas.drawTriangle(g, x1, y1, x2, y2, x4, y4);
    GameCanvas.drawTriangle(g, x4, y4, x2, y2, x3, y3);
  }

  /**
   * Spins the goal card one full turn per second as it moves from its cell to a wide panel
   * centered at y 55. size grows from 6 to 33 and scales the sine of the angle for half height and
   * the cosine for a slant of a third of that. Inner lines sit 38/256 in from each edge. shade is
   * 255 at 0 and 180 degrees and 0 at 90 and 270, blending the two color pairs.
   */
  private void drawFlip(Graphics g) {
    g.setClip(0, 13, 128, 60);
    int angle = GameScreen2.stateTimer * 360 / 1000;
    int size = 6 + GameScreen2.stateTimer * 27 / 1000;
    int halfWidth = GameScreen2.cosDegrees(angle) * size >> 8;
    int halfHeight = GameScreen2.sinDegrees(angle) * size >> 8;
    int slant = halfWidth / 3;
    int cellLeft = 13 + selCol * 34;
    int cellRight = 13 + selCol * 34 + 34;
    int cellMid = 13 + selRow * 12 + 6;
    int left = cellLeft + GameScreen2.stateTimer * (2 - cellLeft) / 1000;
    int right = cellRight + GameScreen2.stateTimer * (124 - cellRight) / 1000;
    int centerY = cellMid + GameScreen2.stateTimer * (55 - cellMid) / 1000;
    int topY = centerY - halfHeight;
    int bottomY = centerY + halfHeight;
    int topLeft = left - slant;
    int bottomLeft = left + slant;
    int topRight = right + slant;
    int bottomRight = right - slant;
    int height = bottomY - topY;
    int lineTopA = topLeft + ((topRight - topLeft) * 38 >> 8);
    int lineTopB = topRight + ((topLeft - topRight) * 38 >> 8);
    int lineBottomA = bottomLeft + ((bottomRight - bottomLeft) * 38 >> 8);
    int lineBottomB = bottomRight + ((bottomLeft - bottomRight) * 38 >> 8);
    int innerTopLeft = topLeft + ((bottomLeft - topLeft) * 38 >> 8);
    int innerBottomLeft = bottomLeft + ((topLeft - bottomLeft) * 38 >> 8);
    int innerTopRight = topRight + ((bottomRight - topRight) * 38 >> 8);
    int innerBottomRight = bottomRight + ((topRight - bottomRight) * 38 >> 8);
    int innerTop = topY + (height * 38 >> 8);
    int innerBottom = bottomY - (height * 38 >> 8);
    int shade;
    if (angle < 90) {
      shade = 255 - angle * 255 / 90;
    } else if (angle < 180) {
      shade = (angle - 90) * 255 / 90;
    } else if (angle < 270) {
      shade = 255 - 255 * (angle - 180) / 90;
    } else {
      shade = (angle - 270) * 255 / 90;
    }
    g.setColor(GameScreen2.blendColor(1199600, 1064117, shade));
    fillQuad(g, topLeft, topY, topRight, topY, innerTopRight, innerTop, innerTopLeft, innerTop);
    fillQuad(g, innerBottomLeft, innerBottom, innerBottomRight, innerBottom, bottomRight, bottomY, bottomLeft, bottomY);
    g.setColor(GameScreen2.blendColor(16756992, 16743680, shade));
    fillQuad(g, innerTopLeft, innerTop, innerTopRight, innerTop, innerBottomRight, innerBottom, innerBottomLeft, innerBottom);
    g.setColor(0);
    g.drawLine(innerTopLeft, innerTop, innerTopRight, innerTop);
    g.drawLine(innerBottomLeft, innerBottom, innerBottomRight, innerBottom);
    g.drawLine(lineTopA, topY, lineBottomA, bottomY);
    g.drawLine(lineTopB, topY, lineBottomB, bottomY);
    GameScreen2.resetClip(g);
  }

  /**
   * When layout 32 is on, moves gradient strips around the panel edge. Over the first 1200 ms they
   * travel one strip length, then the pairs swap for the second 1200 ms, matching the 2400 ms wrap
   * of borderTimer. The top and right strips move one way, and the bottom and left mirror them.
   */
  private static void drawBorderAnim(Graphics g, int x) {
    if (GameScreen2.hasLayout(32)) {
      g.setClip(x + 2, 15, 124, 125);
      int offsetX = 62 - 124 * GameScreen2.borderTimer / 1200;
      int offsetY = 62 - 125 * GameScreen2.borderTimer / 1200;
      int x1;
      int x2;
      int y1;
      int y2;
      Image topA;
      Image topB;
      Image sideA;
      Image sideB;
      if (GameScreen2.borderTimer < 1200) {
        x1 = offsetX;
        x2 = offsetX + 124;
        y1 = offsetY;
        y2 = offsetY + 125;
        topA = flipImageA;
        topB = flipImageB;
        sideA = flipVertA;
        sideB = flipVertB;
      } else {
        x1 = offsetX + 124;
        x2 = offsetX + 248;
        y1 = offsetY + 125;
        y2 = offsetY + 250;
        topA = flipImageB;
        topB = flipImageA;
        sideA = flipVertB;
        sideB = flipVertA;
      }
      g.drawImage(topA, x + 2 + x1, 15, GameScreen2.topCenterAnchor);
      g.drawImage(topB, x + 2 + x2, 15, GameScreen2.topCenterAnchor);
      g.drawImage(sideA, x + 124, y1 + 15, GameScreen2.vertAnchor);
      g.drawImage(sideB, x + 124, y2 + 15, GameScreen2.vertAnchor);
      g.drawImage(topB, x + 126 - x1, 138, GameScreen2.topCenterAnchor);
      g.drawImage(topA, x + 126 - x2, 138, GameScreen2.topCenterAnchor);
      g.drawImage(sideB, x + 2, 138 - y1, GameScreen2.vertAnchor);
      g.drawImage(sideA, x + 2, 138 - y2, GameScreen2.vertAnchor);
    }
  }

  /**
   * Outer black frame and a second frame one pixel inside it.
   */
  private static void drawPanelBorder(Graphics g, int x, int height) {
    g.setColor(0);
    g.drawRect(x, 13, 127, height);
    g.setColor(2171169);
    g.drawRect(x + 1, 14, 125, height - 2);
  }

  /**
   * The tall panel fills 120x121 and adds hint sprite 14 at the bottom unless layout 2 is on, in
   * which case drawGame draws hint 13 there. The short panel fills 128x61.
   */
  private void fillPanel(Graphics g, int x, boolean tall) {
    g.setColor(2482);
    if (tall) {
      g.fillRect(x + 4, 17, 120, 121);
    } else {
      g.fillRect(x + 2, 15, 128, 61);
    }
    if (tall && !GameScreen2.hasLayout(2)) {
      drawSprite(g, hintSprites, 14, x, 142, 0);
    }
  }

  /**
   * Fills and frames the full panel unless skipFill is set, then runs the border animation.
   */
  private void drawBigPanel(Graphics g, int x, boolean framed, boolean skipFill) {
    if (!skipFill) {
      fillPanel(g, 0, true);
      drawPanelBorder(g, 0, 128);
    }
    drawBorderAnim(g, 0);
  }

  private void drawSmallPanel(Graphics g, int x, boolean fill, boolean unused) {
    if (fill) {
      fillPanel(g, x, false);
    }
    drawPanelBorder(g, x, 63);
    drawBorderAnim(g, x);
  }

  private void drawIntroPanel(Graphics g, int x) {
    drawSmallPanel(g, x, false, false);
    GameScreen2.resetClip(g);
    drawSprite(g, leftIcons, 23, x, 13, 0);
    drawSprite(g, rightIcons, 24, x, 13, 0);
  }

  private void drawAnswerText(Graphics g, String text, int y) {
    if (textWidth(text) < 116) {
      drawString(g, text, 64, y + 4, GameScreen2.topCenterAnchor);
      return;
    }
    String[] lines = splitInTwo(text);
    drawString(g, lines[0], 64, y - 1, GameScreen2.topCenterAnchor);
    drawString(g, lines[1], 64, y + 8, GameScreen2.topCenterAnchor);
  }

  /**
   * Draws the highlight bar with its top 3 pixels above y: end caps from coin sprite frame 0..2 by
   * buttonState, then four edge lines above and below a 104x17 fill, colored by buttonState. The
   * neutral look also draws sprite 19 at targetX.
   */
  private void drawAnswerHighlight(Graphics g, int y) {
    y -= 3;
    int edgeDark = 2240960;
    int edgeLight = 5295866;
    int frame;
    int innerLight;
    int innerDark;
    int fill;
    if (buttonState == 0) {
      frame = 0;
      innerLight = 2246905;
      innerDark = 733432;
      fill = 9720;
    } else if (buttonState == 1) {
      frame = 1;
      innerLight = 11400445;
      fill = 8777724;
      innerDark = 8777724;
    } else {
      frame = 2;
      innerLight = 16158065;
      fill = 15539236;
      innerDark = 15539236;
    }
    coinSprites[frame].draw(g, 64, y, 0);
    coinSprites[frame].draw(g, 64, y, 2);
    drawHLine(g, 12, 115, y, edgeDark);
    drawHLine(g, 12, 115, y + 1, edgeLight);
    drawHLine(g, 12, 115, y + 2, innerLight);
    drawHLine(g, 12, 115, y + 3, innerDark);
    g.setColor(fill);
    g.fillRect(12, y + 4, 104, 17);
    y += 24;
    drawHLine(g, 12, 115, y, edgeDark);
    drawHLine(g, 12, 115, y - 1, edgeLight);
    drawHLine(g, 12, 115, y - 2, innerLight);
    drawHLine(g, 12, 115, y - 3, innerDark);
    if (buttonState == 0) {
      drawSprite(g, coinSprites, 19, 64, targetX, 0);
    }
  }

  /**
   * Wager screen: a title, the current bet in the first row with a left arrow when it can go lower
   * (not 0 or 5) and a right arrow when below maxBet, and the maximum in the second row. maxBet
   * uses the same rule as updateState: for state 12, the larger of money and 1000 per stage + 1.
   */
  private void drawWager(Graphics g) {
    drawBigPanel(g, 0, true, false);
    setFontIndex(0);
    drawAnswerHighlight(g, targetX);
    drawString(g, GameCanvas.readString(114), 64, 32, GameScreen2.topCenterAnchor);
    int bet = GameScreen2.players[0][15];
    int maxBet = GameScreen2.players[0][12];
    if (GameScreen2.gameState == 12) {
      maxBet = Math.max((stage + 1) * 1000, maxBet);
    }
    String betText = insertAmount(GameCanvas.readString(115), GameScreen2.formatNumber(bet));
    drawAnswerText(g, betText, 65);
    int half = textWidth(betText) >> 1;
    if (bet != 0 && bet != 5) {
      drawSprite(g, menuSprites, 5, 64 - half, 69, 0);
    }
    if (maxBet != bet) {
      drawSprite(g, menuSprites, 6, half + 64, 69, 0);
    }
    drawAnswerText(g, insertAmount(GameCanvas.readString(GameScreen2.gameState == 18 ? 116 : 117),
        GameScreen2.formatNumber(maxBet)) + ")", 98);
  }

  /**
   * Names wider than 122 pixels are split over two lines.
   */
  private void drawCategoryIntro(Graphics g, int x, String text) {
    GameScreen2.resetClip(g);
    drawSmallPanel(g, x, true, false);
    setFontIndex(0);
    if (textWidth(text) > 122) {
      String[] lines = splitInTwo(text);
      drawString(g, lines[0], x + 64, 29, GameScreen2.topCenterAnchor);
      drawString(g, lines[1], x + 64, 45, GameScreen2.topCenterAnchor);
      return;
    }
    drawString(g, text, x + 64, 40, GameScreen2.topCenterAnchor);
  }

  /**
   * Draws a rounded outline, an inner rectangle and a 29x7 fill, each colored by blending two
   * colors with fade, so the glow can fade in and out.
   */
  private void drawCellGlow(Graphics g, int x, int y, int fade) {
    x++;
    g.setColor(GameScreen2.blendColor(16777215, 3318214, fade));
    g.drawLine(x + 1, y, x + 33 - 2, y);
    g.drawLine(x + 1, y + 11 - 1, x + 33 - 2, y + 11 - 1);
    g.drawLine(x, y + 1, x, y + 11 - 2);
    g.drawLine(x + 33 - 1, y + 1, x + 33 - 1, y + 11 - 2);
    g.setColor(GameScreen2.blendColor(3318214, 331701, fade));
    g.drawRect(x + 1, y + 1, 30, 8);
    g.setColor(GameScreen2.blendColor(9720, 331701, fade));
    g.fillRect(x + 2, y + 2, 29, 7);
  }

  /**
   * Loads the intro menu one step per call, like isLoaded. Step 1 reads a label for each
   * cursorSlots entry and lists the first maxHistory of them in historyList. Returns true once
   * every step is done.
   */
  final boolean isIntroReady() {
    switch (GameScreen2.loadingProgress) {
    case 0:
      break;
    case 1:
      loadStrings(5125);
      GameScreen2.historyEntries = new String[GameScreen2.cursorSlots.length];
      super.historyList = new Vector();
      for (int i = 0; i < GameScreen2.cursorSlots.length; i++) {
        GameScreen2.historyEntries[i] = GameCanvas.readString(GameScreen2.cursorSlots[i]);
        if (i < GameScreen2.maxHistory) {
          super.historyList.addElement(GameScreen2.historyEntries[i]);
        }
      }
      break;
    case 2:
      menuSprites = loadGlyphs(1032);
      panelSprites = loadGlyphs(1033);
      break;
    case 3:
      GameScreen2.tileImage = loadImage(1043);
      break;
    case 4:
      GameCanvas.fonts[0] = new BitmapFont("font_normal");
      break;
    default:
      return true;
    }
    GameScreen2.loadingProgress++;
    return false;
  }

  final void drawIntro(Graphics g) {
    if (GameScreen2.loadingProgress <= 4) {
      GameScreen2.clearScreen(g);
      g.setColor(2130667);
      g.drawRect(32, 75, 64, 10);
      g.setColor(2927335);
      // The bar width is 64 / (5 - loadingProgress) - 1, e.g. 11 at step 0, 31 at step 3 and 63 at
      // step 4.
      g.fillRect(33, 76, 64 / (4 - GameScreen2.loadingProgress + 1) - 1, 9);
      return;
    }
    Vector items = super.historyList;
    drawBackground(g);
    // The box size comes from the panel sprite sizes. Items are listed 12 pixels apart and drawn
    // only when inside the box, and the item at historyOffset gets arrow sprites on both sides.
    int boxWidth = (panelSprites[11].width + panelSprites[12].width) << 1;
    int boxHeight = panelSprites[9].height + panelSprites[10].height + panelSprites[13].height;
    int boxX = (128 - boxWidth) >> 1;
    int boxY = (160 - boxHeight) >> 1;
    boxY += 20;
    g.setColor(2927335);
    g.fillRect(boxX, boxY, boxWidth, boxHeight);
    setFontIndex(0);
    for (int i = 0; i < items.size(); i++) {
      int x = 64 - (textWidth((String) items.elementAt(i)) >> 1);
      int y = boxY + 8 + i * 12;
      if (x > boxX && x < boxX + boxWidth && y > boxY && y < boxY + boxHeight) {
        drawString(g, (String) items.elementAt(i), x, y, 0);
        if (super.historyOffset == i) {
          int gap = 2 * menuSprites[0].width;
          menuSprites[0].draw(g, x - gap, y + 6, 0);
          menuSprites[0].draw(g, x + textWidth((String) items.elementAt(i)) + gap, y + 6, 2);
        }
      }
    }
    // Frame pieces are drawn around x 49 from the box's left edge, then again mirrored with flag 2
    // for the right half.
    int leftX = ((128 - boxWidth) >> 1) + 49;
    int top = (160 - boxHeight) >> 1;
    top += 20;
    panelSprites[11].draw(g, leftX, top, 0);
    panelSprites[12].draw(g, leftX, top, 0);
    panelSprites[13].draw(g, leftX, top, 0);
    panelSprites[9].draw(g, leftX - 44, top, 0);
    panelSprites[10].draw(g, leftX - 44, top - 2, 0);
    panelSprites[6].draw(g, leftX, top - 4, 0);
    panelSprites[7].draw(g, leftX, top - 4, 0);
    panelSprites[8].draw(g, leftX, top - 4, 0);
    int rightX = ((128 - boxWidth) >> 1) + 49;
    panelSprites[11].draw(g, rightX, top, 2);
    panelSprites[12].draw(g, rightX, top, 2);
    panelSprites[13].draw(g, rightX, top, 2);
    panelSprites[9].draw(g, rightX + 44, top, 2);
    panelSprites[10].draw(g, rightX + 44, top - 2, 2);
    panelSprites[6].draw(g, rightX, top - 4, 2);
    panelSprites[7].draw(g, rightX, top - 4, 2);
    panelSprites[8].draw(g, rightX, top - 4, 2);
  }

  /**
   * Draws a dialog frame from y 53 down to 157: the fill, then three top and three bottom pieces,
   * four side pieces and corners on the left, and the same mirrored on the right.
   */
  final void drawDialog(Graphics g, boolean withBackground) {
    if (withBackground) {
      drawBackground(g);
    }
    g.setColor(2927335);
    g.setClip(4, 53, 120, 104);
    g.fillRect(4, 53, 120, 104);
    g.setClip(0, 53, 128, 104);
    int topX = 0;
    for (int i = 0; i < 3; i++) {
      panelSprites[1].draw(g, topX + 4, 53, 0);
      topX += panelSprites[1].width;
    }
    int bottomX = 0;
    for (int i = 0; i < 3; i++) {
      panelSprites[2].draw(g, bottomX + 4, 145, 0);
      bottomX += panelSprites[2].width;
    }
    int sideY = panelSprites[4].height;
    for (int i = 0; i < 4; i++) {
      panelSprites[3].draw(g, 0, sideY + 53, 0);
      sideY += panelSprites[3].height;
    }
    panelSprites[4].draw(g, 0, 53, 0);
    panelSprites[5].draw(g, 0, 143, 0);
    int rightTopX = 94;
    for (int i = 0; i < 3; i++) {
      panelSprites[1].draw(g, rightTopX + 4, 53, 2);
      rightTopX += panelSprites[1].width;
    }
    int rightBottomX = 94;
    for (int i = 0; i < 3; i++) {
      panelSprites[2].draw(g, rightBottomX + 4, 145, 2);
      rightBottomX += panelSprites[2].width;
    }
    int rightSideX = 128 - panelSprites[3].width;
    int rightSideY = panelSprites[4].height;
    for (int i = 0; i < 4; i++) {
      panelSprites[3].draw(g, rightSideX + 4, rightSideY + 53, 2);
      rightSideY += panelSprites[3].height;
    }
    int cornerX = 128 - panelSprites[3].width;
    panelSprites[4].draw(g, cornerX + 4, 53, 2);
    panelSprites[5].draw(g, cornerX + 4, 143, 2);
  }

  /**
   * Puts amount right after the first $ in text; in language 4 it goes before the $ with a space.
   * Text without $ is returned unchanged. For example 'Win $!' with 500 gives 'Win $500!'.
   */
  private static String insertAmount(String text, String amount) {
    int index;
    if ((index = text.indexOf("$", 0)) >= 0) {
      if (4 == GameScreen2.languageIndex) {
        text = text.substring(0, index) + amount + " " + text.substring(index);
      } else if (text.length() - 1 == index) {
        text = text + amount;
      } else {
        text = text.substring(0, index + 1) + amount + text.substring(index + 1);
      }
    }
    return text;
  }

  /**
   * Same as insertAmount, with value written in plain decimal.
   */
  private String insertNumber(String text, int value) {
    return insertAmount(text, new Integer(value).toString());
  }

  /**
   * Copies part index of saveData (0 progress, 1 header) into a new array; returns null when there
   * is no save data.
   */
  private byte[] sliceSaveData(int index) {
    if (super.saveData == null) {
      return null;
    }
    byte[] slice = new byte[saveLengths[index]];
    System.arraycopy(super.saveData, saveOffsets[index], slice, 0, slice.length);
    resetFrameTime();
    return slice;
  }

  /**
   * Copies data into its slot of saveData and writes the whole record for the current language.
   * data must hold at least saveLengths[index] bytes.
   */
  public final boolean saveRecord(int index, byte[] data) {
    System.arraycopy(data, 0, super.saveData, saveOffsets[index], saveLengths[index]);
    return super.writeRecord(GameScreen2.languageIndex, super.saveData);
  }
}
