/*
 * Runs the menus and storage around the games. tick reads the keys of the current screen and,
 * through select, opens other screens or starts, resumes and leaves play, while paint draws
 * whichever screen the static fields describe. Every screen shares one set of static fields
 * (screen, title, items, actions, cursor, lines and rank), which each open method overwrites
 * before paint reads them. Choosing a game sets game and scene, which later actions use until
 * openMain clears scene. Settings are stored as one record in a fixed field order, and a game left
 * through the pause menu goes to a per-game store that play and resume delete.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The shell around the four games: the main menu, each game's menu, challenge stages,
 * instructions, pause, saved games to continue, high scores, challenge marks and the options
 * that hold the cheats. Marks, cheats and score tables last in the record store "settings", a
 * game left in the middle in "save" plus the game's place in the list.
 */
public final class GameProgress {
    /**
     * Always recomputed as skipLevelCheat or infiniteLivesCheat, both when the settings are loaded
     * and when an option is toggled.
     */
    public static boolean cheatsOn;
    public static boolean skipLevelCheat;
    public static boolean infiniteLivesCheat;
    /** One bit per game whose challenge is done, at the game's place in the list. */
    public static int completedGames;
    /** The game chosen from the main menu; Display runs it while Display.playing is set. */
    public static GameScene scene;
    /**
     * Set by pause and cleared by the resume action, showMenu and showScreen; paint also draws the
     * game's title while it is set.
     */
    public static boolean paused;
    /**
     * The index of a game here is also its save store suffix, its value of game and its bit in
     * completedGames.
     */
    public static GameScene[] scenes;

    // screens
    static final int MAIN = 0;
    static final int GAME = 1;
    static final int STAGES = 2;
    static final int TEXT = 3;
    static final int ENTRY = 4;
    static final int TABLE = 5;
    static final int OPTIONS = 6;
    static final int PAUSE = 7;

    // menu actions
    static final int ACT_GAME = 0;
    static final int ACT_OPTIONS = 10;
    static final int ACT_EXIT = 11;
    static final int ACT_CONTINUE = 12;
    static final int ACT_PLAY = 13;
    static final int ACT_CHALLENGE = 14;
    static final int ACT_INSTRUCTIONS = 15;
    static final int ACT_SCORES = 16;
    static final int ACT_RESET = 17;
    static final int ACT_BACK = 18;
    /**
     * Games use ACT_GAME plus their index, 0 to 3. Stages use ACT_STAGE plus their tag, giving 21,
     * 22, 24 or 28, all below ACT_SKIP, so select's default case handles them.
     */
    static final int ACT_STAGE = 20;
    static final int ACT_SKIP = 40;
    static final int ACT_LIVES = 41;
    static final int ACT_RESUME = 42;
    static final int ACT_LEAVE = 43;

    static int screen = MAIN;
    /**
     * Index into items on menu screens; on the name entry screen, the letter being edited, 0 to 2.
     */
    static int cursor;
    static int game;
    static String title;
    /**
     * items and actions are parallel arrays of equal length: row i shows items[i] and runs
     * actions[i].
     */
    static String[] items = new String[0];
    static int[] actions = new int[0];
    /**
     * Only filled and read on the TEXT screen.
     */
    static String[] lines;
    static char[] name = { 'A', 'A', 'A' };
    /**
     * Row the current score takes in the table, or -1; it stays set after entry so the new row is
     * drawn highlighted.
     */
    static int rank = -1;

    /** Makes the four games, reads what was stored and shows the main menu. */
    public static void init() {
        // The order here fixes each game's index, save store name and challenge bit.
        scenes = new GameScene[] { new PDA(), new ChickenLickin(), new CityChase(), new MissileMastar() };
        for (int i = 0; i < scenes.length; ++i) {
            scenes[i].achievementBit = i;
        }
        // Must follow building the scenes, because loading fills their score tables.
        loadSettings();
        openMain();
    }

    // ===== SCREENS =====

    static void openMain() {
        // A null scene marks that no game is chosen; paint and the menu actions only use scene
        // after a game is picked.
        scene = null;
        screen = MAIN;
        cursor = 0;
        title = Strings.text[140];
        int n = scenes.length;
        // With four games, (1 << 4) - 1 = 15, so the options row only appears once all four
        // challenge bits are set.
        boolean allDone = completedGames == (1 << n) - 1;
        items = new String[n + (allDone ? 2 : 1)];
        actions = new int[items.length];
        for (int i = 0; i < n; ++i) {
            items[i] = Strings.text[scenes[i].getTitleId(0)] + ((completedGames & 1 << i) != 0 ? Strings.text[143] : "");
            actions[i] = ACT_GAME + i;
        }
        if (allDone) {
            items[n] = Strings.text[132];
            actions[n] = ACT_OPTIONS;
        }
        // Exit is always the last row: index n without options, n + 1 with them.
        items[items.length - 1] = Strings.text[138];
        actions[items.length - 1] = ACT_EXIT;
    }

    static void openGame(int item) {
        screen = GAME;
        title = Strings.text[scene.getTitleId(0)];
        boolean saved = readSave(game) != null;
        int[] acts = { ACT_CONTINUE, ACT_PLAY, ACT_CHALLENGE, ACT_INSTRUCTIONS, ACT_SCORES, ACT_RESET, ACT_BACK };
        int[] ids = { 130, 125, 126, 127, 124, 131, 129 };
        // Without a stored game the Continue entry is dropped: with a save there are 7 rows with
        // Continue at 0; without, 6 rows starting at Play.
        int skip = saved ? 0 : 1;
        items = new String[acts.length - skip];
        actions = new int[items.length];
        for (int i = 0; i < items.length; ++i) {
            actions[i] = acts[i + skip];
            items[i] = Strings.text[ids[i + skip]];
        }
        // Clamps the requested row, so -1 selects row 0 and a row past the end selects the last.
        cursor = Math.max(0, Math.min(item, items.length - 1));
    }

    /** The challenge stages a game offers: the tags 1, 2, 4, 8 whose title differs from the game's. */
    static int[] stagesOf(GameScene s) {
        int count = 0;
        int[] tags = new int[4];
        // Tries tags 1, 2, 4 and 8; getTitleId(0) is the game's own title, and a tag counts as a
        // stage only when its title differs.
        for (int tag = 1; tag <= 8; tag <<= 1) {
            if (s.getTitleId(tag) != s.getTitleId(0)) {
                tags[count++] = tag;
            }
        }
        int[] result = new int[count];
        System.arraycopy(tags, 0, result, 0, count);
        return result;
    }

    static void openStages(int[] tags) {
        screen = STAGES;
        title = Strings.text[142];
        cursor = 0;
        items = new String[tags.length + 1];
        actions = new int[items.length];
        for (int i = 0; i < tags.length; ++i) {
            items[i] = Strings.text[scene.getTitleId(tags[i])];
            actions[i] = ACT_STAGE + tags[i];
        }
        items[tags.length] = Strings.text[129];
        actions[tags.length] = ACT_BACK;
    }

    static void openOptions(int item) {
        screen = OPTIONS;
        title = Strings.text[132];
        // Each cheat row joins a label with one of two state strings chosen by the flag.
        items = new String[] { Strings.text[133] + Strings.text[skipLevelCheat ? 135 : 136],
            Strings.text[134] + Strings.text[infiniteLivesCheat ? 135 : 136], Strings.text[129] };
        actions = new int[] { ACT_SKIP, ACT_LIVES, ACT_BACK };
        // Keeps the highlight on the row just toggled.
        cursor = item;
    }

    static void openText(String text) {
        screen = TEXT;
        // Wraps to the width minus 16 to match the 8-pixel left margin paint uses for text lines.
        lines = Display.wrap(text, Display.width - 16);
    }

    /** Opens the left soft key's menu over a running game. */
    public static void pause() {
        paused = true;
        screen = PAUSE;
        title = Strings.text[141];
        items = new String[] { Strings.text[137], Strings.text[138] };
        actions = new int[] { ACT_RESUME, ACT_LEAVE };
        cursor = 0;
    }

    /** Ends play and opens a game's menu (-1: the current game) at an item (-1: the first). */
    public static void showMenu(int g, int item) {
        // Clearing playing hands the screen and keys back to this shell.
        Display.playing = false;
        paused = false;
        if (g >= 0) {
            game = g;
            scene = scenes[g];
        }
        saveSettings();
        openGame(item);
    }

    /**
     * Ends play and shows the current game's high scores under the title string. With entry set
     * and a score that beats an entry, the player first types a name under the prompt string;
     * with reset set, the table goes back to its defaults.
     */
    public static void showScreen(int titleId, int promptId, boolean entry, boolean reset) {
        Display.playing = false;
        paused = false;
        if (reset) {
            // Copies the default arrays over the live ones, so the defaults themselves stay
            // unchanged.
            System.arraycopy(scene.defaultNames, 0, scene.playerNames, 0, scene.playerNames.length);
            System.arraycopy(scene.defaultScores, 0, scene.highScores, 0, scene.highScores.length);
            saveSettings();
        }
        // Name entry only opens when entry is asked for and the score ranks; otherwise the plain
        // table is shown.
        rank = entry ? rankOf(scene, scene.getScore()) : -1;
        title = Strings.text[rank >= 0 ? promptId : titleId];
        screen = rank >= 0 ? ENTRY : TABLE;
        cursor = 0;
    }

    /** The place a score takes in a scene's table, or -1 when it beats no entry. */
    static int rankOf(GameScene s, int score) {
        for (int i = 0; i < s.highScores.length; ++i) {
            // Scores are stored as decimal strings and parsed on each compare. The test is
            // strictly greater, so with 500, 400, 300 a score of 400 gets rank 2, not 1.
            if (score > Integer.parseInt(s.highScores[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a score and a name in a scene's table at a place, moving the entries below down. */
    static void insertScore(GameScene s, int place, String who, int score) {
        // Shifts from the bottom up, dropping the last entry: with five rows and place 1, rows 1
        // to 3 move to 2 to 4, and the old row 4 is lost.
        for (int i = s.highScores.length - 1; i > place; --i) {
            s.playerNames[i] = s.playerNames[i - 1];
            s.highScores[i] = s.highScores[i - 1];
        }
        s.playerNames[place] = who;
        s.highScores[place] = String.valueOf(score);
    }

    // ===== PLAY =====

    /** Starts a new game of the current scene at its first level; a stored game of it is dropped. */
    static void play(boolean demo, int tag) {
        // The stored game is deleted first, so it can no longer be continued once a new game
        // starts.
        deleteSave(game);
        GameEngine.reset();
        scene.softKeysChanged = true;
        scene.level = 0;
        // The game only runs when start returns true; otherwise the shell stays on the game menu.
        if (scene.start(true, demo, tag)) {
            Display.playing = true;
        }
    }

    /** Starts the current scene from its stored game and drops the stored game. */
    static void resume() {
        byte[] data = readSave(game);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Reads fields in the order leave wrote them: the demo flag, the tag, then the scene's
            // own data.
            boolean demo = in.readBoolean();
            int tag = in.readInt();
            GameEngine.reset();
            scene.softKeysChanged = true;
            // start is called with false here, and load then reads the rest of the stream into the
            // scene.
            scene.start(false, demo, tag);
            scene.load(in);
            // The stored game is used once; the catch also deletes it, so an unreadable record is
            // not offered again.
            deleteSave(game);
            Display.playing = true;
        } catch (IOException e) {
            deleteSave(game);
        }
    }

    /** Leaves a game from the pause menu, storing it first where its mode may be continued and it is not ending. */
    static void leave() {
        // Stores only while the scene reports itself active and the engine is not ending;
        // otherwise any earlier save stays as it was.
        if (scene.isActive() && !GameEngine.ending) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // The field order must match resume's reads.
                out.writeBoolean(GameScene.demoMode);
                out.writeInt(scene.tag);
                scene.save(out);
                writeRecord("save" + game, bytes.toByteArray());
            } catch (IOException e) {
                deleteSave(game);
            }
        }
        // Returns to the game menu at row 0, which is Continue whenever a save exists.
        showMenu(game, 0);
    }

    // ===== KEYS =====

    /** Runs one tick of the shell: the keys of the screen shown. */
    public static void tick() {
        int k = Display.keys;
        Display.clearKeys(k);
        if (screen == ENTRY) {
            tickEntry(k);
        } else if (screen == TEXT || screen == TABLE) {
            // Any of the three keys closes text or the table. Text returns to the row the cursor
            // still marks, since openText leaves cursor alone; the table returns to row 0.
            if ((k & (Display.KEY_FIRE | Display.KEY_ACTION | Display.KEY_MENU)) != 0) {
                openGame(screen == TABLE ? 0 : cursor);
            }
        } else if ((k & Display.KEY_UP) != 0) {
            // Adds length minus 1 instead of subtracting 1 to keep the modulus non-negative: with
            // 5 rows, cursor 0 wraps to 4.
            cursor = (cursor + items.length - 1) % items.length;
        } else if ((k & Display.KEY_DOWN) != 0) {
            cursor = (cursor + 1) % items.length;
        } else if ((k & (Display.KEY_FIRE | Display.KEY_ACTION)) != 0) {
            select(actions[cursor]);
        } else if ((k & Display.KEY_MENU) != 0) {
            // The menu key resumes from pause and goes back everywhere else.
            select(screen == PAUSE ? ACT_RESUME : ACT_BACK);
        }
    }

    static void tickEntry(int k) {
        if ((k & (Display.KEY_UP | Display.KEY_DOWN)) != 0) {
            // Down adds 25, which is minus 1 modulo 26: 'A' goes to 'Z', and up from 'Z' gives (25
            // + 1) % 26 = 0, 'A'.
            int step = (k & Display.KEY_UP) != 0 ? 1 : 25;
            name[cursor] = (char) ('A' + (name[cursor] - 'A' + step) % 26);
        } else if ((k & Display.KEY_LEFT) != 0) {
            // The cursor is clamped to the three letters, 0 to 2, with no wrapping.
            cursor = Math.max(0, cursor - 1);
        } else if ((k & Display.KEY_RIGHT) != 0) {
            cursor = Math.min(2, cursor + 1);
        } else if ((k & (Display.KEY_FIRE | Display.KEY_ACTION)) != 0) {
            // Inserts at the rank found when entry opened and saves at once, then shows the table.
            insertScore(scene, rank, new String(name), scene.getScore());
            saveSettings();
            title = Strings.text[124];
            screen = TABLE;
        }
    }

    static void select(int action) {
        // On the main menu, action values below ACT_OPTIONS are game indexes.
        if (screen == MAIN && action < ACT_OPTIONS) {
            game = action - ACT_GAME;
            scene = scenes[game];
            openGame(0);
            return;
        }
        switch (action) {
            case ACT_OPTIONS: openOptions(0); break;
            case ACT_EXIT: saveSettings(); GameMIDlet.quit(); break;
            case ACT_CONTINUE: resume(); break;
            case ACT_PLAY: play(false, 0); break;
            case ACT_CHALLENGE: {
                int[] tags = stagesOf(scene);
                if (tags.length > 0) {
                    openStages(tags);
                } else {
                    // A game with no stages starts its challenge directly, with tag 0.
                    play(true, 0);
                }
                break;
            }
            case ACT_INSTRUCTIONS: {
                int normal = scene.getInstructionsId(false);
                int challenge = scene.getInstructionsId(true);
                // When the challenge instructions differ from the normal ones, both are shown,
                // separated by a blank line.
                openText(Strings.text[normal] + (challenge != normal ? "\n\n" + Strings.text[challenge] : ""));
                break;
            }
            case ACT_SCORES: showScreen(124, 123, false, false); break;
            case ACT_RESET: showScreen(124, 123, false, true); break;
            case ACT_SKIP:
            case ACT_LIVES:
                if (action == ACT_SKIP) {
                    skipLevelCheat = !skipLevelCheat;
                } else {
                    infiniteLivesCheat = !infiniteLivesCheat;
                }
                cheatsOn = skipLevelCheat || infiniteLivesCheat;
                saveSettings();
                // Reopens the options so the row text shows the new state, keeping the cursor on
                // the same row.
                openOptions(cursor);
                break;
            case ACT_RESUME: paused = false; break;
            case ACT_LEAVE: leave(); break;
            case ACT_BACK:
                if (screen == STAGES) {
                    // Returns to the Challenge row: index 2 when Continue is listed and 1 when it
                    // is not.
                    openGame(readSave(game) != null ? 2 : 1);
                } else {
                    openMain();
                }
                break;
            default:
                // Only stage actions reach here; subtracting ACT_STAGE recovers the tag, so 24
                // starts stage tag 4.
                play(true, action - ACT_STAGE);
                break;
        }
    }

    // ===== DRAWING =====

    public static void paint(Graphics g) {
        int w = Display.width;
        // Row height is the font height plus 4; text lines use lh - 4, the bare font height.
        int lh = Display.font.getHeight() + 4;
        g.setClip(0, 0, w, Display.height);
        g.setColor(0x101830);
        g.fillRect(0, 0, w, Display.height);
        g.setFont(Display.font);
        g.setColor(0xFFE000);
        // The TEXT screen draws a fixed title string, since openText leaves title unchanged.
        g.drawString(screen == TEXT ? Strings.text[127] : title, w >> 1, 12, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        if (screen == TEXT) {
            for (int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], 8, 40 + i * (lh - 4), Graphics.TOP | Graphics.LEFT);
            }
        } else if (screen == TABLE || screen == ENTRY) {
            for (int i = 0; i < scene.highScores.length; ++i) {
                g.setColor(i == rank ? 0xFFE000 : 0xFFFFFF);
                // while a name is typed, the entries from its place down show one row lower
                int e = screen == ENTRY && i > rank ? i - 1 : i;
                // On the entry row, the typed name and current score are shown in place of a
                // stored entry.
                String who = screen == ENTRY && i == rank ? new String(name) : scene.playerNames[e];
                String score = screen == ENTRY && i == rank ? String.valueOf(scene.getScore()) : scene.highScores[e];
                g.drawString((i + 1) + ". " + who, 40, 44 + i * lh, Graphics.TOP | Graphics.LEFT);
                g.drawString(score, w - 40, 44 + i * lh, Graphics.TOP | Graphics.RIGHT);
            }
            if (screen == ENTRY) {
                // Places the underline under the letter being edited by measuring the rank prefix
                // and the letters before the cursor.
                int x = 40 + Display.font.stringWidth((rank + 1) + ". ") + Display.font.stringWidth(new String(name, 0, cursor));
                // A 2-pixel bar at the bottom of the row, as wide as the current letter.
                g.fillRect(x, 44 + rank * lh + lh - 3, Display.font.charWidth(name[cursor]), 2);
            }
        } else {
            if (paused) {
                g.drawString(Strings.text[scene.getTitleId(0)], w >> 1, 30, Graphics.TOP | Graphics.HCENTER);
            }
            for (int i = 0; i < items.length; ++i) {
                // Menu rows are spaced lh + 6 apart, and the highlight box reaches 3 pixels above
                // each row's text.
                int y = 60 + i * (lh + 6);
                if (i == cursor) {
                    g.setColor(0x3050A0);
                    g.fillRect(20, y - 3, w - 40, lh + 2);
                }
                g.setColor(0xFFFFFF);
                g.drawString(items[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Both soft key labels are drawn on every screen.
        g.drawString(Strings.text[129], 2, Display.height - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Strings.text[139], w - 2, Display.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // ===== STORAGE =====

    static void loadSettings() {
        byte[] data = readRecord("settings");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Fields are read in the exact order saveSettings writes them.
            completedGames = in.readInt();
            skipLevelCheat = in.readBoolean();
            infiniteLivesCheat = in.readBoolean();
            cheatsOn = skipLevelCheat || infiniteLivesCheat;
            // The layout assumes the same scenes in the same order, each with the same table
            // length, as when the record was written.
            for (int i = 0; i < scenes.length; ++i) {
                for (int e = 0; e < scenes[i].highScores.length; ++e) {
                    scenes[i].playerNames[e] = in.readUTF();
                    scenes[i].highScores[e] = in.readUTF();
                }
            }
        } catch (IOException e) {
            // an unreadable record leaves the defaults
        }
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(completedGames);
            out.writeBoolean(skipLevelCheat);
            out.writeBoolean(infiniteLivesCheat);
            for (int i = 0; i < scenes.length; ++i) {
                for (int e = 0; e < scenes[i].highScores.length; ++e) {
                    out.writeUTF(scenes[i].playerNames[e]);
                    out.writeUTF(scenes[i].highScores[e]);
                }
            }
            // The whole record is rebuilt and written on every save, replacing the previous one.
            writeRecord("settings", bytes.toByteArray());
        } catch (IOException e) {
            // nothing is stored this time
        }
    }

    static byte[] readSave(int g) {
        return readRecord("save" + g);
    }

    static void deleteSave(int g) {
        try {
            // deleteRecordStore throws when the store does not exist, and that case is swallowed
            // below.
            RecordStore.deleteRecordStore("save" + g);
        } catch (Exception e) {
            // there was none
        }
    }

    static byte[] readRecord(String store) {
        try {
            // With false the store is not created, so a missing store throws and the catch returns
            // null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // Each store holds a single record, and id 1 is the first record added to a new
                // store.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(String store, byte[] data) {
        try {
            // With true a missing store is created.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // Keeps one record per store: record 1 is overwritten when present, otherwise it
                // is added.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // nothing is stored this time
        }
    }
}
