/*
 * Plays each game through the real shell: Host.open walks the main menu and then the game's menu
 * by key presses, and Host.until steps Display with keys held until a condition holds. Most tests
 * check the level banner text, wait for one rule of the game to show, and then run
 * finishChallenge, which skips levels by cheat until the challenge bit is set and play returns to
 * the game's menu. Other tests set actor positions directly, or use reflection to rebuild a PDA
 * level. The scene field keeps the GameScene a test opened, so the finish can check that the shell
 * returns to it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Each game started from the main menu by key presses: the level banner, one thing the game
 * does, and its challenge finished with the skip-level cheat, which marks it done.
 */
public class GamesTest {
    GameScene scene;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * The banner text starts with the string, and a level number may follow it.
     */
    void bannerShows(int textId) {
        Host.until(GameEngine::isBannerShown, 0, 100);
        assertTrue(Display.playing);
        assertTrue(Display.messages[3].toString().startsWith(Strings.text[textId]));
    }

    /** The first actor of a type, or -1. */
    static int actor(int type) {
        // Returns -1 both when the list is empty and when nothing matches.
        int a = GameEngine.firstActor;
        while (a > -1 && GameEngine.type[a] != type) {
            a = GameEngine.nextActor[a];
        }
        return a;
    }

    /** Skips level after level with the cheat, until the challenge ends back in the game's menu. */
    void finishChallenge(int game) {
        GameProgress.cheatsOn = GameProgress.skipLevelCheat = true;
        for (int i = 0; Display.playing; ++i) {
            assertTrue("challenge not finished", i < 3000);
            boolean done = (GameProgress.completedGames & 1 << game) != 0;
            // SKIP is held only while the challenge is not yet marked and no banner is up; once it
            // is done, no keys are pressed so the ending plays until playing turns false.
            Display.keys = !done && !GameEngine.isBannerShown() ? Host.SKIP : 0;
            Display.step();
        }
        // Equality with a single bit also shows that no other game was marked, since reset cleared
        // all the marks.
        assertEquals(1 << game, GameProgress.completedGames);
        assertEquals(GameProgress.GAME, GameProgress.screen);
        assertSame(scene, GameProgress.scene);
    }

    @Test
    public void pdaJumpsLoseLives() {
        // Item 1 of a game's menu starts its challenge.
        scene = Host.open(0, 1);
        bannerShows(73);
        Host.until(() -> scene.lives < 2, Host.FIRE, 300);
        assertEquals(scene.lives, scene.leftPanelValue);
        finishChallenge(0);
    }

    @Test
    public void pdaRowsOfGapsAndSharksGetGaps() throws Exception {
        scene = Host.open(0, 0);
        // buildLevel is a private instance method, while laneCells is static and is read with a
        // null target.
        Method build = PDA.class.getDeclaredMethod("buildLevel");
        Field cells = PDA.class.getDeclaredField("laneCells");
        build.setAccessible(true);
        cells.setAccessible(true);
        boolean gap = false;
        for (int i = 0; i < 30 && !gap; ++i) {
            // level 6: rows 10 and 11 of its 13 are of the kind with gaps and sharks, none crumble
            scene.level = 5;
            build.invoke(scene);
            int[][] lanes = (int[][]) cells.get(null);
            for (int r = 10; r < 12; ++r) {
                for (int c = 3; c < lanes[r].length; ++c) {
                    gap |= lanes[r][c] == 0;
                }
            }
        }
        assertTrue(gap);
    }

    @Test
    public void chickenLickinDropsTheChicken() {
        scene = Host.open(1, 1);
        bannerShows(121);
        // With no keys pressed the chicken is left to fall and a life is lost.
        Host.until(() -> scene.lives < 3, 0, 300);
        finishChallenge(1);
    }

    @Test
    public void chickenLickinSwingNearTheLeftEdgeSendsTheChickenLeft() {
        scene = Host.open(1, 0);
        Host.until(() -> !GameEngine.isBannerShown(), 0, 100);
        Display.step();
        int chicken = actor(56), player = actor(58);
        for (int i = 0; i < 16; ++i) {
            // 20 px left of the player, inside the hit box of the swing's fifth frame
            GameEngine.posX[chicken] = GameEngine.posX[player] - (20 << 10);
            GameEngine.posY[chicken] = GameEngine.posY[player] + (12 << 10);
            GameEngine.velX[chicken] = 0;
            GameEngine.velY[chicken] = 1024;
            GameEngine.setAnim(player, GameEngine.swingAnim, 8, true);
            Display.step();
            // After the swing the chicken moves upward and to the left.
            assertTrue(GameEngine.velY[chicken] < 0);
            assertTrue(GameEngine.velX[chicken] < 0);
        }
    }

    @Test
    public void cityChaseTankHitsTheTruck() {
        scene = Host.open(2, 1);
        // Three DOWN presses pick the fourth route.
        assertEquals("a challenge of four routes", GameProgress.STAGES, GameProgress.screen);
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        bannerShows(82);
        Host.until(() -> scene.leftPanelValue < 100, 0, 800);
        finishChallenge(2);
    }

    @Test
    public void missileMastarLosesALife() {
        scene = Host.open(3, 1);
        bannerShows(73);
        Host.until(() -> scene.lives < 3, Host.UP, 500);
        finishChallenge(3);
    }

    @Test
    public void missileMastarScenerySpeedsUpWhileTheBossHides() {
        scene = Host.open(3, 0);
        // Display.width << 9 is half the screen width in fixed point: 240 gives 120 px.
        Host.until(() -> actor(74) > -1 && GameEngine.posX[actor(74)] > Display.width << 9, 0, 300);
        int scenery = actor(74), speed = GameEngine.velX[scenery];
        Display.step();
        // A smaller velX means faster motion to the left.
        assertTrue(GameEngine.velX[scenery] < speed);
    }
}
