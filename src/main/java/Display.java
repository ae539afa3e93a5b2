import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its main loop: a fixed tick that runs the current scene and the
 * engine, or the shell's screens, and paints them. It also holds the key bits, the message
 * buffers, text drawing, random numbers and the sound.
 */
public final class Display extends Canvas implements Runnable {
    /** Length of one tick in ms. */
    public static final int TICK = 50;

    // key bits
    public static final int KEY_UP = 0x400;
    public static final int KEY_DOWN = 0x800;
    public static final int KEY_LEFT = 0x1000;
    public static final int KEY_RIGHT = 0x2000;
    public static final int KEY_FIRE = 0x4000;
    public static final int KEY_SKIP = 0x8000;
    public static final int KEY_MENU = 0x10000;
    public static final int KEY_ACTION = 0x20000;

    public static int width = 240;
    public static int height = 320;
    /**
     * Half the screen height, e.g. 160 for 320. The constructor sets it again from the real
     * height.
     */
    public static int centerY = height >> 1;
    /** 1: the scenes show their action label on the right soft key. */
    public static int sceneStyle = 1;
    public static int ticks;
    public static int keys;
    public static int redrawCount;
    public static boolean playing;
    public static int shakeAmount;
    public static final StringBuffer[] messages = { new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer() };
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Sound sound = new Sound();
    private static final Random RANDOM = new Random();
    private static int pressed;
    private static int released;
    private static Thread loop;

    public Display() {
        // Full-screen mode is set before the size is read, since it can change the canvas size.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        centerY = height >> 1;
    }

    public void start() {
        // The thread is kept in a static field, so a second call, even on another Display, starts
        // no second loop.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        while (true) {
            long started = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // Sleeps what is left of the tick, but at least 5 ms. A tick that took 60 ms gives
            // left -10 and a 5 ms sleep, so an overlong tick is not made up for.
            long left = TICK - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(Math.max(5, left));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One tick: the scene and the engine while a game is played, the shell otherwise. */
    public static void step() {
        ++ticks;
        // the rumble of a running engine: a pixel to and fro
        shakeAmount = (ticks & 2) != 0 ? 4 : 0;
        if (!playing || GameProgress.paused) {
            GameProgress.tick();
        }
        // a game started by the shell has its first update before it is painted
        GameScene scene = GameProgress.scene;
        if (playing && !GameProgress.paused) {
            // The menu key pauses instead of updating. Its bit is cleared so the same press is not
            // handled again.
            if ((keys & KEY_MENU) != 0) {
                clearKeys(KEY_MENU);
                GameProgress.pause();
            } else {
                scene.update();
                // The update may end the game, and then neither the engine nor the frame is moved
                // on.
                if (playing) {
                    GameEngine.tick(TICK);
                    scene.refreshFrame();
                }
            }
        }
        // Keys released during the tick lose their bit only now, after the tick has seen them.
        // Pressed and released start over for the next tick.
        keys &= ~released;
        released = 0;
        pressed = 0;
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        if (redrawCount > 0) {
            --redrawCount;
        }
        GameScene scene = GameProgress.scene;
        // The shell paints whenever no game is on screen or the game is paused.
        if (!playing || scene == null || GameProgress.paused) {
            GameProgress.paint(g);
            return;
        }
        scene.paint(g);
        if (scene.hasHud) {
            GameEngine.paintHud(g);
        }
        // The HUD leaves its own clip behind, so the whole screen is clipped again for the soft
        // keys.
        g.setClip(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(Strings.text[128], 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        if (scene.softKeyCount == 1 && scene.softKeyText > 0) {
            g.drawString(Strings.text[scene.softKeyText], width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        GameEngine.paintBanner(g);
    }

    protected void keyPressed(int code) {
        int bit = bitOf(code);
        keys |= bit;
        pressed |= bit;
    }

    protected void keyReleased(int code) {
        int bit = bitOf(code);
        // A key pressed and released within one tick still counts for that tick.
        if ((pressed & bit) != 0) {
            released |= bit;
        } else {
            keys &= ~bit;
        }
    }

    private int bitOf(int code) {
        if (code == -6) {
            return KEY_MENU;
        } else if (code == -7) {
            return KEY_ACTION;
        } else if (code == KEY_POUND) {
            return KEY_SKIP;
        }
        int action;
        // getGameAction throws for a code that is no key of this device; such a key sets no bit.
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP: return KEY_UP;
            case DOWN: return KEY_DOWN;
            case LEFT: return KEY_LEFT;
            case RIGHT: return KEY_RIGHT;
            case FIRE: return KEY_FIRE;
            default: return 0;
        }
    }

    /** Drops key bits, so that one press acts once. */
    public static void clearKeys(int mask) {
        keys &= ~mask;
    }

    /** A random number from 0 up to, not including, n; for a negative n, from n + 1 up to 0. */
    public static int random(int n) {
        return n > 0 ? RANDOM.nextInt(n) : n < 0 ? -RANDOM.nextInt(-n) : 0;
    }

    /** A random number between two bounds, both included, given in either order. */
    public static int randomRange(int a, int b) {
        int lo = Math.min(a, b);
        // E.g. randomRange(5, 2): lo is 2 and random(4) is added, so the result runs from 2 to 5.
        return lo + random(Math.max(a, b) - lo + 1);
    }

    /**
     * Draws text at a point (anchor 1 centres it across, 2 down), clipped to the lines clipTop
     * up to clipBottom; a style other than 0 gives it a dark shadow.
     */
    public static void drawText(Graphics g, Font f, String text, int x, int y, int anchor, int style, int clipTop, int clipBottom) {
        f = f == null ? font : f;
        g.setFont(f);
        g.setClip(0, clipTop, width, clipBottom - clipTop);
        // E.g. text 40 px wide at x 120 with anchor 1 is drawn from x 100.
        x -= (anchor & 1) != 0 ? f.stringWidth(text) >> 1 : 0;
        y -= (anchor & 2) != 0 ? f.getHeight() >> 1 : 0;
        if (style != 0) {
            g.setColor(0x202020);
            // The shadow goes first, one pixel down and right, so the white text lies over it.
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Breaks text into lines no wider than w, at spaces and at line breaks. */
    public static String[] wrap(String text, int w) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int space = -1;
            // Grows the line while it fits and no line break comes, noting its last space.
            while (end < text.length() && text.charAt(end) != '\n' && font.substringWidth(text, start, end + 1 - start) <= w) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                ++end;
            }
            // Only a line cut for width goes back to its last space, and a space at the line's
            // very start does not count.
            if (end < text.length() && text.charAt(end) != '\n' && space > start) {
                end = space;
            }
            // At least one character per line, so a character wider than w still moves on instead
            // of looping forever.
            end = Math.max(end, start + 1);
            lines.addElement(text.substring(start, end).trim());
            // The space or line break that ended the line is skipped. Empty text gives no lines;
            // "a\nb" gives "a" and "b".
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
