import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CityChase extends GameMode {

    private static int state;

    /**
     * Positions and speeds are fixed point with 10 fraction bits (1024 per pixel). With a
     * 240-pixel screen, slowStep is 7680 (7.5 px per update) and fastStep is 20480 (20 px).
     */
    private static final int slowStep = (Engine.screenWidth << 10) / 32;
    private static final int fastStep = (Engine.screenWidth << 10) / 12;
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

    private static int schedule[][] = null;
    private static int scheduleIndex;
    private static int kind = -1;
    private static int level2;
    private static boolean busy = false;
    private static boolean hasShot = false;

    private static int shadowA = -1;
    private static int shadowB = -1;
    private static int playerIndex = -1;

    private static int heliIndex = -1;
    private static int tankIndex = -1;

    private static int[] slotTimers = null;
    private static int[] enemyIds = null;
    private static int[] enemyHealth = null;
    private static int[] enemyCooldown = null;
    private static int[] targetXs = null;
    private static int[] targetYs = null;
    private static int groupHealth;
    private static int groupMaxHealth;

    private static int health;
    private static int flashTimer;

    private static int spawnX;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;

    private static int tankX;
    private static int tankMinX;
    private static int tankStep;
    private static int tankY;
    private static int tankMaxX;
    private static int tankMinRange;
    private static int tankRangeMax;
    private static int tankAimX;
    private static int tankTargetX;
    private static int tankMaxSpeed;
    private static int tankStepFast;
    private static int tankStepSlow;

    private static int heliX;
    private static int heliStartX;
    private static int heliMinY;
    private static int heliMaxSpeed;
    private static int heliStep;

    private static int tankFireDelay;
    private static int heliFireCooldown;

    private static int heliShotsLeft;
    private static int tankShotsLeft;

    private static int targetX;
    private static int leftX;
    private static int rightX;
    private static int offsetX3;
    private static int bodyTop;
    private static int bodyWidth;
    private static int bodyHeight;
    private static int groundRow;

    private static int viewWidth = Engine.screenWidth;
    private static int viewHeight = Engine.screenHeight - 22;

    private static int[][] enemyStats = null;
    private static int[][] playerStats = null;

    // row of enemyStats to apply on the next update, -1 for none
    private static int pendingStats = -1;

    /**
     * The arrays are static and allocated once, but every construction resets their slots to -1
     * (empty).
     */
    public CityChase() {
        if ( enemyIds == null ) { enemyIds = new int[2]; }
        if ( enemyHealth == null ) { enemyHealth = new int[2]; }
        if ( enemyCooldown == null ) { enemyCooldown = new int[2]; }
        if ( targetXs  == null ) { targetXs  = new int[2]; }
        if ( targetYs  == null ) { targetYs  = new int[2]; }
        for ( int i = 0; i < 2; ++i ) {
            enemyIds[i] = -1;
            enemyHealth[i] = -1;
            enemyCooldown[i] = -1;
        }

        if ( slotTimers == null ) { slotTimers = new int[3]; }
        for ( int i = 0; i < 3; ++i ) {
            slotTimers[i] = -1;
        }

        super.hintIcon = 51;
        score = 1;
        scale = 4109;
        wasPressed = true;
        levelTable = (new int[][] { { 0, -1 } });
        needsUpdate = true;
        scrollOffset = -6637;
        timeLeft = 2132000;
        hitCount = 16772096;
        startX = 16746496;
        startY = 16711680;
        if (playerStats == null) {
            playerStats = (new int[][] {
                { -256, 2132000, 16772096, -1, 16711680 },
                { -254, 2132000, 16772096, -1, 16711680 } });
        }
        if (enemyStats == null) {
            enemyStats = (new int[][] {
                { -7661, 2132000, 16772096, 16746496, 16711680 },
                { -6782, 2132000, 16772096, -1, 16711680 },
                { -7806, 2132000, 16772096, -1, 16711680 },
                { -256, 2132000, 16772096, -1, 16711680 } });
        }
        spawnDelay = playerStats[0][0];
        offsetX = playerStats[0][1];
        offsetAnimY = playerStats[0][2];
        pulse = playerStats[0][3];
        bonus = playerStats[0][4];
        penalty = enemyStats[3][0];
        cursorX = enemyStats[3][1];
        cursorY = enemyStats[3][2];
        dragX = enemyStats[3][3];
        dragY = enemyStats[3][4];
        scoreLimit = 67;
        prevStateId = 42;
        nextStateId = 43;
        demoCanContinue = true;
        canContinue = false;
        playerNames = (new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" });
        highScores = (new String[] { "20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500" });
        defaultNames = (new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" });
        defaultScores = (new String[] { "20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500" });
    }

    /**
     * Maps the same tag bits as start to one limit each; any other value falls back to 67.
     */
    public final int getScoreLimit (int w) {
        switch(w) {

        case 1: return 63;
        case 2: return 64;
        case 4: return 65;
        case 8: return 66;
        default: return 67; }

    }

    /**
     * Tags 1, 2, 4 and 8 select levels 0 to 3. Any other tag leaves level at -1, which plays all
     * four routes in a row. loadLevel(-1) starts at the first event.
     */
    public final boolean start(boolean ext, boolean demoMode, int string) {
        this.demoMode = demoMode;
        this.tag = string;

        resetScene();
        if (ext) {
            super.level = -1;
            elapsed = 0;
            switch (this.tag) {

                case 1: level = 0; break;
                case 2: level = 1; break;
                case 4: level = 2; break;
                case 8: level = 3; break; }
            loadLevel(-1);
        }
        // Uses playerStats row 0 in demo mode, row 1 otherwise.
        spawnDelay = playerStats[demoMode ? 0 : 1][0];
        offsetX = playerStats[demoMode ? 0 : 1][1];
        offsetAnimY = playerStats[demoMode ? 0 : 1][2];
        pulse = playerStats[demoMode ? 0 : 1][3];
        bonus = playerStats[demoMode ? 0 : 1][4];

        originX = health;
        originY = 100;
        isPaused = false;
        if (!demoMode) {
            targetIndex = elapsed;
        }
        frameTicks = 7;
        refreshFrame();

        return true;
    }

    private static void resetScene() {
        Scene.reset();
        Scene.setPaused(true);
        Scene.scrolling = false;
        Scene.chain = 0;
        Scene.showBanner = false;

        Scene.setViewport(22, viewWidth, viewHeight);

        Scene.cameraX = Scene.originX;
        Scene.cameraY = Scene.originY;
        Scene.phase = 0;
        Scene.spread = -3686;

        groundY = Scene.cameraY - (Scene.viewW - Scene.viewH >> 1);
        int role = Scene.spriteIndex[9][2];
        minX = (spawnX = Scene.originX - Scene.spriteTable[role][0]) - Scene.originX << 10;
        maxX = spawnX - Scene.spriteTable[role][4] << 10;
        minY = Scene.spriteTable[role][5] >> 1 << 10;
        maxY = groundY - Scene.spriteTable[Scene.spriteIndex[43][2]][5] - (Scene.spriteTable[role][5] << 1) << 10;

        heliStartX = Scene.originX - Scene.spriteTable[Scene.spriteIndex[11][2]][0];
        heliMinY = heliStartX - Scene.originX - Scene.spriteTable[Scene.spriteIndex[11][2]][4];
        heliX = 5 + (Scene.spriteTable[Scene.spriteIndex[11][2]][5] >> 1);
        tankMinX = tankX = Scene.originX - Scene.spriteTable[Scene.spriteIndex[12][2]][0];
        tankMinX = tankMinX - Scene.originX - Scene.spriteTable[Scene.spriteIndex[12][2]][4];
        tankY = 5 - Scene.spriteTable[Scene.spriteIndex[12][2]][1] << 10;
        tankMaxX = groundY - Scene.spriteTable[Scene.spriteIndex[43][2]][5] + Scene.spriteTable[Scene.spriteIndex[12][2]][1] << 10;
        tankMinRange = tankMinX + (Scene.spriteTable[Scene.spriteIndex[12][2]][4] << 1) << 10;
        tankRangeMax = tankX - Scene.spriteTable[Scene.spriteIndex[12][2]][4] << 10;

        Scene.burst(0 + (viewWidth >> 1), 22 + (viewHeight >> 1), 36);

        role = Scene.spriteIndex[43][2];
        bodyWidth = Scene.spriteTable[role][4];
        bodyHeight = Scene.spriteTable[role][5];
        offsetX3 = Scene.spriteTable[role][0];
        bodyTop = Scene.spriteTable[role][1];
        groundRow = groundY - (bodyHeight + bodyTop);

        // The player enters at leftX with the body just off the left edge. It parks at targetX
        // with the body's left edge at half its width, and leaves at rightX, where the body starts
        // at originX.
        targetX = 0 - offsetX3;
        leftX = targetX - bodyWidth;
        rightX = targetX + Scene.originX;
        targetX = targetX + (bodyWidth >> 1) << 10;
        leftX <<= 10;
        rightX <<= 10;
    }

    private void loadLevel(int index) {
        scheduleIndex = index;

        health = 100;
        flashTimer = 0;
        hasShot = false;
        Scene.resetSprites();

        shadowA = Scene.spawn(53, 0, 0, Scene.animIdle, 0, 0);
        shadowB = Scene.spawn(54, 0, 0, Scene.animHit, 0, 0);
        // Spawns at leftX, off screen; advanceRoute then sets velX toward targetX.
        playerIndex = Scene.spawn(43, leftX >> 10, groundRow, 0, 0, 0);
        // sync shadows
        Scene.posX[shadowA] = Scene.posX[playerIndex];
        Scene.posY[shadowA] = Scene.posY[playerIndex];
        Scene.posX[shadowB] = Scene.posX[playerIndex];
        Scene.posY[shadowB] = Scene.posY[playerIndex];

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
        advanceRoute();

        pendingStats = 3;
        super.hintIcon = 0;
        score = 0;
        needsInit = true;
        Scene.slotState[0] = 0;
        Scene.setMode(-1, 2);
    }

    private void advanceRoute() {
        Engine.labels[3].delete(0, Engine.labels[3].length());

        // if route complete
        if ( ++scheduleIndex >= schedule.length ) {
            state = 1;
            Scene.velX[playerIndex] = 3072;

            if (demoMode) {
                Engine.labels[3].append(Texts.strings[74]);
                // unlock the achievement after the last level
                if (super.level >= routes.length - 1 && (Game.achievements & 1 << achievementBit) == 0) {
                    Game.achievements |= 1 << achievementBit;
                }
                Scene.stopAll();
            } else {
                Engine.labels[3].append(Texts.strings[76]);
                Engine.labels[3].append(elapsed);
            }
            Scene.showText(Scene.labelX + (Scene.originY >> 1), 32, Engine.iconId, 16, -1, demoMode ? 6 : 3, false);
        } else {
            // release the sprite of the finished event
            switch (kind) {

            case 1:
                if (tankIndex > -1) {
                    Scene.flags[tankIndex] |= 4L;
                }
                tankIndex = -1;
                break;

            case 2:
                if (heliIndex > -1) {
                    Scene.flags[heliIndex] |= 4L;
                }
                heliIndex = -1;
                break;
            }
            // next event kind and difficulty
            kind = schedule[scheduleIndex][0];
            level2 = schedule[scheduleIndex][1];
            state = 0;
            // A player still on the way keeps moving at 3072 toward targetX; state 0 snaps it
            // there on arrival.
            if (Scene.posX[playerIndex] != targetX) {
                // move to x position
                Scene.velX[playerIndex] = Scene.posX[playerIndex] < targetX ? 3072 : -3072;
            } else {
                // at target
                Scene.velX[playerIndex] = 0;
            }

            busy = false;
            Scene.setMode(2, 3);
            switch (kind) {

            case 0:
                Engine.labels[3].append(Texts.strings[81]);
                break;

            case 1:
                Engine.labels[3].append(Texts.strings[82]);
                break;

            case 2:
                Engine.labels[3].append(Texts.strings[83]);
                break;
            }
            Scene.showText(Scene.labelX + (Scene.originY >> 1), 32, Engine.iconId, 16, -1, 1, true);
        }
    }

    public final void paint(Graphics graphics) {
        Scene.render(graphics, viewWidth, viewHeight);
        Scene.renderOverlay(graphics, 0, 22, viewWidth, viewHeight, false);
        Scene.renderArea(graphics, 0, 22, viewWidth, viewHeight);
    }

    public final void update() {
        boolean droneEvent = false;
        boolean invulnerableCraft = false;
        boolean legCooldown = false;
        boolean scoreDirty = false;
        boolean ammoDirty = false;

        // blink while recovering from a hit
        if (flashTimer > 0) {
            // The countdown sets flag 8 on odd values and clears it on even ones, so player and
            // shadows toggle each update. It ends at 0 with the flag cleared; flashTimer 16 gives
            // eight updates of each.
            if (--flashTimer % 2 == 1) {
                if ((Scene.flags[playerIndex] & 8L) == 0L) {
                    Scene.flags[playerIndex] |= 8L;
                    Scene.flags[shadowA] |= 8L;
                    Scene.flags[shadowB] |= 8L;
                }
            } else {
                if ((Scene.flags[playerIndex] & 8L) != 0L) {
                    Scene.flags[playerIndex] &= -9L;
                    Scene.flags[shadowA] &= -9L;
                    Scene.flags[shadowB] &= -9L;
                }
            }
        }
        // the player can be hurt
        boolean scanKeys = state == 2 && flashTimer <= 0 && (!Game.padReady || !Game.touched);
        boolean threatsLeft = false;

        Scene.setPaused(false);
        Scene.scrollPos -= fastStep;

        // landed on the ground row
        if (state != 4 && playerIndex > -1 && Scene.velY[playerIndex] > 0 && Scene.posY[playerIndex] >= groundRow << 10) {
            Scene.posY[playerIndex] = groundRow << 10;
            Scene.velY[playerIndex] = 0;
            Scene.flags[playerIndex] &= -268435457;
            Scene.setFrame(shadowB, Scene.animHit, 0, false);
            int bodyLeft = (Scene.posX[playerIndex] >> 10) + offsetX3;
            int left = bodyLeft + (bodyWidth >> 2);
            int right = bodyLeft + (bodyWidth - (bodyWidth >> 2));
            spawnEnemy(5, left, groundY);
            spawnEnemy(5, right, groundY);
        }

        // detonate
        if (Game.padReady && Game.triggerHeld && (Engine.keyState & 32768) != 0 && state == 2 && !Scene.isBusy()) {
            hasShot = true;
            Engine.consumeKeys(32768);

            tankShotsLeft = 0;
            heliShotsLeft = 0;
            groupHealth = 0;

            for (int slot = 0; slot < 2; ++slot) {
                int drone;
                if ((drone = enemyIds[slot]) > -1) {
                    Scene.flags[drone] &= -9L;
                    Scene.flags[Scene.shadowIds[drone]] &= -9L;
                    // Clears bits 28 to 30, then sets bit 28, the same change a destroyed drone
                    // gets. The slot is freed, so the drone is no longer steered and turns into
                    // wreckage once it reaches groundY.
                    Scene.flags[drone] &= -1879048193;
                    Scene.flags[drone] |= 268435456;
                    enemyIds[slot] = -1;
                }
            }
            ammoDirty = true;
        }

        switch (state) {

        case 0: {
            // target position reached or passed
            boolean arrived = true;
            // With velX 0, arrived stays true. A moving player counts as arrived once past
            // targetX, then snaps to it. The event starts only when the scene has nothing running
            // or queued.
            if (Scene.velX[playerIndex] > 0) {
                arrived = Scene.posX[playerIndex] > targetX;
            } else if (Scene.velX[playerIndex] < 0) {
                arrived = Scene.posX[playerIndex] < targetX;
            }

            if (arrived) {
                // stop
                Scene.posX[playerIndex] = targetX;
                Scene.velX[playerIndex] = 0;

                if (!Scene.isBusy() && !Scene.hasPending()) {
                    state = 2; // start event
                }
            }
            break;
        }

        case 1:
            // leave the screen
            if (Scene.posX[playerIndex] >= rightX) {
                Scene.posX[playerIndex] = rightX;
                if (!Scene.isBusy()) {
                    state = 5;
                }
            }
            break;

        case 2:
            // setup
            if (!busy) {
                busy = true;
                switch (kind) {

                case 0: {
                    // One drone at difficulty 0 or 1, two at 2 or 3. The enemy arrays hold only
                    // two slots, hence the cap.
                    int count = Math.min((level2 >> 1) + 1, 2);
                    // clean up enemy slots
                    for (int slot = 0; slot < 2; ++slot) {
                        enemyIds[slot] = -1;
                    }
                    // 3/2 * width of drone
                    int spacing = Scene.spriteTable[Scene.spriteIndex[9][2]][4] * 3 >> 1;
                    for (int slot = 0; slot < count; ++slot) {
                        enemyIds[slot] = Scene.spawn(9, spawnX, Engine.randomRange(minY, maxY) >> 10, 0, 1, 0);
                        // staggered spawn position
                        Scene.posX[enemyIds[slot]] += slot * spacing << 10;
                        Scene.linkSprite(enemyIds[slot], Scene.spawn(10, Scene.posX[enemyIds[slot]] >> 10, Scene.posY[enemyIds[slot]] >> 10, Scene.animTarget, 1, 0));
                        targetXs[slot] = Engine.randomRange(minX, maxX);
                        targetYs[slot] = Engine.randomRange(minY, maxY);
                        enemyHealth[slot] = 100;
                        enemyCooldown[slot] = 0;
                        d_fireTimer(enemyIds[slot]);
                    }
                    // Each drone has 100 health and every missile hit takes 20, so a drone needs
                    // five hits. The group bar runs from count*100 down to 0.
                    groupMaxHealth = groupHealth = count * 100;

                    pendingStats = 0;
                    break;
                }

                case 1:
                    tankIndex = Scene.spawn(12, tankX, tankY >> 10, 0, 2, 0);
                    // Difficulty 0 to 3 scales linearly with integer division. Top speed goes from
                    // 2048 to 4096 and the step is one eighth of it. Shot counts are 10, 13, 16,
                    // 20, and the fire delay falls from 3000 to 2000.
                    tankStepFast = (tankMaxSpeed = 2048 + 2048 * level2 / 3) >> 3;
                    tankStepSlow = 2000 + 1000 * level2 / 3;
                    tankShotsLeft = 10 + 10 * level2 / 3;
                    tankFireDelay = 2000 + 1000 * (3 - level2) / 3;
                    // tankTargetX is compared against posY, so it is a vertical target. Each
                    // caught shot shifts it by tankStep, so after all shots the craft has covered
                    // level2/3 of the distance from tankY toward tankMaxX; at difficulty 0 it
                    // stays put. tankShotsLeft is at least 10 here, so the division is safe.
                    tankStep = (tankMaxX - tankY) * level2 / 3 / tankShotsLeft;
                    if (tankIndex >= 0) {
                        Scene.setTimer(tankIndex, 1, tankStepSlow);
                        Scene.setTimer(tankIndex, 2, tankFireDelay);
                    }
                    tankAimX = Engine.randomRange(tankMinRange, tankRangeMax);
                    tankTargetX = tankY;
                    pendingStats = 1;
                    break;

                case 2:
                    heliIndex = Scene.spawn(11, heliStartX, heliX, Scene.animHeli, 2, 0);
                    // Same speed scaling as the tank. The cooldown grows from 3000 to 4000 with
                    // difficulty, and the shot count is 5, 6, 8, 10. Helicopter shots count down
                    // when fired; tank shots count down only when the player catches them.
                    heliStep = (heliMaxSpeed = 2048 + 2048 * level2 / 3) >> 3;
                    heliFireCooldown = 3000 + 1000 * level2 / 3;
                    heliShotsLeft = 5 + 5 * level2 / 3;
                    if (heliIndex >= 0) {
                        Scene.setTimer(heliIndex, 1, heliFireCooldown);
                    }
                    pendingStats = 2;
                    break;
                }

                hasShot = false;
            }

            // any enemy or enemy shot still on screen
            for (int sprite = Scene.firstSprite; sprite > -1; sprite = Scene.nextSprite[sprite]) {
                switch (Scene.spriteType[sprite]) {
                case 44: case 45: case 46: case 47: case 48: case 49:
                case 50: case 52:
                    threatsLeft = true;
                    break;
                }
            }

            switch (kind) {

            case 0:
                droneEvent = true;
                // Checked before steering, so the update after the last drone falls goes straight
                // to state 3. The 1000 timer on slot 2 is the pause before the next event.
                if (groupHealth <= 0) {
                    // all drones down
                    state = 3;
                    Scene.setTimer(playerIndex, 2, 1000);
                    elapsed += 2500;
                    scoreDirty = true;
                    break;
                }
                for (int slot = 0; slot < 2; ++slot) {
                    int drone;
                    if ((drone = enemyIds[slot]) > -1) {
                        int dx = Scene.posX[drone] - targetXs[slot];
                        int dy = Scene.posY[drone] - targetYs[slot];
                        // A drone within 12 px of its target on both axes picks a new random
                        // point, so drones wander inside minX..maxX and minY..maxY.
                        if ((dx < 0 ? -dx : dx) < 12288 && (dy < 0 ? -dy : dy) < 12288) {
                            // next target
                            targetXs[slot] = Engine.randomRange(minX, maxX);
                            targetYs[slot] = Engine.randomRange(minY, maxY);
                        }

                        // steer towards the target
                        boolean pastX = Scene.posX[drone] > targetXs[slot];
                        boolean pastY = Scene.posY[drone] > targetYs[slot];
                        // Accelerates 384 per update toward the target and clamps only in the
                        // direction of travel, at 3072 (3 px per update).
                        Scene.velX[drone] += pastX ? -384 : 384;
                        Scene.velY[drone] += pastY ? -384 : 384;
                        if (pastX) {
                            Scene.velX[drone] = Math.max(-3072, Scene.velX[drone]);
                        } else {
                            Scene.velX[drone] = Math.min(3072, Scene.velX[drone]);
                        }
                        if (pastY) {
                            Scene.velY[drone] = Math.max(-3072, Scene.velY[drone]);
                        } else {
                            Scene.velY[drone] = Math.min(3072, Scene.velY[drone]);
                        }

                        if (Scene.getSlotTimer(drone, 1) <= 0) {
                            Scene.setTimer(drone, 1, Engine.randomRange(4000, 7000));
                            short width = Scene.spriteTable[Scene.spriteIndex[9][2]][4];
                            short height = Scene.spriteTable[Scene.spriteIndex[9][2]][5];
                            short frameX = Scene.spriteTable[Scene.spriteIndex[9][2]][0];
                            short frameY = Scene.spriteTable[Scene.spriteIndex[9][2]][1];
                            spawnEnemy(1, (Scene.posX[drone] >> 10) + frameX + (width >> 1), (Scene.posY[drone] >> 10) + frameY + height);
                        }

                        // blink while the hit cooldown runs
                        Scene.flags[drone] &= -9L;
                        Scene.flags[Scene.shadowIds[drone]] &= -9L;
                        // enemyCooldown is set to 8 on a hit and counts down here. Odd values set
                        // flag 8, so the drone toggles every update for 8 updates.
                        if (enemyCooldown[slot] > 0) {
                            enemyCooldown[slot]--;
                            if ((enemyCooldown[slot] & 1) != 0) {
                                Scene.flags[drone] |= 8L;
                                Scene.flags[Scene.shadowIds[drone]] |= 8L;
                            }
                        }
                    }
                }
                break;

            case 1: {
                invulnerableCraft = true;
                if (tankShotsLeft <= 0) {
                    // retreat
                    Scene.velX[tankIndex] -= tankStepFast;
                    if (Scene.velX[tankIndex] < -4096) {
                        Scene.velX[tankIndex] = -4096;
                    }

                    // The event counts as cleared only once the craft is past tankMinX and no
                    // enemy or shot (types 44 to 50, 52) remains. This way leftover shots cannot
                    // carry into the next event.
                    if (Scene.posX[tankIndex] >> 10 < tankMinX && !threatsLeft) {
                        state = 3;
                        Scene.setTimer(playerIndex, 2, 1000);
                        elapsed += 2500;
                        scoreDirty = true;
                    }
                    break;
                }

                if (Scene.getSlotTimer(tankIndex, 1) <= 0) {
                    Scene.setTimer(tankIndex, 1, Engine.randomRange(tankStepSlow << 1, tankStepSlow >> 2));
                    spawnEnemy(2, Scene.posX[tankIndex] >> 10, Scene.posY[tankIndex] >> 10);
                }
                if (Scene.getSlotTimer(tankIndex, 2) <= 0) {
                    Scene.setTimer(tankIndex, 2, tankFireDelay);
                    spawnEnemy(4, -1, -1);
                }

                // find target
                if ((Scene.velX[tankIndex] < 0 && Scene.posX[tankIndex] < tankAimX) || (Scene.velX[tankIndex] > 0 && Scene.posX[tankIndex] > tankAimX)) {
                    tankAimX = Engine.randomRange(tankMinRange, tankRangeMax);
                }

                boolean pastAim = Scene.posX[tankIndex] > tankAimX;
                Scene.velX[tankIndex] += pastAim ? -tankStepFast : tankStepFast;
                if (pastAim) {
                    Scene.velX[tankIndex] = Math.max(-tankMaxSpeed, Scene.velX[tankIndex]);
                } else {
                    Scene.velX[tankIndex] = Math.min(tankMaxSpeed, Scene.velX[tankIndex]);
                }

                // Moves toward tankTargetX at tankStepFast until past it, then snaps onto it. An
                // exact match leaves velY unchanged.
                if (Scene.posY[tankIndex] < tankTargetX) {
                    Scene.velY[tankIndex] = tankStepFast;
                } else if (Scene.posY[tankIndex] > tankTargetX) {
                    // stop
                    Scene.posY[tankIndex] = tankTargetX;
                    Scene.velY[tankIndex] = 0;
                }
                break;
            }

            case 2: {
                invulnerableCraft = true;
                if (heliShotsLeft <= 0) {
                    // retreat
                    Scene.velX[heliIndex] -= heliStep;
                    if (Scene.velX[heliIndex] < -4096) {
                        Scene.velX[heliIndex] = -4096;
                    }

                    if (Scene.posX[heliIndex] >> 10 < heliMinY && !threatsLeft) {
                        state = 3;
                        Scene.setTimer(playerIndex, 2, 1000);
                        elapsed += 2500;
                        scoreDirty = true;
                    }
                    break;
                }

                // follow the player
                boolean pastPlayer = Scene.posX[heliIndex] > Scene.posX[playerIndex] + (Scene.spriteW[playerIndex] >> 1);
                Scene.velX[heliIndex] += pastPlayer ? -heliStep : heliStep;
                if (pastPlayer) {
                    Scene.velX[heliIndex] = Math.max(-heliMaxSpeed, Scene.velX[heliIndex]);
                } else {
                    Scene.velX[heliIndex] = Math.min(heliMaxSpeed, Scene.velX[heliIndex]);
                }

                if (Scene.getSlotTimer(heliIndex, 1) <= 0) {
                    --heliShotsLeft;
                    Scene.setTimer(heliIndex, 1, heliFireCooldown);
                    short height = Scene.spriteTable[Scene.spriteIndex[11][2]][5];
                    short frameY = Scene.spriteTable[Scene.spriteIndex[11][2]][1];
                    spawnEnemy(1, Scene.posX[heliIndex] >> 10, (Scene.posY[heliIndex] >> 10) + frameY + height);
                    ammoDirty = true;
                }
                break;
            }
            }
            break;

        case 3:
            if (Scene.getSlotTimer(playerIndex, 2) <= 0) {
                // next task
                advanceRoute();
            }
            break;

        case 4:
            if (!Scene.isBusy() && playerIndex < 0) {
                if (demoMode) {
                    Engine.isRunning = false;
                    Game.openMenu(-1, -1);
                    return;
                }
                Game.changeScene(124, 123, true, false);
                return;
            }
            break;

        case 5:
            if (!Scene.isBusy()) {
                Scene.endLevel();
                return;
            }
            break;
        }

        if (state == 2 || state == 3) {

            // move
            boolean leftHeld = (Engine.keyState & 4096) != 0;
            boolean rightHeld = (Engine.keyState & 8192) != 0;

            // Each update adds 2048 toward the held direction while the speed is below 4096. With
            // no keys or both keys held, the speed drops by 2048 per update and snaps to 0 below
            // 2048.
            if (leftHeld && !rightHeld) {
                if (Scene.velX[playerIndex] > -4096) {
                    Scene.velX[playerIndex] -= 2048;
                }
            } else if (rightHeld && !leftHeld) {
                if (Scene.velX[playerIndex] < 4096) {
                    Scene.velX[playerIndex] += 2048;
                }
            } else if (Math.abs(Scene.velX[playerIndex]) < 2048) {
                Scene.velX[playerIndex] = 0;
            } else if (Scene.velX[playerIndex] > 0) {
                Scene.velX[playerIndex] -= 2048;
            } else if (Scene.velX[playerIndex] < 0) {
                Scene.velX[playerIndex] += 2048;
            }

            // keep on screen
            if (Scene.posX[playerIndex] < -offsetX3 << 10) {
                Scene.posX[playerIndex] = -offsetX3 << 10;
                Scene.velX[playerIndex] = 0;
            } else if (Scene.posX[playerIndex] > Engine.screenWidth - (Scene.spriteW[playerIndex] + offsetX3) << 10) {
                Scene.posX[playerIndex] = Engine.screenWidth - (Scene.spriteW[playerIndex] + offsetX3) << 10;
                Scene.velX[playerIndex] = 0;
            }

            if (invulnerableCraft) {
                // only while the previous move has ended
                if ((Engine.keyState & 147456) != 0 && (Scene.flags[playerIndex] & 268435456) == 0) {
                    Engine.consumeKeys(147456);
                    Scene.configure(playerIndex, 0, -19513, 268435456, -1, -1);
                    Scene.setFrame(shadowB, Scene.animJump, 0, false);
                }
            } else if (droneEvent && (Engine.keyState & 147456) != 0 && Scene.getSlotTimer(playerIndex, 1) <= 0) {
                Engine.consumeKeys(147456);
                Scene.setTimer(playerIndex, 1, 1500);
                Scene.setFrame(shadowA, Scene.animBurn, 6, true);
                // find empty slot
                int freeSlot = -1;
                // There is no break, so the highest free slot wins, and at most three missiles fly
                // at once. slotTimers holds missile sprite indices, with -1 for a free slot.
                for (int slot = 0; slot < 3; ++slot) {
                    if (slotTimers[slot] < 0) {
                        freeSlot = slot;
                    }
                }

                // When all three slots are taken the shot is skipped, but the 1500 cooldown and
                // the firing animation still apply.
                if (freeSlot > -1) {
                    slotTimers[freeSlot] = spawnEnemy(3, Scene.posX[shadowA] >> 10, Scene.posY[shadowA] >> 10);
                    if (slotTimers[freeSlot] > -1) {
                        Scene.setTimer(slotTimers[freeSlot], 1, 150);
                    }
                }
            }
        }

        if (state != 4) {
            boolean grounded = state != 4 && state != 5 && Scene.velY[playerIndex] == 0;
            // The shadow sprites take an extra sideways offset of shakeAmount/4 px only while the
            // player is on the ground. In the air they sit exactly on the player.
            int shake = grounded ? (Engine.shakeAmount << 1) / 8 : 0;
            Scene.posX[shadowA] = Scene.posX[playerIndex] + (shake << 10);
            Scene.posX[shadowB] = Scene.posX[playerIndex] + (shake << 10);
            Scene.posY[shadowA] = Scene.posY[playerIndex];
            Scene.posY[shadowB] = Scene.posY[playerIndex];
        }

        for (int sprite = Scene.firstSprite; sprite >= 0; sprite = Scene.nextSprite[sprite]) {
            int damage = 0;
            short frameX = Scene.spriteTable[Scene.spriteIndex[52][2] + Scene.spriteOffsets[Scene.kindIdx[sprite]][Scene.subIdx[sprite]]][0];

            switch (Scene.spriteType[sprite]) {
            // Subtracting a negative adds 512 per update to the falling speed.
            case 50: Scene.velY[sprite] -= -512; break;
            case 52: Scene.velY[sprite] -= -512; break;
            }

            switch (Scene.spriteType[sprite]) {

            case 5:
            case 6:
                // Wreckage scrolls left at 1.5 slowStep per update, the same rate as the enemies
                // below.
                Scene.posX[sprite] -= slowStep + (slowStep >> 1);

                // Flag 64 marks sprites that can no longer hurt the player. Contact costs 1 health
                // and 2 flash ticks, and the flash blocks the next check. Steady contact therefore
                // drains one point about every second update.
                if (!hasShot && scanKeys && (Scene.flags[sprite] & 64L) == 0L
                        && Scene.overlaps(sprite, playerIndex, 3, 8)) {
                    health--;
                    flashTimer += 2;
                    if (health < 0) {
                        health = 0;
                    }
                    legCooldown = true;
                }
                break;

            case 9: {
                Scene.posX[Scene.shadowIds[sprite]] = Scene.posX[sprite];
                Scene.posY[Scene.shadowIds[sprite]] = Scene.posY[sprite];
                int slot = -1;
                for (int i = 0; i < 2; ++i) {
                    if (enemyIds[i] == sprite) {
                        slot = i;
                    }
                }

                if (slot > -1) {
                    // A tracked drone only takes missile hits. A freed one falls through to the
                    // crash check below.
                    if (state == 2 && absorbHit(sprite)) {
                        // Set only from 0, so repeated hits do not restart the blink.
                        if (enemyCooldown[slot] == 0) {
                            enemyCooldown[slot] = 8;
                        }
                        enemyHealth[slot] -= 20;
                        groupHealth -= 20;
                        elapsed += 250;
                        scoreDirty = true;

                        // drone destroyed
                        if (enemyHealth[slot] <= 0) {
                            // enemyHealth is at most 0 here, so subtracting it gives back any
                            // overshoot. groupHealth thus falls by exactly what the drone had
                            // left. With 20-point hits from 100, the overshoot is 0.
                            groupHealth -= enemyHealth[slot];
                            Scene.flags[sprite] &= -9L;
                            Scene.flags[Scene.shadowIds[sprite]] &= -9L;
                            enemyIds[slot] = -1;
                            Scene.flags[sprite] &= -1879048193;
                            Scene.flags[sprite] |= 268435456;
                        }
                        ammoDirty = true;
                    }
                    break;
                }

                // crashed on the ground
                if ((Scene.posY[sprite] >> 10) >= groundY) {
                    Scene.spriteType[sprite] = 5;
                    Scene.posY[sprite] = groundY << 10;
                    Scene.velX[sprite] = Scene.velY[sprite] = 0;
                    Scene.flags[sprite] &= -268435457;
                    Scene.flags[sprite] |= 64L;
                    Scene.setFrame(sprite, Scene.animDown, 0, true);
                    Scene.flags[Scene.shadowIds[sprite]] |= 4L;
                    Scene.linkShadow(sprite, Scene.shadowIds[sprite]);
                }
                break;
            }

            // The cases fall through on purpose. Type 49 deals 5 and every other type deals 10,
            // since later cases only fill in a 0. Damage is zeroed outside state 2.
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

                // frameX comes from the type 52 sprite table, not from this sprite's own.
                if (Scene.posX[sprite] >> 10 < -(Scene.spriteW[sprite] + frameX)) {
                    // left the screen
                    Scene.flags[sprite] |= 4L;
                } else {
                    if (Scene.velY[sprite] > 0 && Scene.posY[sprite] > groundY << 10) {
                        Scene.posY[sprite] = groundY << 10;
                        Scene.configureEffect(sprite, 176, 15952, 268435456, -1, -1);
                    }

                    // player collisions
                    if (!hasShot && state == 2 && (Scene.flags[sprite] & 64L) == 0L) {
                        int hitX = Scene.posX[sprite] >> 10;
                        int hitTop = (Scene.posY[sprite] >> 10)
                                + Scene.spriteTable[Scene.spriteIndex[Scene.spriteType[sprite]][2] + Scene.spriteOffsets[Scene.kindIdx[sprite]][Scene.subIdx[sprite]]][1];
                        short playerFrameX = Scene.spriteTable[Scene.spriteIndex[43][2]][0];
                        int playerLeft;
                        int playerRight = (playerLeft = (Scene.posX[playerIndex] >> 10) + playerFrameX) + Scene.spriteW[playerIndex];
                        int playerBottom = (Scene.posY[playerIndex] >> 10) + Scene.spriteH[playerIndex] + Scene.spriteTable[Scene.spriteIndex[43][2]][1];

                        if (hitX >= playerLeft && hitX <= playerRight && playerBottom >= hitTop) {
                            Scene.flags[sprite] |= 64L;

                            if (Scene.spriteType[sprite] == 49) {
                                Scene.configureEffect(sprite, 176, 15952, 268435456, -1, -1);
                            } else {
                                Scene.setFrame(sprite, Scene.animRef, 0, true);

                                if (Scene.spriteType[sprite] == 47) {
                                    Scene.flags[sprite] |= 2L;
                                    Scene.flags[sprite] &= -2L;
                                }
                            }

                            if (scanKeys) {
                                // Health stops at 0. A hit that empties it skips the sound and
                                // flash, and the death sequence below starts on this same update.
                                if ((health -= damage) <= 0) {
                                    health = 0;
                                } else {
                                    Engine.sound.playSound((byte) 5, 128, 1);
                                    flashTimer = 16;
                                }
                                legCooldown = true;
                            }
                        }
                    }

                    // move left
                    Scene.posX[sprite] -= slowStep + (slowStep >> 1);
                }
                break;

            case 50:
            case 52: {
                boolean explode = false;
                boolean absorbed = false;

                // ground collision
                if (Scene.posY[sprite] >> 10 > groundY) {
                    explode = true;
                    Scene.posY[sprite] = groundY << 10;
                    if (state == 2 && kind == 2) {
                        elapsed += 100;
                        scoreDirty = true;
                    }
                } else if (state != 4) {
                    // Only type 52 shots can be shot down by missiles, and only during drone
                    // events.
                    if (kind == 0 && Scene.spriteType[sprite] == 52 && absorbHit(sprite)) {
                        explode = true;
                        absorbed = true;
                        if (state == 2) {
                            elapsed += 50;
                            scoreDirty = true;
                        }
                    }

                    // Type 52 shots hit the player for 20. Type 50 shots are caught instead:
                    // removed, scattered, counted down from tankShotsLeft and worth 150.
                    if (!explode && !hasShot && state == 2
                            && Scene.overlaps(sprite, playerIndex, Scene.spriteType[sprite] == 52 ? 3 : 2, 8)) {
                        if (Scene.spriteType[sprite] == 52) {
                            explode = true;
                            absorbed = true;
                            if (scanKeys) {
                                if ((health -= 20) <= 0) {
                                    health = 0;
                                } else {
                                    flashTimer = 16;
                                }
                                legCooldown = true;
                            }
                        } else {
                            // shot caught by the player
                            Scene.flags[sprite] |= 4L;
                            tankTargetX += tankStep;
                            spawnEnemy(8, Scene.posX[sprite] >> 10, Scene.posY[sprite] >> 10);
                            --tankShotsLeft;
                            ammoDirty = true;
                            elapsed += 150;
                            scoreDirty = true;
                        }
                    }
                }

                if (explode) {
                    Scene.spriteType[sprite] = 6;
                    if (Scene.posY[sprite] > groundY << 10) {
                        Scene.posY[sprite] = groundY << 10;
                    }
                    Scene.velX[sprite] = Scene.velY[sprite] = 0;
                    Scene.flags[sprite] &= -268435457;
                    // Absorbed shots get flags 1 and 64, so their debris cannot hurt. Ground
                    // explosions get only flag 1, so their type 6 debris still damages on contact
                    // while it scrolls.
                    Scene.flags[sprite] |= absorbed ? 65 : 1;
                    Scene.setFrame(sprite, Scene.animDown, 0, true);
                }
                break;
            }
            }
        }

        // player missiles
        for (int slot = 0; slot < 3; ++slot) {
            int missile;
            if ((missile = slotTimers[slot]) > -1) {
                // Missiles gain 512 of upward speed per update and are released once they are
                // fully above the top edge.
                if ((Scene.posY[missile] >> 10) + Scene.spriteH[missile] < 0) {
                    // left the screen
                    Scene.flags[missile] |= 4L;
                    slotTimers[slot] = -1;
                } else {
                    Scene.velY[missile] -= 512;
                }
            }
        }

        // out of health
        if (health == 0) {
            if (state == 2) {
                if (Scene.posY[playerIndex] > groundY << 10) {
                    Scene.posY[playerIndex] = groundY << 10;
                }
                Scene.configure(playerIndex, 0, -19513, 268435456, -1, -1);
                Scene.velX[playerIndex] = -slowStep;
                flashTimer = 0;
                Scene.setFrame(playerIndex, 0, 0, true);
                Scene.setTimer(playerIndex, 1, 250);
                int smoke;
                if ((smoke = Scene.spawn(5, Scene.posX[playerIndex] >> 10, Scene.posY[playerIndex] >> 10, Scene.animDown, 1, 0)) > -1) {
                    Scene.velX[smoke] = -slowStep >> 2;
                }
                Scene.flags[shadowA] |= 4L;
                Scene.flags[shadowB] |= 4L;
                legCooldown = true;
                state = 4;
                Engine.sound.playSound((byte) 6, 128, 1);
            } else if (state == 4 && playerIndex > -1) {
                if ((Scene.posX[playerIndex] >> 10) + Scene.spriteTable[Scene.spriteIndex[43][2]][4] < 0) {
                    // off screen
                    Scene.flags[playerIndex] |= 4L;
                    playerIndex = -1;
                    Engine.labels[3].delete(0, Engine.labels[3].length());
                    if (demoMode) {
                        Engine.labels[3].append(Texts.strings[79]);
                    } else {
                        Engine.labels[3].append(Texts.strings[80]);
                        Engine.labels[3].append(elapsed);
                    }
                    Scene.showText(Scene.labelX + (Scene.originY >> 1), 32, Engine.iconId, 16, -1, demoMode ? 2 : 3, false);
                } else {
                    // bounce on the ground row
                    if (Scene.velY[playerIndex] > 0 && Scene.posY[playerIndex] >= groundRow << 10) {
                        Scene.posY[playerIndex] = groundRow << 10;
                        Scene.velY[playerIndex] = -Scene.velY[playerIndex] >> 1;
                    }

                    if (Scene.getSlotTimer(playerIndex, 1) <= 0) {
                        Scene.setTimer(playerIndex, 1, 250);
                        int smoke;
                        if ((smoke = Scene.spawn(6, Scene.posX[playerIndex] >> 10, Scene.posY[playerIndex] >> 10, Scene.animDown, 1, 0)) > -1) {
                            Scene.velX[smoke] = -slowStep >> 2;
                        }
                    }
                }
            }
        }

        int icon = 0;
        int iconFlag = 0;
        if (state == 2) {
            switch (kind) {
            case 0: icon = 51; iconFlag = 1; break;
            case 1: case 2: icon = 53; iconFlag = 1; break;
            }
        }

        // Hint icon changes are held back while the scene is busy, then applied together.
        if (!Scene.isBusy()) {
            if (super.hintIcon != icon || score != iconFlag) {
                super.hintIcon = icon;
                score = iconFlag;
                needsInit = true;
            }
        }

        // health bar
        if (legCooldown || visible) {
            originX = health;
            originY = 100;
            // Flags low health at 20 or less out of 100.
            isPaused = health * 100 / 100 <= 20;
            frameTicks |= 1;
        }

        // score
        if (!demoMode && (scoreDirty || visible)) {
            targetIndex = elapsed;
            frameTicks |= 2;
        }

        // Applies the stats row chosen at event setup once, then forces the counter refresh.
        if (pendingStats > -1) {
            penalty = enemyStats[pendingStats][0];
            cursorX = enemyStats[pendingStats][1];
            cursorY = enemyStats[pendingStats][2];
            dragX = enemyStats[pendingStats][3];
            dragY = enemyStats[pendingStats][4];
            isLoading = false;
            Scene.setMode(2, 2);

            ammoDirty = true; // force updates
            pendingStats = -1;
        }

        // event counter
        if (ammoDirty || visible) {
            // busy guarantees setup ran, so groupMaxHealth is at least 100 here and the percent
            // division is safe.
            if (state == 2 && busy) {
                switch (kind) {
                case 0:
                    highlightIndex = groupHealth;
                    pressedIndex = groupMaxHealth;
                    isLoading = groupHealth * 100 / groupMaxHealth <= 20;
                    break;
                case 1:
                    highlightIndex = tankShotsLeft;
                    break;
                case 2:
                    highlightIndex = heliShotsLeft;
                    break;
                }
                frameTicks |= 4;
            }
        }

        // visible forces one full HUD refresh and is cleared after use.
        visible = false;
    }

    // starts the drone's shot timer
    private static void d_fireTimer(int drone) {
        Scene.setTimer(drone, 1, Engine.randomRange(4000, 7000));
    }

    private static int spawnEnemy(int kind, int x, int y) {
        int spawned = -1;
        switch (kind) {

            case 1:
                if ((spawned = Scene.spawn(52, x, y, Scene.animTankShot, 0, 0)) > -1) {
                    Scene.velX[spawned] = -512;
                }
                break;

            case 2:
                if ((spawned = Scene.spawn(50, x, y, Scene.animShot, 0, 0)) > -1) {
                    Scene.velX[spawned] = -2048;
                }
                break;

            case 3:
                spawned = Scene.spawn(55, x, y, Scene.animMissile, 0, 0);
                Engine.sound.playSound((byte) 4, 128, 1);
                break;

            case 4: {
                // random enemy allowed at the current difficulty
                int type;
                // Rejection sampling over the six types always ends, because types 49 and 46 are
                // allowed at difficulty 0. At difficulty 1, four types qualify, each equally
                // likely. The enemy appears at the right edge on groundY.
                do {
                    type = Engine.randomInt(6);
                } while (enemyTypes[type][1] > level2);

                spawned = Scene.spawn(enemyTypes[type][0],
                    Scene.originX - Scene.spriteTable[Scene.spriteIndex[enemyTypes[type][0]][2]][0],
                    groundY, 0, 1, 0);
                break;
            }

            case 5:
                if ((spawned = Scene.spawn(8, x, y, Scene.animSpark, 0, 0)) > -1) {
                    Scene.velX[spawned] = -slowStep;
                }
                break;

            case 8: {
                // scatter 5-10 pieces around the point
                int half = Scene.spriteTable[Scene.spriteIndex[50][2]][4] >> 1;
                int count = Engine.randomRange(5, 10);
                for (int n = 0; n < count; ++n) {
                    int anim = Scene.animFlame + Engine.randomInt(3);
                    if ((spawned = Scene.spawn(51, x + Engine.randomRange(-half, half), y + Engine.randomRange(-half, half), anim, 1, 0)) > -1) {
                        Scene.velX[spawned] = -Engine.randomRange(slowStep << 1, slowStep);
                        Scene.velY[spawned] = Engine.randomRange(-Scene.spread, Scene.spread);
                    }
                }
                break;
            }
        }

        return spawned;
    }

    // a player missile that hits the sprite explodes; true if one did
    private static boolean absorbHit(int target) {
        // Consumes the first overlapping missile only, so a target absorbs at most one missile per
        // call.
        for (int slot = 0; slot < 3; ++slot) {
            int missile;
            if ((missile = slotTimers[slot]) > -1 && Scene.overlaps(missile, target, 0, 0)) {
                slotTimers[slot] = -1;
                Scene.spriteType[missile] = 6;
                Scene.velX[missile] = Scene.velY[missile] = 0;
                Scene.flags[missile] |= 65L;
                Scene.setFrame(missile, Scene.animDown, 0, true);
                return true;
            }
        }

        return false;
    }

    public final void save(DataOutputStream stream) throws IOException {
        if (stream != null) {
            stream.writeInt(elapsed);
            stream.writeInt(super.level);
            stream.writeInt(this.tag);
            stream.writeBoolean(demoMode);

            // Writes the index one below the current event because load passes it to loadLevel,
            // whose advanceRoute increments it first. During event 2 this writes 1, and a load
            // resumes at event 2. The field order here must match the read order in load.
            stream.writeInt(scheduleIndex - 1);
            stream.writeInt(health);
        }
    }

    public final void load(DataInputStream stream) throws IOException {
        int savedIndex = -1;
        int savedHealth = 100;
        if (stream != null) {
            elapsed = stream.readInt();
            super.level = stream.readInt();
            this.tag = stream.readInt();
            demoMode = stream.readBoolean();
            savedIndex = stream.readInt();
            savedHealth = stream.readInt();
        }

        resetScene();
        // With no stream, savedIndex stays -1, so the schedule restarts at its first event. Health
        // is restored only after this call because loadLevel resets it to 100.
        loadLevel(savedIndex);
        health = savedHealth;
        needsInit = true;
        spawnDelay = playerStats[demoMode ? 0 : 1][0];
        offsetX = playerStats[demoMode ? 0 : 1][1];
        offsetAnimY = playerStats[demoMode ? 0 : 1][2];
        pulse = playerStats[demoMode ? 0 : 1][3];
        bonus = playerStats[demoMode ? 0 : 1][4];
        highlightIndex = 0;
        targetIndex = 0;
        originX = 0;
        pressedIndex = 1;
        selectedSlot = 1;
        originY = 1;
        frameTicks = 7;
        refreshFrame();
    }

}
