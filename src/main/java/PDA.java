/*
 * Runs a vertical platform level as a GameScene. A stack of horizontal rows of 24-pixel cells
 * drifts sideways, and the player climbs by jumping from row to row, collects keys and flies, then
 * walks into the goal once every key is taken. buildLevel derives the level's parameters from
 * levelTable, fills the shared static row arrays and spawns the actors. update moves the rows and
 * steps the state machine held in state, then handles pickups. paint draws the background band,
 * the rows and the actors from the same arrays. Positions and speeds are fixed point with 10
 * fractional bits, so 1024 is one pixel, and start (with reset) or load builds the level that
 * update and paint then read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * All level state lives in static fields, so every instance shares it and it outlasts a newly
 * constructed PDA. The constructor only allocates arrays that are still null.
 */
public final class PDA extends GameScene
{
    /**
     * Grey fill painted under the whole play area before anything else is drawn.
     */
    private static final int BACKGROUND_COLOR = 0x808080;
    /**
     * Values of state. update dispatches on them each frame, and GOAL_OPENING and RESUME also
     * pause the row drift.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_JUMPING = 1;
    private static final int STATE_FALLING = 2;
    private static final int STATE_GAME_OVER = 3;
    private static final int STATE_CHALLENGE_COMPLETE = 4;
    private static final int STATE_ENTERING_GOAL = 5;
    private static final int STATE_DYING = 6;
    private static final int STATE_GOAL_OPENING = 7;
    private static final int STATE_RESUME = 8;
    /**
     * Cell codes stored in laneCells. Values above CELL_CRUMBLING count a crumble in progress:
     * pickCell turns 3 into 4, and update then adds one per frame until the value passes 32 and
     * the cell becomes CELL_GAP.
     */
    private static final int CELL_GAP = 0;
    private static final int CELL_BLOCK = 1;
    private static final int CELL_SHARK = 2;
    private static final int CELL_CRUMBLING = 3;
    /**
     * Actor type ids passed to GameEngine.spawnActor and tested in the pickup and cleanup loops of
     * update.
     */
    private static final int ACTOR_PLAYER = 37;
    private static final int ACTOR_BONUS_EFFECT = 38;
    private static final int ACTOR_FLY = 39;
    private static final int ACTOR_KEY = 41;
    private static final int ACTOR_GOAL = 42;
    /**
     * In demo mode, round k is built as if it were normal level challengeSteps[k], so the five
     * rounds use 0, 2, 4, 6 and 7 progression steps. Finishing the fifth round completes the
     * challenge instead of building a sixth.
     */
    private static final int[] challengeSteps = new int[] { 0, 2, 4, 6, 7 };
    /**
     * Columns match levelParams. For each step s from 1 to the level's step count, a column grows
     * by its step value when s is a multiple of its interval, and it is then clamped at its limit.
     * Example with 3 steps: rows 1+2*3 = 7, minType 3, maxType 7, keys 4, bonus 1 (only s = 2
     * counts), both speeds 1536+3*153 = 1995. rows reaches its limit of 25 at step 12.
     */
    private static final int[][] levelTable =
    {
        //rows minType maxType keys bonus minSpeed maxSpeed
        {   1,   0,     4,     1,    0,   1536,    1536 },  // start values
        {   2,   1,     1,     1,    1,    153,     153 },  // step
        {   1,   1,     1,     1,    2,      1,       1 },  // step every n levels
        {  25,   7,    14,    15,    5,   1536,    3072 },  // limit
    };

    /**
     * Per-level values in the column order of levelTable, refilled by buildLevel. Index 0 ends up
     * two above the table value to add the solid bottom and top rows, so it runs from 3 to 27 and
     * fits the 27-entry row arrays.
     */
    private static int[] levelParams = null;
    /**
     * Indexed by row type. Percent is the share of the columnCount - 3 randomisable cells that may
     * become special. CellKinds is a bit set: bit 0 allows gaps, bit 1 crumbling cells and bit 2
     * sharks. So 7 allows all three kinds, 5 allows gaps and sharks, and 3 allows gaps and
     * crumbling cells.
     */
    private static final int[][] rowTypes =
    {
        //Percent   CellKinds
        {    0,       0},
        {    4,       1},
        {    8,       1},
        {   12,       2},
        {   16,       3},
        {   20,       3},
        {   24,       3},
        {   28,       4},
        {   32,       5},
        {   36,       5},
        {   40,       7},
        {   44,       3},
        {   48,       5},
        {   52,       7},
        {   56,       7},
    };

    /**
     * Keys still to collect. At zero the goal opens, and the right HUD panel shows a fixed value
     * instead of the count.
     */
    private static int keysLeft;
    /**
     * Fixed-point x a collected key flies right to before it rises, and its per-frame speed.
     * buildLevel derives both from the key's frame data.
     */
    private static int keyExitX;
    private static int keyFlySpeed;
    /**
     * Current game-play state. savedState holds the state to return to after the goal-opening
     * camera sequence.
     */
    private static int state = STATE_IDLE;
    private static int savedState = STATE_IDLE;
    /**
     * Engine actor indices of the player and the goal. They stay -1 until buildLevel spawns them.
     */
    private static int playerSprite = -1;
    private static int goalSprite = -1;
    /**
     * Play area size in pixels: the full display width and the height left below the HUD.
     */
    private static int viewWidth = Display.width;
    private static int viewHeight = Display.height - GameEngine.HUD_HEIGHT;
    /**
     * Row the player last stood on, set whenever pickCell finds a supporting cell.
     */
    private static int currentRow;
    /**
     * Set by a hard landing or a head bump. The life is only taken when the stun timer runs out,
     * in update.
     */
    private static boolean pendingLifeLoss;
    /**
     * When true, every moving row drifts against the sign of its laneDrift. A fly pickup can
     * toggle it.
     */
    private static boolean reversed;
    /**
     * Both arrays are indexed by steerLevel (0 to 2) and hold fixed-point values: the top steering
     * speed and the acceleration per frame. At level 0 the player gains 1 pixel per frame up to 3;
     * at level 2 it gains 3 up to 5.
     */
    private static final int speedLimits[] = { 0xC00, 0x1000, 0x1400 };
    private static final int speedStep[] = { 0x400, 0x800, 0xC00 };
    /**
     * Raised or lowered by fly pickups, and reset to 0 by buildLevel.
     */
    private static int steerLevel;
    /**
     * Cells per row: enough 24-pixel cells to span the view, plus two. A 240-pixel view gives
     * 240/24 + 2 = 12. Each row is a ring of this many cells that wraps horizontally.
     */
    private static final int columnCount = viewWidth / 24 + 2;
    /**
     * Scratch list that fillCells fills with the columns still holding CELL_BLOCK.
     */
    private static int[] candidateColumns = null;
    /**
     * Per row, the fixed-point x change per frame. It is zero for the solid first and last rows,
     * positive on even rows and negative on odd ones.
     */
    private static int[] laneDrift = null;
    /**
     * Per row, the fixed-point x of column 0. update keeps it between -24 pixels and the display
     * width.
     */
    private static int[] rowOffsets = null;
    /**
     * Per row, the world y in pixels of the cell tops. Row 0 is at the bottom, and each following
     * row is 72 pixels higher.
     */
    private static int[] rowBaseY = null;
    /**
     * Cell code for each row and column, using the CELL_ values and crumble counts.
     */
    private static int[][] laneCells = null;
    /**
     * Fixed-point x limits of the ring, centred on the view. With a 240-pixel view and 12 columns
     * the ring is 288 pixels wide; the surplus of 48 splits into 24 per side, so the limits are
     * -24 and 264 pixels and their span equals the ring width.
     */
    private static final int wrapMinX = -((columnCount * 24 - viewWidth) >> 1) << 10;
    private static final int wrapMaxX = (viewWidth << 10) - wrapMinX;
    private static int[] spareTimers = null;
    private static int[] spareCounters = null;


    /**
     * Row a fall is measured from. Landing below it stuns the player, and a drop of two or more
     * rows also costs a life. When findRow finds no row it is -1, and the landing then counts as
     * no drop.
     */
    private static int fallStartRow;
    /**
     * True while timer 1 holds the player in place after a drop.
     */
    private static boolean stunned;
    /**
     * Set by pickCell when the player stands on a shark cell outside the grace period of timer 2.
     */
    private static boolean pendingSharkHit;
    /**
     * Upward speed of the dying player's next bounce. It loses a quarter after each bounce.
     */
    private static int bounceSpeed;
    /**
     * Fixed-point y of the highlighted background stripe, and its downward speed per frame.
     */
    private static int bandY;
    private static int bandSpeed;
    /**
     * Highest row reached on this level. Each new row above it scores 100 points.
     */
    private static int bestRow = 0;


    /**
     * Allocates the shared arrays once. The row arrays get 27 entries, the most rows any level can
     * have (the limit of 25 plus the two solid rows). Then sets the scene's HUD panels, title,
     * instruction and high-score defaults on GameScene.
     */
    public PDA ()
    {
        if (candidateColumns == null)
        {
            candidateColumns = new int [columnCount];
        }

        if (laneDrift == null)
        {
            laneDrift = new int [27];
        }

        if (rowOffsets == null)
        {
            rowOffsets = new int [27];
        }

        if (rowBaseY == null)
        {
            rowBaseY = new int [27];
        }

        if (laneCells == null)
        {
            laneCells = new int [27][columnCount];
        }

        if (spareTimers == null)
        {
            spareTimers = new int [4];
        }

        if (spareCounters == null)
        {
            spareCounters = new int [4];
        }

        if (levelParams == null)
        {
            levelParams = new int [7];
        }

        // Forgets any actor index from an earlier game; buildLevel assigns a new one.
        playerSprite = -1;

        super.softKeyText = 53;

        super.softKeyCount = Display.sceneStyle;
        super.scale = 0xc00;
        super.wasPressed = true;
        super.spriteSets = new int [][] { {36, 0}, {36, 2}, {40, -1} };
        super.hasHud = true;
        super.leftPanelSpec = -6399;
        super.leftPanelFill = 2132000;
        super.leftPanelBorder = 16772096;
        super.leftPanelText = -1;
        super.leftPanelAlert = 16711680;
        super.middlePanelSpec = -254;
        super.middlePanelFill = 2132000;
        super.middlePanelBorder = 16772096;
        super.middlePanelText = -1;
        super.middlePanelAlert = 16711680;
        super.rightPanelSpec = -7038;
        super.rightPanelFill = 2132000;
        super.rightPanelBorder = 16772096;
        super.rightPanelText = -1;
        super.rightPanelAlert = 16711680;
        super.titleId = 70;
        super.challengeInstructionsId = 46;
        super.instructionsId = 46;
        super.demoCanContinue = true;
        super.canContinue = true;
        // Ten default high-score entries, set both as the live table and as the defaults.
        super.playerNames = new String [] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };
        super.highScores = new String [] { "36000", "33000", "30000", "27000", "24000", "21000", "18000", "15000", "12000", "9000" };
        super.defaultNames = new String [] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };
        super.defaultScores = new String [] { "36000", "33000", "30000", "27000", "24000", "21000", "18000", "15000", "12000", "9000" };
    }


    /**
     * Sets up the viewport and world width on every call. Only a reset start clears lives, level
     * and score and builds level 0; otherwise the scene keeps its current level untouched. Returns
     * false only when buildLevel could not spawn the player.
     */
    public final boolean start (boolean reset,
                                boolean demoMode,
                                int     variant)
    {
        GameScene.demoMode = demoMode;

        GameEngine.setViewport (GameEngine.HUD_HEIGHT,
                                viewWidth,
                                viewHeight);

        GameEngine.worldWidth = GameEngine.screenWidth;
        GameEngine.wrapHorizontal = false;

        // fresh start
        if (reset)
        {
            // Two lives in reserve. The game ends when a loss takes lives below zero, so without
            // extra lives the third loss ends a fresh game.
            super.lives = 2;
            super.level = 0;
            super.score = 0;
            // The background stripe starts at the vertical centre of the display.
            bandY = Display.centerY << 10;

            if (! buildLevel ())
            {
                return false;
            }
        }

        return true;
    } // start()


    /**
     * Derives levelParams for super.level and resets the per-level flags. Then lays out the rows
     * and spawns the player, goal, flies and keys, shows the level banner and places the camera.
     * Returns false only if the player actor cannot be spawned.
     */
    private boolean buildLevel ()
    {
        // Derived from one frame-data value of the key sprite: the exit x is the world width less
        // twice that value, and the speed is half of it, both shifted to fixed point.
        keyExitX = GameEngine.worldWidth - (GameEngine.frameData [GameEngine.actorFrames [ACTOR_KEY][2]][4] << 1) << 10;
        keyFlySpeed = GameEngine.frameData [GameEngine.actorFrames [ACTOR_KEY][2]][4] >> 1 << 10;

        // Removes every actor of the previous level before respawning.
        GameEngine.clearActors ();

        // Number of progression steps: the level number itself, or in demo mode the mapped
        // challengeSteps value.
        final int steps = GameScene.demoMode ? challengeSteps [super.level] : super.level;

        // Start from the table's start values; steps are added on top below.
        for (int p = 0; p < levelParams.length; p++)
        {
            levelParams [p] = levelTable[0][p];
        }

        if (steps > 0)
        {
            for (int s = 1; s <= steps; s++)
            {
                for (int p = 0; p < levelParams.length; p++)
                {
                    // A step applies only when the column has a non-zero step, a positive
                    // interval, and s is a multiple of that interval. The result is then clamped
                    // at the limit, from above for growing columns or from below for shrinking
                    // ones.
                    if (levelTable[1][p] != 0 &&
                        levelTable[2][p] > 0  &&
                        (s % levelTable[2][p]) == 0)
                    {
                        levelParams [p] += levelTable[1][p];

                        if (levelTable[1][p] > 0)
                        {
                            levelParams [p] = Math.min (levelParams [p], levelTable[3][p]);
                        }
                        else if (levelTable[1][p] < 0)
                        {
                            levelParams [p] = Math.max (levelParams [p], levelTable[3][p]);
                        }
                    }
                }
            }
        }

        // Adds the solid bottom and top rows, so level 0 has 1 + 2 = 3 rows.
        levelParams [0] += 2;

        // Each level tops lives back up to at least two.
        if (super.lives < 2)
        {
            super.lives = 2;
        }

        state = STATE_IDLE;
        reversed = false;
        currentRow = 0;
        pendingLifeLoss = false;
        stunned = false;
        pendingSharkHit = false;
        steerLevel = 0;
        bestRow = 0;

        // World y of row 0, the bottom row. With 3 rows it is 144, and the rows sit at 144, 72 and
        // 0.
        final int baseY = 72 * (levelParams [0] - 1);

        // One cell height more, so the bottom row's 24-pixel cells fit inside the world.
        GameEngine.worldHeight = baseY + 24;

        // The player and the closed goal both start on the bottom row, at x 60 and x 36.
        playerSprite = GameEngine.spawnActor (ACTOR_PLAYER,
                                              60,
                                              baseY,
                                              GameEngine.animPlayerEnter,
                                              0,
                                              0);
        goalSprite = GameEngine.spawnActor (ACTOR_GOAL,
                                            36,
                                            baseY,
                                            GameEngine.animGoalClosed,
                                            0,
                                            0);
        // Only a failed player spawn aborts the build.
        if (playerSprite < 0)
        {
            return false;
        }

        // Walks the rows from bottom to top, with y falling by 72 per row, and makes every cell
        // solid first.
        for (int r = 0, y = baseY; r < levelParams [0]; r++, y -= 72)
        {
            rowOffsets [r] = 0;
            rowBaseY [r] = y;

            for (int c = 0;
                 c < columnCount;
                 c++)
            {
                laneCells [r][c] = CELL_BLOCK;
            }

            // first and last rows are solid and do not move
            if (r == 0 ||
                r == (levelParams [0] - 1))
            {
                // The solid edge rows never drift and get no special cells.
                laneDrift [r] = 0;

                continue;
            }

            // Row type rises linearly with height from minType toward maxType. idx is
            // span*(r-1)/(rows-2), which stays below span, and rows-2 is at least 1. Example: 9
            // rows, minType 3 and maxType 7 give types 3, 3, 4, 4, 5, 5, 6 for rows 1 to 7.
            final int span = levelParams [2] - levelParams [1];

            final int idx = ((span * (r - 1)) / (levelParams [0] - 2));

            final int typeIdx = levelParams [1] + idx;
            // Budget of special cells: the row type's percent of the columns after the first
            // three. For example, 12 columns at 56 percent give 9*56/100 = 5.
            int cellCount = ((columnCount - 3) * rowTypes [typeIdx][0]) / 100;
            // Drift speed rises with height from minSpeed toward maxSpeed by the same proportion
            // as the row type.
            final int speed = levelParams [5] + (((levelParams [6] - levelParams [5]) * (r - 1)) / (levelParams [0] - 2));

            int crumbleCount = 0;
            int sharkCount   = 0;
            int gapCount     = 0;

            // Crumbling cells and then sharks each take a random share of whatever budget is left.
            // Gaps draw from the remainder without reducing it. Kinds missing from the row type's
            // bit set get none.
            if (((rowTypes [typeIdx][1] & (1 << 1)) != 0) &&
                 (cellCount > 0))
            {
                crumbleCount = Display.random (cellCount + 1);
                cellCount -= crumbleCount;
            }

            if (((rowTypes [typeIdx][1] & (1 << 2)) != 0) &&
                 (cellCount > 0))
            {
                sharkCount = Display.random (cellCount + 1);
                cellCount -= sharkCount;
            }

            if (((rowTypes [typeIdx][1] & (1 << 0)) != 0) &&
                 (cellCount > 0))
            {
                gapCount = Display.random (cellCount + 1);
            }

            // Directions alternate: even rows drift right and odd rows left, unless reversed flips
            // them.
            if ((r & 1) == 0)
            {
                laneDrift [r] = speed;
            }
            else
            {
                laneDrift [r] = -speed;
            }

            // Column 1 of every moving row is a gap. fillCells only touches columns from 3 upward,
            // so columns 0 and 2 stay solid.
            laneCells [r][1] = CELL_GAP;

            // At most 4 crumbling cells, 4 gaps and 3 sharks per row. Each call converts only
            // cells that are still CELL_BLOCK, so an earlier kind is never overwritten.
            fillCells (r,
                       CELL_CRUMBLING,
                       Math.min (crumbleCount, 4));

            fillCells (r,
                       CELL_GAP,
                       Math.min (gapCount, 4));

            fillCells (r,
                       CELL_SHARK,
                       Math.min (sharkCount, 3));

            // Random start position for column 0, drawn with randomRange over -24 to the display
            // width and stored in fixed point.
            rowOffsets [r] = Display.randomRange (-24,
                                                  Display.width) << 10;
        }

        // Five pickup x positions per row, evenly spaced from 24 over the screen width less 48. A
        // 240-pixel screen gives a gap of 48 and x values 24, 72, 120, 168 and 216. A used slot
        // becomes -1, so no two pickups share a spot.
        final int[][] slots = new int [levelParams [0]][5];
        final int slotGap = (GameEngine.screenWidth - 48) / 4;

        for (int r = 0; r < slots.length; r++)
        {
            for (int k = 0; k < 5; k++)
            {
                slots [r][k] = 24 + (slotGap * k);
            }
        }


        // bonus items
        if (levelParams [4] > 0)
        {
            // Flies go on rows counting down from rows-3, the second moving row from the top, one
            // stride apart. With 27 rows and 5 flies, the stride is 24/5 = 4 and the rows are 24,
            // 20, 16, 12 and 8.
            int stride;

            if ((stride = ((levelParams [0] - 3) / levelParams [4])) < 1)
            {
                stride = 1;
            }

            int r = levelParams [0] - 3;

            for (int p = 0;
                 p < levelParams [4];
                 p++)
            {
                int slot;

                // Draws random slots until a free one comes up.
                do
                {
                    slot = Display.random (5);
                }
                while (slots [r][slot] == -1);

                // Flies hover 12 pixels above the row's cell tops.
                GameEngine.spawnActor (ACTOR_FLY,
                                       slots [r][slot],
                                       rowBaseY [r] - 12,
                                       GameEngine.animIdle,
                                       0,
                                       0);
                slots [r][slot] = -1;

                r -= stride;
            }
        }

        // keys
        keysLeft = levelParams [3];

        // The first key goes on the top moving row and the second on row 1, the lowest moving row,
        // so both ends of the climb hold a key. Further keys go on random moving rows that still
        // have a free slot.
        if (levelParams [3] > 0)
        {
            for (int p = 0; p < levelParams [3]; p++)
            {
                if (p >= 2)
                {
                    Display.random (levelParams [0] - 2);
                }

                int row;

                if (p < 2)
                {
                    row = (p == 0) ? (levelParams [0] - 2) : 1;
                }
                else
                {
                    int free;

                    do
                    {
                        row = 1 + Display.random (levelParams [0] - 2);

                        free = 0;

                        for (int c = 0; c < 5; c++)
                        {
                            if (slots [row][c] > -1)
                            {
                                free++;
                            }
                        }
                    }
                    while (free == 0);
                }

                int slot;

                do
                {
                    slot = Display.random (5);
                }
                while (slots [row][slot] == -1);

                // Keys sit 18 pixels above the cell tops, 6 higher than flies.
                GameEngine.spawnActor (ACTOR_KEY,
                                       slots [row][slot],
                                       rowBaseY [row] - 12 - 6,
                                       GameEngine.animIdle,
                                       0,
                                       0);

                slots [row][slot] = -1;
            }
        }

        // The banner text is string 73 followed by the one-based level number.
        Display.messages [3].delete (0,
                                     Display.messages [3].length ());
        Display.messages [3].append (Strings.text [73]);
        Display.messages [3].append (super.level + 1);

        GameEngine.showBanner (42,
                               Graphics.TOP,
                               Display.height,
                               Graphics.TOP,
                               -1,
                               1,
                               true);

        // A world shorter than the screen is shown centred on the screen's middle; otherwise the
        // camera is placed on the player.
        if (GameEngine.worldHeight < GameEngine.screenHeight)
        {
            GameEngine.moveCamera (GameEngine.screenWidth >> 1 << 10,
                                   GameEngine.screenHeight >> 1 << 10,
                                   false);
        }
        else
        {
            GameEngine.moveCamera (GameEngine.posX [playerSprite],
                                   GameEngine.posY [playerSprite],
                                   false);
        }

        // Fills all three HUD panels: lives on the left, the score (or a fixed value in demo mode)
        // in the middle, and keys left on the right. Bits 0 to 2 of hudDirty mark all three for
        // redraw.
        leftPanelValue = super.lives;

        if (GameScene.demoMode)
        {
            middlePanelValue = 536870912;
        }
        else
        {
            middlePanelValue = super.score;
        }

        rightPanelValue = keysLeft <= 0 ? 268435466 : keysLeft;
        super.hudDirty = (1 << 0) | (1 << 1) | (1 << 2);

        return true;
    } // buildLevel()


    /**
     * Draws in three layers, all clipped to the area below the HUD: the background fill and the
     * band tiles of frame set 40, then the row cells from frame set 36, then the engine's actors.
     */
    public final void paint (Graphics g)
    {
        int roll;
        int savedBandY;

        g.setColor (BACKGROUND_COLOR);
        g.setClip (0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        g.fillRect (0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);

        if (! clipAll && GameEngine.fastBlit)
        {
            g.setClip (0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
        }

        // occasionally jitter the background band
        roll = Display.random (1000);
        // When roll exceeds 980, the band is drawn shifted by a random amount. bandY is restored
        // after drawing, so the shift lasts a single frame.
        savedBandY = bandY;

        if (roll > 980)
        {
            bandY += Display.random ((roll & 1) == 0 ? 24 : -24) << 10;
        }

        // Plain band tiles, 96 pixels apart across and 24 apart down, fill upward from one tile
        // above the stripe.
        for (int y = (bandY >> 10) - 24; y > -24; y -= 24)
        {
            for (int x = 0; x < Display.width; x += 96)
            {
                if (! clipAll && GameEngine.fastBlit)
                {
                    GameEngine.drawFrame (g,
                                          40,
                                          0,
                                          x,
                                          y);
                }
                else
                {
                    GameEngine.drawFrameClipped (g,
                                                 40,
                                                 0,
                                                 x,
                                                 y,
                                                 Graphics.TOP | Graphics.LEFT,
                                                 true,
                                                 0,
                                                 GameEngine.HUD_HEIGHT,
                                                 viewWidth,
                                                 viewHeight);
                }
            }
        }

        // The highlighted stripe at bandY uses frame 1.
        final int midY = bandY >> 10;

        for (int x = 0; x < Display.width; x += 96)
        {
            if (wasPressed && ! clipAll &&
                GameEngine.fastBlit)
            {
                GameEngine.drawFrame (g,
                                      40,
                                      1,
                                      x,
                                      midY);
            }
            else
            {
                GameEngine.drawFrameClipped (g,
                                             40,
                                             1,
                                             x,
                                             midY,
                                             Graphics.TOP | Graphics.LEFT,
                                             true,
                                             0,
                                             GameEngine.HUD_HEIGHT,
                                             viewWidth,
                                             viewHeight);
            }
        }

        // Plain tiles continue below the stripe to the bottom of the play area.
        for (int y = (bandY >> 10) + 24; y < GameEngine.HUD_HEIGHT + viewHeight; y += 24)
        {
            for (int x = 0; x < Display.width; x += 96)
            {
                if (wasPressed && ! clipAll &&
                    GameEngine.fastBlit)
                {
                    GameEngine.drawFrame (g,
                                          40,
                                          0,
                                          x,
                                          y);
                }
                else
                {
                    GameEngine.drawFrameClipped (g,
                                                 40,
                                                 0,
                                                 x,
                                                 y,
                                                 Graphics.TOP | Graphics.LEFT,
                                                 true,
                                                 0,
                                                 GameEngine.HUD_HEIGHT,
                                                 viewWidth,
                                                 viewHeight);
                }
            }
        }

        if (roll > 980)
        {
            bandY = savedBandY;
        }

        // Non-zero forces the play-area clip to be set on g again before the next fast-path draw,
        // because crumbling cells are drawn with their own shortened clip height.
        int clipReset = 1;

        for (int r = 0; r < levelParams [0]; r++)
        {
            // Screen x of column 0 and screen y of the row's cell tops, after camera and
            // screen-top offsets.
            int x = (rowOffsets [r] >> 10) - GameEngine.cameraX;
            int y = rowBaseY [r] - GameEngine.cameraY + GameEngine.screenTop;

            for (int c = 0; c < columnCount; c++)
            {
                final int cell;

                if ((cell = laneCells [r][c]) != CELL_GAP)
                {
                    if (cell >= CELL_CRUMBLING)
                    {
                        // crumbling cell: clip it shorter as it sinks
                        final int h = 24 - (cell - CELL_CRUMBLING) + 1;
                        int y2 = y + h;
                        boolean visible = true;

                        if (y2 <= GameEngine.HUD_HEIGHT)
                        {
                            visible = false;
                        }
                        else if (y2 > (GameEngine.HUD_HEIGHT + viewHeight))
                        {
                            y2 = viewHeight;
                        }
                        else
                        {
                            y2 = (y + h) - GameEngine.HUD_HEIGHT;
                        }

                        if (visible)
                        {
                            clipReset = 1;
                            GameEngine.drawFrameClipped (g,
                                                         36,
                                                         1,
                                                         x,
                                                         y,
                                                         Graphics.TOP | Graphics.LEFT,
                                                         true,
                                                         0,
                                                         GameEngine.HUD_HEIGHT,
                                                         viewWidth,
                                                         y2);
                        }
                    }
                    else
                    if (wasPressed &&
                         ! clipAll &&
                         GameEngine.fastBlit)
                    {
                        if (clipReset != 0)
                        {
                            clipReset = 0;
                            g.setClip (0, GameEngine.HUD_HEIGHT, viewWidth, viewHeight);
                        }

                        // Solid blocks use frame 0 and shark cells use frame 2.
                        GameEngine.drawFrame (g,
                                              36,
                                              (cell == CELL_BLOCK) ? 0 : 2,
                                              x,
                                              y);
                    }
                    else
                    {
                        GameEngine.drawFrameClipped (g,
                                                     36,
                                                     (cell == CELL_BLOCK) ? 0 : 2,
                                                     x,
                                                     y,
                                                     Graphics.TOP | Graphics.LEFT,
                                                     true,
                                                     0,
                                                     GameEngine.HUD_HEIGHT,
                                                     viewWidth,
                                                     viewHeight);
                    }
                } //if (cell != CELL_NOTHING)

                // Steps to the next column. Past the right edge it jumps back one full ring width,
                // so the row wraps around.
                if ((x += 24) > viewWidth)
                {
                    x -= 24 * columnCount;
                }
            }
        }

        // Actors are drawn last, on top of the rows, clipped to the play area.
        GameEngine.drawActors (g,
                               0,
                               GameEngine.HUD_HEIGHT,
                               viewWidth,
                               viewHeight);
    } // paint()


    /**
     * Runs one frame: band and row motion first. Then, unless a banner or the player's entry
     * animation is showing: the state machine, pending shark hits and stuns, the camera, pickups,
     * climb score, actor cleanup and HUD values, in that order.
     */
    public final void update ()
    {
        // Once the stripe has passed the bottom, it restarts 2 pixels above the top at a random
        // moment. Otherwise it moves down and now and then picks a new speed with randomRange(192,
        // 768), under one pixel per frame.
        if (bandY >> 10 >= GameEngine.HUD_HEIGHT + viewHeight &&
            Display.random (1000) > 960)
        {
            bandY = -2048;
            bandSpeed = 768;
        }
        else
        {
            if (Display.random (1000) > 980)
            {
                bandSpeed = Display.randomRange (192,
                                                      768);
            }

            bandY += bandSpeed;
        }

        // Row drift, crumbling and player wrap pause while the camera shows the goal opening and
        // comes back.
        if (state != STATE_GOAL_OPENING &&
            state != STATE_RESUME)
        {
            // Only the moving rows 1 to rows-2 drift. Their offsets wrap by one ring width to stay
            // between -24 pixels and the display width.
            for (int r = 1; r < levelParams [0] - 1; r++)
            {
                if (! reversed)
                {
                    rowOffsets [r] += laneDrift [r];
                }
                else
                {
                    rowOffsets [r] -= laneDrift [r];
                }

                if (rowOffsets [r] < (-24 << 10))
                {
                    rowOffsets [r] += columnCount * 24 << 10;
                }
                else
                if (rowOffsets [r] > (Display.width << 10))
                {
                    rowOffsets [r] -= columnCount * 24 << 10;
                }
            }

            // advance crumbling cells until they vanish
            for (int r = 1; r < levelParams [0] - 1; r++)
            {
                // Values above CELL_CRUMBLING count up one per frame. Past 32 the cell turns into
                // CELL_GAP, 29 updates after pickCell set it to 4.
                for (int c = 0; c < columnCount; c++)
                {
                    if (laneCells [r][c] > CELL_CRUMBLING &&
                        (++laneCells [r][c] > 32))
                    {
                        laneCells [r][c] = 0;
                    }
                }
            }

            // Keeps the player on the same ring: leaving past wrapMaxX re-enters near wrapMinX,
            // and the reverse. With a 288-pixel ring, 265 pixels becomes -23.
            final int span = (columnCount * 24) << 10;

            if (GameEngine.posX [playerSprite] > wrapMaxX)
            {
                GameEngine.posX [playerSprite] -= span;
            }
            else
            if (GameEngine.posX [playerSprite] < wrapMinX)
            {
                GameEngine.posX [playerSprite] += span;
            }
        }

        // While a banner shows, or the player is still playing its entry animation, the rows keep
        // moving but play is frozen.
        if (GameEngine.isBannerShown ())
        {
            return;
        }

        if (GameEngine.anim [playerSprite] == GameEngine.animPlayerEnter)
        {
            return;
        }

        // blink while the player timer runs
        if (GameEngine.getTimer (playerSprite, 2) > 0 &&
            (GameEngine.flags [playerSprite] & GameEngine.HIDDEN) == 0)
        {
            GameEngine.flags [playerSprite] |= GameEngine.HIDDEN;
        }
        else
        {
            GameEngine.flags [playerSprite] &= ~GameEngine.HIDDEN;
        }

        // With the skip-level cheat key held, play jumps straight to the goal state, whose handler
        // then advances the level.
        if (GameProgress.cheatsOn &&
            GameProgress.skipLevelCheat &&
            (Display.keys & Display.KEY_SKIP) != 0 &&
            ! GameEngine.isBannerShown ())
        {
            state = STATE_ENTERING_GOAL;
        }

        switch (state)
        {
            case STATE_IDLE:
                {
                    int row;

                    // pickCell finds a solid cell under the player's feet. Standing on it snaps
                    // the player to the row's top and zeroes vertical speed.
                    if ((row = pickCell (playerSprite)) != -1)
                    {
                        currentRow = row;
                        GameEngine.posY [playerSprite] = rowBaseY [currentRow] << 10;
                        GameEngine.velY [playerSprite] = 0;

                        // A shark hit found by pickCell makes the player hop up at 12 pixels per
                        // frame. fallStartRow is the current row, so landing back here is no drop.
                        // The life is taken once the player stands in IDLE again, in the
                        // pending-shark block after the switch.
                        if (pendingSharkHit &&
                            ! stunned)
                        {
                            GameEngine.launch (playerSprite,
                                               0,
                                               -12288,
                                               GameEngine.BALLISTIC,
                                               GameEngine.animJump,
                                               -1);
                            state = STATE_JUMPING;
                            fallStartRow = row;

                            break;
                        }

                        if (! stunned)
                        {
                            // Steering adds speedStep up to speedLimits for the current
                            // steerLevel. With no direction held, speed drops by 2 pixels per
                            // frame and snaps to zero once under that. So 3 pixels per frame stops
                            // after two frames.
                            if ((Display.keys & Display.KEY_LEFT) != 0)
                            {
                                GameEngine.velX [playerSprite] -= speedStep [steerLevel];

                                if (GameEngine.velX [playerSprite] < -speedLimits [steerLevel])
                                {
                                    GameEngine.velX [playerSprite] = -speedLimits [steerLevel];
                                }

                                GameEngine.setAnim (playerSprite,
                                                    GameEngine.animWalkLeft,
                                                    0,
                                                    false);
                            }
                            else
                            if ((Display.keys & Display.KEY_RIGHT) != 0)
                            {
                                GameEngine.velX [playerSprite] += speedStep [steerLevel];

                                if (GameEngine.velX [playerSprite] > speedLimits [steerLevel])
                                {
                                    GameEngine.velX [playerSprite] = speedLimits [steerLevel];
                                }

                                GameEngine.setAnim (playerSprite,
                                                    GameEngine.animWalkRight,
                                                    0,
                                                    false);
                            }
                            else
                            if (Math.abs (GameEngine.velX [playerSprite]) < 0x800)
                            {
                                GameEngine.velX [playerSprite] = 0;
                                GameEngine.setAnim (playerSprite,
                                                    GameEngine.animIdle,
                                                    0,
                                                    false);
                            }
                            else
                            if (GameEngine.velX [playerSprite] > 0)
                            {
                                GameEngine.velX [playerSprite] -= 0x800;
                            }
                            else
                            if (GameEngine.velX [playerSprite] < 0)
                            {
                                GameEngine.velX [playerSprite] += 0x800;
                            }

                            // Fire or action starts a jump upward at 24 pixels per frame, twice
                            // the shark hop. The keys are cleared so one press gives one jump.
                            if ((Display.keys & (Display.KEY_FIRE | Display.KEY_ACTION)) != 0)
                            {
                                Display.clearKeys (Display.KEY_FIRE | Display.KEY_ACTION);
                                GameEngine.launch (playerSprite,
                                                   0,
                                                   -24576,
                                                   GameEngine.BALLISTIC,
                                                   GameEngine.animJump,
                                                   -1);

                                state = STATE_JUMPING;
                                Display.sound.play ((byte) 3, 128, 1);
                            }
                        }
                    }
                    else
                    {
                        // No cell underneath: the player starts falling, measured from the row it
                        // was standing in (exact match only), with the fall animation facing the
                        // way it moves.
                        state = STATE_FALLING;
                        fallStartRow = findRow ((GameEngine.posY [playerSprite] >> 10), true);

                        int dir = GameEngine.animFallRight;

                        if (GameEngine.velX [playerSprite] < 0)
                        {
                            dir = GameEngine.animFallLeft;
                        }

                        GameEngine.setAnim (playerSprite,
                                            dir,
                                            0,
                                            false);

                    }

                    break;
                } // case STATE_IDLE:


            case STATE_JUMPING:
                {
                    // Once the jump turns downward, the fall is measured from the row the player
                    // is in or up to 47 pixels above. Reaching the next row up thus counts as
                    // being on it.
                    if (GameEngine.velY [playerSprite] > 0)
                    {
                        fallStartRow = findRow ((GameEngine.posY [playerSprite] >> 10),
                                             false);
                        state = STATE_FALLING;
                        break;
                    }

                    int row;
                    int r;

                    // Head check at the top of the player. If that point is inside a row and the
                    // cell there is solid, the jump stops and the player falls from that row.
                    // Timer 1 is set to 500, and a life loss is queued unless grace timer 2 runs.
                    row = findRow ((GameEngine.posY [playerSprite] >> 10) - GameEngine.height [playerSprite], true);

                    if (row == -1)
                    {
                        r = -1;
                    }
                    else
                    {
                        int col = findColumn (row,
                                              (GameEngine.posX [playerSprite] >> 10));
                        r = laneCells [row][col] <= 0 ? -1 : row;
                    }

                    if (r != -1)
                    {
                        GameEngine.velY [playerSprite] = 0;
                        state = STATE_FALLING;
                        fallStartRow = r;
                        GameEngine.setTimer (playerSprite,
                                             1,
                                             500);

                        if (GameEngine.getTimer (playerSprite,
                                                 2) <= 0)
                        {
                            pendingLifeLoss = true;
                        }
                    }

                    break;
                } // case STATE_JUMPING:


            case STATE_FALLING:
                {
                    // throttle the falling
                    if (GameEngine.velY [playerSprite] > 10 << 10)
                    {
                        GameEngine.velY [playerSprite] = 10 << 10;
                    }

                    int row;

                    // On landing, all speed stops. The drop is counted in rows from fallStartRow:
                    // one row stuns the player for 500 on timer 1, and two or more also queue a
                    // life loss unless a shark hit is pending, so one landing never costs two
                    // lives. A fall from row 5 onto row 3 stuns and costs a life; landing level
                    // with or above the start is no drop.
                    if ((row = pickCell (playerSprite)) != -1)
                    {
                        currentRow = row;
                        GameEngine.velX [playerSprite] = 0;

                        GameEngine.velY [playerSprite] = 0;

                        int moved = 0;

                        if (fallStartRow != -1)
                        {
                            moved = (fallStartRow - row);
                        }

                        state = STATE_IDLE;

                        if (moved > 0)
                        {
                            stunned = true;
                            GameEngine.setTimer (playerSprite,
                                                 1,
                                                 500);

                            if (moved > 1 &&
                                ! pendingSharkHit)
                            {
                                pendingLifeLoss = true;
                            }
                        }
                    }

                    break;
                } // case STATE_FALLING:


            case STATE_GAME_OVER:
                // Waits for the game-over banner to end. Demo mode then stops play and shows the
                // menu; a normal game calls GameProgress.showScreen.
                if (! GameEngine.isBannerShown ())
                {
                    if (GameScene.demoMode)
                    {
                        Display.playing = false;
                        GameProgress.showMenu (-1, -1);
                    }
                    else
                    {
                        GameProgress.showScreen (124,
                                                 123,
                                                 true,
                                                 false);
                    }

                    return;
                }

                break;


            case STATE_CHALLENGE_COMPLETE:
                // In demo mode the challenge ends through GameEngine.endGame once its banner is
                // gone.
                if (GameScene.demoMode &&
                    ! GameEngine.isBannerShown ())
                {
                    GameEngine.endGame ();

                    return;
                }

                break;


            case STATE_ENTERING_GOAL:
                {
                    // Advances when the skip cheat is held, or when the in-goal animation's entry
                    // after the current frame is the END marker and no banner shows.
                    final boolean skipLevel = (GameProgress.cheatsOn &&
                                             GameProgress.skipLevelCheat &&
                                             (Display.keys & Display.KEY_SKIP) != 0);
                    final int s = GameEngine.anim [playerSprite];
                    final int i = GameEngine.animFrame [playerSprite] + 2;

                    if (skipLevel ||
                        (s == GameEngine.animInGoal &&
                         GameEngine.animData [s][i] == GameEngine.END &&
                         ! GameEngine.isBannerShown ()))
                    {
                        if (skipLevel)
                        {
                            Display.clearKeys (Display.KEY_SKIP);
                        }

                        super.level++;

                        // In demo mode the fifth completed round ends the challenge: the
                        // achievement bit is set, actors stop, and the completion banner shows
                        // instead of a new level being built.
                        if (GameScene.demoMode &&
                            super.level >= 5)
                        {
                            if ((GameProgress.completedGames & (1 << achievementBit)) == 0)
                            {
                                GameProgress.completedGames |= (1 << achievementBit);
                            }

                            GameEngine.stopActors ();
                            Display.messages [3].delete (0,
                                                         Display.messages [3].length ());
                            Display.messages [3].append (Strings.text [74]);
                            GameEngine.showBanner (42,
                                                   Graphics.TOP, Display.height,
                                                   Graphics.TOP,
                                                   -1,
                                                   6,
                                                   false);
                            state = STATE_CHALLENGE_COMPLETE;

                            break;
                        }

                        // Otherwise builds the next level for the new super.level.
                        buildLevel ();
                    }

                    break;
                }


            case STATE_DYING:
                {
                    // The dying player rides the row it lands on and moves with that row's current
                    // drift direction.
                    int row;

                    if ((row = pickCell (playerSprite)) != -1)
                    {
                        currentRow = row;
                        GameEngine.posY [playerSprite] = rowBaseY [currentRow] << 10;
                        GameEngine.velY [playerSprite] = 0;

                        if (! reversed)
                        {
                            GameEngine.velX [playerSprite] = laneDrift [row];
                        }
                        else
                        {
                            GameEngine.velX [playerSprite] = -laneDrift [row];
                        }
                    }

                    // Terminal speed while dying is 20 pixels per frame.
                    if (GameEngine.velY [playerSprite] > 20 << 10)
                    {
                        GameEngine.velY [playerSprite] = 20 << 10;

                        break;
                    }

                    // When the player is at rest with bounceSpeed under one pixel, the game is
                    // over. Otherwise, each time the die animation reaches END, the player is
                    // tossed again and bounceSpeed loses a quarter: 12288, 9216, 6912, 5184, 3888,
                    // 2916, 2187, 1641, 1231. At 924 the game is over, after nine bounces.
                    if (GameEngine.velY [playerSprite] == 0)
                    {
                        if (bounceSpeed >> 10 == 0)
                        {
                            // The banner shows string 77 in demo mode, or string 78 followed by
                            // the score.
                            state = STATE_GAME_OVER;
                            GameEngine.flags [playerSprite] &= ~GameEngine.BALLISTIC;
                            Display.messages [3].delete (0,
                                                         Display.messages [3].length ());

                            if (GameScene.demoMode)
                            {
                                Display.messages [3].append (Strings.text [77]);
                            }
                            else
                            {
                                Display.messages [3].append (Strings.text [78]);
                                Display.messages [3].append (super.score);
                            }

                            GameEngine.showBanner (42,
                                                   Graphics.TOP, Display.height,
                                                   Graphics.TOP,
                                                   -1,
                                                   GameScene.demoMode ? 2 : 3,
                                                   false);

                            break;
                        }

                        // bounce with decreasing height
                        if (GameEngine.animData [GameEngine.anim [playerSprite]][GameEngine.animFrame [playerSprite] + 2] == GameEngine.END)
                        {
                            GameEngine.toss (playerSprite,
                                             192 + Display.random (20) - 10,
                                             bounceSpeed,
                                             GameEngine.BALLISTIC,
                                             -1,
                                             -1);

                            bounceSpeed -= (bounceSpeed >> 2);
                        }
                    } // if (GameEngine.velY [playerSprite] == 0)

                    break;
                } // case STATE_DYING:


            // Pans to the goal. Once the camera stops, the goal's opening animation starts with
            // timer 1 at 1000, and when that runs out RESUME brings the camera back. update
            // returns early in this state, so pickups and cleanup wait.
            case STATE_GOAL_OPENING:
                {
                    if (GameEngine.worldHeight < GameEngine.screenHeight)
                    {
                        GameEngine.moveCamera (GameEngine.screenWidth >> 1 << 10,
                                               GameEngine.screenHeight >> 1 << 10,
                                               false);
                    }
                    else
                    {
                        GameEngine.moveCamera (GameEngine.posX [goalSprite],
                                               GameEngine.posY [goalSprite],
                                               true);
                    }

                    if (! GameEngine.cameraMoving)
                    {
                        if (GameEngine.anim [goalSprite] == GameEngine.animGoalClosed)
                        {
                            GameEngine.setAnim (goalSprite,
                                                GameEngine.animGoalOpen,
                                                0,
                                                true);
                            GameEngine.setTimer (goalSprite,
                                                 1,
                                                 1000);

                            return;
                        }

                        if (GameEngine.getTimer (goalSprite,
                                                 1) <= 0)
                        {
                            state = STATE_RESUME;
                        }
                    }

                    return;
                }


            // Once the camera is back on the player, play resumes in the state saved at the last
            // key pickup and the player is unfrozen.
            case STATE_RESUME:
                if (GameEngine.worldHeight < GameEngine.screenHeight)
                {
                    GameEngine.moveCamera (GameEngine.screenWidth >> 1 << 10,
                                           GameEngine.screenHeight >> 1 << 10,
                                           false);
                }
                else
                {
                    GameEngine.moveCamera (GameEngine.posX [playerSprite],
                                           GameEngine.posY [playerSprite],
                                           true);
                }

                if (! GameEngine.cameraMoving)
                {
                    state = savedState;
                    GameEngine.flags [playerSprite] &= ~GameEngine.FROZEN;
                }

                return;

            default:
                break;
        } // switch (state)

        // A pending shark hit is settled only while the player stands in IDLE. The player is
        // snapped to the row and stopped before loseLife takes the life and sets the final value
        // of timer 2. A stunned player gets here directly, because the IDLE case skips the hop
        // while stunned.
        if (pendingSharkHit &&
            state == STATE_IDLE)
        {
            int row;

            if ((row = pickCell (playerSprite)) != -1)
            {
                currentRow = row;
                GameEngine.posY [playerSprite] = rowBaseY [currentRow] << 10;
                GameEngine.velX [playerSprite] = 0;
                GameEngine.velY [playerSprite] = 0;
                GameEngine.setTimer (playerSprite,
                                     2,
                                     3000);
                pendingSharkHit = false;
                loseLife ();
            }
        }
        else
        if (stunned)
        {
            // The stun animation is set only while the player is not falling or jumping. The
            // player is held on its row until timer 1 runs out; then any queued life loss is
            // taken.
            if (state != STATE_FALLING &&
                state != STATE_JUMPING)
            {
                GameEngine.setAnim (playerSprite,
                                    GameEngine.animStunned,
                                    0,
                                    false);
            }

            int row;

            if ((row = pickCell (playerSprite)) != -1)
            {
                currentRow = row;
                GameEngine.posY [playerSprite] = rowBaseY [currentRow] << 10;
                GameEngine.velX [playerSprite] = 0;
                GameEngine.velY [playerSprite] = 0;

                if (GameEngine.getTimer (playerSprite,
                                         1) <= 0)
                {
                    stunned = false;
                    state = STATE_IDLE;

                    if (pendingLifeLoss)
                    {
                        loseLife ();
                    }
                }
            }
        }

        // Follows the player, aiming 12 pixels below its feet, unless the world fits the screen.
        if (GameEngine.worldHeight < GameEngine.screenHeight)
        {
            GameEngine.moveCamera (GameEngine.screenWidth >> 1 << 10,
                                   GameEngine.screenHeight >> 1 << 10,
                                   false);
        }
        else
        {
            GameEngine.moveCamera (GameEngine.posX [playerSprite],
                                   GameEngine.posY [playerSprite] + (12 << 10),
                                   true);
        }

        // Pickups only happen while the player is alive and the game runs. The player's box is
        // centred on posX and reaches height pixels up from posY, in fixed point, the same shape
        // as the other actors' boxes.
        if (state != STATE_DYING &&
            state != STATE_GAME_OVER &&
            state != STATE_CHALLENGE_COMPLETE)
        {
            final int x = GameEngine.posX [playerSprite] - ((GameEngine.width [playerSprite] >> 1) << 10);
            final int y = GameEngine.posY [playerSprite] - (GameEngine.height [playerSprite] << 10);
            final int w = GameEngine.width [playerSprite] << 10;
            final int h = GameEngine.height [playerSprite] << 10;

            // Only flies, keys and the goal are tested; every other actor type never hits.
            for (int i = GameEngine.firstActor; i > -1; i = GameEngine.nextActor [i])
            {
                boolean hits;

                switch (GameEngine.type [i])
                {
                    case ACTOR_FLY:
                    case ACTOR_KEY:
                    case ACTOR_GOAL:
                        hits = GameEngine.intersects (x,
                                                      y,
                                                      w,
                                                      h,
                                                      GameEngine.posX [i] - ((GameEngine.width [i] >> 1) << 10),
                                                      GameEngine.posY [i] - (GameEngine.height [i] << 10),
                                                      GameEngine.width [i] << 10,
                                                      GameEngine.height [i] << 10);
                        break;

                    default:
                        hits = false;
                        break;
                }

                if (! hits)
                {
                    continue;
                }

                switch (GameEngine.type [i])
                {
                    case ACTOR_FLY:
                        {
                            // A fly is removed at once and scores 250.
                            GameEngine.flags [i] |= GameEngine.REMOVE;
                            super.score += 250;
                            super.hudDirty |= 1 << 1;

                            int e;

                            // pick a random effect that can still be applied
                            for (e = -1; e < 0;)
                            {
                                // Draws effects until one applies: faster or slower steering
                                // within 0 to 2, an extra life only while lives is below 4, or a
                                // drift reversal. The reversal always applies, so the loop ends. e
                                // is the applied effect.
                                switch (Display.random (4))
                                {
                                    case 0: // faster steering
                                        if (steerLevel < 2)
                                        {
                                            steerLevel++;
                                            e = 0;
                                        }

                                        break;

                                    case 1: // slower steering
                                        if (steerLevel > 0)
                                        {
                                            steerLevel--;
                                            e = 1;
                                        }

                                        break;

                                    case 2: // extra life
                                        if (super.lives < 4)
                                        {
                                            super.lives++;
                                            e = 2;
                                            super.hudDirty |= 1 << 0;
                                        }

                                        break;

                                    case 3: // reverse lane drift
                                        reversed = ! reversed;
                                        e = 3;

                                        break;

                                    default:
                                        break;
                                }
                            } //for ()

                            // The bonus effect actor starts at animation frame e*3 at the fly's
                            // spot and blinks while timer 1 runs down from 2000. After that the
                            // cleanup loop removes it.
                            final int s = GameEngine.spawnActor (ACTOR_BONUS_EFFECT,
                                                                 GameEngine.posX [i] >> 10,
                                                                 GameEngine.posY [i] >> 10,
                                                                 GameEngine.animBonus,
                                                                 GameEngine.REMOVE_AT_END,
                                                                 0);
                            if (s >= 0)
                            {
                                GameEngine.setAnim (s,
                                                    GameEngine.animBonus,
                                                    (e * 3),
                                                    true);
                                GameEngine.setTimer (s,
                                                     1,
                                                     2000);
                            }

                            break;
                        }

                    case ACTOR_KEY:
                        // Flag 0x40 marks a key as collected, so each key counts once while it
                        // flies off screen.
                        if ((GameEngine.flags [i] & 0x40) == 0)
                        {
                            GameEngine.flags [i] |= 0x40;
                            keysLeft--;
                            super.score += 500;
                            super.hudDirty |= 1 << 1;
                            super.hudDirty |= 1 << 2;

                            // The last key freezes the player and starts the goal-opening camera
                            // sequence, saving the state to return to.
                            if (keysLeft <= 0)
                            {
                                savedState = state;
                                state = STATE_GOAL_OPENING;
                                GameEngine.flags [playerSprite] |= GameEngine.FROZEN;
                            }
                        }

                        break;

                    case ACTOR_GOAL:
                        // The goal is entered only when it is open, the player is in IDLE, and the
                        // player shows the idle or a walk animation. This rules out the stun and
                        // jump animations.
                        if (GameEngine.anim [i] != GameEngine.animGoalOpen ||
                            state != STATE_IDLE ||
                           (GameEngine.anim [playerSprite] != GameEngine.animIdle &&
                            GameEngine.anim [playerSprite] != GameEngine.animWalkLeft &&
                            GameEngine.anim [playerSprite] != GameEngine.animWalkRight))
                        {
                            break;
                        }

                        super.score += 5000;
                        super.hudDirty |= 1 << 1;

                        // The returned row is not used here; the call still starts a crumble or
                        // flags a shark under the player.
                        pickCell (playerSprite);
                        GameEngine.flags [playerSprite] &= ~GameEngine.BALLISTIC;
                        GameEngine.setAnim (playerSprite,
                                            GameEngine.animEnterGoal,
                                            0,
                                            true);
                        GameEngine.velX [playerSprite] =
                        GameEngine.velY [playerSprite] = 0;
                        state = STATE_ENTERING_GOAL;
                        // Timer 2 is cleared, so the player stops blinking while entering.
                        GameEngine.setTimer (playerSprite,
                                             2,
                                             0);
                        break;

                    default:
                        break;

                } //switch (GameEngine.type [i])

            } //for (i)
        }

        // Climb score: 100 per row above the best reached. Standing on row 5 with bestRow 2 adds
        // 300. Dropping back and climbing again scores nothing.
        if (state == STATE_IDLE)
        {
            int row;

            if ((row = pickCell (playerSprite)) != -1)
            {
                if (row > bestRow)
                {
                    super.score += ((row - bestRow) * 100);
                    bestRow = row;
                    super.hudDirty |= 1 << 1;
                }
            }
        }

        // mark finished actors for removal
        for (int i = GameEngine.firstActor; i >= 0; i = GameEngine.nextActor [i])
        {
            // Decides for each actor whether to mark it for removal; continue keeps it.
            switch (GameEngine.type [i])
            {
                case ACTOR_PLAYER:
                    // Falling-off player copies spawned by loseLife are removed once posY in
                    // pixels plus height is less than cameraY.
                    if (GameEngine.anim [i] != GameEngine.animFallOff ||
                            ((GameEngine.posY [i] >> 10) + GameEngine.height [i]) - GameEngine.cameraY >= 0)
                    {
                        continue;
                    }

                    break;

                case ACTOR_BONUS_EFFECT:
                    // Bonus effects blink with bit 2 of Display.ticks, four ticks shown and four
                    // hidden, until timer 1 ends.
                    if (GameEngine.getTimer (i,
                                             1) > 0)
                    {
                        if ((Display.ticks & 4) == 0)
                        {
                            GameEngine.flags [i] &= ~GameEngine.HIDDEN;
                        }
                        else
                        {
                            GameEngine.flags [i] |= GameEngine.HIDDEN;
                        }

                        continue;
                    }

                    break;

                case ACTOR_KEY:
                    // Uncollected keys stay. Collected keys pause during the goal camera sequence.
                    if ((GameEngine.flags [i] & 0x40) == 0 ||
                        state == STATE_GOAL_OPENING ||
                        state == STATE_RESUME)
                    {
                        continue;
                    }

                    // collected keys fly to the top right corner
                    if (GameEngine.posX [i] < keyExitX)
                    {
                        // Collected keys move right at keyFlySpeed per frame until they reach
                        // keyExitX, then rise until they are fully above world y 0. Then they are
                        // removed.
                        GameEngine.posX [i] = Math.min (keyExitX, GameEngine.posX [i] + keyFlySpeed);
                        continue;
                    }
                    else
                    if (GameEngine.posY [i] > -(GameEngine.height [i] << 10))
                    {
                        GameEngine.posY [i] -= keyFlySpeed;
                        continue;
                    }

                    break;

                default:
                    continue;
            }

            GameEngine.flags [i] |= GameEngine.REMOVE;

        } //for (i GameEngine.firstActor .. -1 )

        // Refreshes the HUD panel values every frame, matching what buildLevel sets.
        leftPanelValue = super.lives;

        if (GameScene.demoMode)
        {
            middlePanelValue = 536870912;
        }
        else
        {
            middlePanelValue = super.score;
        }

        rightPanelValue = ((keysLeft <= 0) ? 268435574 : keysLeft);

    } // update()


    /**
     * Spawns a falling-off copy of the player, tossed upward at 3 pixels per frame, with its first
     * argument of 192 varied by Display.random(20) - 10. Takes a life unless the infinite-lives
     * cheat is on, then either starts the death sequence or grants a grace of 3000 on timer 2.
     * Also clears pendingLifeLoss, plays sound 2 and marks the lives panel for redraw.
     */
    private final void loseLife ()
    {
        final int s = GameEngine.spawnActor (ACTOR_PLAYER,
                                             GameEngine.posX [playerSprite] >> 10,
                                             GameEngine.posY [playerSprite] >> 10,
                                             GameEngine.animFallOff,
                                             GameEngine.REMOVE_AT_END,
                                             0);

        if (s >= 0)
        {
            GameEngine.toss (s,
                             (192 + Display.random (20) - 10),
                             3 << 10,
                             0,
                             -1,
                             -1);
        }

        if (! GameProgress.cheatsOn ||
            ! GameProgress.infiniteLivesCheat)
        {
            super.lives--;
        }

        // Lives below zero start the death bounce at 12 pixels per frame and set
        // GameEngine.ending. Timer 2 is zeroed so the dying player does not blink.
        if (super.lives < 0)
        {
            state = STATE_DYING;
            GameEngine.ending = true;
            bounceSpeed = 12 << 10;
            GameEngine.setAnim (playerSprite,
                                GameEngine.animDie,
                                0,
                                true);
            GameEngine.setTimer (playerSprite,
                                 2,
                                 0);
        }
        else
        {
            GameEngine.setTimer (playerSprite,
                                 2,
                                 3000);
        }

        pendingLifeLoss = false;
        Display.sound.play ((byte) 2, 128, 1);

        super.hudDirty |= 1 << 0;
    }


    /**
     * Returns the row whose cell under actor a's feet is solid, or -1 when there is no such row or
     * the cell is a gap. Standing on the cell has side effects: an intact crumbling cell starts to
     * crumble, and a shark cell sets pendingSharkHit unless the grace timer 2 of playerSprite
     * runs.
     */
    private final static int pickCell (int a)
    {
        int row;

        if ((row = findRow ((GameEngine.posY [a] >> 10),
                            true)) == -1)
        {
            return -1;
        }

        int col = findColumn (row, (GameEngine.posX [a] >> 10));

        if (laneCells [row][col] <= 0)
        {
            return -1;
        }

        if (laneCells [row][col] == CELL_CRUMBLING)
        {
            // start crumbling
            laneCells [row][col] ++;
        }
        else
        if (laneCells [row][col] == CELL_SHARK &&
            (GameEngine.getTimer (playerSprite,
                                  2) <= 0))
        {
            pendingSharkHit = true;
        }

        return row;
    } //pickCell()


    /**
     * Searches from the top row down and returns the first row whose band contains rowY, or -1. An
     * exact band runs from the cell top to 24 pixels below it; without exact, it also reaches 47
     * pixels above the top. With rows at 144, 72 and 0, rowY 30 matches no row exactly but row 1
     * loosely.
     */
    private final static int findRow (int rowY, boolean exact)
    {
        int row = -1;
        int pad = 0;

        if (! exact)
        {
            pad = 47;
        }

        int r = levelParams [0] - 1;

        do
        {
            if ((rowY >= rowBaseY [r] - pad) &&
                (rowY < rowBaseY [r] + 24))
            {
                row = r;
            }

            r--;
        }
        while (row == -1 && r >= 0);

        return row;
    }


    /**
     * Returns the column of row r whose 24-pixel span contains x, or -1. Each column is tested at
     * its drawn position and, near a ring edge, also at its copy one ring width away. Spans
     * include both ends, so an x on a shared edge goes to the lower-indexed column. With a
     * 240-pixel view, wrapLeft is 240 and wrapRight 0, so a column at 250 is also tested at -38 to
     * -14.
     */
    private final static int findColumn (int r, int x)
    {
        int wrapLeft = (wrapMaxX >> 10) - 24;
        int wrapRight = (wrapMinX >> 10) + 24;

        for (int c = 0; c < columnCount; c++)
        {
            int l = (rowOffsets [r] >> 10) + (c * 24);

            if (x >= l &&
                x <= l + 24)
            {
                return c;
            }

            // also test the wrapped copy of the column
            if (l >= wrapLeft)
            {
                l -= 24 * columnCount;

                if (x >= l &&
                    x <= l + 24)
                {
                    return c;
                }
            }
            else if (l <= wrapRight)
            {
                l += 24 * columnCount;

                if (x >= l &&
                    x <= l + 24)
                {
                    return c;
                }
            }
        }

        return -1;
    } //findColumn()


    private final static void fillCells (int row,
                                         int cellType,
                                         int total) // turns up to total random solid cells of the row into cellType
    {
        if (total <= 0)
        {
            return;
        }

        // Candidates are the CELL_BLOCK columns from 3 to columnCount-1; for sharks the range is
        // one column narrower at each end.
        int min = 3;
        int max = columnCount;

        if (cellType == CELL_SHARK)
        {
            min++;
            max--;
        }

        int c = 0;

        for (int i = min; i < max; i++)
        {
            if (laneCells [row][i] == CELL_BLOCK)
            {
                candidateColumns [c ++] = i;
            }
        }

        // Never draws more often than there are candidates. With no solid cell left, nothing
        // changes.
        if (total > c)
        {
            total = c;
        }

        // Draws with replacement, so the same column can be picked twice and fewer than total
        // cells may change.
        while (total --> 0)
        {
            int col;

            for (col = -1;
                 col == -1;
                 col = candidateColumns [Display.random (c)]);

            laneCells [row][col] = cellType;
        }

    } // fillCells()


    /**
     * Stores only demo mode, lives, level and score, in the order load reads them. The layout and
     * actor positions are not stored. A null stream writes nothing.
     */
    public final void save (DataOutputStream out) throws IOException
    {
        if (out != null)
        {
            out.writeBoolean (GameScene.demoMode);
            out.writeInt (super.lives);
            out.writeInt (super.level);
            out.writeInt (super.score);
        }
    }


    /**
     * Resets the viewport, world width and band as start does. With a stream, reads the four saved
     * values and builds the saved level afresh with buildLevel, which also raises lives to at
     * least two, then refills the HUD. With a null stream only the viewport, world width and band
     * are reset.
     */
    public final void load (DataInputStream in) throws IOException
    {
        GameEngine.setViewport (GameEngine.HUD_HEIGHT,
                                viewWidth,
                                viewHeight);

        GameEngine.worldWidth = GameEngine.screenWidth;
        GameEngine.wrapHorizontal = false;

        bandY = Display.centerY << 10;

        if (in != null)
        {
            GameScene.demoMode = in.readBoolean ();

            super.lives = in.readInt();
            super.level = in.readInt();
            super.score = in.readInt();

            softKeysChanged = true;

            buildLevel ();

            leftPanelValue = super.lives;
            leftPanelMax = 0;

            if (GameScene.demoMode)
            {
                middlePanelValue = 536870912;
            }
            else
            {
                middlePanelValue = super.score;
            }

            rightPanelValue = ((keysLeft <= 0) ? 268435466 : keysLeft);
            super.hudDirty = (1 << 0) | (1 << 1) | (1 << 2);
        }
    }

} //PDA:GameScene
