import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the phone. MicroEmulator's device is installed in-process (no window); the phone answers the
 * MIDlet's app properties and its record store, starts JeopardyMIDlet and runs its GameScreen frame by frame
 * (40 ms a frame), painting each frame into a 128x160 image. The record store survives a new start().
 */
final class Phone implements MicroEmulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, STAR = 42, POUND = 35;

    private static final Class[] GAME_CLASSES = {GameCanvas.class, GameScreen2.class, GameScreen.class, Layout.class};
    private static Map<Field, Object> initialStatics;

    final Map<String, String> properties = new HashMap<String, String>();
    final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    Image screen;
    JeopardyMIDlet midlet;
    GameScreen game;
    boolean destroyed;
    String requestedUrl;

    Phone(String... keyValues) {
        install();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.put(keyValues[i], keyValues[i + 1]);
        }
        rms.init(this);
        screen = Image.createImage(128, 160);
    }

    /** Starts the MIDlet as the phone does: a fresh program (static state as loaded), then startApp. */
    Phone start() {
        restoreStatics();
        MIDletBridge.setMicroEmulator(this);
        destroyed = false;
        midlet = new JeopardyMIDlet();
        midlet.startApp();
        game = (GameScreen) get(JeopardyMIDlet.class, midlet, "screen");
        takeOverGameThread();
        return this;
    }

    /**
     * The display shows the canvas a moment after startApp, and showNotify starts the game thread, which sets up
     * the game and runs frames in real time. The phone lets it start, then ends its loop and runs the frames
     * itself, one step() at a time.
     */
    private void takeOverGameThread() {
        try {
            Thread thread = null;
            for (int i = 0; i < 300 && thread == null; i++) {
                Thread.sleep(10);
                thread = (Thread) get(GameCanvas.class, game, "thread");
            }
            while (!(Boolean) get(GameCanvas.class, game, "running")) {
                Thread.sleep(5);
            }
            set(GameCanvas.class, game, "destroyed", true);
            thread.join();
            set(GameCanvas.class, game, "destroyed", false);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** One frame of the game thread, as GameCanvas.run does it: update, then paint. */
    Phone step(int frames) {
        for (int i = 0; i < frames; i++) {
            set(GameCanvas.class, game, "frameTime", 40);
            game.updateFrame();
            set(GameCanvas.class, game, "fullRepaint", get(GameCanvas.class, game, "repaintRequested"));
            set(GameCanvas.class, game, "repaintRequested", false);
            set(GameCanvas.class, game, "painting", true);
            game.paint(screen.getGraphics());
            set(GameCanvas.class, game, "painting", false);
        }
        return this;
    }

    Phone waitMs(int ms) {
        return step((ms + 39) / 40);
    }

    Phone press(int keyCode) {
        game.keyPressed(keyCode);
        step(1);
        game.keyReleased(keyCode);
        return step(1);
    }

    Phone press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
        return this;
    }

    /** Steps until the condition holds; fails after the given time. */
    Phone until(String what, int maxMs, Check check) {
        for (int t = 0; t <= maxMs; t += 40) {
            if (check.ok()) {
                return this;
            }
            step(1);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    interface Check {
        boolean ok();
    }

    /** From a fresh start: choose a language on the list, answer No to the sound prompt, wait for the main menu. */
    Phone toMainMenu(int language) {
        return toMainMenu(language, false);
    }

    Phone toMainMenu(int language, boolean sound) {
        toSoundPrompt(language).press(sound ? LSK : RSK);
        return until("main menu", 8000, () -> GameScreen2.screenState == GameScreen2.P_MENU && GameScreen2.nodeIndex == 0);
    }

    /** From a fresh start: choose a language on the list, wait for the sound prompt. */
    Phone toSoundPrompt(int language) {
        start();
        until("language list", 2000, () -> GameScreen2.screenState == GameScreen2.P_INTRO && GameScreen2.loadingProgress > 4);
        press(DOWN, language);
        press(LSK);
        return until("sound prompt", 5000, () -> GameScreen2.screenState == GameScreen2.P_MENU && GameScreen2.nodeIndex == 16);
    }

    /** From the main menu: Play, make the contestant if there is none yet, choose the game type (0..3). */
    Phone newGame(int gameType) {
        press(FIRE);
        if (GameScreen2.nodeIndex == 25) {
            press(LSK);
        }
        press(DOWN, gameType);
        press(FIRE);
        return until("the game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
    }

    static int state() {
        return GameScreen2.gameState;
    }

    static int money(int player) {
        return GameScreen2.players[player][12];
    }

    /** The position, among the four buttons, of the correct response (or of a wrong one). */
    static int button(boolean right) {
        byte[] order = (byte[]) get(GameScreen.class, null, "shuffleOrder");
        for (int i = 0; i < 4; i++) {
            if ((order[i] == 0) == right) {
                return i;
            }
        }
        return -1;
    }

    /** On the four responses (state 6 or 20): moves to the right or a wrong one and presses fire. */
    Phone answer(boolean right) {
        int focus = (Integer) get(GameScreen.class, null, "focusIndex");
        press(DOWN, (button(right) - focus + 4) % 4);
        return press(FIRE);
    }

    /**
     * Plays on with fire (skip, pick the selected clue, buzz in, bet the preset amount) and answers each clue
     * it gets right or wrong, until the game is over and the menus are back.
     */
    Phone playToEnd(boolean right) {
        return playUntil(right, () -> GameScreen2.screenState == GameScreen2.P_MENU);
    }

    Phone playUntil(boolean right, Check stop) {
        for (int frames = 0; !stop.ok(); frames++) {
            if (frames > 60000) {
                throw new AssertionError("the game did not get there; state " + state());
            }
            if ((state() == 6 || state() == 20) && !(Boolean) get(GameScreen.class, null, "inRound")) {
                answer(right);
            } else {
                press(FIRE);
            }
        }
        return this;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Class c, Object target, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class c, Object target, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized void install() {
        if (initialStatics != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        initialStatics = new HashMap<Field, Object>();
        for (Class c : GAME_CLASSES) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        initialStatics.put(f, copy(f.get(null)));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    private static void restoreStatics() {
        try {
            for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
                Field f = e.getKey();
                if (!Modifier.isFinal(f.getModifiers())) {
                    f.set(null, copy(e.getValue()));
                } else if (e.getValue() != null && e.getValue().getClass().isArray()) {
                    System.arraycopy(e.getValue(), 0, f.get(null), 0, Array.getLength(e.getValue()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int n = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(copy, i, copy(Array.get(value, i)));
        }
        return copy;
    }

    // MicroEmulator: what the phone answers to the MIDlet

    public RecordStoreManager getRecordStoreManager() { return rms; }
    public Launcher getLauncher() { return null; }
    public String getAppProperty(String key) { return properties.get(key); }
    public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext context) { destroyed = true; }
    public void destroyMIDletContext(MIDletContext context) { }
    public int checkPermission(String permission) { return 1; }
    public boolean platformRequest(String url) { requestedUrl = url; return false; }
}
