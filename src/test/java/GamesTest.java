import static org.junit.Assert.*;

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

    void bannerShows(int textId) {
        Host.until(GameEngine::isBannerShown, 0, 100);
        assertTrue(Display.playing);
        assertTrue(Display.messages[3].toString().startsWith(Strings.text[textId]));
    }

    /** Skips level after level with the cheat, until the challenge ends back in the game's menu. */
    void finishChallenge(int game) {
        GameProgress.cheatsOn = GameProgress.skipLevelCheat = true;
        for (int i = 0; Display.playing; ++i) {
            assertTrue("challenge not finished", i < 3000);
            boolean done = (GameProgress.completedGames & 1 << game) != 0;
            Display.keys = !done && !GameEngine.isBannerShown() ? Host.SKIP : 0;
            Display.step();
        }
        assertEquals(1 << game, GameProgress.completedGames);
        assertEquals(GameProgress.GAME, GameProgress.screen);
        assertSame(scene, GameProgress.scene);
    }

    @Test
    public void pdaJumpsLoseLives() {
        scene = Host.open(0, 1);
        bannerShows(73);
        Host.until(() -> scene.lives < 2, Host.FIRE, 300);
        assertEquals(scene.lives, scene.originX);
        finishChallenge(0);
    }

    @Test
    public void chickenLickinDropsTheChicken() {
        scene = Host.open(1, 1);
        bannerShows(121);
        Host.until(() -> scene.lives < 3, 0, 300);
        finishChallenge(1);
    }

    @Test
    public void cityChaseTankHitsTheTruck() {
        scene = Host.open(2, 1);
        assertEquals("a challenge of four routes", GameProgress.STAGES, GameProgress.screen);
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        bannerShows(82);
        Host.until(() -> scene.originX < 100, 0, 800);
        finishChallenge(2);
    }

    @Test
    public void missileMastarLosesALife() {
        scene = Host.open(3, 1);
        bannerShows(73);
        Host.until(() -> scene.lives < 3, Host.UP, 500);
        finishChallenge(3);
    }
}
