/*
 * Exercises GameEngine's static state directly, stepping it one Display.TICK at a time through
 * tick instead of through the menus. setUp restarts the host and the engine before each test and
 * fixes a 240 by 320 world and viewport, so positions and camera limits are predictable. Two
 * helpers read results back: listed walks the firstActor/nextActor chain to see whether an actor
 * is still live, and drawnAt draws the actors on black and samples one pixel. Positions and
 * velocities carry 10 fractional bits, so 100 << 10 is 100 pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The engine's rules: actors, flags, animations, gravity, timers, camera, banner and HUD. */
public class EngineTest {
    /**
     * Timers and banner timeouts count in the same units as this step, so a 1000 timeout lasts
     * more than 1000 / TICK ticks.
     */
    static final int TICK = Display.TICK;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        GameEngine.reset();
        // The last argument is the view height that the camera clamps and centres against; the
        // camera test narrows it to 298.
        GameEngine.setViewport(0, 240, 320);
        GameEngine.worldWidth = 240;
        GameEngine.worldHeight = 320;
        // Horizontal wrapping is off, so the position checks below read straight offsets.
        GameEngine.wrapHorizontal = false;
    }

    /**
     * The chain ends at a negative link, so an actor unlinked from it reads false even though its
     * slot arrays still hold values.
     */
    static boolean listed(int a) {
        for (int i = GameEngine.firstActor; i >= 0; i = GameEngine.nextActor[i]) {
            if (i == a) {
                return true;
            }
        }
        return false;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; ++i) {
            GameEngine.tick(TICK);
        }
    }

    /** The colour at a point after the actors are drawn on black. */
    static int drawnAt(int x, int y) {
        // The image matches the world size and is drawn from origin 0,0, so a pixel's image
        // coordinates are its world coordinates.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameEngine.drawActors(g, 0, 0, 240, 320);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare with plain RGB values such as 0 for
        // black.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void randomTakesABoundOfEitherSign() {
        // Slots hold the values -4 to 4 shifted up by 4: random(5) must give 0 to 4 and random(-5)
        // must give -4 to 0, and every one of the nine must appear within 1000 draws.
        boolean[] seen = new boolean[9];
        for (int i = 0; i < 1000; ++i) {
            int up = Display.random(5);
            int down = Display.random(-5);
            assertTrue(up >= 0 && up < 5 && down > -5 && down <= 0);
            seen[up + 4] = seen[down + 4] = true;
        }
        for (int v = 0; v < seen.length; ++v) {
            assertTrue("never " + (v - 4), seen[v]);
        }
    }

    @Test
    public void removalHiddenAndFrozenFlags() {
        // The three actors are spaced far apart so each can be sampled at its own pixel.
        int a = GameEngine.spawnActor(24, 10, 10, 0, 0, 0);
        int b = GameEngine.spawnActor(24, 100, 10, 0, 0, 0);
        int c = GameEngine.spawnActor(24, 150, 10, 0, 0, 0);
        assertTrue(a >= 0 && listed(a) && listed(b) && listed(c));
        assertNotEquals(0, drawnAt(12, 12));
        GameEngine.flags[a] |= GameEngine.HIDDEN;
        assertEquals("hidden actors are not drawn", 0, drawnAt(12, 12));
        assertNotEquals(0, drawnAt(102, 12));

        // REMOVE is deferred: the actor stays linked until the next tick processes the flag,
        // unlike removeActor.
        GameEngine.flags[a] |= GameEngine.REMOVE;
        assertTrue("flag 4 removes at the next tick", listed(a));
        GameEngine.removeActor(c);
        assertFalse("removeActor takes it out at once", listed(c));
        // A velX of 2 << 10 is 2 px per tick, so once unfrozen, three ticks take posX from 100 to
        // 106 and the animation from frame 0 to 1.
        GameEngine.velX[b] = 2 << 10;
        GameEngine.flags[b] |= GameEngine.FROZEN;
        GameEngine.setAnim(b, GameEngine.animHit, 0, true);
        ticks(3);
        assertFalse(listed(a));
        assertTrue(listed(b));
        assertEquals("frozen: not moved", 100 << 10, GameEngine.posX[b]);
        assertEquals("frozen: not animated", 0, GameEngine.animFrame[b]);
        GameEngine.flags[b] &= ~GameEngine.FROZEN;
        ticks(3);
        assertEquals(106 << 10, GameEngine.posX[b]);
        assertEquals(1, GameEngine.animFrame[b]);
    }

    @Test
    public void gravityLaunchAndToss() {
        // Gravity is subtracted from velY, so -512 adds 512 each tick and pulls BALLISTIC actors
        // down the screen, where y grows downward.
        GameEngine.gravity = -512;
        int a = GameEngine.spawnActor(56, 100, 200, 0, 0, 0);
        int b = GameEngine.spawnActor(56, 100, 200, 0, 0, 0);
        // Passing -1 for the animation keeps the one the actor already has.
        GameEngine.toss(a, 192, 4 << 10, GameEngine.BALLISTIC, -1, -1);
        assertEquals("192 is straight up", 0, GameEngine.velX[a]);
        assertEquals(-(4 << 10), GameEngine.velY[a]);
        assertEquals("-1 keeps the animation", 0, GameEngine.anim[a]);
        // With no BALLISTIC flag this actor ignores gravity and keeps its velocity: 1024 is 1 px
        // per tick in x.
        GameEngine.launch(b, 1024, -2048, 0, GameEngine.animHit, -1);
        assertEquals(GameEngine.animHit, GameEngine.anim[b]);
        ticks(1);
        // Velocity updates before position: velY = -4096 + 512 = -3584, and posY = 204800 - 3584.
        assertEquals(-(4 << 10) + 512, GameEngine.velY[a]);
        assertEquals((200 << 10) - (4 << 10) + 512, GameEngine.posY[a]);
        assertEquals("not ballistic: no gravity", -2048, GameEngine.velY[b]);
        assertEquals((101 << 10), GameEngine.posX[b]);
        ticks(20);
        assertTrue("falls back down", GameEngine.velY[a] > 0);
    }

    @Test
    public void animationEndsAndChains() {
        // The fifth argument is the flags, chosen here to decide what an animation's END code
        // does; 40 ticks is long enough for these animations to finish.
        int removed = GameEngine.spawnActor(37, 10, 50, GameEngine.animJump, GameEngine.REMOVE_AT_END, 0);
        int hidden = GameEngine.spawnActor(37, 40, 50, GameEngine.animJump, GameEngine.HIDE_AT_END, 0);
        int hide = GameEngine.spawnActor(62, 70, 50, GameEngine.hitAnim, 0, 0);
        int dispose = GameEngine.spawnActor(60, 100, 50, GameEngine.debrisAnim, 0, 0);
        int goal = GameEngine.spawnActor(42, 130, 50, GameEngine.animEnterGoal, 0, 0);
        int swing = GameEngine.spawnActor(58, 160, 50, GameEngine.swingAnim, 0, 0);
        ticks(40);
        assertFalse("END with flag 1 removes", listed(removed));
        assertTrue(listed(hidden));
        assertTrue("END with flag 2 hides", (GameEngine.flags[hidden] & GameEngine.HIDDEN) != 0);
        // The END code sits two entries past the frame index, so the actor rests on its last frame
        // instead of restarting.
        assertEquals(GameEngine.END, GameEngine.animData[GameEngine.anim[hidden]][GameEngine.animFrame[hidden] + 2]);
        assertTrue("HIDE hides", listed(hide) && (GameEngine.flags[hide] & GameEngine.HIDDEN) != 0);
        assertFalse("DISPOSE removes", listed(dispose));
        assertEquals("animEnterGoal goes on into animInGoal", GameEngine.animInGoal, GameEngine.anim[goal]);
        assertEquals("swingAnim goes back to 0", 0, GameEngine.anim[swing]);
        ticks(40);
        assertEquals(GameEngine.END, GameEngine.animData[GameEngine.anim[goal]][GameEngine.animFrame[goal] + 2]);
        assertTrue(listed(goal) && (GameEngine.flags[goal] & GameEngine.HIDDEN) == 0);
    }

    @Test
    public void timersCountDownToZero() {
        int a = GameEngine.spawnActor(24, 10, 10, 0, 0, 0);
        // Each actor has several timers by index; 120 reaches zero within three ticks and stays
        // clamped there on the fourth.
        GameEngine.setTimer(a, 1, 120);
        GameEngine.setTimer(a, 3, 1000);
        ticks(1);
        assertEquals(120 - TICK, GameEngine.getTimer(a, 1));
        ticks(2);
        assertEquals(0, GameEngine.getTimer(a, 1));
        ticks(1);
        assertEquals(0, GameEngine.getTimer(a, 1));
        assertEquals(1000 - 4 * TICK, GameEngine.getTimer(a, 3));
        GameEngine.removeActor(a);
        // Reading a timer of a removed actor gives zero, not its leftover count.
        assertEquals("a removed actor has no time left", 0, GameEngine.getTimer(a, 3));
    }

    @Test
    public void cameraStaysInsideTheWorld() {
        // The largest cameraY is 1161 - 298 = 863; cameraX stays 0 because the world is no wider
        // than the view.
        GameEngine.setViewport(22, 240, 298);
        GameEngine.worldHeight = 1161;
        GameEngine.moveCamera(5000 << 10, 5000 << 10, false);
        assertEquals(0, GameEngine.cameraX);
        assertEquals(1161 - 298, GameEngine.cameraY);
        GameEngine.moveCamera(-5000 << 10, -5000 << 10, false);
        assertEquals(0, GameEngine.cameraY);
        // A target is centred in the view: 600 - 298 / 2 = 451.
        GameEngine.moveCamera(120 << 10, 600 << 10, false);
        assertEquals(600 - 149, GameEngine.cameraY);
        assertFalse(GameEngine.cameraMoving);

        // The smooth move covers only part of the distance per call and sets cameraMoving until it
        // lands on 1000 - 149 = 851; the loop is capped at 50 calls.
        GameEngine.moveCamera(120 << 10, 1000 << 10, true);
        assertTrue(GameEngine.cameraMoving);
        assertTrue(GameEngine.cameraY > 600 - 149 && GameEngine.cameraY < 1000 - 149);
        int calls = 1;
        while (GameEngine.cameraMoving && calls < 50) {
            GameEngine.moveCamera(120 << 10, 1000 << 10, true);
            ++calls;
        }
        assertFalse(GameEngine.cameraMoving);
        assertEquals(1000 - 149, GameEngine.cameraY);
    }

    /**
     * Returns how many ticks the banner stayed up, capped at 500. The keys are set again each tick
     * because a key that closes the banner is consumed.
     */
    static int ticksShown(int timeout, boolean dismissable, int keys) {
        Display.messages[3].setLength(0);
        Display.messages[3].append("Level 1");
        GameEngine.showBanner(16, Graphics.TOP, Display.height, Graphics.TOP, timeout, 1, dismissable);
        int n = 0;
        while (GameEngine.isBannerShown() && n < 500) {
            Display.keys |= keys;
            GameEngine.tick(TICK);
            ++n;
        }
        return n;
    }

    @Test
    public void bannerClosesByTimeOrKey() {
        // A banner that is not dismissable ignores FIRE and runs its full 1000 timeout, yet closes
        // before the cap.
        int timed = ticksShown(1000, false, Host.FIRE);
        assertTrue("a key does not close it", timed > 1000 / TICK && timed < 500);
        assertTrue("-1 is three seconds", ticksShown(-1, false, 0) >= 3000 / TICK);
        int keyed = ticksShown(-1, true, Host.ACTION);
        assertTrue("fire or action closes it", keyed < timed);
        assertEquals("the key that closed it is used up", 0, Display.keys & Host.ACTION);
    }

    /** Whether any pixel of a HUD panel's inside differs from its fill, and the fill colour. */
    static int[] panel(int p) {
        // Returns the panel's fill colour and the width of any differently coloured pixels inside
        // it, the text's extent, or 0 if there are none.
        Image image = Image.createImage(240, 320);
        GameEngine.paintHud(image.getGraphics());
        int[] rgb = new int[240 * GameEngine.HUD_HEIGHT];
        image.getRGB(rgb, 0, 240, 0, 0, 240, GameEngine.HUD_HEIGHT);
        // Panels are 80 px apart from x = 1. The fill is sampled at row 19, 70 px in, and rows 3
        // to 18 are scanned; for example, ink from x = 30 to 45 gives a width of 16.
        int x0 = p * 80 + 1;
        int fill = rgb[19 * 240 + x0 + 70] & 0xFFFFFF;
        int left = 999;
        int right = -1;
        for (int y = 3; y < 19; ++y) {
            for (int x = x0 + 2; x < x0 + 76; ++x) {
                if ((rgb[y * 240 + x] & 0xFFFFFF) != fill) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return new int[] { fill, right < 0 ? 0 : right - left + 1 };
    }

    @Test
    public void hudTakesDirtyPanelsAndEncodesValues() {
        // hudDirty is a bit mask: 1 redraws the left panel, 2 the middle one, and refreshFrame
        // clears it once both are painted.
        GameScene s = new GameScene();
        s.leftPanelSpec = s.middlePanelSpec = 2; // number panels
        s.leftPanelFill = 0xC00000;
        s.middlePanelFill = 0x00C000;
        s.leftPanelText = s.middlePanelText = 0xFFFFFF;
        s.leftPanelValue = 5;
        // A value of 0x20000000 draws nothing, while 0x10000000 | 138 draws string 138 in place of
        // a number.
        s.middlePanelValue = 0x20000000;
        s.hudDirty = 3;
        s.refreshFrame();
        assertEquals(0, s.hudDirty);
        assertEquals(0xC00000, panel(0)[0]);
        assertEquals(0x00C000, panel(1)[0]);
        assertTrue("a number shows", panel(0)[1] > 0);
        assertEquals("0x20000000 shows nothing", 0, panel(1)[1]);

        s.leftPanelFill = 0x0000C0;
        s.middlePanelFill = 0xC0C000;
        s.leftPanelValue = 0x10000000 | 138;
        // Only the middle panel redraws, so the left keeps its old red even though its fill
        // changed.
        s.hudDirty = 2;
        s.refreshFrame();
        assertEquals("panel 0 is not dirty", 0xC00000, panel(0)[0]);
        assertEquals(0xC0C000, panel(1)[0]);
        s.hudDirty = 1;
        s.refreshFrame();
        assertEquals(0x0000C0, panel(0)[0]);
        int width = Display.font.stringWidth(Strings.text[138]);
        // Two pixels of slack cover the gap between the measured ink and the font's string width.
        assertTrue("0x10000000 shows the text", Math.abs(panel(0)[1] - width) <= 2);
    }
}
