/*
 * Base scene holding the state a game screen shares with the rest of the program: title and
 * instruction ids, score, level and lives, soft key and HUD flags, three HUD panels and the high
 * score tables. Subclasses override start, update, paint, save and load, whose base bodies do
 * nothing here, and refreshFrame turns the change flags into redraw requests and HUD binding.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameScene {
	public int titleId = -1;
	public int achievementBit = -1;
	public int instructionsId = -1;
	public int challengeInstructionsId = -1;
	public int selectedIndex = -1;
	public byte kind = -1;
	public int softKeyText = 0;
	public int softKeyCount = 0;
	public int scale = 0;
	/**
	 * Static, so a single demo flag is shared by every scene; isActive reads it to choose which
	 * continue flag applies.
	 */
	public static boolean demoMode = false;
	public int tag = -1;
	public int score = 0;
	public int level = 0;
	public int lives = 0;
	public boolean softKeysChanged = true;
	public boolean demoCanContinue = true;
	public boolean canContinue = true;
	public boolean hasHud = true;
	public boolean refreshHud = true;
	public int hudDirty = 0;
	public int leftPanelSpec = 0;
	public int leftPanelValue = -1;
	public int leftPanelMax = -1;
	public boolean leftPanelAlerted = false;
	public int leftPanelFill = 0;
	public int leftPanelBorder = 0;
	public int leftPanelText = 0;
	public int leftPanelAlert = 0;
	public int middlePanelSpec = 0;
	public int middlePanelValue = -1;
	public int middlePanelMax = -1;
	public int middlePanelFill = 0;
	public int middlePanelBorder = 0;
	public int middlePanelText = 0;
	public int middlePanelAlert = 0;
	public int rightPanelSpec = 0;
	public int rightPanelValue = -1;
	public int rightPanelMax = -1;
	public boolean rightPanelAlerted = false;
	public int rightPanelFill = 0;
	public int rightPanelBorder = 0;
	public int rightPanelText = 0;
	public int rightPanelAlert = 0;
	public String[] playerNames = null;
	public String[] highScores = null;
	public String[] defaultNames = null;
	public String[] defaultScores = null;
	public int[][] spriteSets = null;

	public boolean wasPressed = false;
	public boolean clipAll = false;

	/**
	 * The base scene reports that nothing was started; subclasses return their own result.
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

	public final int getInstructionsId(boolean challenge) {
		return challenge ? challengeInstructionsId : instructionsId;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * The index is ignored, so every entry has the game's title.
	 */
	public int getTitleId(int index) {
		return titleId;
	}

	public final int getScore() {
		return score;
	}

	public final int getLevelNumber() {
		// level counts from 0 internally, so the shown number is one higher: level 0 reads as 1.
		return level + 1;
	}

	public final boolean isActive() {
		// In demo mode demoCanContinue decides, otherwise canContinue; both start as true.
		return demoMode ? demoCanContinue : canContinue;
	}

	// ===== I/O =====

	public void save(DataOutputStream dos) throws IOException {
	}

	public void load(DataInputStream dis) throws IOException {
	}

	// ===== UTILITIES =====

	public final void refreshFrame() {
		// A change of the soft keys asks for two redraws, then clears the request.
		if (softKeysChanged) {
			Display.redrawCount = 2;

			softKeysChanged = false;
		}

		// While the scene has a HUD, each refresh hands the changed panels to the engine and
		// clears the changed bits.
		if (hasHud) {
			GameEngine.bindScene(this);

			hudDirty = 0;
		}
	}
}
