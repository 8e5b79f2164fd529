/**
 * Tracks game time. Each tick stores the shared static clock. Once start has run, each tick also
 * derives a per-frame delta from the milliseconds since the previous tick, and the time elapsed
 * since start less the audio sync offset. reset pauses it again.
 */
public final class FrameTimer
{
  public static long time = 0L;
  public static int delta = 0;

  private long lastTime = 0L;

  private long startTime = 0L;

  private int elapsed = 0;

  private boolean paused = true;

  public final void start()
  {
    startTime = time;
    lastTime = time;

    elapsed = 0;

    paused = false;
  }

  public final void reset()
  {
    elapsed = 0;

    paused = true;
    delta = 0;
  }

  public final int getElapsed()
  {
    return elapsed;
  }

  public final void tick(long totalTime)
  {
    int dt = 0;

    time = totalTime;

    if (!paused)
    {
      dt = (int)(time - lastTime);

      lastTime = time;

      delta = 65536 - GameUtils.fixedDiv(dt, 1000);

      elapsed = (int)(time - startTime - LayoutConfig.audioSyncOffset);
    }
  }
}
