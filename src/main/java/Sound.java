import javax.microedition.media.Manager;

/**
 * Short tones for the games' events, played through javax.microedition.media on a thread of their
 * own, so a slow or missing sound device never holds up the game. A host that cannot play a tone
 * stays silent.
 */
public final class Sound implements Runnable {
    /** Per sound id: MIDI note and length in ms; 0 is no sound. */
    private static final int[][] TONES = {
        { 0, 0 }, { 0, 0 },
        { 48, 300 },   // 2: a life is lost
        { 72, 80 },    // 3: jump
        { 84, 60 },    // 4: missile fired
        { 55, 120 },   // 5: hit taken
        { 40, 400 },   // 6: crash
        { 0, 0 }, { 0, 0 },
        { 76, 90 },    // 9: chicken struck
        { 45, 500 },   // 10: level failed
        { 79, 400 } }; // 11: level cleared

    private int note;
    private int length;
    private int volume;
    private int count;
    private boolean busy;

    /** The note and length of a sound id, or null when the id has no sound. */
    public static int[] toneOf(int id) {
        // null covers ids outside the table and entries of zero length.
        return id >= 0 && id < TONES.length && TONES[id][1] > 0 ? TONES[id] : null;
    }

    /**
     * Plays sound id at a volume of 0 to 255, count times. A sound asked for while another plays
     * takes its place.
     */
    public synchronized void play(byte id, int vol, int times) {
        int[] tone = toneOf(id);
        if (tone == null) {
            return;
        }
        note = tone[0];
        length = tone[1];
        // The volume of 0 to 255 becomes playTone's 0 to 100; 255 gives 100 and 128 gives 50.
        volume = Math.min(100, vol * 100 / 255);
        count = times;
        // Only one thread plays at a time. A later call just replaces the tone and count, which
        // the running thread picks up.
        if (!busy) {
            busy = true;
            new Thread(this).start();
        }
    }

    public void run() {
        while (true) {
            int n;
            int l;
            int v;
            synchronized (this) {
                if (count <= 0) {
                    // busy is cleared under the same lock as the count check, so a play call in
                    // between is never lost.
                    busy = false;
                    return;
                }
                --count;
                n = note;
                l = length;
                v = volume;
            }
            try {
                // The tone plays outside the lock so play never waits for it.
                Manager.playTone(n, l, v);
            } catch (Throwable e) {
                // no sound on this host
            }
        }
    }
}
