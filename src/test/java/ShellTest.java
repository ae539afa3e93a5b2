/*
 * Drives the shell by key presses to check what it stores in the record store and restores from
 * it; Host.reset empties the store before each test. A game left through the pause menu may be
 * saved, and readSave shows whether it was stored, dropped once continued, or dropped when a new
 * game replaces it. GameProgress.init stands for the program starting again, and loadSettings
 * reloads the scores, challenge marks and cheats written earlier. The last test checks Sound's
 * tone table and plays a few sounds.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The shell: pause, save and continue, high scores, challenge marks, cheats; and the sound. */
public class ShellTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** Pause menu (left soft key), then Exit. */
    static void exitGame() {
        // The left soft key opens the pause menu, where string 138 is the Exit item.
        Host.press(Host.MENU);
        assertTrue(GameProgress.paused);
        Host.choose(138);
        assertFalse(Display.playing);
        assertEquals(GameProgress.GAME, GameProgress.screen);
    }

    @Test
    public void exitStoresAGameToContinue() {
        GameScene mm = Host.open(3, 0);
        // The cheat is on only until level 1 is reached, so the life is then lost in normal play
        // with UP held.
        GameProgress.cheatsOn = GameProgress.skipLevelCheat = true;
        Host.until(() -> mm.level == 1, Host.SKIP, 400);
        GameProgress.cheatsOn = GameProgress.skipLevelCheat = false;
        Host.until(() -> mm.lives == 2, Host.UP, 800);
        int level = mm.level;
        int score = mm.getScore();
        assertTrue(level > 0 && score > 0);
        exitGame();
        assertNotNull(GameProgress.readSave(3));
        assertEquals("Continue", Strings.text[130], GameProgress.items[0]);

        // init rebuilds the menu from storage, and the stored game must then restore level, lives
        // and score into a new scene.
        GameProgress.init(); // the program started again
        GameScene again = Host.open(3, 0);
        assertNotSame(mm, again);
        assertTrue(Display.playing);
        assertEquals(level, again.level);
        assertEquals(2, again.lives);
        assertNull("continued: dropped", GameProgress.readSave(3));
        Host.until(() -> again.getScore() > 0, 0, 300);
        // The first point scored after continuing adds one to the stored score, so the score was
        // not reset.
        assertEquals("the score goes on", score + 1, again.getScore());

        exitGame();
        Host.choose(125); // Play
        assertTrue(Display.playing);
        assertNull("a new game: dropped", GameProgress.readSave(3));
        // Play reuses the scene object but starts it from level 0 with three lives.
        assertEquals(0, again.level);
        assertEquals(3, again.lives);
    }

    @Test
    public void gameLeftInItsIntroStartsAgain() {
        Host.open(3, 0);
        // Pressing key 0 twice only steps two ticks.
        Host.press(0, 0); // two ticks into its two-second intro
        exitGame();
        Host.choose(125); // Play
        Host.until(GameEngine::isBannerShown, 0, 100);
        assertEquals(Strings.text[73] + "1", Display.messages[3].toString());
    }

    @Test
    public void gameLeftInItsEndingIsNotStored() {
        GameScene cl = Host.open(1, 1); // Chicken Lickin's challenge
        // Left alone, the chicken falls until no lives remain; a game left at that point is not
        // saved, so the first item reads Play.
        Host.until(() -> cl.lives == 0, 0, 3000); // the chicken falls three times
        exitGame();
        assertNull(GameProgress.readSave(1));
        assertEquals("Play", Strings.text[125], GameProgress.items[0]);
        Host.choose(126); // Challenge: a new one
        Host.until(() -> cl.lives == 2, 0, 1000);
        exitGame();
        assertNotNull("lives left: stored", GameProgress.readSave(1));
    }

    @Test
    public void storedChallengeContinuesAtItsLevel() {
        GameScene cl = Host.open(1, 1);
        GameProgress.cheatsOn = GameProgress.skipLevelCheat = true;
        Host.until(() -> cl.level == 1, Host.SKIP, 400);
        exitGame();
        // The level is cleared on the object so the 1 read after Continue must come from storage.
        cl.level = 0;
        GameProgress.init(); // the program started again
        GameScene again = Host.open(1, 0); // Continue
        assertEquals(1, again.level);
    }

    @Test
    public void cityChaseNormalGameIsNotStored() {
        Host.open(2, 0);
        Host.until(() -> !GameEngine.isBannerShown(), 0, 100);
        exitGame();
        assertNull(GameProgress.readSave(2));
        assertEquals("Play", Strings.text[125], GameProgress.items[0]);
    }

    @Test
    public void highScoreEntryAndTable() {
        GameScene pda = Host.open(0, 3);
        assertEquals(GameProgress.TABLE, GameProgress.screen);
        Host.press(Host.FIRE);
        assertEquals(GameProgress.GAME, GameProgress.screen);
        // The tables are copied first because score entry changes the arrays in place.
        String[] names = pda.playerNames.clone();
        String[] scores = pda.highScores.clone();

        // A score one below the last entry goes straight to the table, unchanged.
        pda.score = Integer.parseInt(scores[scores.length - 1]) - 1;
        GameProgress.showScreen(124, 123, true, false); // as a game over does
        assertEquals(GameProgress.TABLE, GameProgress.screen);
        assertArrayEquals("below the last: straight to the table", scores, pda.highScores);
        Host.press(Host.FIRE);

        // A score above entry 4 is inserted at index 4, shifting the old entries down one place so
        // the old index 8 lands at 9; the key sequence spells BZC.
        pda.score = Integer.parseInt(scores[4]) + 1;
        GameProgress.showScreen(124, 123, true, false);
        assertEquals(GameProgress.ENTRY, GameProgress.screen);
        Host.press(Host.UP, Host.LEFT, Host.RIGHT, Host.DOWN, Host.RIGHT, Host.RIGHT, Host.UP, Host.UP, Host.FIRE);
        assertEquals(GameProgress.TABLE, GameProgress.screen);
        assertEquals("BZC", pda.playerNames[4]);
        assertEquals(String.valueOf(pda.score), pda.highScores[4]);
        assertEquals(names[3], pda.playerNames[3]);
        assertEquals(names[4], pda.playerNames[5]);
        assertEquals(scores[8], pda.highScores[9]);

        // The old names are written back so that the BZC seen after loadSettings must come from
        // the store.
        System.arraycopy(names, 0, pda.playerNames, 0, names.length);
        GameProgress.loadSettings();
        assertEquals("stored", "BZC", pda.playerNames[4]);

        Host.press(Host.FIRE);
        Host.choose(131); // Reset scores
        assertArrayEquals(pda.defaultScores, pda.highScores);
        pda.playerNames[4] = "BZC";
        GameProgress.loadSettings();
        assertArrayEquals("reset stored", pda.defaultNames, pda.playerNames);
    }

    @Test
    public void challengeMarksOptionsAndCheats() {
        String options = Strings.text[132];
        // A mark of 7 sets bits 0 to 2, so only the first three games' items end with the mark and
        // Options stays hidden until all four are done.
        GameProgress.completedGames = 7;
        // FIRE enters game 0's menu and MENU goes back, so the main menu is rebuilt with the
        // marks.
        Host.press(Host.FIRE, Host.MENU); // a game's menu and back
        assertFalse(Arrays.asList(GameProgress.items).contains(options));
        assertTrue(GameProgress.items[2].endsWith(Strings.text[143]));
        assertFalse(GameProgress.items[3].endsWith(Strings.text[143]));

        GameProgress.completedGames = 15;
        // showMenu stores the marks, so they survive a reload, and Options then appears after the
        // four games.
        GameProgress.showMenu(3, -1); // as a finished challenge does: stored
        GameProgress.completedGames = 0;
        GameProgress.loadSettings();
        assertEquals(15, GameProgress.completedGames);
        Host.press(Host.MENU);
        assertEquals(options, GameProgress.items[4]);

        Host.choose(132); // Options
        assertEquals(GameProgress.OPTIONS, GameProgress.screen);
        // The first option toggles the skip-level cheat together with cheatsOn; the second sets
        // infinite lives, and loadSettings shows that it is stored.
        Host.press(Host.FIRE);
        assertTrue(GameProgress.skipLevelCheat && GameProgress.cheatsOn);
        Host.press(Host.FIRE);
        assertFalse(GameProgress.skipLevelCheat || GameProgress.cheatsOn);
        Host.press(Host.DOWN, Host.FIRE);
        assertTrue(GameProgress.infiniteLivesCheat && GameProgress.cheatsOn);
        GameProgress.infiniteLivesCheat = GameProgress.cheatsOn = false;
        GameProgress.loadSettings();
        assertTrue("stored", GameProgress.infiniteLivesCheat && GameProgress.cheatsOn);
    }

    @Test
    public void soundTones() {
        // Ids outside the table or with no tone give null.
        assertArrayEquals(new int[] { 48, 300 }, Sound.toneOf(2));
        assertArrayEquals(new int[] { 79, 400 }, Sound.toneOf(11));
        assertNull(Sound.toneOf(0));
        assertNull(Sound.toneOf(7));
        assertNull(Sound.toneOf(12));
        assertNull(Sound.toneOf(-1));
        // These calls assert nothing; they only have to run without throwing.
        Display.sound.play((byte) 3, 128, 2);
        Display.sound.play((byte) 7, 128, 1);
        Display.sound.play((byte) 6, 255, 1);
    }
}
