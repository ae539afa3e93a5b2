import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine the four scenes share: a pool of actors with fixed-point positions and speeds (10
 * fraction bits), their animations, timers and gravity, the camera over the world, sprite
 * drawing, the banner and the HUD bar at the top of the screen.
 */
public final class GameEngine {
    public static final int MAX_ACTORS = 128;
    /** Clip value that means "draw on the whole screen". */
    public static final int NO_CLIP = 268435455;
    /** Gravity every scene starts with; velY -= gravity each tick for ballistic actors. */
    public static final int DEFAULT_GRAVITY = -3686;

    // actor flags
    public static final int REMOVE_AT_END = 1;
    public static final int HIDE_AT_END = 2;
    public static final int REMOVE = 4;
    public static final int HIDDEN = 8;
    public static final int FROZEN = 16;
    /**
     * Kept far above the low flag bits.
     */
    public static final int BALLISTIC = 0x10000000;

    // control entries of an animation, after its frame offsets
    public static final int LOOP = 65537;
    /**
     * All control entries lie above 65535, so they never clash with a frame offset. frameOf and
     * tick tell the two apart by that bound.
     */
    public static final int HIDE = 65538;
    public static final int END = 65539;
    public static final int NEXT = 65540;
    public static final int DISPOSE = 65541;

    // ===== SPRITE DATA =====

    /** Sheets: actor type, frame count, frame width and height, offset of a frame from the actor. */
    private static final short[][] SHEETS = {
        // HUD icons
        { 24, 1, 16, 16, 0, 0 }, { 25, 1, 16, 16, 0, 0 }, { 26, 1, 16, 16, 0, 0 }, { 27, 1, 16, 16, 0, 0 },
        { 28, 1, 16, 16, 0, 0 }, { 29, 1, 16, 16, 0, 0 }, { 30, 1, 16, 16, 0, 0 },
        // PDA: cells, player, bonus effect, fly, background tiles, key, frog gate
        { 36, 3, 24, 24, 0, 0 }, { 37, 10, 20, 24, -10, -24 }, { 38, 12, 16, 16, -8, -8 }, { 39, 2, 16, 12, -8, -12 },
        { 40, 2, 96, 24, 0, 0 }, { 41, 2, 16, 16, -8, -16 }, { 42, 3, 32, 32, -16, -32 },
        // ChickenLickin: chicken, feather, player, marker, debris, indicator, enemy, enemy flame
        { 56, 2, 24, 28, 0, 0 }, { 57, 4, 6, 6, -3, -3 }, { 58, 9, 41, 41, 0, 0 }, { 59, 1, 28, 14, -14, -7 },
        { 60, 3, 6, 6, -3, -3 }, { 61, 1, 12, 8, -6, -8 }, { 62, 4, 24, 24, 0, 0 }, { 63, 4, 12, 6, -6, 0 },
        // CityChase: wreckage, debris, spark, drone, drone target, helicopter, tank, truck, ground
        // enemies, tank shot, flame, bomb, launcher, wheels, missile. The helicopter and the truck
        // are centred on their position: the helicopter steers its position onto the truck's and
        // drops its bombs from it. Launcher, wheels and missile sit relative to the truck's centre.
        { 5, 4, 16, 12, 0, -12 }, { 6, 4, 16, 16, -8, -16 }, { 8, 3, 6, 6, -3, -6 }, { 9, 2, 24, 12, 0, 0 },
        { 10, 2, 24, 4, 0, 14 }, { 11, 2, 40, 20, -20, -10 }, { 12, 2, 48, 20, 0, 0 }, { 43, 1, 48, 24, -24, 0 },
        { 44, 4, 16, 16, 0, -16 }, { 45, 4, 16, 16, 0, -16 }, { 46, 4, 16, 16, 0, -16 }, { 47, 4, 16, 16, 0, -16 },
        { 48, 4, 16, 16, 0, -16 }, { 49, 4, 12, 12, 0, -12 }, { 50, 2, 8, 8, -4, -4 }, { 51, 3, 6, 6, -3, -3 },
        { 52, 2, 6, 10, -3, 0 }, { 53, 5, 12, 8, 6, -8 }, { 54, 2, 48, 6, -24, 20 }, { 55, 2, 4, 10, 10, -18 },
        // MissileMastar: digits, labels, result banner, explosion, player, aimed, diagonal and
        // bouncing enemies, boss, rail start, scenery, top bar tile, rail marker, rail end,
        // reward, life icon, intro marker
        { 64, 10, 7, 10, 0, -5 }, { 65, 2, 24, 10, 0, -5 }, { 66, 4, 120, 30, -60, -15 }, { 67, 5, 24, 24, -12, -12 },
        { 68, 2, 28, 10, -28, -5 }, { 69, 2, 28, 8, -28, -4 }, { 70, 2, 20, 12, -18, -6 }, { 71, 2, 14, 8, -14, -4 },
        { 72, 1, 40, 48, 0, -24 }, { 73, 1, 4, 9, 0, -9 }, { 74, 3, 20, 10, 0, -5 }, { 75, 1, 40, 20, 0, 0 },
        { 76, 4, 8, 8, -4, -8 }, { 77, 1, 16, 9, 0, -9 }, { 78, 2, 48, 16, -24, -8 }, { 79, 1, 16, 16, -8, -16 },
        { 80, 1, 16, 16, -8, -16 } };

    /** Per frame: offset x and y from the actor, x and y in the sheet image, width, height. */
    public static short[][] frameData;
    /** Per actor type: sheet row, frame count, first frame in frameData. */
    public static final int[][] actorFrames = new int[81][];
    /**
     * Indexed by actor type, so types run from 0 to 80.
     */
    private static final Image[] images = new Image[81];

    // Animation ids. An animation is two header ints (ticks per entry, entry to loop back to), then
    // frame offsets from the type's first frame and control entries.
    public static final int animIdle = 0;
    public static final int animGoalClosed = 0;
    public static final int animPlayerEnter = 1;
    public static final int animJump = 2;
    public static final int animWalkLeft = 3;
    public static final int animWalkRight = 4;
    public static final int animFallLeft = 5;
    public static final int animFallRight = 6;
    public static final int animStunned = 7;
    public static final int animDie = 8;
    public static final int animFallOff = 9;
    public static final int animEnterGoal = 10;
    public static final int animInGoal = 11;
    public static final int animGoalOpen = 12;
    public static final int animBonus = 13;
    public static final int swingAnim = 14;
    public static final int hitAnim = 15;
    public static final int debrisAnim = 16;
    public static final int featherAnim = 19;
    public static final int animBurn = 23;
    public static final int animHit = 24;
    public static final int animTarget = 25;
    public static final int animHeli = 26;
    public static final int animDown = 27;
    public static final int animRef = 28;
    public static final int animTankShot = 29;
    public static final int animShot = 30;
    public static final int animMissile = 31;
    public static final int animSpark = 32;
    public static final int animFlame = 33;
    public static final int playerAnim = 36;
    public static final int markerAnim = 37;
    public static final int markerDoneAnim = 38;
    public static final int sceneryAnim = 39;
    public static final int aimedAnim = 42;
    public static final int diagonalAnim = 43;
    public static final int bouncerAnim = 44;
    public static final int explosionAnim = 45;
    public static final int failedAnim = 46;
    public static final int clearedAnim = 47;
    public static final int bonusAnim = 48;

    /**
     * The row index is the animation id, so the ids above must follow this order; animIdle and
     * animGoalClosed share row 0. NEXT is followed by the animation to switch to, and LOOP goes
     * back to the entry the header names. A row with 0 ticks per entry never advances.
     */
    public static final int[][] animData = {
        { 1, 0, 0, LOOP },                                   // still first frame
        { 2, 0, 1, 2, 1, 2, 0, NEXT, 0 },                    // animPlayerEnter
        { 2, 0, 1, END },                                    // animJump
        { 3, 0, 4, 5, LOOP },                                // animWalkLeft
        { 3, 0, 6, 7, LOOP },                                // animWalkRight
        { 2, 0, 2, END },                                    // animFallLeft
        { 2, 0, 3, END },                                    // animFallRight
        { 2, 0, 8, 0, LOOP },                                // animStunned
        { 3, 0, 9, 8, 9, 8, END },                           // animDie
        { 3, 0, 9, 1, LOOP },                                // animFallOff
        { 3, 0, 1, 0, 1, NEXT, animInGoal },                 // animEnterGoal
        { 3, 0, 0, 1, 0, 1, 0, END },                        // animInGoal
        { 3, 0, 1, 2, END },                                 // animGoalOpen
        { 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },      // animBonus: holds the frame it starts at
        { 1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, NEXT, 0 }, // swingAnim
        { 2, 0, 1, 2, 3, HIDE },                             // hitAnim
        { 4, 0, 0, 0, 0, 0, 0, 0, DISPOSE },                 // debrisAnim + 0..2
        { 4, 0, 1, 1, 1, 1, 1, 1, DISPOSE },
        { 4, 0, 2, 2, 2, 2, 2, 2, DISPOSE },
        { 4, 0, 0, 1, LOOP },                                // featherAnim + 0..3
        { 4, 0, 1, 2, LOOP },
        { 4, 0, 2, 3, LOOP },
        { 4, 0, 3, 0, LOOP },
        { 1, 0, 1, 1, 1, 2, 2, 2, 3, 4, 3, 4, NEXT, 0 },      // animBurn
        { 2, 0, 0, 1, LOOP },                                // animHit
        { 3, 0, 0, 1, LOOP },                                // animTarget
        { 1, 0, 0, 1, LOOP },                                // animHeli
        { 2, 0, 0, 1, 2, 3, END },                           // animDown
        { 2, 0, 1, 2, 3, END },                              // animRef
        { 2, 0, 0, 1, LOOP },                                // animTankShot
        { 2, 0, 0, 1, LOOP },                                // animShot
        { 1, 0, 0, 1, LOOP },                                // animMissile
        { 2, 0, 0, 1, 2, DISPOSE },                          // animSpark
        { 2, 0, 0, 0, 0, 0, 0, END },                        // animFlame + 0..2
        { 2, 0, 1, 1, 1, 1, 1, END },
        { 2, 0, 2, 2, 2, 2, 2, END },
        { 2, 0, 0, 1, LOOP },                                // playerAnim
        { 4, 0, 0, 1, LOOP },                                // markerAnim
        { 4, 0, 2, 3, LOOP },                                // markerDoneAnim
        { 1, 0, 0, LOOP },                                   // sceneryAnim + 0..2
        { 1, 0, 1, LOOP },
        { 1, 0, 2, LOOP },
        { 2, 0, 0, 1, LOOP },                                // aimedAnim
        { 2, 0, 0, 1, LOOP },                                // diagonalAnim
        { 2, 0, 0, 1, LOOP },                                // bouncerAnim
        { 2, 0, 0, 1, 2, 3, 4, END },                        // explosionAnim
        { 3, 0, 0, 1, 0, 1, 0, 1, END },                     // failedAnim
        { 3, 0, 2, 3, 2, 3, 2, 3, END },                     // clearedAnim
        { 3, 0, 0, 1, LOOP } };                              // bonusAnim

    static {
        // Frames are counted first to size frameData, then laid out sheet by sheet in SHEETS
        // order.
        int frames = 0;
        for (int i = 0; i < SHEETS.length; ++i) {
            frames += SHEETS[i][1];
        }
        frameData = new short[frames][];
        int f = 0;
        for (int i = 0; i < SHEETS.length; ++i) {
            short[] s = SHEETS[i];
            // E.g. the seven one-frame HUD icons take frames 0 to 6, so type 36 gets { 7, 3, 7 }
            // and type 37 gets { 8, 10, 10 }.
            actorFrames[s[0]] = new int[] { i, s[1], f };
            for (int k = 0; k < s[1]; ++k) {
                // Frames sit side by side on one row of the sheet image: frame k starts at x k *
                // width, y 0.
                frameData[f++] = new short[] { s[4], s[5], (short) (k * s[2]), 0, s[2], s[3] };
            }
        }
    }

    /** Loads the sheet image of every actor type, one PNG each. */
    public static void loadImages() throws IOException {
        for (int i = 0; i < SHEETS.length; ++i) {
            // E.g. type 37 reads "/t37.png". createImage throws when an image is missing. Types
            // never loaded stay null, and drawFrameClipped draws nothing for them.
            images[SHEETS[i][0]] = Image.createImage("/t" + SHEETS[i][0] + ".png");
        }
    }

    // ===== VIEW =====

    public static int screenTop;
    public static int screenWidth;
    public static int screenHeight;
    public static int worldWidth;
    public static int worldHeight;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraMoving;
    public static boolean wrapHorizontal;
    /** Drawing without clipping is never taken as faster here, so scenes always clip. */
    public static boolean fastBlit = false;
    /**
     * With the default, velY -= gravity adds 3686 each tick: about 3.6 px per tick, per tick,
     * downward, as screen y grows down.
     */
    public static int gravity = DEFAULT_GRAVITY;
    public static int scrollSpeed;
    public static int scrollOffset;
    /** Size of the street tile that render draws. */
    public static final int viewW = 64;
    public static final int viewH = 24;
    private static boolean paused;

    public static void setViewport(int top, int width, int height) {
        screenTop = top;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Centres the camera on a world point in fixed point, inside the world. A smooth move goes a
     * third of the way per call and leaves cameraMoving set until it arrives.
     */
    public static void moveCamera(int x, int y, boolean smooth) {
        // Fixed point to pixels, then back by half the screen to centre. E.g. x 300 << 10 on a 240
        // px screen gives 180.
        int tx = (x >> 10) - (screenWidth >> 1);
        // A world lower than the screen makes the upper bound negative; max then keeps 0.
        int ty = Math.max(0, Math.min((y >> 10) - (screenHeight >> 1), worldHeight - screenHeight));
        if (wrapHorizontal) {
            // The double modulo keeps the result from 0 to worldWidth - 1: -20 in a 960 px world
            // gives 940. worldWidth must not be 0 here.
            tx = (tx % worldWidth + worldWidth) % worldWidth;
        } else {
            tx = Math.max(0, Math.min(tx, worldWidth - screenWidth));
        }
        if (smooth) {
            // Integer division makes a third of a gap under 3 px zero, so such a gap is closed at
            // once; otherwise the camera would stop 1 or 2 px short. From 0 towards 90 the camera
            // goes 30, 50, 63, 72, 78, 82, 84, 86, 87, 88, 90.
            tx = Math.abs(tx - cameraX) <= 2 ? tx : cameraX + (tx - cameraX) / 3;
            ty = Math.abs(ty - cameraY) <= 2 ? ty : cameraY + (ty - cameraY) / 3;
        }
        // A plain move never leaves cameraMoving set.
        cameraMoving = smooth && (tx != cameraX || ty != cameraY);
        cameraX = tx;
        cameraY = ty;
    }

    public static void setPaused(boolean pause) {
        paused = pause;
    }

    /** Clears the actors, the banner, the HUD flashes, the burst, the scroll and the camera. */
    public static void reset() {
        // This also brings gravity back to its default.
        clearActors();
        bannerShown = ending = false;
        for (int p = 0; p < 3; ++p) {
            panelFlashes[p] = 0;
        }
        burstStep = 0;
        scrollSpeed = scrollOffset = 0;
        cameraX = cameraY = 0;
        cameraMoving = paused = false;
    }

    // ===== ACTORS =====

    public static int firstActor = -1;
    /**
     * Chains the actors from firstActor, with -1 ending the list. List order is update and draw
     * order.
     */
    public static final int[] nextActor = new int[MAX_ACTORS];
    public static final int[] type = new int[MAX_ACTORS];
    public static final int[] posX = new int[MAX_ACTORS];
    public static final int[] posY = new int[MAX_ACTORS];
    public static final int[] velX = new int[MAX_ACTORS];
    public static final int[] velY = new int[MAX_ACTORS];
    public static final int[] flags = new int[MAX_ACTORS];
    public static final int[] anim = new int[MAX_ACTORS];
    public static final int[] animFrame = new int[MAX_ACTORS];
    public static final int[] width = new int[MAX_ACTORS];
    public static final int[] height = new int[MAX_ACTORS];
    /** The actor linked to each actor (a drone's target marker), or -1. */
    public static final int[] shadowIds = new int[MAX_ACTORS];
    /**
     * -1 holds the animation; setAnim sets it back to 0.
     */
    private static final int[] animTicks = new int[MAX_ACTORS];
    /**
     * Four ms slots per actor. tick counts down only slots 1 to 3, so slot 0 keeps its value until
     * it is set again.
     */
    private static final int[][] timers = new int[MAX_ACTORS][4];
    private static final boolean[] used = new boolean[MAX_ACTORS];
    private static int lastSpawned = -1;

    /** Removes every actor and brings gravity back to its default. */
    public static void clearActors() {
        for (int a = 0; a < MAX_ACTORS; ++a) {
            used[a] = false;
        }
        firstActor = -1;
        gravity = DEFAULT_GRAVITY;
    }

    /**
     * Adds an actor at a pixel position, after all others so it draws on top. Free slots are
     * taken round the pool, so a just removed actor's slot is not reused at once. Returns the
     * actor, or -1 when the pool is full.
     */
    public static int spawnActor(int actorType, int x, int y, int animation, int actorFlags, int frame) {
        int a = lastSpawned;
        for (int n = 0; n < MAX_ACTORS; ++n) {
            // The search starts just after the last slot handed out and wraps after slot 127.
            a = (a + 1) % MAX_ACTORS;
            if (!used[a]) {
                used[a] = true;
                lastSpawned = a;
                type[a] = actorType;
                // Pixels to fixed point: x 100 becomes 102400.
                posX[a] = x << 10;
                posY[a] = y << 10;
                velX[a] = velY[a] = 0;
                flags[a] = actorFlags;
                shadowIds[a] = -1;
                for (int t = 0; t < 4; ++t) {
                    timers[a][t] = 0;
                }
                anim[a] = -1;
                setAnim(a, animation, frame, true);
                nextActor[a] = -1;
                if (firstActor < 0) {
                    firstActor = a;
                } else {
                    // Walks to the tail so the new actor is drawn last, over the others.
                    int last = firstActor;
                    while (nextActor[last] >= 0) {
                        last = nextActor[last];
                    }
                    nextActor[last] = a;
                }
                return a;
            }
        }
        return -1;
    }

    /** Takes an actor out of the pool at once. */
    public static void removeActor(int a) {
        // A negative id or a free slot is ignored, so a second removal changes nothing.
        if (a < 0 || !used[a]) {
            return;
        }
        used[a] = false;
        if (firstActor == a) {
            firstActor = nextActor[a];
            return;
        }
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            if (nextActor[i] == a) {
                nextActor[i] = nextActor[a];
                return;
            }
        }
    }

    /** Ends every actor's timers and holds every animation where it is. */
    public static void stopActors() {
        for (int a = firstActor; a >= 0; a = nextActor[a]) {
            for (int t = 0; t < 4; ++t) {
                timers[a][t] = 0;
            }
            // Held animations move again after the next setAnim, which sets the tick count back to
            // 0.
            animTicks[a] = -1;
        }
    }

    public static void linkSprite(int a, int linked) {
        shadowIds[a] = linked;
    }

    /** Detaches a linked actor from the actor it followed. */
    public static void linkShadow(int a, int linked) {
        // Only a link still pointing at that actor is cleared, so a newer link stays.
        if (shadowIds[a] == linked) {
            shadowIds[a] = -1;
        }
    }

    /**
     * Starts an animation at an entry. The same animation already playing goes on unless restart
     * is set.
     */
    public static void setAnim(int a, int animation, int frame, boolean restart) {
        // Without restart, the entry and tick count of the playing animation are kept too.
        if (anim[a] == animation && !restart) {
            return;
        }
        anim[a] = animation;
        animFrame[a] = frame;
        animTicks[a] = 0;
        runControl(a);
    }

    public static void setTimer(int a, int slot, int ms) {
        timers[a][slot] = ms;
    }

    /** An actor's time left in a slot; an actor no longer in the pool has none. */
    public static int getTimer(int a, int slot) {
        // Returning 0 for a freed slot lets a caller waiting on a removed actor's timer see it run
        // out.
        return used[a] ? timers[a][slot] : 0;
    }

    public static void launch(int a, int vx, int vy, int actorFlags, int animation, int frame) {
        velX[a] = vx;
        velY[a] = vy;
        flags[a] |= actorFlags;
        if (animation >= 0) {
            setAnim(a, animation, Math.max(frame, 0), true);
        }
    }

    /** Launches at an angle of a 256-step circle (192 is straight up) and a speed. */
    public static void toss(int a, int angle, int speed, int actorFlags, int animation, int frame) {
        // sin(angle + 64) is the cosine. At angle 192 the cosine is 0 and the sine -1024, so speed
        // 4096 gives velX 0 and velY -4096, 4 px a tick upward.
        launch(a, sin(angle + 64) * speed >> 10, sin(angle) * speed >> 10, actorFlags, animation, frame);
    }

    private static final int[] SINE = new int[256];

    static {
        for (int i = 0; i < 256; ++i) {
            // Rounded to the nearest: SINE[64] is 1024 and SINE[32] is 724.
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 1024 + 0.5);
        }
    }

    /** Sine of a 256-step angle, in fixed point. */
    public static int sin(int angle) {
        return SINE[angle & 255];
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so frames that only touch at an edge, like x 0 width 10 and
        // x 10, do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Whether two actors' frames overlap, the second frame (the one being hit) shrunk by the
     * insets on every side. The first is often smaller than twice the insets (a 6 px shot with
     * insetX 3), so it keeps its full size.
     */
    public static boolean overlaps(int a, int b, int insetX, int insetY) {
        short[] fa = frameData[frameOf(a)];
        short[] fb = frameData[frameOf(b)];
        // E.g. a 24 px wide frame with insetX 4 is tested 16 px wide from 4 px in. An inset over
        // half the size leaves a negative size that never intersects.
        return intersects((posX[a] >> 10) + fa[0], (posY[a] >> 10) + fa[1], fa[4], fa[5],
                (posX[b] >> 10) + fb[0] + insetX, (posY[b] >> 10) + fb[1] + insetY, fb[4] - 2 * insetX, fb[5] - 2 * insetY);
    }

    /** The frame an actor shows now, an index into frameData. */
    private static int frameOf(int a) {
        int[] entries = animData[anim[a]];
        // Past the last entry, the type's first frame shows.
        int entry = animFrame[a] + 2 < entries.length ? entries[animFrame[a] + 2] : 0;
        if (entry > 65535) {
            // On a control entry the frame before it stays shown. At entry 0 there is none before
            // it, so the first frame shows.
            entry = animFrame[a] > 0 ? entries[animFrame[a] + 1] : 0;
        }
        int[] sheet = actorFrames[type[a]];
        // Offsets beyond the sheet show its last frame. E.g. animWalkLeft's 4 and 5 on a two-frame
        // type both show frame 1.
        return sheet[2] + Math.min(entry, sheet[1] - 1);
    }

    /** Carries out the control entries at an actor's current entry. */
    private static void runControl(int a) {
        int[] entries = animData[anim[a]];
        // At most four control entries run in a row, so a LOOP or NEXT chain that leads back to
        // itself cannot hang.
        for (int guard = 0; guard < 4 && animFrame[a] + 2 < entries.length; ++guard) {
            int entry = entries[animFrame[a] + 2];
            if (entry == LOOP) {
                // LOOP jumps to the entry the header names, not to the start.
                animFrame[a] = entries[1];
            } else if (entry == NEXT) {
                // NEXT switches to the animation named in the entry after it, from that
                // animation's first entry.
                anim[a] = entries[animFrame[a] + 3];
                animFrame[a] = 0;
                entries = animData[anim[a]];
            } else {
                if (entry == END) {
                    flags[a] |= (flags[a] & REMOVE_AT_END) != 0 ? REMOVE : 0;
                    flags[a] |= (flags[a] & HIDE_AT_END) != 0 ? HIDDEN : 0;
                } else if (entry == HIDE) {
                    flags[a] |= HIDDEN;
                } else if (entry == DISPOSE) {
                    flags[a] |= REMOVE;
                }
                // A frame entry, END, HIDE and DISPOSE all stop here. The last three leave the
                // actor on the control entry, which tick never moves past, so the animation stays
                // there.
                break;
            }
        }
        // The size follows the frame now shown.
        short[] f = frameData[frameOf(a)];
        width[a] = f[4];
        height[a] = f[5];
    }

    // ===== TICK =====

    /**
     * One step of the world: drops the actors marked for removal, moves the others, applies
     * gravity, advances animations, counts timers down and runs the banner, the HUD flashes, the
     * burst and the scroll.
     */
    public static void tick(int ms) {
        int prev = -1;
        for (int a = firstActor; a >= 0; a = nextActor[a]) {
            // Marked actors are freed at the start of the next tick. prev stays put, so the list
            // closes over them.
            if ((flags[a] & REMOVE) != 0) {
                used[a] = false;
                if (prev < 0) {
                    firstActor = nextActor[a];
                } else {
                    nextActor[prev] = nextActor[a];
                }
                continue;
            }
            prev = a;
            for (int t = 1; t < 4; ++t) {
                // Timers run down even while paused or frozen, and never go below 0.
                timers[a][t] = Math.max(0, timers[a][t] - ms);
            }
            if (paused || (flags[a] & FROZEN) != 0) {
                continue;
            }
            if ((flags[a] & BALLISTIC) != 0) {
                // Gravity goes into the speed before the speed moves the actor.
                velY[a] -= gravity;
            }
            posX[a] += velX[a];
            posY[a] += velY[a];
            int[] entries = animData[anim[a]];
            // Moves on only when not held, with ticks per entry above 0, and on a frame entry.
            // With 3 ticks per entry, the frame changes every 150 ms at 50 ms ticks.
            if (animTicks[a] >= 0 && entries[0] > 0 && animFrame[a] + 2 < entries.length && entries[animFrame[a] + 2] < 65536
                    && ++animTicks[a] >= entries[0]) {
                animTicks[a] = 0;
                // The last entry, with nothing after it, is kept.
                if (animFrame[a] + 3 < entries.length) {
                    ++animFrame[a];
                    runControl(a);
                }
            }
        }
        scrollOffset += scrollSpeed;
        // Stops once the radius passes screenWidth + screenHeight, which is longer than any
        // on-screen diagonal. By then the ring has left the screen from any start point.
        if (burstStep > 0 && (burstRadius += burstStep) > screenWidth + screenHeight) {
            burstStep = 0;
        }
        tickBanner(ms);
        tickHud(ms);
    }

    // ===== DRAWING =====

    public static void drawFrame(Graphics g, int actorType, int frame, int x, int y) {
        drawFrameClipped(g, actorType, frame, x, y, 0, false, NO_CLIP, NO_CLIP, NO_CLIP, NO_CLIP);
    }

    /**
     * Draws one frame of a type's sheet at a screen point. The anchor (Graphics LEFT, HCENTER,
     * RIGHT, TOP, VCENTER, BOTTOM) places the frame; unless raw is set, the frame's own offset is
     * added. The clip rectangle limits the drawing, NO_CLIP values leave the whole screen.
     */
    public static void drawFrameClipped(Graphics g, int actorType, int frame, int x, int y, int anchor, boolean raw,
            int clipX, int clipY, int clipW, int clipH) {
        short[] f = frameData[actorFrames[actorType][2] + frame];
        // HCENTER is looked at before RIGHT, and VCENTER before BOTTOM.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f[4] >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f[4];
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f[5] >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f[5];
        }
        if (!raw) {
            x += f[0];
            y += f[1];
        }
        // The clip is set even when the type has no image.
        if (clipX == NO_CLIP) {
            g.setClip(0, 0, Display.width, Display.height);
        } else {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        Image image = images[actorType];
        if (image == null) {
            return;
        }
        g.drawRegion(image, f[2], f[3], f[4], f[5], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws every visible actor inside a screen rectangle, the view's top left at screenTop. */
    public static void drawActors(Graphics g, int x, int y, int w, int h) {
        for (int a = firstActor; a >= 0; a = nextActor[a]) {
            if ((flags[a] & (HIDDEN | REMOVE)) != 0) {
                continue;
            }
            int f = frameOf(a);
            // World pixels to screen: minus the camera, plus screenTop. The frame is passed
            // relative to the type's first frame.
            drawFrameClipped(g, type[a], f - actorFrames[type[a]][2], (posX[a] >> 10) - cameraX, (posY[a] >> 10) - cameraY + screenTop,
                    0, false, x, y, w, h);
        }
    }

    /** Draws the world of a full-screen scene inside a rectangle: its actors. */
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        drawActors(g, x, y, w, h);
    }

    /**
     * Draws a street for a scene with a ground line: the sky, a row of houses moving at half the
     * scroll and road tiles at the bottom moving with scrollOffset.
     */
    public static void render(Graphics g, int w, int h) {
        g.setClip(0, screenTop, w, h);
        g.setColor(0x6080C0);
        g.fillRect(0, screenTop, w, h);
        // (viewW - viewH) >> 1 is 20, so the road starts 20 px above the world's bottom edge.
        int groundY = screenTop + worldHeight - cameraY - ((viewW - viewH) >> 1);
        // >> 11 is half the pixel scroll, so the houses move at half speed.
        int shift = scrollOffset >> 11;
        // Starts one to two house widths left of the screen so the row has no gap at the left
        // edge. Each house is 56 px wide with 8 px between.
        for (int x = shift % (viewW * 2) - viewW * 2; x < w; x += viewW) {
            // The colour alternates per house, and the height steps by 12 px over four houses.
            g.setColor(((x - shift) / viewW & 1) == 0 ? 0x505070 : 0x606080);
            g.fillRect(x, groundY - 60 - ((x - shift) / viewW & 3) * 12, viewW - 8, 120);
        }
        shift = scrollOffset >> 10;
        g.setColor(0x404040);
        g.fillRect(0, groundY, w, screenTop + h - groundY);
        g.setColor(0xE0E0E0);
        // One 24 by 2 px dash every 64 px, in the middle of the road.
        for (int x = shift % viewW - viewW; x < w; x += viewW) {
            g.fillRect(x, groundY + (viewH >> 1) - 4, viewH, 2);
        }
    }

    private static int burstX;
    private static int burstY;
    private static int burstRadius;
    private static int burstStep;

    /** Starts a burst: a ring that grows from a screen point by a number of pixels a tick. */
    public static void burst(int x, int y, int step) {
        burstX = x;
        burstY = y;
        burstRadius = 0;
        burstStep = step;
    }

    /**
     * Draws the layer between the street and the actors: the ring of a running burst. Unless
     * keepClip is set, the clip is first set to the rectangle.
     */
    public static void renderOverlay(Graphics g, int x, int y, int w, int h, boolean keepClip) {
        if (burstStep <= 0) {
            return;
        }
        if (!keepClip) {
            g.setClip(x, y, w, h);
        }
        g.setColor(0xFFFFFF);
        g.drawArc(burstX - burstRadius, burstY - burstRadius, burstRadius * 2, burstRadius * 2, 0, 360);
        // A second ring 2 px inside the first.
        g.drawArc(burstX - burstRadius + 2, burstY - burstRadius + 2, burstRadius * 2 - 4, burstRadius * 2 - 4, 0, 360);
    }

    // ===== BANNER =====

    public static boolean bannerShown;
    /** The game's ending has begun (last life or health gone, or the challenge or route over): it may not be stored. */
    public static boolean ending;
    private static int bannerTop;
    private static int bannerTargetY;
    private static int bannerAnchor;
    private static int bannerTime;
    private static int bannerMode;
    private static boolean bannerDismissable;
    private static String[] bannerLines;
    private static final int[] BANNER_COLOURS = { 0x207020, 0x203080, 0x802020, 0x802020, 0x404040, 0x404040, 0x806010 };

    /**
     * Shows Display.messages[3] in a box that slides from one screen line to another (each with
     * Graphics TOP or BOTTOM), for a time in ms (-1: three seconds). Mode 1 starts a level, 0 ends
     * one, 2 a lost challenge, 3 game over, 6 a finished challenge; from 2 on, the game is ending. A
     * dismissable banner also closes on fire or the action key.
     */
    public static void showBanner(int y, int anchor, int fromY, int fromAnchor, int timeout, int mode, boolean dismissable) {
        // Lines wrap 24 px under the screen width. The box is inset 8 px from each side, leaving 4
        // px on each side of the text.
        bannerLines = Display.wrap(Display.messages[3].toString(), Display.width - 24);
        int h = bannerHeight();
        // A BOTTOM anchor puts the box's bottom edge on the line.
        bannerTop = fromAnchor == Graphics.BOTTOM ? fromY - h : fromY;
        bannerTargetY = y;
        bannerAnchor = anchor;
        bannerTime = timeout < 0 ? 3000 : timeout;
        bannerMode = mode;
        // ending is only ever set here; reset clears it.
        ending |= mode >= 2;
        bannerDismissable = dismissable;
        bannerShown = true;
    }

    public static boolean isBannerShown() {
        return bannerShown;
    }

    private static int bannerHeight() {
        return bannerLines.length * Display.font.getHeight() + 12;
    }

    private static void tickBanner(int ms) {
        if (!bannerShown) {
            return;
        }
        int target = bannerAnchor == Graphics.BOTTOM ? bannerTargetY - bannerHeight() : bannerTargetY;
        if (bannerTop != target) {
            // Slides a third of the gap per tick and snaps within 4 px. The time runs only once
            // the box has arrived.
            bannerTop = Math.abs(target - bannerTop) < 4 ? target : bannerTop + (target - bannerTop) / 3;
            return;
        }
        bannerTime -= ms;
        // 0x24000 is KEY_FIRE | KEY_ACTION. The bits are cleared on timeout too, so a press at
        // that moment does not reach the scene.
        if (bannerTime <= 0 || bannerDismissable && (Display.keys & 0x24000) != 0) {
            Display.clearKeys(0x24000);
            bannerShown = false;
        }
    }

    public static void paintBanner(Graphics g) {
        if (!bannerShown) {
            return;
        }
        int h = bannerHeight();
        g.setClip(0, 0, Display.width, Display.height);
        // Modes 4 and 5 are grey; the modulo keeps any mode inside the table.
        g.setColor(BANNER_COLOURS[bannerMode % BANNER_COLOURS.length]);
        g.fillRect(8, bannerTop, Display.width - 16, h);
        g.setColor(0xFFFFFF);
        // drawRect covers one pixel more than its width and height, so this outline matches the
        // fill.
        g.drawRect(8, bannerTop, Display.width - 17, h - 1);
        g.setFont(Display.font);
        for (int i = 0; i < bannerLines.length; ++i) {
            g.drawString(bannerLines[i], Display.width >> 1, bannerTop + 6 + i * Display.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Leaves the scene: a challenge goes back to the game's menu, a normal game to its scores. */
    public static void endGame() {
        Display.playing = false;
        if (GameScene.demoMode) {
            GameProgress.showMenu(-1, -1);
        } else {
            GameProgress.showScreen(124, 123, true, false);
        }
    }

    // ===== HUD =====

    public static final int HUD_HEIGHT = 22;
    /** Flashes left per panel, two per flash. */
    public static final int[] panelFlashes = new int[3];
    private static final int[] panelSpec = new int[3];
    private static final int[][] panelColours = new int[3][4];
    private static final int[] panelValue = new int[3];
    private static final int[] panelMax = new int[3];
    private static final boolean[] panelAlert = new boolean[3];
    private static int flashTime;

    /** Takes the HUD values of the panels whose bit is set in the scene's hudDirty. */
    public static void bindScene(GameScene s) {
        // Bit 1 is the left panel, 2 the middle and 4 the right. The middle panel never shows its
        // alert colour.
        if ((s.hudDirty & 1) != 0) {
            setPanel(0, s.leftPanelSpec, s.leftPanelFill, s.leftPanelBorder, s.leftPanelText, s.leftPanelAlert, s.leftPanelValue, s.leftPanelMax, s.leftPanelAlerted);
        }
        if ((s.hudDirty & 2) != 0) {
            setPanel(1, s.middlePanelSpec, s.middlePanelFill, s.middlePanelBorder, s.middlePanelText, s.middlePanelAlert, s.middlePanelValue, s.middlePanelMax, false);
        }
        if ((s.hudDirty & 4) != 0) {
            setPanel(2, s.rightPanelSpec, s.rightPanelFill, s.rightPanelBorder, s.rightPanelText, s.rightPanelAlert, s.rightPanelValue, s.rightPanelMax, s.rightPanelAlerted);
        }
    }

    private static void setPanel(int p, int spec, int fill, int border, int text, int alert, int value, int max, boolean alerted) {
        panelSpec[p] = spec;
        panelColours[p][0] = fill;
        panelColours[p][1] = border;
        panelColours[p][2] = text;
        panelColours[p][3] = alert;
        panelValue[p] = value;
        panelMax[p] = max;
        panelAlert[p] = alerted;
    }

    /** Flashes a panel (-1: all three) a number of times. */
    public static void flashPanel(int panel, int count) {
        for (int p = 0; p < 3; ++p) {
            if (panel < 0 || panel == p) {
                // Odd counts hide the panel in paintHud. So flashPanel(0, 3) hides it three times
                // over six 150 ms steps, 900 ms in all.
                panelFlashes[p] = count * 2;
            }
        }
    }

    public static boolean isPanelFlashing() {
        return panelFlashes[0] > 0 || panelFlashes[1] > 0 || panelFlashes[2] > 0;
    }

    private static void tickHud(int ms) {
        // Steps once per 150 ms of tick time: every third tick at 50 ms.
        if ((flashTime += ms) < 150) {
            return;
        }
        flashTime = 0;
        for (int p = 0; p < 3; ++p) {
            if (panelFlashes[p] > 0) {
                --panelFlashes[p];
            }
        }
    }

    /**
     * Draws the three panels. A panel's spec holds its style in the low four bits (0 hidden, 1 a
     * row of icons, 2 a number, 3 a bar; 0x10 or 0x80 put the icon first) and ~icon above the low
     * byte. A value with 0x10000000 shows Strings.text[value & 0xFFFF], with 0x20000000 nothing.
     */
    public static void paintHud(Graphics g) {
        int w = Display.width / 3;
        g.setClip(0, 0, Display.width, HUD_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, HUD_HEIGHT);
        g.setFont(Display.font);
        for (int p = 0; p < 3; ++p) {
            int style = panelSpec[p] & 15;
            // A panel is skipped while its flash count is odd.
            if (style == 0 || (panelFlashes[p] & 1) != 0) {
                continue;
            }
            int x = p * w + 1;
            int[] c = panelColours[p];
            // The icon is stored inverted above the low byte. Icon 24 with a bar is spec (~24 <<
            // 8) | 3, which is -6397; -6397 >> 8 is -25, and ~-25 is 24. The icon must be a type
            // from 0 to 80 wherever it is looked up.
            int icon = ~(panelSpec[p] >> 8);
            g.setClip(x, 0, w - 2, HUD_HEIGHT);
            g.setColor(c[0]);
            g.fillRect(x, 1, w - 2, HUD_HEIGHT - 2);
            g.setColor(c[1]);
            g.drawRect(x, 1, w - 3, HUD_HEIGHT - 3);
            int value = panelValue[p];
            int ix = x + 3;
            if ((panelSpec[p] & 0x90) != 0 && actorFrames[icon] != null) {
                drawFrameClipped(g, icon, 0, ix, 3, 0, true, x, 0, w - 2, HUD_HEIGHT);
                // The text moves past the 16 px icon and a 2 px gap.
                ix += 18;
            }
            g.setColor(panelAlert[p] ? c[3] : c[2]);
            // The colour is set but nothing is drawn. These value flags take precedence over the
            // style.
            if ((value & 0x20000000) != 0) {
                continue;
            } else if ((value & 0x10000000) != 0) {
                g.drawString(Strings.text[value & 0xFFFF], ix, 4, Graphics.TOP | Graphics.LEFT);
            } else if (style == 1) {
                for (int i = 0; i < value && actorFrames[icon] != null; ++i) {
                    // The row starts at the panel's edge whatever ix is, 18 px per icon, and the
                    // clip cuts what passes the panel. On a 240 px screen the panels are 78 px
                    // wide, so the fifth icon is cut.
                    drawFrameClipped(g, icon, 0, x + 3 + i * 18, 3, 0, true, x, 0, w - 2, HUD_HEIGHT);
                }
            } else if (style == 2) {
                g.drawString(String.valueOf(value), ix, 4, Graphics.TOP | Graphics.LEFT);
            } else if (style == 3 && panelMax[p] > 0) {
                int bar = x + w - 5 - ix;
                g.drawRect(ix, 6, bar, 9);
                // The value is clamped to 0..max. For the first panel on a 240 px screen, bar is
                // 72, and a value of 5 of 10 fills 69 * 5 / 10 = 34 px.
                g.fillRect(ix + 2, 8, (bar - 3) * Math.max(0, Math.min(value, panelMax[p])) / panelMax[p], 6);
            }
        }
    }
}
