/*
 * Runs a vertical minigame in which the player slides along the bottom of a world 1161 pixels tall
 * and swings at a falling chicken to knock it upward into rows of moving enemies. setupLevel
 * spawns the enemies, the chicken and the player, freezes every actor and shows an intro banner.
 * update then drives a state machine (0 waits for the banner and resets the chicken, 1 is play, 3
 * is a lost life, 4 is game over, 5 and 6 advance and finish levels in demo mode) and keeps
 * feathers, camera, soft keys and HUD values in step. paint draws the height scale, the markers
 * and the enemies itself and leaves the other actors to GameEngine.drawActors. All fields that
 * hold game state are static and shared by every instance, and markerY, which paint reads, is only
 * filled on the first update.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ChickenLickin
extends GameScene {
    /**
     * Read once when the class is initialised; the view is the screen area below the HUD.
     */
    private static int viewWidth = Display.width;
    private static int viewHeight = Display.height - GameEngine.HUD_HEIGHT;
    /**
     * Score needed to clear each level, indexed by this.level, and checked only in demo mode.
     */
    private static final int[] TARGET_SCORES = new int[]{1000, 2500, 5000};
    private static final int MARKER_X = ChickenLickin.viewWidth >> 1;
    /**
     * World y of the seven distance markers, set on the first update to 910, 770 and so on up to
     * 70, which is 140 pixels apart.
     */
    private static int[] markerY = null;
    /**
     * Actor indices returned by GameEngine.spawnActor; they stay -1 until setupLevel has run.
     */
    private static int chicken = -1;
    private static int player = -1;
    /**
     * Values used are 0, 1, 3, 4, 5 and 6, as handled by the switch in update.
     */
    private static int state = 0;
    // Hit box of the player for each swing frame; -1 means no hit box
    private static final int[][] PLAYER_HITBOXES = new int[][]{{-1, -1, -1, -1}, {7168, 12288, 19456, 13312}, {1024, 15360, 25600, 9216},
            {5120, 2048, 21504, 23552}, {0, 10240, 24576, 31744}, {6144, 16384, 28672, 25600},
            {16384, 18432, 25600, 23552}, {17408, 4096, 24576, 21504}};
    /**
     * Enemy box as x and y offsets from the enemy position, then width and height, all fixed
     * point, so 4096 is 4 pixels.
     */
    private static final int[] ENEMY_HITBOX = new int[]{4096, 3072, 16384, 20480};
    /**
     * A value of 1 asks for a feather burst at the chicken's position when play restarts, and 2
     * asks for one 28 pixels higher after a bat hit. It is cleared once the burst is spawned.
     */
    private static int featherBurst;
    /**
     * Becomes true the first time the chicken moves upward. Until then the camera stays at the
     * bottom and no height score is given.
     */
    private static boolean launched;
    /**
     * Twelve feather slots holding actor indices, with -1 marking a free slot; featherPhases holds
     * each feather's sway angle from 0 to 255.
     */
    private static int[] feathers = null;
    private static int[] featherPhases = null;
    /**
     * Centres the 24-pixel chicken: with a 176-pixel view this is (152 >> 1) << 10 = 76 pixels =
     * 77824.
     */
    private static final int CHICKEN_START_X = ChickenLickin.viewWidth - 24 >> 1 << 10;
    /**
     * Chicken starts its own height (28 px) above the first screen, the lowest of the 1161-pixel
     * world; values ending in << 10 are fixed point with 10 fractional bits.
     */
    private static final int CHICKEN_START_Y = 1161 - ChickenLickin.viewHeight - 28 << 10;
    /**
     * Rightmost fixed-point x at which the 24-pixel chicken still fits in the view; past it a
     * rightward chicken is bounced back.
     */
    private static final int CHICKEN_MAX_X = ChickenLickin.viewWidth - 24 << 10;
    /**
     * Pixel offsets from an enemy's position to the point its sprite is drawn at: half the frame
     * width plus the frame x offset, and the frame height plus the y offset minus one.
     */
    private static int enemyOffsetX;
    private static int enemyOffsetY;
    /**
     * The player is 41 pixels wide; the start centres it and PLAYER_MAX_X keeps it inside the
     * view.
     */
    private static final int PLAYER_START_X = ChickenLickin.viewWidth - 41 >> 1 << 10;
    private static final int PLAYER_MAX_X = ChickenLickin.viewWidth - 41 << 10;
    /**
     * A quarter of the view height, added to the chicken y when the camera follows it.
     */
    private static final int CAMERA_LEAD = ChickenLickin.viewHeight >> 2 << 10;
    /**
     * Highest camera target, half a view above the world bottom; the camera is sent here before
     * launch and whenever the chicken gets this low.
     */
    private static final int CAMERA_MAX_Y = 1161 - (ChickenLickin.viewHeight >> 1) << 10;
    private static String[] markerLabels = null;

    /**
     * The feather arrays are static and allocated only once, while the marker labels "x1" to "x7"
     * are rebuilt on each construction. Label i pairs with markerY[i], so "x1" sits on the lowest
     * marker.
     */
    public ChickenLickin() {
        if (feathers == null) {
            feathers = new int[12];
        }
        if (featherPhases == null) {
            featherPhases = new int[12];
        }
        if (ChickenLickin.markerLabels == null) {
            ChickenLickin.markerLabels = new String[7];
        }
        for (int i = 0; i < 7; ++i) {
            ChickenLickin.markerLabels[i] = new StringBuffer().append("x").append(i + 1).toString();
        }
        this.softKeyText = 0;
        this.softKeyCount = 0;
        this.scale = 8192;
        this.wasPressed = true;
        this.spriteSets = new int[][]{{59, -1}, {61, -1}, {63, -1}};
        this.hasHud = true;
        this.leftPanelSpec = -6399;
        this.leftPanelFill = 2132000;
        this.leftPanelBorder = 16772096;
        this.leftPanelText = -1;
        this.leftPanelAlert = 16711680;
        this.middlePanelSpec = -256;
        this.middlePanelFill = 2132000;
        this.middlePanelBorder = 16772096;
        this.middlePanelText = -1;
        this.middlePanelAlert = 16711680;
        this.rightPanelSpec = -254;
        this.rightPanelFill = 2132000;
        this.rightPanelBorder = 16772096;
        this.rightPanelText = -1;
        this.rightPanelAlert = 16711680;
        this.titleId = 72;
        this.challengeInstructionsId = 48;
        this.instructionsId = 48;
        this.demoCanContinue = true;
        this.canContinue = false;
        // Default high score table of ten names and ten scores; the live table starts equal to the
        // defaults.
        this.playerNames = new String[]{"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
        this.highScores = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
        this.defaultNames = new String[]{"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
        this.defaultScores = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
    }

    /**
     * Only a restart resets lives and score and builds the level; otherwise just the viewport and
     * world size are set, leaving the state restored by load in place.
     */
    public boolean start(boolean restart, boolean demoMode, int variant) {
        GameScene.demoMode = demoMode;
        GameEngine.setViewport(GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        GameEngine.worldWidth = GameEngine.screenWidth;
        GameEngine.worldHeight = 1161;
        GameEngine.wrapHorizontal = false;
        if (restart) {
            this.lives = 3;
            this.score = 0;
            // setupLevel fails when the chicken or the player cannot be spawned, and start then
            // reports false.
            if (!this.setupLevel()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the level from nothing and leaves it frozen in state 0 behind the intro banner.
     * Returns false if the chicken or the player gets no actor slot.
     */
    private boolean setupLevel() {
        GameEngine.clearActors();
        GameEngine.gravity = -512;
        state = 1;
        // Enemies spawn at a random x across the world width minus one enemy frame width, so they
        // start fully inside.
        int spawnRange = GameEngine.worldWidth - GameEngine.frameData[GameEngine.actorFrames[62][2]][4];
        short enemyHeight = GameEngine.frameData[GameEngine.actorFrames[62][2]][5];
        // The pre-decrement runs the loop with counter 6, 5, 4, 3 and 2, giving five 140-pixel
        // rows with tops at 41, 181, 321, 461 and 601 and holding 3, 2, 2, 1 and 1 enemies.
        int counter = 7;
        int row = 0;
        // Rows of enemies, fewer per row toward the bottom
        while (--counter > 1) {
            int rowTop = row++ * 140 + 41;
            int enemies = counter >> 1;
            // Spaces the enemies evenly down the row: for a 20-pixel enemy and 3 per row the gap
            // is (140 - 60) / 4 = 20.
            int gap = (140 - enemies * enemyHeight) / (enemies + 1);
            int y = rowTop + gap;
            for (int i = 0; i < enemies; ++i) {
                int enemy = GameEngine.spawnActor(62, Display.random(spawnRange), y, GameEngine.animIdle, 0, 0);
                // Neighbouring enemies start moving in opposite directions at one pixel per
                // update.
                GameEngine.velX[enemy] = i % 2 == 0 ? 1024 : -1024;
                y += gap + enemyHeight;
            }
        }
        short width = GameEngine.frameData[GameEngine.actorFrames[62][2]][4];
        short height = GameEngine.frameData[GameEngine.actorFrames[62][2]][5];
        short offsetX = GameEngine.frameData[GameEngine.actorFrames[62][2]][0];
        short offsetY = GameEngine.frameData[GameEngine.actorFrames[62][2]][1];
        enemyOffsetX = (width >> 1) + offsetX;
        enemyOffsetY = height + offsetY - 1;
        // spawnActor takes pixel coordinates, hence the constants shifted back down by 10.
        chicken = GameEngine.spawnActor(56, CHICKEN_START_X >> 10, CHICKEN_START_Y >> 10, GameEngine.animIdle, GameEngine.BALLISTIC, 0);
        if (chicken < 0) {
            return false;
        }
        // 1120 is 41 pixels above the world bottom, matching the 41 used for the player in paint.
        player = GameEngine.spawnActor(58, PLAYER_START_X >> 10, 1120, GameEngine.animIdle, 0, 0);
        if (player < 0) {
            return false;
        }
        GameEngine.velY[chicken] = 0;
        GameEngine.velX[chicken] = 0;
        for (int i = 0; i < 12; ++i) {
            feathers[i] = -1;
        }
        launched = false;
        // Starts the camera at its lowest target so the first screen shows the bottom of the
        // world.
        GameEngine.moveCamera(GameEngine.posX[chicken], CAMERA_MAX_Y, false);
        for (int obj = GameEngine.firstActor; obj > -1; obj = GameEngine.nextActor[obj]) {
            // FROZEN is set on every object here and cleared again in state 0 once the intro banner
            // has closed.
            GameEngine.flags[obj] |= GameEngine.FROZEN;
        }
        // State 0 holds play until the banner closes, and then update unfreezes the actors and
        // resets the chicken.
        state = 0;
        this.leftPanelValue = this.lives;
        this.hudDirty |= 1;
        this.middlePanelValue = 50;
        this.hudDirty |= 2;
        this.rightPanelValue = this.score;
        this.hudDirty |= 4;
        // The banner text is rebuilt from nothing; in demo mode the score target for the current
        // level goes in front of the common text.
        Display.messages[3].delete(0, Display.messages[3].length());
        if (GameScene.demoMode) {
            Display.messages[3].append(Strings.text[121]);
            Display.messages[3].append(TARGET_SCORES[this.level]);
            Display.messages[3].append(Strings.text[122]);
        }
        Display.messages[3].append(Strings.text[120]);
        GameEngine.showBanner(42, Graphics.TOP, Display.height, Graphics.TOP, -1, 1, true);
        GameEngine.flashPanel(-1, 2);
        return true;
    }

    /**
     * Draws the play area in layers: the background, the height scale, the markers and labels, the
     * enemies, the engine actors, and last an indicator for the player.
     */
    public void paint(Graphics g) {
        g.setColor(10921688);
        g.setClip(0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        g.fillRect(0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        // Steps up from y 1120 in 14-pixel lines to the first line inside the view, counting lines
        // so that the ones 140 pixels apart from 1120 keep a lineIndex that is a multiple of ten.
        int lineY = 1120;
        int lineIndex = 0;
        while (lineY > GameEngine.cameraY + GameEngine.screenHeight) {
            lineY -= 14;
            ++lineIndex;
        }
        int y = lineY;
        // Height scale, every tenth line drawn across the whole width
        while (y > lineY - GameEngine.screenHeight) {
            // The camera y is the world y at the top of the view, so this converts world y to
            // screen y.
            int screenY = y - GameEngine.cameraY + GameEngine.screenTop;
            if (lineIndex % 10 == 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, screenY - 1, viewWidth, 2);
            } else {
                g.setColor(0xDDDDDD);
                g.drawLine(0, screenY, 8, screenY);
                g.drawLine(viewWidth - 8, screenY, viewWidth, screenY);
            }
            y -= 14;
            ++lineIndex;
        }
        // The fast path draws with drawFrame, which takes no clip rectangle, so the view clip is
        // set on g before each layer.
        if (!this.clipAll && GameEngine.fastBlit) {
            g.setClip(0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        }
        for (int i = 0; i < 7; ++i) {
            int screenY = markerY[i] - GameEngine.cameraY + GameEngine.screenTop;
            if (!this.clipAll && GameEngine.fastBlit) {
                GameEngine.drawFrame(g, 59, 0, MARKER_X, screenY);
                continue;
            }
            GameEngine.drawFrameClipped(g, 59, 0, MARKER_X, screenY, 0, false, 0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        }
        for (int i = 0; i < 7; ++i) {
            Display.drawText(g, null, markerLabels[i], MARKER_X, markerY[i] - GameEngine.cameraY + GameEngine.screenTop, 3, 3, GameEngine.HUD_HEIGHT, GameEngine.HUD_HEIGHT + viewHeight);
        }
        if (!this.clipAll && GameEngine.fastBlit) {
            g.setClip(0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        }
        // Enemies are drawn here with sprite set 63 rather than by drawActors; the ones flagged
        // HIDDEN are skipped.
        for (int obj = GameEngine.firstActor; obj > -1; obj = GameEngine.nextActor[obj]) {
            if (GameEngine.type[obj] != 62 || (GameEngine.flags[obj] & GameEngine.HIDDEN) != 0) continue;
            // Frames 0 and 1 face right and frames 2 and 3 face left, and the random pick between
            // each pair animates the enemy every frame.
            int frame = (GameEngine.velX[obj] > 0 ? 0 : 2) + Display.random(2);
            int x = (GameEngine.posX[obj] >> 10) + enemyOffsetX - GameEngine.cameraX;
            int screenY = (GameEngine.posY[obj] >> 10) + enemyOffsetY - GameEngine.cameraY + GameEngine.screenTop;
            if (!this.clipAll && GameEngine.fastBlit) {
                GameEngine.drawFrame(g, 63, frame, x, screenY);
                continue;
            }
            GameEngine.drawFrameClipped(g, 63, frame, x, screenY, 0, false, 0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        }
        GameEngine.drawActors(g, 0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        if (!this.clipAll && GameEngine.fastBlit) {
            g.setClip(0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        }
        // Once the camera top is more than 41 pixels above its lowest position, the player at y
        // 1120 is below the view. Sprite 61 is then drawn on the bottom edge at the player's x to
        // show where it is.
        if (GameEngine.cameraY < 1161 - viewHeight - 41) {
            if (!this.clipAll && GameEngine.fastBlit) {
                GameEngine.drawFrame(g, 61, 0, (GameEngine.posX[player] >> 10) + 20, GameEngine.HUD_HEIGHT + viewHeight);
                return;
            }
            GameEngine.drawFrameClipped(g, 61, 0, (GameEngine.posX[player] >> 10) + 20, GameEngine.HUD_HEIGHT + viewHeight, 0, false, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP, GameEngine.NO_CLIP);
        }
    }

    /**
     * One game tick: it handles movement, then the state machine, then feathers, camera, demo
     * level progress, soft keys and HUD values, in that order.
     */
    public void update() {
        int bounced = 0;
        GameEngine.gravity = -512;
        if (markerY == null) {
            markerY = new int[7];
            int y = 910;
            for (int i = 0; i < 7; ++i) {
                markerY[i] = y;
                y -= 140;
            }
        }
        // While no banner is shown, left or right moves the player 8 pixels per update, clamped to
        // the view.
        if (!GameEngine.isBannerShown()) {
            if ((Display.keys & Display.KEY_LEFT) != 0) {
                GameEngine.posX[player] -= 8192;
            } else if ((Display.keys & Display.KEY_RIGHT) != 0) {
                GameEngine.posX[player] += 8192;
            }
            if (GameEngine.posX[player] < 0) {
                GameEngine.posX[player] = 0;
            } else if (GameEngine.posX[player] > PLAYER_MAX_X) {
                GameEngine.posX[player] = PLAYER_MAX_X;
            }
        }
        switch (state) {
            case 0: {
                // Waits for the banner to close, then unfreezes every actor and drops the chicken
                // again from its start with no velocity.
                if (GameEngine.isBannerShown()) break;
                for (int obj = GameEngine.firstActor; obj > -1; obj = GameEngine.nextActor[obj]) {
                    GameEngine.flags[obj] &= ~GameEngine.FROZEN;
                }
                GameEngine.posX[chicken] = CHICKEN_START_X;
                GameEngine.posY[chicken] = CHICKEN_START_Y;
                GameEngine.velY[chicken] = 0;
                GameEngine.velX[chicken] = 0;
                featherBurst = 1;
                launched = false;
                state = 1;
                break;
            }
            case 1: {
                // A swing starts only from idle and only after timer 2 (1000) has run out. The
                // fire keys are cleared so that holding them does not retrigger the swing.
                if (GameEngine.anim[player] == GameEngine.animIdle && (Display.keys & (Display.KEY_FIRE | Display.KEY_ACTION)) != 0 && GameEngine.getTimer(player, 2) <= 0) {
                    Display.clearKeys(Display.KEY_FIRE | Display.KEY_ACTION);
                    GameEngine.setAnim(player, GameEngine.swingAnim, 0, true);
                    GameEngine.setTimer(player, 2, 1000);
                }
                for (int obj = GameEngine.firstActor; obj > -1; obj = GameEngine.nextActor[obj]) {
                    // Enemy hit box offsets and sizes are fixed point with 10 fractional bits, as
                    // is the chicken box of 24576 x 28672 (24 x 28 pixels). Only enemies whose
                    // animation is animIdle can be hit, so a struck enemy stays inert until its animation
                    // is reset below.
                    if (GameEngine.type[obj] != 62 || GameEngine.anim[obj] != GameEngine.animIdle || !GameEngine.intersects(ENEMY_HITBOX[0] + GameEngine.posX[obj], ENEMY_HITBOX[1] + GameEngine.posY[obj], ENEMY_HITBOX[2], ENEMY_HITBOX[3], GameEngine.posX[chicken], GameEngine.posY[chicken], 24576, 28672)) continue;
                    // The struck enemy gets the hit animation and timer 1 of 10000; the respawn
                    // check below waits for that timer.
                    GameEngine.setAnim(obj, GameEngine.hitAnim, 0, true);
                    GameEngine.setTimer(obj, 1, 10000);
                    // Hitting an enemy stops the chicken's vertical motion, so it falls again from
                    // there.
                    GameEngine.velY[chicken] = 0;
                    int debrisCount = Display.randomRange(4, 8);
                    for (int i = 0; i < debrisCount; ++i) {
                        // Four to eight debris actors spawn at random points inside the enemy
                        // frame, alternate pieces spread to opposite sides, and all start upward
                        // at 6 pixels in fixed point.
                        int debris = GameEngine.spawnActor(60, (GameEngine.posX[obj] >> 10) + Display.random(GameEngine.frameData[GameEngine.actorFrames[62][2]][4]), (GameEngine.posY[obj] >> 10) + Display.random(GameEngine.frameData[GameEngine.actorFrames[62][2]][5]), GameEngine.debrisAnim + Display.random(3), GameEngine.BALLISTIC, 0);
                        GameEngine.velX[debris] = Display.random(i % 2 == 0 ? 5120 : -5120);
                        GameEngine.velY[debris] = -6144;
                    }
                    // Higher rows are worth more
                    this.score += 1000 * (8 - (GameEngine.posY[obj] >> 10) / 140 - 1);
                }
                if (GameEngine.anim[player] == GameEngine.swingAnim && GameEngine.velY[chicken] > 0) {
                    // Two animation frames share each row of PLAYER_HITBOXES; a row whose width is
                    // -1 cannot hit.
                    int boxRow = GameEngine.animFrame[player] >> 1;
                    // The bat only connects while the chicken is falling, so a chicken already
                    // moving up cannot be hit twice.
                    if (PLAYER_HITBOXES[boxRow][2] > -1 && GameEngine.intersects(GameEngine.posX[player] + PLAYER_HITBOXES[boxRow][0], GameEngine.posY[player] + PLAYER_HITBOXES[boxRow][1], PLAYER_HITBOXES[boxRow][2], PLAYER_HITBOXES[boxRow][3], GameEngine.posX[chicken], GameEngine.posY[chicken], 24576, 28672)) {
                        featherBurst = 2;
                        // The offset runs from 0, where the chicken's right edge meets the
                        // player's left edge, to 65 (24 + 41), where its left edge meets the
                        // player's right edge; percent scales this to 0 to 100.
                        int offset = (GameEngine.posX[chicken] - GameEngine.posX[player] >> 10) + 24;
                        int percent = offset * 100 / 65;
                        int spin = 0;
                        // Hitting near the edges of the player sends the chicken sideways
                        if (percent < 40) {
                            // Below 40 percent the spin is negative, at most -5 near the left
                            // edge; for example a percent of 20 gives -(5 * 20) / 40 = -2.
                            spin = -(5 * (40 - percent)) / 40;
                        } else if (percent > 60) {
                            // Mirrors the left case: a percent of 80 gives 5 * (40 - 20) / 40 = 2,
                            // rising to 5 at the right edge.
                            spin = 5 * (40 - (100 - percent)) / 40;
                        }
                        // Display.random(8) shifted by -4 adds a random term to the spin, so even
                        // a centred hit moves the chicken sideways.
                        int push = spin + (-4 + Display.random(8));
                        GameEngine.velX[chicken] += push << 10;
                        // The fall is reversed and sped up by 10 percent: a velY of 6144 becomes
                        // -6758.
                        GameEngine.velY[chicken] = -(110 * GameEngine.velY[chicken] / 100);
                        bounced = 1;
                        Display.sound.play((byte)9, 128, 1);
                    }
                }
                // Reverses and halves the sideways speed at either wall, for example -4096 becomes
                // 2048, but only while it still moves outward, so the chicken is not flipped again
                // on the next update.
                if (GameEngine.posX[chicken] < 0 && GameEngine.velX[chicken] < 0 || GameEngine.posX[chicken] > CHICKEN_MAX_X && GameEngine.velX[chicken] > 0) {
                    GameEngine.velX[chicken] = -(50 * GameEngine.velX[chicken] / 100);
                }
                // 1188864 is 1161 << 10, the world bottom: the chicken has been missed, and a life
                // is lost unless the infinite-lives cheat is on.
                if (GameEngine.posY[chicken] > 1188864) {
                    state = 3;
                    GameEngine.setTimer(player, 1, 1000);
                    if (!GameProgress.cheatsOn || !GameProgress.infiniteLivesCheat) {
                        --this.lives;
                    }
                    // The ending flag is set as soon as the last life goes, before the game-over
                    // banner appears.
                    GameEngine.ending = this.lives <= 0;
                } else {
                    // Stops the chicken at the world top, dropping its upward speed so gravity
                    // brings it back.
                    if (GameEngine.posY[chicken] < 0) {
                        GameEngine.posY[chicken] = 0;
                        GameEngine.velY[chicken] = 0;
                    }
                    if (launched) {
                        // Gives height points on every update after launch: at y 400 this is (1161
                        // - 400 - 41) / 140 = 5, so 50 points, and near the bottom it is 0.
                        int height = (1161 - (GameEngine.posY[chicken] >> 10) - 41) / 140;
                        this.score += height * 10;
                    }
                }
                // Up to ten feathers spawn, limited by the free slots among the twelve, in a 48 by
                // 56 pixel area around the chicken.
                if (featherBurst != 0) {
                    int offsetY = -28;
                    if (featherBurst == 1) {
                        offsetY = 0;
                    }
                    featherBurst = 0;
                    for (int i = 0; i < 10; ++i) {
                        int slot = ChickenLickin.findFreeFeather();
                        if (slot == -1) continue;
                        feathers[slot] = GameEngine.spawnActor(57, (GameEngine.posX[chicken] >> 10) + Display.random(48), (GameEngine.posY[chicken] >> 10) + offsetY + Display.random(56), GameEngine.featherAnim + Display.random(4), 65, 0);
                        GameEngine.setTimer(feathers[slot], 1, Display.randomRange(1000, 2000));
                        featherPhases[slot] = Display.random(256);
                    }
                }
                // Rightmost fixed-point x at which an enemy still fits inside the world.
                int maxX = GameEngine.worldWidth - GameEngine.frameData[GameEngine.actorFrames[62][2]][4] << 10;
                for (int obj = GameEngine.firstActor; obj > -1; obj = GameEngine.nextActor[obj]) {
                    if (GameEngine.type[obj] != 62) continue;
                    // A struck enemy that is HIDDEN and whose 10000 timer has run out comes back
                    // only on an update where the bat hit the chicken.
                    if (bounced != 0 && (GameEngine.flags[obj] & GameEngine.HIDDEN) != 0 && GameEngine.getTimer(obj, 1) <= 0) {
                        GameEngine.setAnim(obj, GameEngine.animIdle, 0, true);
                        GameEngine.flags[obj] &= ~GameEngine.HIDDEN;
                    }
                    // Enemies bounce off both world edges with their speed unchanged.
                    if (GameEngine.velX[obj] < 0 && GameEngine.posX[obj] < 0) {
                        GameEngine.posX[obj] = 0;
                        GameEngine.velX[obj] = -GameEngine.velX[obj];
                        continue;
                    }
                    if (GameEngine.velX[obj] <= 0 || GameEngine.posX[obj] <= maxX) continue;
                    GameEngine.posX[obj] = maxX;
                    GameEngine.velX[obj] = -GameEngine.velX[obj];
                }
                break;
            }
            case 3: {
                // After timer 1 (1000) the next banner shows: game over when no lives remain,
                // otherwise the intro text again with the player recentred and state 0 to restart
                // the drop.
                if (GameEngine.getTimer(player, 1) <= 0) {
                    Display.messages[3].delete(0, Display.messages[3].length());
                    boolean dismissable = true;
                    int messageMode;
                    if (this.lives <= 0) {
                        state = 4;
                        if (GameScene.demoMode) {
                            Display.messages[3].append(Strings.text[77]);
                        } else {
                            Display.messages[3].append(Strings.text[78]);
                            Display.messages[3].append(this.score);
                        }
                        // The game-over banner cannot be dismissed and uses mode 2 in demo mode
                        // and mode 3 otherwise; state 4 waits for it to close.
                        messageMode = GameScene.demoMode ? 2 : 3;
                        dismissable = false;
                    } else {
                        state = 0;
                        Display.messages[3].append(Strings.text[120]);
                        messageMode = 1;
                        GameEngine.posX[player] = PLAYER_START_X;
                    }
                    GameEngine.showBanner(42, Graphics.TOP, Display.height, Graphics.TOP, -1, messageMode, dismissable);
                }
                break;
            }
            case 4: {
                // Once the game-over banner closes, demo mode returns to the menu and any other
                // mode opens screen 124.
                if (GameEngine.isBannerShown()) break;
                if (GameScene.demoMode) {
                    Display.playing = false;
                    GameProgress.showMenu(-1, -1);
                    return;
                }
                GameProgress.showScreen(124, 123, true, false);
                return;
            }
            case 5: {
                // Only in demo mode, after the level banner closes, the level is rebuilt and lives
                // and score reset. setupLevel already copied the old values to the HUD, so the
                // checks at the end of the next update correct them.
                if (!GameScene.demoMode || GameEngine.isBannerShown()) break;
                this.setupLevel();
                this.lives = 3;
                this.score = 0;
                return;
            }
            case 6: {
                // Only in demo mode, after the final banner closes, the game ends.
                if (!GameScene.demoMode || GameEngine.isBannerShown()) break;
                GameEngine.endGame();
                return;
            }
            default:
                break;
        }
        // A single trail feather spawns from the chicken's centre (12, 14 in its 24 by 28 box)
        // every 250 to 500 on timer 3, whenever state is not 0.
        if (state != 0 && GameEngine.getTimer(player, 3) <= 0) {
            GameEngine.setTimer(player, 3, Display.randomRange(250, 500));
            int slot = ChickenLickin.findFreeFeather();
            if (slot != -1) {
                feathers[slot] = GameEngine.spawnActor(57, (GameEngine.posX[chicken] >> 10) + 12, (GameEngine.posY[chicken] >> 10) + 14, GameEngine.featherAnim + Display.random(4), 65, 0);
                GameEngine.setTimer(feathers[slot], 1, Display.randomRange(1000, 2000));
                featherPhases[slot] = Display.random(256);
            }
        }
        // Feathers drift down swaying sideways until their timer runs out
        for (int i = 0; i < 12; ++i) {
            if (feathers[i] == -1) continue;
            if (GameEngine.getTimer(feathers[i], 1) > 0) {
                // Each feather sways by the sine of its phase and sinks one pixel per update; the
                // phase steps by 12 and goes back to 0 on reaching 256.
                GameEngine.posX[feathers[i]] += GameEngine.sin(featherPhases[i]);
                featherPhases[i] += 12;
                if (featherPhases[i] >= 256) {
                    featherPhases[i] = 0;
                }
                GameEngine.posY[feathers[i]] += 1024;
                continue;
            }
            // A feather whose timer 1 (1000 to 2000) has run out is removed and its slot freed.
            GameEngine.removeActor(feathers[i]);
            feathers[i] = -1;
        }
        if (!launched && GameEngine.velY[chicken] < 0) {
            launched = true;
        }
        // The camera follows the chicken a quarter view below it but never lower than
        // CAMERA_MAX_Y; before launch it stays at CAMERA_MAX_Y.
        int targetY = launched && GameEngine.posY[chicken] + CAMERA_LEAD <= CAMERA_MAX_Y ? GameEngine.posY[chicken] + CAMERA_LEAD : CAMERA_MAX_Y;
        GameEngine.moveCamera(GameEngine.posX[chicken], targetY, false);
        // In demo mode, reaching TARGET_SCORES for the level, or using the skip cheat, advances
        // the level.
        if (GameScene.demoMode && state == 1) {
            int skip = 0;
            if (GameProgress.cheatsOn && GameProgress.skipLevelCheat && (Display.keys & Display.KEY_SKIP) != 0 && !GameEngine.isBannerShown()) {
                Display.clearKeys(Display.KEY_SKIP);
                skip = 1;
            }
            if (this.score >= TARGET_SCORES[this.level] || skip != 0) {
                Display.messages[3].delete(0, Display.messages[3].length());
                int messageMode = 0;
                boolean dismissable = true;
                // After the third level the achievement bit is recorded, actors stop, and state 6
                // shows an undismissable final banner; otherwise state 5 rebuilds the next level.
                if (++this.level >= 3) {
                    if ((GameProgress.completedGames & 1 << this.achievementBit) == 0) {
                        GameProgress.completedGames |= 1 << this.achievementBit;
                    }
                    GameEngine.stopActors();
                    Display.messages[3].append(Strings.text[74]);
                    state = 6;
                    messageMode = 6;
                    dismissable = false;
                } else {
                    Display.messages[3].append(Strings.text[75]);
                    state = 5;
                }
                GameEngine.showBanner(42, Graphics.TOP, Display.height, Graphics.TOP, -1, messageMode, dismissable);
            }
        }
        if (state == 1) {
            // State 1 shows soft key text 52 with one key and other states show none. The values
            // change only while no banner is shown and only when they differ, so softKeysChanged
            // is raised once per change.
            if (!GameEngine.isBannerShown() && (this.softKeyText != 52 || this.softKeyCount != 1)) {
                this.softKeyText = 52;
                this.softKeyCount = 1;
                this.softKeysChanged = true;
            }
        } else if (!GameEngine.isBannerShown() && (this.softKeyText != 0 || this.softKeyCount != 0)) {
            this.softKeyText = 0;
            this.softKeyCount = 0;
            this.softKeysChanged = true;
        }
        // HUD bit 1 is the lives panel and bit 4 the score panel; a bit is set only when its value
        // changed.
        if (this.leftPanelValue != this.lives) {
            this.leftPanelValue = this.lives;
            this.hudDirty |= 1;
        }
        if (this.rightPanelValue != this.score) {
            this.rightPanelValue = this.score;
            this.hudDirty |= 4;
        }
    }

    /**
     * Returns the first free slot in feathers, or -1 when all twelve are taken.
     */
    private static final int findFreeFeather() {
        int i = 0;
        while (i < 12) {
            if (feathers[i] == -1) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Lives, score and level are stored; the level is rebuilt from scratch on load.
     */
    public void save(DataOutputStream os) throws IOException {
        // Writes three ints in the order that load reads them back: lives, then score, then level.
        if (os == null) {
            return;
        }
        os.writeInt(this.lives);
        os.writeInt(this.score);
        os.writeInt(this.level);
    }

    /**
     * Sets the viewport and world size even when there is no stream. It then reads back what save
     * wrote and rebuilds the level, which puts play in state 0 behind the intro banner.
     */
    public void load(DataInputStream is) throws IOException {
        GameEngine.setViewport(GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        GameEngine.worldWidth = GameEngine.screenWidth;
        GameEngine.worldHeight = 1161;
        GameEngine.wrapHorizontal = false;
        if (is == null) {
            return;
        }
        this.lives = is.readInt();
        this.score = is.readInt();
        this.level = is.readInt();
        this.softKeysChanged = true;
        this.setupLevel();
    }
}
