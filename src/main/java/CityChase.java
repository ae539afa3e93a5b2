/*
 * Runs a scrolling chase scene in which a player vehicle, made of three sprites moved together,
 * parks at a fixed x while a schedule of events plays out: waves of flying targets to shoot, and
 * two kinds of craft whose shots must be caught or dodged. start or load builds the scene with
 * resetScene and then loadLevel, which copies route steps into schedule and calls advanceRoute to
 * pick the first event. After that, update drives the state machine once per frame by reading and
 * writing GameEngine's per-actor arrays, where positions and speeds are fixed-point with 1024
 * units per pixel. Every field is static, so every instance shares the same scene state, and
 * health, score and the event counter reach the inherited HUD panel fields through the hudDirty
 * bits 1, 2 and 4. save and load write and read the same six values in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CityChase extends GameScene {

    /**
     * Scene phase: 0 moves the player to targetX before an event, 1 drives it off to the right
     * after the last step, 2 runs an event, 3 pauses after an event is cleared, 4 plays the
     * player's destruction, and 5 waits for the final banner before ending the game.
     */
    private static int state;

    /**
     * Fixed-point scroll speed of one thirty-second of the display width per update; a 240 px
     * display gives 240 * 1024 / 32 = 7680, which is 7.5 px.
     */
    private static final int slowStep = (Display.width << 10) / 32;
    /**
     * Fixed-point step subtracted from scrollOffset every update; a 240 px display gives 240 *
     * 1024 / 12 = 20480, which is 20 px.
     */
    private static final int fastStep = (Display.width << 10) / 12;
    /**
     * Pixel row where shots explode, wrecks settle and ground enemies spawn; resetScene derives
     * it.
     */
    private static int groundY;

    // sprite type and lowest difficulty at which it may be spawned
    private static final int[][] enemyTypes = {
        { 49, 0 }, { 46, 0 }, { 48, 1 }, { 47, 1 }, { 44, 2 }, { 45, 3 } };

    // event kind and difficulty of each step, one route per level
    private static final int[][][] routes = {
        { { 2, 0 }, { 1, 0 }, { 0, 0 } },
        { { 1, 1 }, { 2, 1 }, { 0, 1 } },
        { { 2, 2 }, { 1, 2 }, { 0, 2 } },
        { { 1, 3 }, { 2, 3 }, { 0, 3 } } };

    /**
     * Rows of {event kind, difficulty} copied from routes by loadLevel; advanceRoute walks through
     * it.
     */
    private static int schedule[][] = null;
    /**
     * Index of the current schedule row. advanceRoute increments it before reading, so a value of
     * -1 makes row 0 the first event.
     */
    private static int scheduleIndex;
    /**
     * Stays -1 until the first event is chosen, so advanceRoute's release switch does nothing on
     * its first call.
     */
    private static int eventKind = -1;
    private static int difficulty;
    /**
     * Cleared by advanceRoute and set by the first state-2 update, so the setup block runs once
     * per event.
     */
    private static boolean eventSetUp = false;
    /**
     * Set by the skip cheat to block player damage and shot catching until the next event's setup
     * clears it.
     */
    private static boolean eventSkipped = false;

    /**
     * Sprite indices of the player's three parts, with -1 for none; update copies the player's
     * position onto the launcher and wheels.
     */
    private static int launcherIndex = -1;
    private static int wheelsIndex = -1;
    private static int playerIndex = -1;

    /**
     * Sprite indices of the craft in event kinds 2 and 1; advanceRoute removes the finished one
     * and resets the index to -1.
     */
    private static int heliIndex = -1;
    private static int tankIndex = -1;

    /**
     * Fixed-size slot arrays created once by the constructor, with -1 marking an empty slot; three
     * for player missiles and two for flying targets.
     */
    private static int[] missileIds = null;
    private static int[] droneIds = null;
    private static int[] droneHealth = null;
    private static int[] droneBlink = null;
    private static int[] targetXs = null;
    private static int[] targetYs = null;
    /**
     * Sum of the live targets' health and its starting value, shown on the right panel during
     * event kind 0.
     */
    private static int groupHealth;
    private static int groupMaxHealth;

    /**
     * Player health from 0 to 100; reaching exactly 0 during an event starts the destruction
     * sequence.
     */
    private static int health;
    /**
     * Blink countdown; while it is above zero, canBeHurt is false on the next update.
     */
    private static int flashTimer;

    /**
     * spawnX is in pixels, while the min and max bounds are fixed-point limits for the targets'
     * random destinations.
     */
    private static int spawnX;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;

    /**
     * Craft geometry for event kind 1: start and exit x are pixels, while the y, aim and speed
     * values are fixed-point.
     */
    private static int tankStartX;
    private static int tankExitX;
    private static int tankDropStep;
    private static int tankY;
    private static int tankMaxY;
    private static int tankMinAimX;
    private static int tankMaxAimX;
    private static int tankAimX;
    private static int tankTargetY;
    private static int tankMaxSpeed;
    private static int tankSpeedStep;
    private static int tankShotDelay;

    /**
     * heliY and the two x values are pixels, passed straight to spawnActor or compared with posX
     * >> 10.
     */
    private static int heliY;
    private static int heliStartX;
    private static int heliExitX;
    private static int heliMaxSpeed;
    private static int heliSpeedStep;

    /**
     * Timer lengths for the kind 1 craft's ground-enemy spawns and the kind 2 craft's shots.
     */
    private static int enemySpawnDelay;
    private static int heliFireCooldown;

    /**
     * Shots left before each craft retreats; the right panel shows them during craft events.
     */
    private static int heliShotsLeft;
    private static int tankShotsLeft;

    /**
     * After resetScene, targetX, leftX and rightX are fixed-point player x values, while the body
     * values are pixel frame metrics of actor 43.
     */
    private static int targetX;
    private static int leftX;
    private static int rightX;
    private static int bodyOffsetX;
    private static int bodyTop;
    private static int bodyWidth;
    private static int bodyHeight;
    private static int groundRow;

    /**
     * The play area spans the full display width and the height below the HUD.
     */
    private static int viewWidth = Display.width;
    private static int viewHeight = Display.height - GameEngine.HUD_HEIGHT;

    /**
     * Rows of five values in the order spec, fill, border, text, alert, matching the panel fields
     * they are copied into.
     */
    private static int[][] counterPanelStyles = null;
    private static int[][] scorePanelStyles = null;

    // row of counterPanelStyles to apply on the next update, -1 for none
    private static int pendingCounterStyle = -1;

    /**
     * Resets the shared slot arrays, allocating them only on first use, and sets up the soft key,
     * HUD panels and default high-score tables.
     */
    public CityChase() {
        if ( droneIds == null ) { droneIds = new int[2]; }
        if ( droneHealth == null ) { droneHealth = new int[2]; }
        if ( droneBlink == null ) { droneBlink = new int[2]; }
        if ( targetXs  == null ) { targetXs  = new int[2]; }
        if ( targetYs  == null ) { targetYs  = new int[2]; }
        // Every slot is cleared on each construction, even when the arrays already exist.
        for ( int i = 0; i < 2; ++i ) {
            droneIds[i] = -1;
            droneHealth[i] = -1;
            droneBlink[i] = -1;
        }

        if ( missileIds == null ) { missileIds = new int[3]; }
        for ( int i = 0; i < 3; ++i ) {
            missileIds[i] = -1;
        }

        super.softKeyText = 51;
        softKeyCount = 1;
        scale = 4109;
        wasPressed = true;
        spriteSets = new int[][] { { 0, -1 } };
        hasHud = true;
        leftPanelSpec = -6637;
        leftPanelFill = 2132000;
        leftPanelBorder = 16772096;
        leftPanelText = 16746496;
        leftPanelAlert = 16711680;
        if (scorePanelStyles == null) {
            scorePanelStyles = new int[][] {
                { -256, 2132000, 16772096, -1, 16711680 },
                { -254, 2132000, 16772096, -1, 16711680 } };
        }
        if (counterPanelStyles == null) {
            counterPanelStyles = new int[][] {
                { -7661, 2132000, 16772096, 16746496, 16711680 },
                { -6782, 2132000, 16772096, -1, 16711680 },
                { -7806, 2132000, 16772096, -1, 16711680 },
                { -256, 2132000, 16772096, -1, 16711680 } };
        }
        // Row 0 is a starting style; start and load pick the row again from demoMode.
        middlePanelSpec = scorePanelStyles[0][0];
        middlePanelFill = scorePanelStyles[0][1];
        middlePanelBorder = scorePanelStyles[0][2];
        middlePanelText = scorePanelStyles[0][3];
        middlePanelAlert = scorePanelStyles[0][4];
        // Row 3 of counterPanelStyles is also the style that loadLevel queues for the right panel
        // between events.
        rightPanelSpec = counterPanelStyles[3][0];
        rightPanelFill = counterPanelStyles[3][1];
        rightPanelBorder = counterPanelStyles[3][2];
        rightPanelText = counterPanelStyles[3][3];
        rightPanelAlert = counterPanelStyles[3][4];
        titleId = 67;
        instructionsId = 42;
        challengeInstructionsId = 43;
        demoCanContinue = true;
        canContinue = false;
        // Ten entries per table; highScores and playerNames start equal to the default tables.
        playerNames = new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };
        highScores = new String[] { "20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500" };
        defaultNames = new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };
        defaultScores = new String[] { "20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500" };
    }

    /**
     * Maps the same tag bits as start to the name of a route each; any other value gives the
     * game's title, 67.
     */
    public final int getTitleId (int tag) {
        // The cases match single bits exactly, so a tag with two bits set, such as 3, falls to the
        // default 67.
        switch(tag) {

        case 1: return 63;
        case 2: return 64;
        case 4: return 65;
        case 8: return 66;
        default: return 67; }

    }

    /**
     * Starts or resumes the scene. Only a restart resets the score and rebuilds the route; a tag
     * of 1, 2, 4 or 8 selects one level, and any other tag leaves level at -1, so loadLevel chains
     * every route.
     */
    public final boolean start(boolean restart, boolean demoMode, int variant) {
        GameScene.demoMode = demoMode;
        this.tag = variant;

        resetScene();
        if (restart) {
            super.level = -1;
            score = 0;
            switch (this.tag) {

                case 1: level = 0; break;
                case 2: level = 1; break;
                case 4: level = 2; break;
                case 8: level = 3; break; }
            // Passing -1 makes the first advanceRoute call land on schedule row 0.
            loadLevel(-1);
        }
        // Uses scorePanelStyles row 0 in demo mode, row 1 otherwise.
        middlePanelSpec = scorePanelStyles[demoMode ? 0 : 1][0];
        middlePanelFill = scorePanelStyles[demoMode ? 0 : 1][1];
        middlePanelBorder = scorePanelStyles[demoMode ? 0 : 1][2];
        middlePanelText = scorePanelStyles[demoMode ? 0 : 1][3];
        middlePanelAlert = scorePanelStyles[demoMode ? 0 : 1][4];

        // Without a restart, health keeps its previous value, because only loadLevel resets it.
        leftPanelValue = health;
        leftPanelMax = 100;
        leftPanelAlerted = false;
        if (!demoMode) {
            middlePanelValue = score;
        }
        // Value 7 marks all three panels (bits 1, 2, 4) for redraw.
        hudDirty = 7;
        refreshFrame();

        return true;
    }

    /**
     * Resets the engine and derives all screen geometry from frame data. In a frameData row,
     * entries 0, 1, 4 and 5 are used as x offset, y offset, width and height.
     */
    private static void resetScene() {
        GameEngine.reset();
        GameEngine.setPaused(true);
        GameEngine.wrapHorizontal = false;
        GameEngine.scrollSpeed = 0;
        GameEngine.bannerShown = false;

        GameEngine.setViewport(GameEngine.HUD_HEIGHT, viewWidth, viewHeight);

        GameEngine.worldWidth = GameEngine.screenWidth;
        GameEngine.worldHeight = GameEngine.screenHeight;
        GameEngine.scrollOffset = 0;
        GameEngine.gravity = GameEngine.DEFAULT_GRAVITY;

        // Subtraction binds tighter than the shift, so the width-minus-height difference is halved
        // before it is taken from worldHeight.
        groundY = GameEngine.worldHeight - (GameEngine.viewW - GameEngine.viewH >> 1);
        // Frame metrics of actor 9, used for the flying targets' spawn column and roaming bounds.
        int role = GameEngine.actorFrames[9][2];
        // spawnX puts the frame's left edge on the right screen edge. minX reduces to -offsetX <<
        // 10 because the shift applies to the whole difference.
        minX = (spawnX = GameEngine.screenWidth - GameEngine.frameData[role][0]) - GameEngine.screenWidth << 10;
        maxX = spawnX - GameEngine.frameData[role][4] << 10;
        minY = GameEngine.frameData[role][5] >> 1 << 10;
        // Targets stay above the player's body by at least twice their own height.
        maxY = groundY - GameEngine.frameData[GameEngine.actorFrames[43][2]][5] - (GameEngine.frameData[role][5] << 1) << 10;

        heliStartX = GameEngine.screenWidth - GameEngine.frameData[GameEngine.actorFrames[11][2]][0];
        // The exit x sits one screen width plus one frame width left of the start, so the craft is
        // fully off the left edge when it passes it.
        heliExitX = heliStartX - GameEngine.screenWidth - GameEngine.frameData[GameEngine.actorFrames[11][2]][4];
        heliY = 5 + (GameEngine.frameData[GameEngine.actorFrames[11][2]][5] >> 1);
        // Both start with the same value; the next line shifts only tankExitX, the same way as
        // heliExitX.
        tankExitX = tankStartX = GameEngine.screenWidth - GameEngine.frameData[GameEngine.actorFrames[12][2]][0];
        tankExitX = tankExitX - GameEngine.screenWidth - GameEngine.frameData[GameEngine.actorFrames[12][2]][4];
        // Subtracting the frame's y offset sets the craft's resting y so that the frame's top edge
        // lands 5 px down.
        tankY = 5 - GameEngine.frameData[GameEngine.actorFrames[12][2]][1] << 10;
        // Lowest fixed-point y the craft can be pulled to: the player's top plus the craft's y
        // offset.
        tankMaxY = groundY - GameEngine.frameData[GameEngine.actorFrames[43][2]][5] + GameEngine.frameData[GameEngine.actorFrames[12][2]][1] << 10;
        tankMinAimX = tankExitX + (GameEngine.frameData[GameEngine.actorFrames[12][2]][4] << 1) << 10;
        tankMaxAimX = tankStartX - GameEngine.frameData[GameEngine.actorFrames[12][2]][4] << 10;

        // Effect centred on the play area below the HUD.
        GameEngine.burst(viewWidth >> 1, GameEngine.HUD_HEIGHT + (viewHeight >> 1), 36);

        role = GameEngine.actorFrames[43][2];
        bodyWidth = GameEngine.frameData[role][4];
        bodyHeight = GameEngine.frameData[role][5];
        bodyOffsetX = GameEngine.frameData[role][0];
        bodyTop = GameEngine.frameData[role][1];
        // Player y at which the body's bottom, groundRow + bodyTop + bodyHeight, equals groundY.
        groundRow = groundY - (bodyHeight + bodyTop);

        // The player enters at leftX with the body just off the left edge. It parks at targetX
        // with the body's left edge at half its width, and leaves at rightX, where the body starts
        // at the right edge of the screen.
        targetX = -bodyOffsetX;
        leftX = targetX - bodyWidth;
        rightX = targetX + GameEngine.screenWidth;
        // Precedence makes this (targetX + bodyWidth / 2) << 10; with bodyOffsetX 4 and bodyWidth
        // 40 it gives (-4 + 20) * 1024 = 16384.
        targetX = targetX + (bodyWidth >> 1) << 10;
        leftX <<= 10;
        rightX <<= 10;
    }

    /**
     * Rebuilds the player and the schedule. index is the row before the first one to play, -1 from
     * start or the saved value from load. Level -1 chains all routes in order, giving 12 rows from
     * the four 3-step routes.
     */
    private void loadLevel(int index) {
        scheduleIndex = index;

        health = 100;
        flashTimer = 0;
        eventSkipped = false;
        // Actors are cleared first, so the indices spawned below are the first ones in the emptied
        // engine.
        GameEngine.clearActors();

        launcherIndex = GameEngine.spawnActor(53, 0, 0, GameEngine.animIdle, 0, 0);
        wheelsIndex = GameEngine.spawnActor(54, 0, 0, GameEngine.animHit, 0, 0);
        // spawnActor takes pixels, so the fixed-point leftX is shifted down; the launcher and
        // wheels are then copied onto the same fixed-point position.
        playerIndex = GameEngine.spawnActor(43, leftX >> 10, groundRow, GameEngine.animIdle, 0, 0);
        // sync launcher and wheels
        GameEngine.posX[launcherIndex] = GameEngine.posX[playerIndex];
        GameEngine.posY[launcherIndex] = GameEngine.posY[playerIndex];
        GameEngine.posX[wheelsIndex] = GameEngine.posX[playerIndex];
        GameEngine.posY[wheelsIndex] = GameEngine.posY[playerIndex];

        // if level is set
        if (super.level > -1) {
            // schedule for specific level
            schedule = new int[routes[super.level].length][2];
            for (int i = 0; i < routes[super.level].length; ++i) {
                for (int j = 0; j < 2; ++j) {
                    schedule[i][j] = routes[super.level][i][j];
                }
            }
        } else {
            // all routes one after another
            int total = 0;
            for (int i = 0; i < routes.length; ++i) {
                total += routes[i].length;
            }
            schedule = new int[total][2];
            int k = 0;
            for (int i = 0; i < routes.length; ++i){
                for (int j = 0; j < routes[i].length; ++j) {
                    for (int m = 0; m < 2; ++m) {
                        schedule[k][m] = routes[i][j][m];
                    }
                    ++k;
                }
            }
        }
        // Picks the first event, or ends the route at once if index already points at the last
        // row.
        advanceRoute();

        // Queues the neutral right-panel style, which update applies on its next pass.
        pendingCounterStyle = 3;
        super.softKeyText = 0;
        softKeyCount = 0;
        softKeysChanged = true;
        GameEngine.panelFlashes[0] = 0;
        GameEngine.flashPanel(-1, 2);
    }

    /**
     * Moves to the next schedule row and rewrites message buffer 3 for the banner. Past the last
     * row it sends the player right in state 1; otherwise it removes the finished craft, sets up
     * the new event kind and returns to state 0.
     */
    private void advanceRoute() {
        Display.messages[3].delete(0, Display.messages[3].length());

        // if route complete
        if ( ++scheduleIndex >= schedule.length ) {
            state = 1;
            // 3072 is 3 px per update to the right; state 1 stops the player at rightX.
            GameEngine.velX[playerIndex] = 3072;

            if (demoMode) {
                Display.messages[3].append(Strings.text[74]);
                // unlock the achievement after the last level
                if (super.level >= routes.length - 1 && (GameProgress.completedGames & 1 << achievementBit) == 0) {
                    GameProgress.completedGames |= 1 << achievementBit;
                }
                GameEngine.stopActors();
            } else {
                Display.messages[3].append(Strings.text[76]);
                Display.messages[3].append(score);
            }
            GameEngine.showBanner(GameEngine.screenTop + (GameEngine.screenHeight >> 1), Graphics.BOTTOM, Display.height, Graphics.TOP, -1, demoMode ? 6 : 3, false);
        } else {
            // release the sprite of the finished event
            switch (eventKind) {

            case 1:
                if (tankIndex > -1) {
                    GameEngine.flags[tankIndex] |= GameEngine.REMOVE;
                }
                tankIndex = -1;
                break;

            case 2:
                if (heliIndex > -1) {
                    GameEngine.flags[heliIndex] |= GameEngine.REMOVE;
                }
                heliIndex = -1;
                break;
            }
            // next event kind and difficulty
            eventKind = schedule[scheduleIndex][0];
            difficulty = schedule[scheduleIndex][1];
            state = 0;
            // The player heads toward targetX at 3 px per update, and state 0 snaps it into place
            // once it reaches or passes the spot.
            if (GameEngine.posX[playerIndex] != targetX) {
                // move to x position
                GameEngine.velX[playerIndex] = GameEngine.posX[playerIndex] < targetX ? 3072 : -3072;
            } else {
                // at target
                GameEngine.velX[playerIndex] = 0;
            }

            // Makes the next state-2 update run the setup for the new event.
            eventSetUp = false;
            GameEngine.flashPanel(2, 3);
            switch (eventKind) {

            case 0:
                Display.messages[3].append(Strings.text[81]);
                break;

            case 1:
                Display.messages[3].append(Strings.text[82]);
                break;

            case 2:
                Display.messages[3].append(Strings.text[83]);
                break;
            }
            GameEngine.showBanner(GameEngine.screenTop + (GameEngine.screenHeight >> 1), Graphics.BOTTOM, Display.height, Graphics.TOP, -1, 1, true);
        }
    }

    /**
     * Draws the background, then the overlay, then the actors, so sprites end up on top.
     */
    public final void paint(Graphics graphics) {
        GameEngine.render(graphics, viewWidth, viewHeight);
        GameEngine.renderOverlay(graphics, 0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight, false);
        GameEngine.drawActors(graphics, 0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
    }

    /**
     * Advances the scene by one frame in a fixed order: blink, damage eligibility, scrolling,
     * landing, cheat, the state machine, player input, part alignment, the per-sprite pass,
     * missiles, death, soft keys and HUD. States 4 and 5 can return early before the HUD step.
     */
    public final void update() {
        boolean droneEvent = false;
        boolean craftEvent = false;
        boolean healthDirty = false;
        boolean scoreDirty = false;
        boolean counterDirty = false;

        // blink while recovering from a hit
        if (flashTimer > 0) {
            // The countdown sets HIDDEN on odd values and clears it on even ones, so the player,
            // launcher and wheels toggle each update. It ends at 0 with the flag cleared; flashTimer 16 gives
            // eight updates of each.
            if (--flashTimer % 2 == 1) {
                if ((GameEngine.flags[playerIndex] & GameEngine.HIDDEN) == 0) {
                    GameEngine.flags[playerIndex] |= GameEngine.HIDDEN;
                    GameEngine.flags[launcherIndex] |= GameEngine.HIDDEN;
                    GameEngine.flags[wheelsIndex] |= GameEngine.HIDDEN;
                }
            } else {
                if ((GameEngine.flags[playerIndex] & GameEngine.HIDDEN) != 0) {
                    GameEngine.flags[playerIndex] &= ~GameEngine.HIDDEN;
                    GameEngine.flags[launcherIndex] &= ~GameEngine.HIDDEN;
                    GameEngine.flags[wheelsIndex] &= ~GameEngine.HIDDEN;
                }
            }
        }
        // the player can be hurt
        boolean canBeHurt = state == 2 && flashTimer <= 0 && (!GameProgress.cheatsOn || !GameProgress.infiniteLivesCheat);
        boolean threatsLeft = false;

        GameEngine.setPaused(false);
        // The background scroll advances in every state.
        GameEngine.scrollOffset -= fastStep;

        // landed on the ground row
        if (state != 4 && playerIndex > -1 && GameEngine.velY[playerIndex] > 0 && GameEngine.posY[playerIndex] >= groundRow << 10) {
            GameEngine.posY[playerIndex] = groundRow << 10;
            GameEngine.velY[playerIndex] = 0;
            GameEngine.flags[playerIndex] &= ~GameEngine.BALLISTIC;
            GameEngine.setAnim(wheelsIndex, GameEngine.animHit, 0, false);
            int bodyLeft = (GameEngine.posX[playerIndex] >> 10) + bodyOffsetX;
            int left = bodyLeft + (bodyWidth >> 2);
            int right = bodyLeft + (bodyWidth - (bodyWidth >> 2));
            spawnEnemy(5, left, groundY);
            spawnEnemy(5, right, groundY);
        }

        // skip-level cheat: the current event ends at once
        if (GameProgress.cheatsOn && GameProgress.skipLevelCheat && (Display.keys & Display.KEY_SKIP) != 0 && state == 2 && !GameEngine.isBannerShown()) {
            eventSkipped = true;
            Display.clearKeys(Display.KEY_SKIP);

            tankShotsLeft = 0;
            heliShotsLeft = 0;
            groupHealth = 0;

            for (int slot = 0; slot < 2; ++slot) {
                int drone;
                if ((drone = droneIds[slot]) > -1) {
                    GameEngine.flags[drone] &= ~GameEngine.HIDDEN;
                    GameEngine.flags[GameEngine.shadowIds[drone]] &= ~GameEngine.HIDDEN;
                    GameEngine.flags[drone] &= -1879048193;
                    GameEngine.flags[drone] |= GameEngine.BALLISTIC;
                    droneIds[slot] = -1;
                }
            }
            counterDirty = true;
        }

        switch (state) {

        case 0: {
            // target position reached or passed
            boolean arrived = true;
            // With zero speed, arrived stays true, so a player already at targetX goes straight to
            // the event.
            if (GameEngine.velX[playerIndex] > 0) {
                arrived = GameEngine.posX[playerIndex] > targetX;
            } else if (GameEngine.velX[playerIndex] < 0) {
                arrived = GameEngine.posX[playerIndex] < targetX;
            }

            if (arrived) {
                // stop
                GameEngine.posX[playerIndex] = targetX;
                GameEngine.velX[playerIndex] = 0;

                // The event waits until the banner and the panel flash from advanceRoute have
                // finished.
                if (!GameEngine.isBannerShown() && !GameEngine.isPanelFlashing()) {
                    state = 2; // start event
                }
            }
            break;
        }

        case 1:
            // leave the screen
            if (GameEngine.posX[playerIndex] >= rightX) {
                GameEngine.posX[playerIndex] = rightX;
                if (!GameEngine.isBannerShown()) {
                    state = 5;
                }
            }
            break;

        case 2:
            // setup
            if (!eventSetUp) {
                eventSetUp = true;
                switch (eventKind) {

                case 0: {
                    // Targets per difficulty: 0 and 1 give 1, while 2 and 3 give min(2, 2) = 2.
                    int count = Math.min((difficulty >> 1) + 1, 2);
                    // clean up enemy slots
                    for (int slot = 0; slot < 2; ++slot) {
                        droneIds[slot] = -1;
                    }
                    // 3/2 * width of drone
                    int spacing = GameEngine.frameData[GameEngine.actorFrames[9][2]][4] * 3 >> 1;
                    for (int slot = 0; slot < count; ++slot) {
                        // The y is drawn in fixed-point and shifted to pixels for spawnActor;
                        // REMOVE_AT_END is passed as the spawn flags.
                        droneIds[slot] = GameEngine.spawnActor(9, spawnX, Display.randomRange(minY, maxY) >> 10, GameEngine.animIdle, GameEngine.REMOVE_AT_END, 0);
                        // staggered spawn position
                        GameEngine.posX[droneIds[slot]] += slot * spacing << 10;
                        // The type 10 sprite is linked to the target; the type 9 case in the
                        // sprite pass keeps shadowIds[sprite] on the target's position.
                        GameEngine.linkSprite(droneIds[slot], GameEngine.spawnActor(10, GameEngine.posX[droneIds[slot]] >> 10, GameEngine.posY[droneIds[slot]] >> 10, GameEngine.animTarget, GameEngine.REMOVE_AT_END, 0));
                        targetXs[slot] = Display.randomRange(minX, maxX);
                        targetYs[slot] = Display.randomRange(minY, maxY);
                        droneHealth[slot] = 100;
                        droneBlink[slot] = 0;
                        resetDroneFireTimer(droneIds[slot]);
                    }
                    // 100 per target, so the counter's maximum is 100 or 200.
                    groupMaxHealth = groupHealth = count * 100;

                    pendingCounterStyle = 0;
                    break;
                }

                case 1:
                    // HIDE_AT_END is passed as the spawn flags; advanceRoute removes this sprite
                    // once the next event begins.
                    tankIndex = GameEngine.spawnActor(12, tankStartX, tankY >> 10, GameEngine.animIdle, GameEngine.HIDE_AT_END, 0);
                    // Difficulty 0 to 3 scales linearly with integer division. Top speed goes from
                    // 2048 to 4096 and the step is one eighth of it. Shot counts are 10, 13, 16,
                    // 20, the shot delay rises from 2000 to 3000 and the enemy delay falls from
                    // 3000 to 2000.
                    tankSpeedStep = (tankMaxSpeed = 2048 + 2048 * difficulty / 3) >> 3;
                    tankShotDelay = 2000 + 1000 * difficulty / 3;
                    tankShotsLeft = 10 + 10 * difficulty / 3;
                    enemySpawnDelay = 2000 + 1000 * (3 - difficulty) / 3;
                    // tankTargetY is a vertical target. Each caught shot shifts it by
                    // tankDropStep, so after all shots the craft has covered
                    // difficulty/3 of the distance from tankY toward tankMaxY; at difficulty 0 it
                    // stays put. tankShotsLeft is at least 10 here, so the division is safe.
                    tankDropStep = (tankMaxY - tankY) * difficulty / 3 / tankShotsLeft;
                    if (tankIndex >= 0) {
                        // Timer 1 paces the craft's shots and timer 2 the ground-enemy spawns.
                        GameEngine.setTimer(tankIndex, 1, tankShotDelay);
                        GameEngine.setTimer(tankIndex, 2, enemySpawnDelay);
                    }
                    tankAimX = Display.randomRange(tankMinAimX, tankMaxAimX);
                    // Starts at the resting y; caught shots lower the target row by tankDropStep.
                    tankTargetY = tankY;
                    pendingCounterStyle = 1;
                    break;

                case 2:
                    heliIndex = GameEngine.spawnActor(11, heliStartX, heliY, GameEngine.animHeli, GameEngine.HIDE_AT_END, 0);
                    // Top speed goes from 2048 to 4096 in thirds, and the step is one eighth of
                    // it. By difficulty 0 to 3, the shot cooldowns are 3000, 3333, 3666 and 4000,
                    // and the shot counts are 5, 6, 8 and 10.
                    heliSpeedStep = (heliMaxSpeed = 2048 + 2048 * difficulty / 3) >> 3;
                    heliFireCooldown = 3000 + 1000 * difficulty / 3;
                    heliShotsLeft = 5 + 5 * difficulty / 3;
                    if (heliIndex >= 0) {
                        GameEngine.setTimer(heliIndex, 1, heliFireCooldown);
                    }
                    pendingCounterStyle = 2;
                    break;
                }

                // A skipped event leaves this set until the next event's setup runs here.
                eventSkipped = false;
            }

            // any enemy or enemy shot still on screen
            for (int sprite = GameEngine.firstActor; sprite > -1; sprite = GameEngine.nextActor[sprite]) {
                switch (GameEngine.type[sprite]) {
                case 44: case 45: case 46: case 47: case 48: case 49:
                case 50: case 52:
                    threatsLeft = true;
                    break;
                }
            }

            switch (eventKind) {

            case 0:
                droneEvent = true;
                // The break leaves the eventKind switch, so the targets are not steered on the
                // clearing update; state 3 then waits on player timer 2.
                if (groupHealth <= 0) {
                    // all drones down
                    state = 3;
                    GameEngine.setTimer(playerIndex, 2, 1000);
                    score += 2500;
                    scoreDirty = true;
                    break;
                }
                for (int slot = 0; slot < 2; ++slot) {
                    int drone;
                    if ((drone = droneIds[slot]) > -1) {
                        int dx = GameEngine.posX[drone] - targetXs[slot];
                        int dy = GameEngine.posY[drone] - targetYs[slot];
                        // 12288 is 12 px; a target within 12 px on both axes gets a new random
                        // destination.
                        if ((dx < 0 ? -dx : dx) < 12288 && (dy < 0 ? -dy : dy) < 12288) {
                            // next target
                            targetXs[slot] = Display.randomRange(minX, maxX);
                            targetYs[slot] = Display.randomRange(minY, maxY);
                        }

                        // steer towards the target
                        boolean pastX = GameEngine.posX[drone] > targetXs[slot];
                        boolean pastY = GameEngine.posY[drone] > targetYs[slot];
                        GameEngine.velX[drone] += pastX ? -384 : 384;
                        GameEngine.velY[drone] += pastY ? -384 : 384;
                        if (pastX) {
                            GameEngine.velX[drone] = Math.max(-3072, GameEngine.velX[drone]);
                        } else {
                            GameEngine.velX[drone] = Math.min(3072, GameEngine.velX[drone]);
                        }
                        if (pastY) {
                            GameEngine.velY[drone] = Math.max(-3072, GameEngine.velY[drone]);
                        } else {
                            GameEngine.velY[drone] = Math.min(3072, GameEngine.velY[drone]);
                        }

                        // When timer 1 expires, a type 52 shot is dropped from the bottom centre
                        // of the target's frame and the timer is rearmed with a random delay.
                        if (GameEngine.getTimer(drone, 1) <= 0) {
                            GameEngine.setTimer(drone, 1, Display.randomRange(4000, 7000));
                            short width = GameEngine.frameData[GameEngine.actorFrames[9][2]][4];
                            short height = GameEngine.frameData[GameEngine.actorFrames[9][2]][5];
                            short frameX = GameEngine.frameData[GameEngine.actorFrames[9][2]][0];
                            short frameY = GameEngine.frameData[GameEngine.actorFrames[9][2]][1];
                            spawnEnemy(1, (GameEngine.posX[drone] >> 10) + frameX + (width >> 1), (GameEngine.posY[drone] >> 10) + frameY + height);
                        }

                        // blink while the hit cooldown runs
                        GameEngine.flags[drone] &= ~GameEngine.HIDDEN;
                        GameEngine.flags[GameEngine.shadowIds[drone]] &= ~GameEngine.HIDDEN;
                        // droneBlink is set to 8 on a hit and counts down here. Odd values set
                        // HIDDEN, so the drone toggles every update for 8 updates.
                        if (droneBlink[slot] > 0) {
                            droneBlink[slot]--;
                            if ((droneBlink[slot] & 1) != 0) {
                                GameEngine.flags[drone] |= GameEngine.HIDDEN;
                                GameEngine.flags[GameEngine.shadowIds[drone]] |= GameEngine.HIDDEN;
                            }
                        }
                    }
                }
                break;

            case 1: {
                craftEvent = true;
                // After the last shot, the craft speeds up leftward by tankSpeedStep per update,
                // down to -4096.
                if (tankShotsLeft <= 0) {
                    // retreat
                    GameEngine.velX[tankIndex] -= tankSpeedStep;
                    if (GameEngine.velX[tankIndex] < -4096) {
                        GameEngine.velX[tankIndex] = -4096;
                    }

                    // The event counts as cleared only once the craft is past tankExitX and no
                    // enemy or shot (types 44 to 50, 52) remains. This way leftover shots cannot
                    // carry into the next event.
                    if (GameEngine.posX[tankIndex] >> 10 < tankExitX && !threatsLeft) {
                        state = 3;
                        GameEngine.setTimer(playerIndex, 2, 1000);
                        score += 2500;
                        scoreDirty = true;
                    }
                    break;
                }

                // When timer 1 expires, a type 50 shot is fired from the craft's position and the
                // timer is rearmed with a random length derived from tankShotDelay.
                if (GameEngine.getTimer(tankIndex, 1) <= 0) {
                    GameEngine.setTimer(tankIndex, 1, Display.randomRange(tankShotDelay << 1, tankShotDelay >> 2));
                    spawnEnemy(2, GameEngine.posX[tankIndex] >> 10, GameEngine.posY[tankIndex] >> 10);
                }
                // When timer 2 expires, a random ground enemy for the current difficulty spawns at
                // the right edge.
                if (GameEngine.getTimer(tankIndex, 2) <= 0) {
                    GameEngine.setTimer(tankIndex, 2, enemySpawnDelay);
                    spawnEnemy(4, -1, -1);
                }

                // find target
                if ((GameEngine.velX[tankIndex] < 0 && GameEngine.posX[tankIndex] < tankAimX) || (GameEngine.velX[tankIndex] > 0 && GameEngine.posX[tankIndex] > tankAimX)) {
                    tankAimX = Display.randomRange(tankMinAimX, tankMaxAimX);
                }

                // Same steering as the flying targets, capped at ±tankMaxSpeed.
                boolean pastAim = GameEngine.posX[tankIndex] > tankAimX;
                GameEngine.velX[tankIndex] += pastAim ? -tankSpeedStep : tankSpeedStep;
                if (pastAim) {
                    GameEngine.velX[tankIndex] = Math.max(-tankMaxSpeed, GameEngine.velX[tankIndex]);
                } else {
                    GameEngine.velX[tankIndex] = Math.min(tankMaxSpeed, GameEngine.velX[tankIndex]);
                }

                // Moves toward tankTargetY at tankSpeedStep until past it, then snaps onto it. An
                // exact match leaves velY unchanged.
                if (GameEngine.posY[tankIndex] < tankTargetY) {
                    GameEngine.velY[tankIndex] = tankSpeedStep;
                } else if (GameEngine.posY[tankIndex] > tankTargetY) {
                    // stop
                    GameEngine.posY[tankIndex] = tankTargetY;
                    GameEngine.velY[tankIndex] = 0;
                }
                break;
            }

            case 2: {
                craftEvent = true;
                // The retreat and clear rule matches the kind 1 craft, measured against heliExitX.
                if (heliShotsLeft <= 0) {
                    // retreat
                    GameEngine.velX[heliIndex] -= heliSpeedStep;
                    if (GameEngine.velX[heliIndex] < -4096) {
                        GameEngine.velX[heliIndex] = -4096;
                    }

                    if (GameEngine.posX[heliIndex] >> 10 < heliExitX && !threatsLeft) {
                        state = 3;
                        GameEngine.setTimer(playerIndex, 2, 1000);
                        score += 2500;
                        scoreDirty = true;
                    }
                    break;
                }

                // follow the player
                boolean pastPlayer = GameEngine.posX[heliIndex] > GameEngine.posX[playerIndex] + (GameEngine.width[playerIndex] << 9);
                GameEngine.velX[heliIndex] += pastPlayer ? -heliSpeedStep : heliSpeedStep;
                if (pastPlayer) {
                    GameEngine.velX[heliIndex] = Math.max(-heliMaxSpeed, GameEngine.velX[heliIndex]);
                } else {
                    GameEngine.velX[heliIndex] = Math.min(heliMaxSpeed, GameEngine.velX[heliIndex]);
                }

                // Every shot fired counts down heliShotsLeft. The shot, a type 52 that drifts left
                // at -512, starts at the craft's bottom edge.
                if (GameEngine.getTimer(heliIndex, 1) <= 0) {
                    --heliShotsLeft;
                    GameEngine.setTimer(heliIndex, 1, heliFireCooldown);
                    short height = GameEngine.frameData[GameEngine.actorFrames[11][2]][5];
                    short frameY = GameEngine.frameData[GameEngine.actorFrames[11][2]][1];
                    spawnEnemy(1, GameEngine.posX[heliIndex] >> 10, (GameEngine.posY[heliIndex] >> 10) + frameY + height);
                    counterDirty = true;
                }
                break;
            }
            }
            break;

        case 3:
            // Timer 2 was set to 1000 when the event was cleared; once it runs out, the next
            // schedule row starts.
            if (GameEngine.getTimer(playerIndex, 2) <= 0) {
                // next task
                advanceRoute();
            }
            break;

        case 4:
            // Waits for the destruction sequence to remove the player (playerIndex -1) and for its
            // banner to close. Returning skips the rest of update, including the HUD.
            if (!GameEngine.isBannerShown() && playerIndex < 0) {
                if (demoMode) {
                    Display.playing = false;
                    GameProgress.showMenu(-1, -1);
                    return;
                }
                GameProgress.showScreen(124, 123, true, false);
                return;
            }
            break;

        case 5:
            if (!GameEngine.isBannerShown()) {
                GameEngine.endGame();
                return;
            }
            break;
        }

        // The player can steer in states 2 and 3. Holding one direction adds 2048 per update up to
        // ±4096; with no single direction held, speed drops by 2048 toward zero and snaps to zero
        // below 2048.
        if (state == 2 || state == 3) {

            // move
            boolean leftHeld = (Display.keys & Display.KEY_LEFT) != 0;
            boolean rightHeld = (Display.keys & Display.KEY_RIGHT) != 0;

            if (leftHeld && !rightHeld) {
                if (GameEngine.velX[playerIndex] > -4096) {
                    GameEngine.velX[playerIndex] -= 2048;
                }
            } else if (rightHeld && !leftHeld) {
                if (GameEngine.velX[playerIndex] < 4096) {
                    GameEngine.velX[playerIndex] += 2048;
                }
            } else if (Math.abs(GameEngine.velX[playerIndex]) < 2048) {
                GameEngine.velX[playerIndex] = 0;
            } else if (GameEngine.velX[playerIndex] > 0) {
                GameEngine.velX[playerIndex] -= 2048;
            } else if (GameEngine.velX[playerIndex] < 0) {
                GameEngine.velX[playerIndex] += 2048;
            }

            // keep on screen
            if (GameEngine.posX[playerIndex] < -bodyOffsetX << 10) {
                GameEngine.posX[playerIndex] = -bodyOffsetX << 10;
                GameEngine.velX[playerIndex] = 0;
            } else if (GameEngine.posX[playerIndex] > Display.width - (GameEngine.width[playerIndex] + bodyOffsetX) << 10) {
                GameEngine.posX[playerIndex] = Display.width - (GameEngine.width[playerIndex] + bodyOffsetX) << 10;
                GameEngine.velX[playerIndex] = 0;
            }

            if (craftEvent) {
                // only while not already in a jump
                if ((Display.keys & (Display.KEY_FIRE | Display.KEY_ACTION)) != 0 && (GameEngine.flags[playerIndex] & GameEngine.BALLISTIC) == 0) {
                    Display.clearKeys(Display.KEY_FIRE | Display.KEY_ACTION);
                    GameEngine.launch(playerIndex, 0, -19513, GameEngine.BALLISTIC, -1, -1);
                    GameEngine.setAnim(wheelsIndex, GameEngine.animJump, 0, false);
                }
            } else if (droneEvent && (Display.keys & (Display.KEY_FIRE | Display.KEY_ACTION)) != 0 && GameEngine.getTimer(playerIndex, 1) <= 0) {
                Display.clearKeys(Display.KEY_FIRE | Display.KEY_ACTION);
                GameEngine.setTimer(playerIndex, 1, 1500);
                GameEngine.setAnim(launcherIndex, GameEngine.animBurn, 6, true);
                // find empty slot
                int freeSlot = -1;
                // There is no break, so the highest free slot wins, and at most three missiles fly
                // at once. missileIds holds missile sprite indices, with -1 for a free slot.
                for (int slot = 0; slot < 3; ++slot) {
                    if (missileIds[slot] < 0) {
                        freeSlot = slot;
                    }
                }

                if (freeSlot > -1) {
                    // If spawning fails, spawnEnemy returns -1, so the slot stays free.
                    missileIds[freeSlot] = spawnEnemy(3, GameEngine.posX[launcherIndex] >> 10, GameEngine.posY[launcherIndex] >> 10);
                    if (missileIds[freeSlot] > -1) {
                        GameEngine.setTimer(missileIds[freeSlot], 1, 150);
                    }
                }
            }
        }

        // In state 4 the launcher and wheels have been removed, so they are no longer
        // repositioned.
        if (state != 4) {
            boolean grounded = state != 4 && state != 5 && GameEngine.velY[playerIndex] == 0;
            // Launcher and wheels take an extra sideways offset of shakeAmount/4 px only while the
            // player is on the ground. In the air they sit exactly on the player.
            int shake = grounded ? (Display.shakeAmount << 1) / 8 : 0;
            GameEngine.posX[launcherIndex] = GameEngine.posX[playerIndex] + (shake << 10);
            GameEngine.posX[wheelsIndex] = GameEngine.posX[playerIndex] + (shake << 10);
            GameEngine.posY[launcherIndex] = GameEngine.posY[playerIndex];
            GameEngine.posY[wheelsIndex] = GameEngine.posY[playerIndex];
        }

        for (int sprite = GameEngine.firstActor; sprite >= 0; sprite = GameEngine.nextActor[sprite]) {
            int damage = 0;
            // frameX is read from actor 52's frame table at this sprite's current animation frame,
            // and only the off-screen test for types 44 to 49 uses it.
            short frameX = GameEngine.frameData[GameEngine.actorFrames[52][2] + GameEngine.animData[GameEngine.anim[sprite]][GameEngine.animFrame[sprite]]][0];

            switch (GameEngine.type[sprite]) {
            // Types 50 and 52 gain 512 of downward speed in each update.
            case 50: GameEngine.velY[sprite] -= -512; break;
            case 52: GameEngine.velY[sprite] -= -512; break;
            }

            switch (GameEngine.type[sprite]) {

            // Wreck and debris types scroll left at 1.5 times slowStep, 11520 for a 7680 step.
            // Touching one costs 1 health and adds 2 to flashTimer, which blocks damage for the
            // next update, so steady contact costs 1 point every second update. Sprites with flag
            // 64 do no damage.
            case 5:
            case 6:
                GameEngine.posX[sprite] -= slowStep + (slowStep >> 1);

                if (!eventSkipped && canBeHurt && (GameEngine.flags[sprite] & 64) == 0
                        && GameEngine.overlaps(sprite, playerIndex, 3, 8)) {
                    health--;
                    flashTimer += 2;
                    if (health < 0) {
                        health = 0;
                    }
                    healthDirty = true;
                }
                break;

            // Flying targets: the linked sprite follows. A target still in a slot takes 20 per
            // missile hit, so 5 hits from 100 destroy it. A destroyed target leaves its slot and
            // falls, then becomes a harmless type 5 wreck once it reaches groundY.
            case 9: {
                GameEngine.posX[GameEngine.shadowIds[sprite]] = GameEngine.posX[sprite];
                GameEngine.posY[GameEngine.shadowIds[sprite]] = GameEngine.posY[sprite];
                int slot = -1;
                for (int i = 0; i < 2; ++i) {
                    if (droneIds[i] == sprite) {
                        slot = i;
                    }
                }

                if (slot > -1) {
                    if (state == 2 && absorbHit(sprite)) {
                        // A new hit restarts the blink only after the previous one has finished.
                        if (droneBlink[slot] == 0) {
                            droneBlink[slot] = 8;
                        }
                        droneHealth[slot] -= 20;
                        groupHealth -= 20;
                        score += 250;
                        scoreDirty = true;

                        // drone destroyed
                        if (droneHealth[slot] <= 0) {
                            // droneHealth is at most 0 here, so subtracting it gives back any
                            // overshoot. groupHealth thus falls by exactly what the drone had
                            // left. With 20-point hits from 100, the overshoot is 0.
                            groupHealth -= droneHealth[slot];
                            GameEngine.flags[sprite] &= ~GameEngine.HIDDEN;
                            GameEngine.flags[GameEngine.shadowIds[sprite]] &= ~GameEngine.HIDDEN;
                            droneIds[slot] = -1;
                            GameEngine.flags[sprite] &= -1879048193;
                            GameEngine.flags[sprite] |= GameEngine.BALLISTIC;
                        }
                        counterDirty = true;
                    }
                    break;
                }

                // crashed on the ground
                if ((GameEngine.posY[sprite] >> 10) >= groundY) {
                    // The wreck gets flag 64, so the type 5 handling above never lets it hurt the
                    // player, and its linked sprite is marked for removal.
                    GameEngine.type[sprite] = 5;
                    GameEngine.posY[sprite] = groundY << 10;
                    GameEngine.velX[sprite] = GameEngine.velY[sprite] = 0;
                    GameEngine.flags[sprite] &= ~GameEngine.BALLISTIC;
                    GameEngine.flags[sprite] |= 64;
                    GameEngine.setAnim(sprite, GameEngine.animDown, 0, true);
                    GameEngine.flags[GameEngine.shadowIds[sprite]] |= GameEngine.REMOVE;
                    GameEngine.linkShadow(sprite, GameEngine.shadowIds[sprite]);
                }
                break;
            }

            // The cases fall through: type 49 sets damage to 5 and the zero checks keep it, while
            // types 44 to 48 get 10. Outside state 2, damage is forced to 0.
            case 49:
                damage = 5;
            case 44:
                if (damage == 0) {
                    damage = 10;
                }
            case 45:
                if (damage == 0) {
                    damage = 10;
                }
            case 46:
                if (damage == 0) {
                    damage = 10;
                }
            case 47:
                if (damage == 0) {
                    damage = 10;
                }
            case 48:
                if (damage == 0) {
                    damage = 10;
                }
                if (state != 2) {
                    damage = 0;
                }

                // Removed once the sprite's right edge, computed with frameX, is past the left
                // screen edge.
                if (GameEngine.posX[sprite] >> 10 < -(GameEngine.width[sprite] + frameX)) {
                    // left the screen
                    GameEngine.flags[sprite] |= GameEngine.REMOVE;
                } else {
                    // A falling enemy that goes below groundY is put back on it and tossed again.
                    if (GameEngine.velY[sprite] > 0 && GameEngine.posY[sprite] > groundY << 10) {
                        GameEngine.posY[sprite] = groundY << 10;
                        GameEngine.toss(sprite, 176, 15952, GameEngine.BALLISTIC, -1, -1);
                    }

                    // player collisions
                    if (!eventSkipped && state == 2 && (GameEngine.flags[sprite] & 64) == 0) {
                        int hitX = GameEngine.posX[sprite] >> 10;
                        int hitTop = (GameEngine.posY[sprite] >> 10)
                                + GameEngine.frameData[GameEngine.actorFrames[GameEngine.type[sprite]][2] + GameEngine.animData[GameEngine.anim[sprite]][GameEngine.animFrame[sprite]]][1];
                        short playerFrameX = GameEngine.frameData[GameEngine.actorFrames[43][2]][0];
                        int playerLeft;
                        int playerRight = (playerLeft = (GameEngine.posX[playerIndex] >> 10) + playerFrameX) + GameEngine.width[playerIndex];
                        int playerBottom = (GameEngine.posY[playerIndex] >> 10) + GameEngine.height[playerIndex] + GameEngine.frameData[GameEngine.actorFrames[43][2]][1];

                        if (hitX >= playerLeft && hitX <= playerRight && playerBottom >= hitTop) {
                            GameEngine.flags[sprite] |= 64;

                            if (GameEngine.type[sprite] == 49) {
                                GameEngine.toss(sprite, 176, 15952, GameEngine.BALLISTIC, -1, -1);
                            } else {
                                GameEngine.setAnim(sprite, GameEngine.animRef, 0, true);

                                if (GameEngine.type[sprite] == 47) {
                                    GameEngine.flags[sprite] |= GameEngine.HIDE_AT_END;
                                    GameEngine.flags[sprite] &= ~GameEngine.REMOVE_AT_END;
                                }
                            }

                            // Damage that leaves health above 0 plays sound 5 and starts a
                            // 16-update blink. A fatal hit only clamps health to 0, and the death
                            // block below takes over.
                            if (canBeHurt) {
                                if ((health -= damage) <= 0) {
                                    health = 0;
                                } else {
                                    Display.sound.play((byte) 5, 128, 1);
                                    flashTimer = 16;
                                }
                                healthDirty = true;
                            }
                        }
                    }

                    // move left
                    GameEngine.posX[sprite] -= slowStep + (slowStep >> 1);
                }
                break;

            // Shots of types 50 and 52 explode on the ground or get absorbed; otherwise a type 52
            // hurts the player for 20, and a type 50 that overlaps the player counts as caught.
            case 50:
            case 52: {
                boolean explode = false;
                boolean absorbed = false;

                // ground collision
                if (GameEngine.posY[sprite] >> 10 > groundY) {
                    explode = true;
                    GameEngine.posY[sprite] = groundY << 10;
                    // A shot landing during a kind 2 event is worth 100.
                    if (state == 2 && eventKind == 2) {
                        score += 100;
                        scoreDirty = true;
                    }
                } else if (state != 4) {
                    // Missiles can stop type 52 shots only during target events, for 50 points
                    // each.
                    if (eventKind == 0 && GameEngine.type[sprite] == 52 && absorbHit(sprite)) {
                        explode = true;
                        absorbed = true;
                        if (state == 2) {
                            score += 50;
                            scoreDirty = true;
                        }
                    }

                    if (!explode && !eventSkipped && state == 2
                            && GameEngine.overlaps(sprite, playerIndex, GameEngine.type[sprite] == 52 ? 3 : 2, 8)) {
                        if (GameEngine.type[sprite] == 52) {
                            explode = true;
                            absorbed = true;
                            if (canBeHurt) {
                                if ((health -= 20) <= 0) {
                                    health = 0;
                                } else {
                                    flashTimer = 16;
                                }
                                healthDirty = true;
                            }
                        } else {
                            // shot caught by the player
                            GameEngine.flags[sprite] |= GameEngine.REMOVE;
                            // Each caught shot lowers the craft by one tankDropStep, scatters type
                            // 51 pieces, uses one of the remaining shots and adds 150 points.
                            tankTargetY += tankDropStep;
                            spawnEnemy(8, GameEngine.posX[sprite] >> 10, GameEngine.posY[sprite] >> 10);
                            --tankShotsLeft;
                            counterDirty = true;
                            score += 150;
                            scoreDirty = true;
                        }
                    }
                }

                // The shot becomes type 6 debris that stays in place and goes away when its
                // animation ends; the type 5 and 6 case handles it from the next pass on.
                if (explode) {
                    GameEngine.type[sprite] = 6;
                    if (GameEngine.posY[sprite] > groundY << 10) {
                        GameEngine.posY[sprite] = groundY << 10;
                    }
                    GameEngine.velX[sprite] = GameEngine.velY[sprite] = 0;
                    GameEngine.flags[sprite] &= ~GameEngine.BALLISTIC;
                    // Absorbed shots get flags REMOVE_AT_END and 64, so their debris cannot hurt. Ground
                    // explosions get only REMOVE_AT_END, so their type 6 debris still damages on contact
                    // while it scrolls.
                    GameEngine.flags[sprite] |= absorbed ? (64 | GameEngine.REMOVE_AT_END) : GameEngine.REMOVE_AT_END;
                    GameEngine.setAnim(sprite, GameEngine.animDown, 0, true);
                }
                break;
            }
            }
        }

        // player missiles
        for (int slot = 0; slot < 3; ++slot) {
            int missile;
            if ((missile = missileIds[slot]) > -1) {
                if ((GameEngine.posY[missile] >> 10) + GameEngine.height[missile] < 0) {
                    // left the screen
                    GameEngine.flags[missile] |= GameEngine.REMOVE;
                    missileIds[slot] = -1;
                } else {
                    GameEngine.velY[missile] -= 512;
                }
            }
        }

        // out of health
        if (health == 0) {
            // Destruction starts only from state 2. The player is thrown up with the jump
            // velocity, drifts left at slowStep, leaves smoke on timer 1 every 250, and loses its
            // launcher and wheels.
            if (state == 2) {
                GameEngine.ending = true;
                // The player is clamped to groundY before the launch so it starts no lower than
                // the ground.
                if (GameEngine.posY[playerIndex] > groundY << 10) {
                    GameEngine.posY[playerIndex] = groundY << 10;
                }
                GameEngine.launch(playerIndex, 0, -19513, GameEngine.BALLISTIC, -1, -1);
                GameEngine.velX[playerIndex] = -slowStep;
                flashTimer = 0;
                GameEngine.setAnim(playerIndex, GameEngine.animIdle, 0, true);
                GameEngine.setTimer(playerIndex, 1, 250);
                int smoke;
                if ((smoke = GameEngine.spawnActor(5, GameEngine.posX[playerIndex] >> 10, GameEngine.posY[playerIndex] >> 10, GameEngine.animDown, GameEngine.REMOVE_AT_END, 0)) > -1) {
                    GameEngine.velX[smoke] = -slowStep >> 2;
                }
                GameEngine.flags[launcherIndex] |= GameEngine.REMOVE;
                GameEngine.flags[wheelsIndex] |= GameEngine.REMOVE;
                healthDirty = true;
                state = 4;
                Display.sound.play((byte) 6, 128, 1);
            } else if (state == 4 && playerIndex > -1) {
                // Once the frame is fully past the left edge, the player is removed and the final
                // banner shown; setting playerIndex to -1 lets state 4 finish.
                if ((GameEngine.posX[playerIndex] >> 10) + GameEngine.frameData[GameEngine.actorFrames[43][2]][4] < 0) {
                    // off screen
                    GameEngine.flags[playerIndex] |= GameEngine.REMOVE;
                    playerIndex = -1;
                    Display.messages[3].delete(0, Display.messages[3].length());
                    if (demoMode) {
                        Display.messages[3].append(Strings.text[79]);
                    } else {
                        Display.messages[3].append(Strings.text[80]);
                        Display.messages[3].append(score);
                    }
                    GameEngine.showBanner(GameEngine.screenTop + (GameEngine.screenHeight >> 1), Graphics.BOTTOM, Display.height, Graphics.TOP, -1, demoMode ? 2 : 3, false);
                } else {
                    // bounce on the ground row
                    if (GameEngine.velY[playerIndex] > 0 && GameEngine.posY[playerIndex] >= groundRow << 10) {
                        GameEngine.posY[playerIndex] = groundRow << 10;
                        GameEngine.velY[playerIndex] = -GameEngine.velY[playerIndex] >> 1;
                    }

                    if (GameEngine.getTimer(playerIndex, 1) <= 0) {
                        GameEngine.setTimer(playerIndex, 1, 250);
                        int smoke;
                        if ((smoke = GameEngine.spawnActor(6, GameEngine.posX[playerIndex] >> 10, GameEngine.posY[playerIndex] >> 10, GameEngine.animDown, GameEngine.REMOVE_AT_END, 0)) > -1) {
                            GameEngine.velX[smoke] = -slowStep >> 2;
                        }
                    }
                }
            }
        }

        // The soft key shows label 51 during target events and 53 during craft events, and no
        // label outside state 2.
        int keyLabel = 0;
        int keyLabelCount = 0;
        if (state == 2) {
            switch (eventKind) {
            case 0: keyLabel = 51; keyLabelCount = 1; break;
            case 1: case 2: keyLabel = 53; keyLabelCount = 1; break;
            }
        }

        // Soft-key label changes are held back while a banner shows, then applied together.
        if (!GameEngine.isBannerShown()) {
            if (super.softKeyText != keyLabel || softKeyCount != keyLabelCount) {
                super.softKeyText = keyLabel;
                softKeyCount = keyLabelCount;
                softKeysChanged = true;
            }
        }

        // health bar
        if (healthDirty || refreshHud) {
            leftPanelValue = health;
            leftPanelMax = 100;
            leftPanelAlerted = health * 100 / 100 <= 20;
            hudDirty |= 1;
        }

        // score
        if (!demoMode && (scoreDirty || refreshHud)) {
            middlePanelValue = score;
            hudDirty |= 2;
        }

        // A queued style is applied once, flashes the right panel and forces a counter refresh,
        // then the queue is cleared.
        if (pendingCounterStyle > -1) {
            rightPanelSpec = counterPanelStyles[pendingCounterStyle][0];
            rightPanelFill = counterPanelStyles[pendingCounterStyle][1];
            rightPanelBorder = counterPanelStyles[pendingCounterStyle][2];
            rightPanelText = counterPanelStyles[pendingCounterStyle][3];
            rightPanelAlert = counterPanelStyles[pendingCounterStyle][4];
            rightPanelAlerted = false;
            GameEngine.flashPanel(2, 2);

            counterDirty = true; // force updates
            pendingCounterStyle = -1;
        }

        // event counter
        if (counterDirty || refreshHud) {
            // eventSetUp guarantees setup ran, so groupMaxHealth is at least 100 here and the percent
            // division is safe.
            if (state == 2 && eventSetUp) {
                switch (eventKind) {
                case 0:
                    rightPanelValue = groupHealth;
                    rightPanelMax = groupMaxHealth;
                    rightPanelAlerted = groupHealth * 100 / groupMaxHealth <= 20;
                    break;
                case 1:
                    // Craft events set only the value; rightPanelMax keeps whatever was set last.
                    rightPanelValue = tankShotsLeft;
                    break;
                case 2:
                    rightPanelValue = heliShotsLeft;
                    break;
                }
                hudDirty |= 4;
            }
        }

        // refreshHud forces one full HUD refresh and is cleared after use.
        refreshHud = false;
    }

    // starts the drone's shot timer
    private static void resetDroneFireTimer(int drone) {
        GameEngine.setTimer(drone, 1, Display.randomRange(4000, 7000));
    }

    /**
     * Spawns by kind: 1 is a type 52 shot drifting left, 2 a fast type 50 shot, 3 a type 55
     * missile with sound 4, 4 a random ground enemy at the right edge, 5 a type 8 sprite moving at
     * slowStep, and 8 a scatter of type 51 pieces. Kind 4 ignores x and y. It returns the sprite
     * index, the last piece for kind 8, or -1.
     */
    private static int spawnEnemy(int kind, int x, int y) {
        int spawned = -1;
        switch (kind) {

            case 1:
                if ((spawned = GameEngine.spawnActor(52, x, y, GameEngine.animTankShot, 0, 0)) > -1) {
                    GameEngine.velX[spawned] = -512;
                }
                break;

            case 2:
                if ((spawned = GameEngine.spawnActor(50, x, y, GameEngine.animShot, 0, 0)) > -1) {
                    GameEngine.velX[spawned] = -2048;
                }
                break;

            case 3:
                spawned = GameEngine.spawnActor(55, x, y, GameEngine.animMissile, 0, 0);
                Display.sound.play((byte) 4, 128, 1);
                break;

            case 4: {
                // random enemy allowed at the current difficulty
                int type;
                // Draws again until the row's minimum difficulty is within the current one;
                // difficulty 1 accepts the first four rows, and the difficulty-0 rows keep the
                // loop ending.
                do {
                    type = Display.random(6);
                } while (enemyTypes[type][1] > difficulty);

                spawned = GameEngine.spawnActor(enemyTypes[type][0],
                    GameEngine.screenWidth - GameEngine.frameData[GameEngine.actorFrames[enemyTypes[type][0]][2]][0],
                    groundY, GameEngine.animIdle, GameEngine.REMOVE_AT_END, 0);
                break;
            }

            case 5:
                if ((spawned = GameEngine.spawnActor(8, x, y, GameEngine.animSpark, 0, 0)) > -1) {
                    GameEngine.velX[spawned] = -slowStep;
                }
                break;

            case 8: {
                // scatter 5-10 pieces around the point
                int half = GameEngine.frameData[GameEngine.actorFrames[50][2]][4] >> 1;
                int count = Display.randomRange(5, 10);
                for (int n = 0; n < count; ++n) {
                    int anim = GameEngine.animFlame + Display.random(3);
                    if ((spawned = GameEngine.spawnActor(51, x + Display.randomRange(-half, half), y + Display.randomRange(-half, half), anim, GameEngine.REMOVE_AT_END, 0)) > -1) {
                        // Each piece moves left at a random speed between one and two slowSteps,
                        // with a vertical speed within ±gravity.
                        GameEngine.velX[spawned] = -Display.randomRange(slowStep << 1, slowStep);
                        GameEngine.velY[spawned] = Display.randomRange(-GameEngine.gravity, GameEngine.gravity);
                    }
                }
                break;
            }
        }

        return spawned;
    }

    // a player missile that hits the sprite explodes; true if one did
    private static boolean absorbHit(int target) {
        for (int slot = 0; slot < 3; ++slot) {
            int missile;
            if ((missile = missileIds[slot]) > -1 && GameEngine.overlaps(missile, target, 0, 0)) {
                missileIds[slot] = -1;
                GameEngine.type[missile] = 6;
                GameEngine.velX[missile] = GameEngine.velY[missile] = 0;
                GameEngine.flags[missile] |= 64 | GameEngine.REMOVE_AT_END;
                GameEngine.setAnim(missile, GameEngine.animDown, 0, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Writes nothing for a null stream. The index is saved one lower, so load's loadLevel call
     * advances back onto the same row and restarts that event from its setup; scheduleIndex 4 is
     * saved as 3.
     */
    public final void save(DataOutputStream stream) throws IOException {
        if (stream != null) {
            stream.writeInt(score);
            stream.writeInt(super.level);
            stream.writeInt(this.tag);
            stream.writeBoolean(demoMode);

            stream.writeInt(scheduleIndex - 1);
            stream.writeInt(health);
        }
    }

    /**
     * Restores a saved game. With a null stream, the index -1 and health 100 are used, while
     * score, level, tag and demoMode keep their current values.
     */
    public final void load(DataInputStream stream) throws IOException {
        int savedIndex = -1;
        int savedHealth = 100;
        if (stream != null) {
            score = stream.readInt();
            super.level = stream.readInt();
            this.tag = stream.readInt();
            demoMode = stream.readBoolean();
            savedIndex = stream.readInt();
            savedHealth = stream.readInt();
        }

        resetScene();
        loadLevel(savedIndex);
        // Set after loadLevel, which resets health to 100.
        health = savedHealth;
        softKeysChanged = true;
        middlePanelSpec = scorePanelStyles[demoMode ? 0 : 1][0];
        middlePanelFill = scorePanelStyles[demoMode ? 0 : 1][1];
        middlePanelBorder = scorePanelStyles[demoMode ? 0 : 1][2];
        middlePanelText = scorePanelStyles[demoMode ? 0 : 1][3];
        middlePanelAlert = scorePanelStyles[demoMode ? 0 : 1][4];
        // Panels start empty with a maximum of 1; refreshHud makes the next update refill health
        // and score, and the counter once an event is set up.
        rightPanelValue = 0;
        middlePanelValue = 0;
        leftPanelValue = 0;
        rightPanelMax = 1;
        middlePanelMax = 1;
        leftPanelMax = 1;
        hudDirty = 7;
        refreshHud = true;
        refreshFrame();
    }

}
