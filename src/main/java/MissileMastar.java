/*
 * Runs a scrolling minigame in which the player actor slides in, then moves only up and down to
 * dodge enemies while a distance counter fills a rail; at the goal distance a boss appears, and
 * touching it clears the level while letting it pass costs a life. start and load prepare the view
 * and put the state back to the intro, update advances the state machine each frame, and paint
 * draws the bar, rail and lives row from the same static fields. Difficulty grows per level from a
 * table, the demo uses three fixed steps, and save and load keep level, lives and total score.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One minigame scene, stepped through states 0 to 5 by update(). Positions in GameEngine arrays are
 * fixed point with 10 fraction bits, so a pixel value is shifted left by 10 before it is stored.
 */
public final class MissileMastar extends GameScene {
	/**
	 * Actor indexes into the GameEngine arrays, -1 when not spawned; like every field below they
	 * are static and so shared by all instances.
	 */
	private static int player = -1;
	private static int explosion = -1;
	private static int railEnd = -1;
	private static int railMarker = -1;
	private static int boss = -1;
	private static int banner = -1;
	private static int intro = -1;

	/**
	 * Current phase, 0 to 5 as labelled in paint and update; a new instance keeps it unless start
	 * or load resets it.
	 */
	private static int state = 0;
	/**
	 * Frames run in the current level, reset by startLevel and compared with the goal in
	 * params[0].
	 */
	private static int distance;
	/**
	 * Grows by one per running frame across the whole game and is copied into score.
	 */
	private static int totalScore;
	/**
	 * Set when the player touches the boss; it stops scenery and enemy spawns and turns the result
	 * into a clear.
	 */
	private static boolean bossHit = false;
	/**
	 * Set once the result banner animation has ended; from then on the banner's timer paces the
	 * wait before moving on.
	 */
	private static boolean resultShown = false;
	private static int barHeight;
	private static int barTileWidth;

	// rows: base value, step per level, level interval, limit
	// columns: distance goal, enemy type range, min and max spawn delay
	private static final int[][] DIFFICULTY = {
		{ 200, 1, 3000, 5000 },
		{ 50, 1, -200, -200 },
		{ 1, 2, 1, 1 },
		{ 10000, 3, 1000, 3000 } };

	/**
	 * Difficulty of the current level, filled by startLevel in the column order of DIFFICULTY.
	 */
	private static int[] params = new int[4];

	/**
	 * Number of difficulty steps applied per demo level, so demo level 2 gets four steps of
	 * increase.
	 */
	private static final int[] DEMO_LEVELS = { 0, 2, 4 };

	private static final int RAIL_END_X = (Display.width - 16 - 3) - 4;

	private static final int RAIL_Y = Display.height - 9 - 4;

	private static final int RAIL_LINE_Y = RAIL_Y - 1;

	/**
	 * The span the rail marker travels from x 21; update repeats the same expression when placing
	 * the marker.
	 */
	private static final int RAIL_LENGTH = RAIL_END_X - 17 - 8;

	/**
	 * Lowest y allowed for the player and bouncers; the subtraction binds before the shift, so on
	 * a 208 pixel high screen RAIL_Y is 195 and MAX_Y is 171 << 10.
	 */
	private static final int MAX_Y = RAIL_Y - 24 << 10;

	/**
	 * Midway between the top limit 45056 (44 << 10) and MAX_Y: with MAX_Y 175104 this is 45056 +
	 * 65024 = 110080, which is 107.5 pixels.
	 */
	private static final int START_Y = 45056 + (MAX_Y - 45056 >> 1);

	private static int maxScenery = 6;

	/**
	 * Dividing width << 20 by 89 << 10 leaves (width << 10) / 89, a velocity that covers the
	 * screen width in 89 steps; the speeds below follow the same pattern with 59 and 37.
	 */
	private static final int SCENERY_SPEED_MIN = (Display.width << 10 << 10) / 91136;

	private static final int SCENERY_SPEED_MAX = (Display.width << 10 << 10) / 60416;

	private static final int BOSS_SPEED = (Display.width << 10 << 10) / 60416;

	/**
	 * Band height divided by 29, so holding a key crosses from the top limit to MAX_Y in about 29
	 * frames.
	 */
	private static final int PLAYER_STEP = (MAX_Y - 45056 << 10) / 29696;

	private static final int LIVES_Y_INTRO = Display.height >> 1;

	private static final int LIVES_Y_RESULT = Display.height - 2 - 2;

	// x, y, width and height of the hit box per enemy type; the last row is the player
	private static final int[][] HIT_BOXES = {
		{ -28672, -4096, 16384, 8192 },
		{ -17408, -6144, 16384, 12288 },
		{ -13312, -4096, 12288, 8192 },
		{ 20480, -24576, 20480, 49152 },
		{ -27648, -5120, 25600, 10240 } };

	/**
	 * Enemy limits and speeds sized from the screen; the y limits are in pixels because enemies
	 * are spawned with pixel coordinates.
	 */
	private static int aimedMaxY = MAX_Y >> 10;

	private static int diagonalMinX = Display.width - (Display.width / 3);

	private static int diagonalMaxX = Display.width;

	private static int bouncerMaxY = MAX_Y >> 10;

	private static int aimedSpeed = (Display.width << 10 << 10) / 37888;

	private static int diagonalSpeed = (Display.width << 10 << 10) / 60416;

	private static int diagonalSpeedY = (Display.height << 10 << 10) / 60416;

	private static int bouncerSpeed = (Display.width << 10 << 10) / 60416;

	private static int bouncerSpeedY = (Display.height << 10 << 10) / 91136;

	private static int screenWidth = Display.width;

	private static int screenHeight = Display.height;

	public MissileMastar() {
		this.softKeyText = 0;

		this.softKeyCount = 0;

		this.scale = 16384;

		// With hasHud false, refreshFrame in the base class only handles the soft key redraw and
		// never binds this scene.
		this.hasHud = false;

		this.titleId = 71;

		this.challengeInstructionsId = 47;

		this.instructionsId = 47;

		this.demoCanContinue = true;

		this.canContinue = true;

		// Ten names and ten scores, matching the default tables entry for entry.
		this.playerNames = new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };

		this.highScores = new String[] { "7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000" };

		this.defaultNames = new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };

		this.defaultScores = new String[] { "7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000" };

	}

	/**
	 * Records demo mode in the shared static flag. With isInit false the level, lives, score and
	 * state are left as they were, so values set by load stay in place; with true the game
	 * restarts at the intro with three lives and no score.
	 */
	public final boolean start(boolean isInit, boolean demo, int records) {
		GameScene.demoMode = demo;

		// Reset the view before anything else so that barTileWidth and barHeight are set even when no
		// new game is begun.
		resetScreen();

		// An intro left unfinished must not carry its actor into the next start.
		intro = -1;

		if (isInit) {
			totalScore = 0;

			distance = 0;

			this.lives = 3;

			this.level = 0;

			state = 0;

		}

		return true;
	}

	public final void paint(Graphics g) {
		g.setColor(11141120);

		g.setClip(0, 0, screenWidth, screenHeight);

		g.fillRect(0, 0, screenWidth, screenHeight);

		GameEngine.drawBackground(g, 0, barHeight, screenWidth, screenHeight - barHeight);

		switch (state) {
			case 1: /* player moves in */
			case 2: /* level running */
				// Vertical centre of the bar, used for every number and label on it.
				final int textY = barHeight >> 1;

				// top bar tiles
				for (int tileX = 0; tileX < Display.width; tileX += barTileWidth) {
					GameEngine.drawFrameClipped(g, 75, 0, tileX, 0, 0, true, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP);

				}

				// distance of the current level
				final int labelX = 4 + (drawNumber(g, distance, 4, textY, false) + 4);

				GameEngine.drawFrameClipped(g, 65, 1, labelX, textY, 0, false, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP);

				final int rightX = Display.width - 4;

				GameEngine.drawFrameClipped(g, 65, 1, rightX, textY, Graphics.RIGHT, false, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP);

				// total score, right-aligned
				final int numberX = rightX - (GameEngine.frameData[GameEngine.actorFrames[65][2] + 1][4] + 4);

				GameEngine.drawFrameClipped(g, 65, 0, numberX - (drawNumber(g, totalScore, numberX, textY, true) + 4), textY, Graphics.RIGHT, false, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP);

				// draw rail
				g.setColor(16777215);

				g.setClip(21, RAIL_LINE_Y, RAIL_LENGTH, 2);

				g.fillRect(21, RAIL_LINE_Y, RAIL_LENGTH, 2);

				break;
			case 0: /* intro */
			case 3: /* level failed */
			case 4: /* level cleared */
				final int iconWidth = GameEngine.frameData[GameEngine.actorFrames[79][2]][4];

				final int iconStep = iconWidth + 4;

				// First icon position for a row spaced iconStep apart: on a 176 pixel wide screen
				// with 12 pixel icons (step 16) and 3 lives it is (176 - 32) >> 1 = 72, giving
				// icons at 72, 88 and 104.
				final int firstX = (Display.width - iconStep * (lives - 1) >> 1);

				final int iconY = state == 0 ? LIVES_Y_INTRO : LIVES_Y_RESULT;

				int iconX = firstX;

				for (int i = 0; i < lives; ++i) {
					GameEngine.drawFrameClipped(g, 79, 0, iconX, iconY, 0, false, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP);

					iconX += iconStep;

				}

				// The marker is left out with no lives and, in the demo, on the cleared result of
				// level 2, after which the demo ends.
				if (lives > 0 && (!demoMode || state != 4 || level < 2)) {
					// The marker sits one marker width left of the first icon and is then pushed
					// further left by up to 16 pixels.
					int markerX = firstX - GameEngine.frameData[GameEngine.actorFrames[80][2]][4];

					if (state == 0) {
						if (intro > -1) {
							// The push shrinks as the 2000 timer runs down: 16 pixels at 2000, 8
							// at 1000, 0 at 0, so the marker slides right into place.
							markerX -= 16 * GameEngine.getTimer(intro, 1) / 2000;

						} else {
							// Before the intro timer exists the full start offset of 16 is used.
							markerX -= 32 >> 1;

						}

					} else {
						if (resultShown) {
							// Same slide, timed by the result banner once its animation has ended.
							markerX -= 16 * GameEngine.getTimer(banner, 1) / 2000;

						} else {
							markerX -= 32 >> 1;

						}

					}

					GameEngine.drawFrameClipped(g, 80, 0, markerX, iconY, 0, false, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP);

				}

				break;
			default:
				break;
		}
	}

	/**
	 * Counts digits first, with the do loop giving 0 one digit, then draws them from the rightmost
	 * position leftwards 7 pixels apart and returns the total width. For 305 at x 4 the digits go
	 * to 18, 11 and 4 and 21 is returned; with isRight all move 7 * digits left, so the rightmost
	 * digit starts at x - 7.
	 */
	private static int drawNumber(Graphics g, int number, int x, int y, boolean isRight) {
		int digits = 0;

		int rest = number;

		do {
			++digits;

		} while ((rest /= 10) != 0);

		rest = number;

		int px = x + (7 * (digits - 1));

		if (isRight) {
			px -= 7 * digits;

		}

		do {
			GameEngine.drawFrameClipped(g, 64, rest % 10, px, y, 0, false, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP);

			px -= 7;

		} while ((rest /= 10) != 0);

		return 7 * digits;
	}

	/**
	 * Puts the engine view back to one unscrolled screen and centres the camera on it; the bar
	 * sizes come from the first frame of actor 75, column 4 as width and column 5 as height.
	 */
	private static void resetScreen() {
		GameEngine.setViewport(0, screenWidth, screenHeight);

		GameEngine.scrollSpeed = 0;

		GameEngine.wrapHorizontal = false;

		GameEngine.bannerShown = false;

		GameEngine.worldWidth = GameEngine.screenWidth;

		GameEngine.worldHeight = GameEngine.screenHeight;

		GameEngine.scrollOffset = 0;

		barTileWidth = GameEngine.frameData[GameEngine.actorFrames[75][2]][4];

		barHeight = GameEngine.frameData[GameEngine.actorFrames[75][2]][5];

		GameEngine.moveCamera(screenWidth >> 1 << 10, screenHeight >> 1 << 10, false);

	}

	/**
	 * Rebuilds every actor for a level and computes its difficulty. The player starts at x 0 and
	 * slides in during state 1; the boss is spawned hidden and frozen at the right edge with its
	 * leftward velocity already set, so clearing those flags in update sends it across.
	 */
	private void startLevel() {
		GameEngine.clearActors();

		player = GameEngine.spawnActor(68, 0, 0, GameEngine.playerAnim, 0, 0);

		GameEngine.posX[player] = 0;

		GameEngine.posY[player] = START_Y;

		railEnd = GameEngine.spawnActor(77, RAIL_END_X, RAIL_Y, GameEngine.animIdle, GameEngine.REMOVE_AT_END, 0);

		GameEngine.spawnActor(73, 17, RAIL_Y, GameEngine.animIdle, GameEngine.REMOVE_AT_END, 0);

		railMarker = GameEngine.spawnActor(76, 21, RAIL_Y, GameEngine.markerAnim, GameEngine.REMOVE_AT_END, 0);

		GameEngine.setAnim(railMarker, GameEngine.markerAnim, 0, true);

		boss = GameEngine.spawnActor(72, 0, 0, GameEngine.animIdle, GameEngine.REMOVE_AT_END | GameEngine.HIDDEN | GameEngine.FROZEN, 0);

		GameEngine.velX[boss] = -BOSS_SPEED;

		GameEngine.posX[boss] = GameEngine.screenWidth << 10;

		GameEngine.posY[boss] = GameEngine.screenTop + (GameEngine.screenHeight >> 1) << 10;

		intro = -1;

		banner = -1;

		explosion = -1;

		for (int k = 0; k < maxScenery; ++k) {
			int scenery = GameEngine.spawnActor(74, 0, 0, GameEngine.sceneryAnim + Display.random(3), 0, 0);

			// Initial scenery is spread over two screen widths, so part of it is in view and the
			// rest arrives later.
			GameEngine.posX[scenery] = Display.random(Display.width << 1) << 10;

			GameEngine.posY[scenery] = Display.randomRange(45056, MAX_Y);

			GameEngine.velX[scenery] = -Display.randomRange(SCENERY_SPEED_MIN, SCENERY_SPEED_MAX);

		}

		// difficulty values for the current level
		for (int n = 0; n < 4; ++n) {
			params[n] = DIFFICULTY[0][n];

		}

		// apply the steps of every level reached so far
		int levels = demoMode ? DEMO_LEVELS[super.level] : super.level;

		if (super.level > 0) {
			for (int lvl = 1; lvl <= levels; ++lvl) {
				for (int n = 0; n < 4; ++n) {
					// A zero or negative interval is skipped before the modulo, so it never
					// divides by zero.
					if (DIFFICULTY[1][n] == 0 || DIFFICULTY[2][n] <= 0 || lvl % DIFFICULTY[2][n] != 0) {
						continue;

					}

					params[n] += DIFFICULTY[1][n];

					// Rising columns are capped from above and falling ones from below, so the
					// delays never drop under 1000 and 3000.
					if (DIFFICULTY[1][n] > 0) {
						params[n] = Math.min(params[n], DIFFICULTY[3][n]);

					} else if (DIFFICULTY[1][n] < 0) {
						params[n] = Math.max(params[n], DIFFICULTY[3][n]);

					}

				}

			}

		}

		distance = 0;

		bossHit = false;

		resultShown = false;

		// Timer 1 paces scenery and starts at 0 so a spawn can happen at once; timer 2 holds back
		// the first enemy, which also waits for state 2.
		GameEngine.setTimer(player, 1, 0);

		GameEngine.setTimer(player, 2, 1000);

		state = 1;

		// Banner text is the level label followed by the 1-based level number.
		Display.messages[3].delete(0, Display.messages[3].length());

		Display.messages[3].append(Strings.text[73]);

		Display.messages[3].append(super.level + 1);

		GameEngine.showBanner(barHeight + (barHeight >> 1), Graphics.TOP, barHeight + (barHeight >> 1), Graphics.TOP, -1, 1, true);

	}

	public final void update() {
		// The skip cheat acts only in a running level with no banner up, and clearing the key
		// makes one press skip one level.
		if (GameProgress.cheatsOn && GameProgress.skipLevelCheat) {
			if ((Display.keys & Display.KEY_SKIP) != 0) {
				if (state == 2 && !GameEngine.isBannerShown()) {
					state = 4;

					Display.clearKeys(Display.KEY_SKIP);

				}

			}

		}

		if (state == 1 || state == 2) {
			// Enemies spawn only in state 2 while the boss is still hidden, so none appear during
			// the slide-in or after the boss is out.
			final boolean bossHidden = state == 2 && (GameEngine.flags[boss] & GameEngine.HIDDEN) != 0;

			int sceneryAlive = 0;

			boolean spawnScenery = false;

			// After a boss hit no more scenery spawns; otherwise there is one spawn chance per
			// 1000 of timer 1.
			if (!bossHit && GameEngine.getTimer(player, 1) <= 0) {
				spawnScenery = true;

				GameEngine.setTimer(player, 1, 1000);

			}

			if (bossHidden && !bossHit && GameEngine.getTimer(player, 2) <= 0) {
				GameEngine.setTimer(player, 2, Display.randomRange(params[2], params[3]));

				// 0 gives the aimed enemy, 1 the diagonal one and any other value the bouncer;
				// params[1] rises from 1 to at most 3 with the level.
				final int enemyKind = Display.random(params[1]);

				int type = 0;

				int anim = 0;

				int spread = 0;

				int spawnX = 0;

				int spawnY = 0;

				int speedX = 0;

				int speedY = 0;

				switch (enemyKind) {
					case 0: /* spawns near the player's height */
						type = 69;

						anim = GameEngine.aimedAnim;

						// Spawns within four player heights above or below the player, clamped to
						// the 44 to aimedMaxY pixel band.
						spread = GameEngine.frameData[GameEngine.actorFrames[68][2]][5] << 2;

						// One frame width past the right edge, so it enters from off screen.
						spawnX = Display.width + GameEngine.frameData[GameEngine.actorFrames[69][2]][4];

						spawnY = (GameEngine.posY[player] >> 10) + Display.randomRange(-spread, spread);

						spawnY = Math.min(aimedMaxY, Math.max(spawnY, 44));

						speedX = -aimedSpeed;

						speedY = 0;

						break;
					case 1: /* enters from the top or the bottom */
						type = 70;

						anim = GameEngine.diagonalAnim;

						spawnX = Display.randomRange(diagonalMinX, diagonalMaxX);

						speedX = -diagonalSpeed;

						if (Display.random(2) % 2 == 0) {
							// Top spawns start one frame height above the bottom of the bar,
							// bottom spawns one height below the screen, each moving vertically
							// towards the play area.
							spawnY = barHeight - GameEngine.frameData[GameEngine.actorFrames[70][2]][5];

							speedY = diagonalSpeedY;

						} else {
							spawnY = Display.height + GameEngine.frameData[GameEngine.actorFrames[70][2]][5];

							speedY = -diagonalSpeedY;

						}

						break;
					default: /* bounces up and down */
						type = 71;

						anim = GameEngine.bouncerAnim;

						spawnX = Display.width + GameEngine.frameData[GameEngine.actorFrames[71][2]][4];

						spawnY = Display.randomRange(44, bouncerMaxY);

						speedX = -bouncerSpeed;

						speedY = Display.random(2) % 2 == 0 ? -bouncerSpeedY : bouncerSpeedY;

						break;
				}

				final int enemy = GameEngine.spawnActor(type, spawnX, spawnY, anim, 0, 0);

				GameEngine.velX[enemy] = speedX;

				GameEngine.velY[enemy] = speedY;

			}

			int obj = GameEngine.firstActor;

			while (obj > -1) {
				switch (GameEngine.type[obj]) {
					case 69:
					case 70:
					case 71:
						// Objects that have passed the left edge get flag REMOVE, and so do scenery
						// objects. Scenery is counted before that check, so a scenery object
						// leaving in this frame still counts against the cap.
						if (GameEngine.posX[obj] < 0) {
							GameEngine.flags[obj] |= GameEngine.REMOVE;

						} else {
							// The velocity sign is tested too, so a bouncer still outside the band
							// right after reversing is not flipped back on the next frame.
							if (GameEngine.type[obj] == 71 && (GameEngine.posY[obj] < 45056 && GameEngine.velY[obj] < 0
									|| GameEngine.posY[obj] > MAX_Y && GameEngine.velY[obj] > 0)) {
								GameEngine.velY[obj] = -GameEngine.velY[obj];

							}

						}

						break;
					case 74: /* scenery */
						++sceneryAlive;

						if (GameEngine.posX[obj] < 0) {
							GameEngine.flags[obj] |= GameEngine.REMOVE;

						} else {
							// While the boss is hidden each scenery object speeds up leftwards by
							// a sixteenth of the minimum scenery speed per frame; this stops once
							// the boss appears.
							if ((GameEngine.flags[boss] & GameEngine.HIDDEN) != 0) {
								GameEngine.velX[obj] -= SCENERY_SPEED_MIN >> 4;

							}

						}

						break;
					default:
						break;
				}

				obj = GameEngine.nextActor[obj];

			}

			// At most one new scenery object per timer period, and only while fewer than
			// maxScenery are alive.
			if (spawnScenery && sceneryAlive < maxScenery) {
				final int scenery = GameEngine.spawnActor(74, 0, 0, GameEngine.sceneryAnim + Display.random(3), 0, 0);

				GameEngine.posX[scenery] = Display.width + GameEngine.frameData[GameEngine.actorFrames[74][2]][4] << 10;

				GameEngine.posY[scenery] = Display.randomRange(45056, MAX_Y);

				GameEngine.velX[scenery] = -Display.randomRange(SCENERY_SPEED_MIN, SCENERY_SPEED_MAX);

			}

		}

		switch (state) {
			case 0: /* intro */
				// The intro actor is hidden and only holds the 2000 timer that paint uses for the
				// marker slide; startLevel runs once it reaches 0.
				if (intro < 0) {
					intro = GameEngine.spawnActor(80, 0, 0, GameEngine.animIdle, GameEngine.HIDDEN, 0);

					GameEngine.setTimer(intro, 1, 2000);

					break;
				} else {
					if (GameEngine.getTimer(intro, 1) <= 0) {
						startLevel();

					}

				}

				break;
			case 1: /* player moves in */
				// 2224 per frame reaches 64512 (63 << 10) on the 30th frame, which is clamped;
				// state 2 then waits for the level banner to close.
				GameEngine.posX[player] += 2224;

				if (GameEngine.posX[player] >= 64512) {
					GameEngine.posX[player] = 64512;

					if (!GameEngine.isBannerShown()) {
						state = 2;

					}

				}

				break;
			case 2: /* level running */
				if ((GameEngine.flags[player] & GameEngine.HIDDEN) != 0) {
					// After a hit, play waits until the explosion frame entry equals END, then
					// picks the result. A boss collision counts as cleared.
					if (GameEngine.animData[GameEngine.anim[explosion]][GameEngine.animFrame[explosion] + 2] == GameEngine.END) {
						state = bossHit ? 4 : 3;

						return;
					}

					break;
				}

				// Distance and score both count running frames, so the goal in params[0] is a
				// number of frames.
				distance++;

				totalScore++;

				super.score = totalScore;

				boolean upPressed = (Display.keys & Display.KEY_UP) != 0;

				boolean downPressed = (Display.keys & Display.KEY_DOWN) != 0;

				// With both keys held the moves cancel and the player stays put.
				if (upPressed && !downPressed) {
					GameEngine.posY[player] -= PLAYER_STEP;

					if (GameEngine.posY[player] < 45056) {
						GameEngine.posY[player] = 45056;

					}

				} else if (downPressed && !upPressed) {
					GameEngine.posY[player] += PLAYER_STEP;

					if (GameEngine.posY[player] > MAX_Y) {
						GameEngine.posY[player] = MAX_Y;

					}

				}

				// Player hit box from the last HIT_BOXES row, offset by the player's fixed point
				// position.
				final int hitX = HIT_BOXES[4][0] + GameEngine.posX[player];

				final int hitY = HIT_BOXES[4][1] + GameEngine.posY[player];

				final int hitW = HIT_BOXES[4][2];

				final int hitH = HIT_BOXES[4][3];

				int obj = GameEngine.firstActor;

				int hit = -1;

				// Only enemies and the boss are tested, and the first overlap ends the search, so
				// at most one hit is taken per frame.
				while (obj > -1) {
					int box = -1;

					switch (GameEngine.type[obj]) {
						case 69:
							box = 0;

							break;
						case 70:
							box = 1;

							break;
						case 71:
							box = 2;

							break;
						case 72: /* boss */
							box = 3;

							break;
						default:
							break;
					}

					if (box > -1) {
						if (GameEngine.intersects(hitX, hitY, hitW, hitH, HIT_BOXES[box][0] + GameEngine.posX[obj], HIT_BOXES[box][1] + GameEngine.posY[obj], HIT_BOXES[box][2],
								HIT_BOXES[box][3])) {
							hit = obj;

							break;
						}

					}

					obj = GameEngine.nextActor[obj];

				}

				if (hit > -1) {
					GameEngine.flags[player] |= GameEngine.HIDDEN;

					// The explosion goes to pixel x 63 less half the player's frame width, where
					// the player is parked, at the player's pixel y.
					explosion = GameEngine.spawnActor(67, 63 - (GameEngine.frameData[GameEngine.actorFrames[68][2]][4] >> 1), GameEngine.posY[player] >> 10,
							GameEngine.explosionAnim, GameEngine.REMOVE_AT_END, 0);

					// A boss hit stops the boss and every scenery object while the explosion
					// plays; bossHit then makes the result a clear.
					if (hit == boss) {
						bossHit = true;

						GameEngine.velX[boss] = 0;

						int other = GameEngine.firstActor;

						while (other > -1) {
							if (GameEngine.type[other] == 74) {
								GameEngine.velX[other] = 0;

							}

							other = GameEngine.nextActor[other];

						}

					} else {
						// A life is kept only when cheats and infinite lives are both on; ending
						// is set once no lives remain.
						if (!GameProgress.cheatsOn || !GameProgress.infiniteLivesCheat) {
							--super.lives;

						}

						GameEngine.ending = super.lives <= 0;

						GameEngine.flags[hit] |= GameEngine.HIDDEN | GameEngine.FROZEN;

					}

				}

				// At the goal the boss is released once: clearing its flags lets its preset
				// velocity move it, and the rail marker jumps to the rail end with its finished
				// animation.
				if (distance >= params[0]) {
					if ((GameEngine.flags[boss] & (GameEngine.HIDDEN | GameEngine.FROZEN)) != 0) {
						GameEngine.flags[boss] &= ~(GameEngine.HIDDEN | GameEngine.FROZEN);

						GameEngine.posX[railMarker] = GameEngine.posX[railEnd] + 6144;

						GameEngine.posY[railMarker] = GameEngine.posY[railEnd] + 4096;

						GameEngine.setAnim(railMarker, GameEngine.markerDoneAnim, 0, true);

						break;
					} else {
						// A boss whose x plus frame width has passed below 0 without being hit
						// costs a life and fails the level.
						if (GameEngine.posX[boss] + (GameEngine.frameData[GameEngine.actorFrames[72][2]][4] << 10) < 0) {
							if (!GameProgress.cheatsOn || !GameProgress.infiniteLivesCheat) {
								--super.lives;

							}

							GameEngine.ending = super.lives <= 0;

							state = 3;

							break;
						}

					}

				} else {
					// Scales the rail length by distance over goal: a 140 pixel rail at distance
					// 100 of 200 puts the marker 70 pixels in, at x 91.
					int progress = (RAIL_END_X - 17 - 8) * distance / params[0];

					GameEngine.posX[railMarker] = progress + 21 << 10;

				}

				break;
			case 3: /* level failed */
			case 4: /* level cleared */
				// Results run in two phases: first the banner animation plays, then its 2000 timer
				// counts down before the game moves on.
				if (resultShown) {
					if (GameEngine.getTimer(banner, 1) <= 0) {
						// With no lives left it waits for the game over banner to close, then
						// leaves to the menu in the demo or to the score screen otherwise.
						if (super.lives <= 0) {
							if (!GameEngine.isBannerShown()) {
								if (demoMode) {
									Display.playing = false;

									GameProgress.showMenu(-1, -1);

									break;
								} else {
									GameProgress.showScreen(124, 123, true, false);

								}

							}

							break;
						}

						// Only a clear advances the level; after a failure with lives left the
						// same level restarts.
						if (state == 4) {
							++super.level;

						}

						// The demo ends after three cleared levels: the achievement bit is set,
						// actors stop and a final banner leads to state 5.
						if (demoMode && super.level >= 3) {
							if ((GameProgress.completedGames & 1 << achievementBit) == 0) {
								GameProgress.completedGames |= 1 << achievementBit;

							}

							GameEngine.stopActors();

							Display.messages[3].delete(0, Display.messages[3].length());

							Display.messages[3].append(Strings.text[74]);

							GameEngine.showBanner(barHeight + (barHeight >> 1), Graphics.TOP, barHeight + (barHeight >> 1), Graphics.TOP, -1, 6, false);

							state = 5;

							break;
						}

						startLevel();

					}
				} else {
					if (banner < 0) {
						// Every object is cleared before the banner is spawned, so only the banner
						// and reward show.
						GameEngine.clearActors();

						int entry = GameEngine.firstActor;

						while (entry > -1) {
							GameEngine.flags[entry] |= GameEngine.HIDDEN | GameEngine.FROZEN;

							entry = GameEngine.nextActor[entry];

						}

						// Plays the failed or cleared animation at mid-screen, with a matching
						// sound.
						banner = GameEngine.spawnActor(66, GameEngine.screenWidth >> 1, GameEngine.screenTop + (GameEngine.screenHeight >> 1), state == 3 ? GameEngine.failedAnim : GameEngine.clearedAnim, state == 0 ? GameEngine.HIDDEN : 0, 0);

						Display.sound.play(state == 3 ? (byte)10 : (byte)11, 128, 1);

					} else {
						// When the banner animation reaches its END entry the 2000 pause starts,
						// and a clear adds a reward actor at the banner.
						if (GameEngine.animData[GameEngine.anim[banner]][GameEngine.animFrame[banner] + 2] == GameEngine.END) {
							GameEngine.setTimer(banner, 1, 2000);

							if (state == 4) {
								final int reward = GameEngine.spawnActor(78, 0, 0, GameEngine.bonusAnim, GameEngine.REMOVE_AT_END, 0);

								GameEngine.posX[reward] = GameEngine.posX[banner];

								GameEngine.posY[reward] = GameEngine.posY[banner];

							} else {
								if (super.lives <= 0) {
									// With no lives left the timer is zeroed so the next frame
									// goes straight to the game over branch, which waits on this
									// message banner instead.
									GameEngine.setTimer(banner, 1, 0);

									Display.messages[3].delete(0, Display.messages[3].length());

									if (demoMode) {
										Display.messages[3].append(Strings.text[77]);

									} else {
										Display.messages[3].append(Strings.text[78]);

										Display.messages[3].append(totalScore);

										Display.messages[3].append(Strings.text[119]);

									}

									GameEngine.showBanner(screenHeight, Graphics.BOTTOM, screenHeight, Graphics.BOTTOM, -1, demoMode ? 2 : 3, false);

								}

							}

							resultShown = true;

						}

					}

				}

				break;
			case 5: /* all demo levels cleared */
				// The game ends only after the completion banner closes.
				if (!GameEngine.isBannerShown()) {
					GameEngine.endGame();

				}

				break;
			default:
				break;
		}
	}

	/**
	 * Writes level, lives and total score in the order load reads them; distance and actors are
	 * not kept, so a loaded game resumes at the intro of the saved level.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		if (dos != null) {
			dos.writeInt(super.level);

			dos.writeInt(super.lives);

			dos.writeInt(totalScore);

		}

	}

	public final void load(DataInputStream dis) throws IOException {
		// The view is reset even without a stream, so the bar sizes paint relies on are always
		// set.
		resetScreen();

		if (dis != null) {
			super.level = dis.readInt();

			super.lives = dis.readInt();

			totalScore = dis.readInt();

			// Forces a soft key redraw through refreshFrame and sends play back to the intro.
			this.softKeysChanged = true;

			state = 0;

		}

	}

}
