import com.nokia.mid.sound.Sound;

/** Stands in the game's nine sound slots (GameCanvas.sounds) and counts what the game asks of each. */
final class SoundProbe extends Sound {
    static final int[] played = new int[9];
    static final int[] stopped = new int[9];
    private final int index;

    private SoundProbe(int index) {
        super(new byte[] {0}, 1);
        this.index = index;
    }

    /** Call once loading has filled the slots (at the main menu). Clears the counts. */
    static void install() {
        for (int i = 0; i < 9; i++) {
            GameCanvas.sounds[i] = new SoundProbe(i);
            played[i] = 0;
            stopped[i] = 0;
        }
    }

    static void clear() {
        java.util.Arrays.fill(played, 0);
        java.util.Arrays.fill(stopped, 0);
    }

    public void play(int loops) {
        played[index]++;
    }

    public void stop() {
        stopped[index]++;
    }
}
