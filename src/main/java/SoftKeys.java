/**
 * The device's soft key, back, fire and arrow key codes, and the play lanes: keys '1' to '4' hold
 * lanes 0 to 3. Each press is kept with its time until the session takes it.
 */
final class SoftKeys {
    final int leftSoftKey;
    final int rightSoftKey;
    final int backKey;
    final int fireKey;
    final int left;
    final int right;

    /** Lanes held down, one bit each. */
    int held = 0;
    /** Lanes pressed since the session last looked, one bit each, with the press times. */
    int pressed = 0;
    final int[] pressTimes = new int[4];

    SoftKeys(int leftSoftKey, int rightSoftKey, int backKey, int fireKey, int left, int right) {
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.backKey = backKey;
        this.fireKey = fireKey;
        this.left = left;
        this.right = right;
    }

    final synchronized void onKey(int keyCode, int gameAction, int timeMs, boolean down) {
        int lane = keyCode - '1';
        if (lane < 0 || lane > 3) {
            return;
        }
        if (down) {
            held |= 1 << lane;
            pressed |= 1 << lane;
            pressTimes[lane] = timeMs;
        } else {
            held &= ~(1 << lane);
        }
    }

    final synchronized void reset() {
        held = 0;
        pressed = 0;
    }
}
