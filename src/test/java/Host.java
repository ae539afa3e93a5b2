import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The MIDP host for the tests, without a window: MicroEmulator's J2SE device (fonts, images)
 * and an in-memory record store, set up once. reset() empties the store and starts the shell
 * afresh at the main menu.
 */
final class Host {
    /**
     * Key bits as read from Display.keys.
     */
    static final int UP = Display.KEY_UP, DOWN = Display.KEY_DOWN, LEFT = Display.KEY_LEFT, RIGHT = Display.KEY_RIGHT,
            FIRE = Display.KEY_FIRE, SKIP = Display.KEY_SKIP, MENU = Display.KEY_MENU, ACTION = Display.KEY_ACTION;
    private static MemoryRecordStoreManager store;

    /**
     * The emulator, store and images are set up on the first call only. Every call empties the
     * record store and clears keys, cheats, marks and engine state before GameProgress.init brings
     * up the main menu.
     */
    static void reset() throws Exception {
        if (store == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources are looked up on the test class path.
                public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
                // Platform requests are always refused.
                public boolean platformRequest(String url) { return false; }
            };
            Common emulator = new Common(context);
            store = new MemoryRecordStoreManager();
            emulator.setRecordStoreManager(store);
            emulator.setDevice(DeviceImpl.create(context, Host.class.getClassLoader(), "org/microemu/device/large/device.xml", J2SEDevice.class));
            // images are read through the current MIDlet's class
            MIDletBridge.setCurrentMIDlet(new GameMIDlet());
            // Images are loaded once, after the MIDlet is set, and kept for all tests.
            GameEngine.loadImages();
        }
        store.deleteStores();
        Display.keys = 0;
        Display.playing = false;
        GameProgress.paused = false;
        GameProgress.completedGames = 0;
        GameProgress.cheatsOn = GameProgress.skipLevelCheat = GameProgress.infiniteLivesCheat = false;
        GameScene.demoMode = false;
        GameEngine.reset();
        GameProgress.init();
    }

    /** Presses keys for one tick each (one key bit per element). */
    static void press(int... bits) {
        for (int b : bits) {
            Display.keys |= b;
            Display.step();
            Display.keys &= ~b;
        }
    }

    /** From the main menu: a game (its place in the list), then an item of its menu. */
    static GameScene open(int game, int item) {
        for (int i = 0; i < game; ++i) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < item; ++i) {
            press(DOWN);
        }
        press(FIRE);
        return GameProgress.scene;
    }

    /** Moves down the menu shown to the item with a string id and chooses it. */
    static void choose(int textId) {
        // The loop is bounded by the item count, so a missing item ends after one pass and FIRE
        // picks whatever is under the cursor.
        for (int i = 0; i < GameProgress.items.length && !GameProgress.items[GameProgress.cursor].equals(Strings.text[textId]); ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Runs ticks with keys held until the condition holds, at most max ticks. */
    static void until(BooleanSupplier done, int keys, int max) {
        // The condition is checked before each step, so one already true runs no step. All keys
        // are released at the end, including ones held before the call.
        for (int i = 0; !done.getAsBoolean(); ++i) {
            if (i >= max) {
                throw new AssertionError("not reached in " + max + " ticks");
            }
            Display.keys |= keys;
            Display.step();
        }
        Display.keys = 0;
    }
}
