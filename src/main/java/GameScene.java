import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for a scene. Its subclasses override start, paint, update and the save/load pair, and
 * the defaults here do nothing.
 */
public class GameScene {
	public int scoreLimit = -1;
	public int achievementBit = -1;
	public int prevStateId = -1;
	public int nextStateId = -1;
	public int selectedIndex = -1;
	public byte kind = -1;
	public int frameCounter = 0;
	public int score = 0;
	public int scale = 0;
	public static boolean demoMode = false;
	public int tag = -1;
	public int elapsed = 0;
	public int level = 0;
	public int lives = 0;
	public boolean needsInit = true;
	public boolean demoCanContinue = true;
	public boolean canContinue = true;
	public boolean needsUpdate = true;
	public boolean visible = true;
	public int frameTicks = 0;
	public int scrollOffset = 0;
	public int originX = -1;
	public int originY = -1;
	public boolean isPaused = false;
	public int timeLeft = 0;
	public int hitCount = 0;
	public int startX = 0;
	public int startY = 0;
	public int spawnDelay = 0;
	public int targetIndex = -1;
	public int selectedSlot = -1;
	public int offsetX = 0;
	public int offsetAnimY = 0;
	public int pulse = 0;
	public int bonus = 0;
	public int penalty = 0;
	public int highlightIndex = -1;
	public int pressedIndex = -1;
	public boolean isLoading = false;
	public int cursorX = 0;
	public int cursorY = 0;
	public int dragX = 0;
	public int dragY = 0;
	public String[] playerNames = null;
	public String[] highScores = null;
	public String[] defaultNames = null;
	public String[] defaultScores = null;
	public int[][] levelTable = null;

	public boolean wasPressed = false;
	public boolean isPressed = false;

	/**
	 * Returns false here. Subclasses return true once they have started.
	 */
	public boolean start(boolean isInit, boolean demo, int records) {
		return false;
	}

	public void onEnter() {
	}

	public void paint(Graphics graphics) {
	}

	public void update() {
	}

	// ===== ACCESSORS =====

	public final int getScale() {
		return scale;
	}

	public final int getTransitionId(boolean isNext) {
		return isNext ? nextStateId : prevStateId;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * The index is ignored, so the same limit is returned for every entry.
	 */
	public int getScoreLimit(int index) {
		return scoreLimit;
	}

	public final int getElapsed() {
		return elapsed;
	}

	/**
	 * The level is stored from 0 but shown from 1.
	 */
	public final int getLevelNumber() {
		return level + 1;
	}

	/**
	 * Demo play and normal play each have their own continue flag.
	 */
	public final boolean isActive() {
		return demoMode ? demoCanContinue : canContinue;
	}

	// ===== I/O =====

	public void save(DataOutputStream dos) throws IOException {
	}

	public void load(DataInputStream dis) throws IOException {
	}

	// ===== UTILITIES =====

	public final void refreshFrame() {
		// One refresh after init asks for two redraws, then clears the request.
		if (needsInit) {
			Display.redrawCount = 2;

			needsInit = false;
		}

		// Rebinds this scene to the engine on each refresh while needsUpdate is set, and resets
		// the tick count.
		if (needsUpdate) {
			GameEngine.bindScene(this);

			frameTicks = 0;
		}
	}
}
