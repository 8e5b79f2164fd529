/**
 * Keeps a player's hit and miss streaks, a streak-based score multiplier and a level from 0 to
 * 100, and integrates the multiplier and the level over time. onHit, onMiss and setBaseMultiplier
 * recompute the multiplier and call accumulateScore with the event time only when it changed, then
 * refresh the primary gauge's frame. addLevel does the same for the level through accumulateLevel.
 * getAccuracy and getRating turn hitCount, the public streakBase and score into a grade.
 */
final class ScoreTracker
{
   public int score = 0;
   public boolean perfect = false;
   private int level = 50;
   private int peak = 50;
   private int weightedSum = 0;
   private int deltaTime = 0;
   private int lastTime = 0;
   private int baseMultiplier = 1; 
   public int hitsTotal = 0;       
   public int misses = 0;
   public int bestStreakRaw = 0;           
   public int streakBase = 0;     
   private int hitCount = 0;           
   private int streak = 0;
   private int bestStreak = 0;
   private int missStreak = 0;
   private int bestMissStreak = 0;
   private int multiplier = 1;
   private int peakMultiplier = 1;
   private int totalScore = 0;
   private int scoreDelta = 0;
   private int lastScoreTime = 0;

   public int slots[] = new int[2];

   public Gauge primaryGauge;

   public Gauge secondaryGauge;

   public final int getLevel()
   {
      return level;
   }

   /**
    * Clamps to 0..100, so 98 plus 5 gives 100. The time integral is updated only when the level
    * actually moved, so a further gain at 100 records nothing.
    */
   public final void addLevel(int offset, int t)
   {
      int originalLevel = level;
      level = GameUtils.clamp(level + offset, 0, 100);
      if (originalLevel != level)
         accumulateLevel(t);
   }

   public final int getStreak()
   {
      return streak;
   }

   public final int getBestStreak()
   {
      return bestStreak;
   }

   public final int getMissStreak()
   {
      return missStreak;
   }

   public final int getMultiplier()
   {
      return multiplier;
   }

   public final int getBaseMultiplier()
   {
      return baseMultiplier;
   }

   public final void resetBest(int best)
   {
      bestStreak = best;
   }

   /**
    * The multiplier rises only when the streak reaches 10, 20 or 30, so most hits just bump the
    * counters and refresh the gauge.
    */
   public final void onHit(int when)
   {
      hitCount += 1;

      streak += 1;                 
      missStreak = 0;
      if (streak > bestStreak)
         bestStreak = streak;

      int originalMultiplier = multiplier;

      multiplier = computeMultiplier();

      if (originalMultiplier != multiplier)
         accumulateScore(when);

      updateIndicator();
   }

   public final void setBaseMultiplier(int base, int when)
   {
      baseMultiplier = base;

      int originalMultiplier = multiplier;

      multiplier = computeMultiplier();

      if (originalMultiplier != multiplier)
         accumulateScore(when);

      updateIndicator();
   }

   /**
    * Writes the field as well as returning it. A streak of 10 to 19 gives twice the base, 20 to 29
    * three times and 30 or more four times, so base 2 with streak 25 gives 6.
    */
   private int computeMultiplier()
   {
      if (streak > 29)
         multiplier = 4 * baseMultiplier;
      else if (streak > 19)
         multiplier = 3 * baseMultiplier;
      else if (streak > 9)
         multiplier = 2 * baseMultiplier;
      else
         multiplier = 1 * baseMultiplier;

      return multiplier;
   }

   /**
    * A miss resets the streak and drops to the base multiplier; time is booked only if the
    * multiplier was above the base.
    */
   public final void onMiss(int when)
   {
      missStreak += 1;

      streak = 0;                  
      if (missStreak > bestMissStreak)
         bestMissStreak = missStreak;

      int originalMultiplier = multiplier;

      multiplier = 1 * baseMultiplier;

      if (originalMultiplier != multiplier)
         accumulateScore(when);

      updateIndicator();
   }

   /**
    * Credits the time since the previous call at the multiplier now in force, which callers have
    * already updated: last call at 1000, now 3000 and multiplier 2 adds 4000.
    */
   public final void accumulateScore(int when)
   {
      if (multiplier > peakMultiplier)
         peakMultiplier = multiplier;

      scoreDelta = when - lastScoreTime;
      lastScoreTime = when;

      totalScore += multiplier * scoreDelta;
   }

   /**
    * Same scheme for the level: the time since the last change is weighted by the new level, and
    * peak keeps the highest level reached.
    */
   public final void accumulateLevel(int when)
   {
      if (level > peak)
         peak = level;

      deltaTime = when - lastTime;
      lastTime = when;

      weightedSum += level * deltaTime;
   }

   // Maps the current multiplier to the gauge's display frame.
   public final void updateIndicator()
   {
      if (null != primaryGauge)
      {
         int index;

         // With base 1, multipliers 1 to 4 map to frames 0 to 3. With any other base, 8, 6 and 4
         // map to frames 7, 6 and 5, and every other value, such as base 2 with no streak bonus,
         // maps to frame 4.
         if (baseMultiplier == 1)
            index = multiplier - 1;
         else
         {
            switch (multiplier)
            {
               case 4:
                  index = 5;
                  break;
               case 6:
                  index = 6;
                  break;
               case 8:
                  index = 7;
                  break;
               default:
                  index = 4;
                  break;
            }
         }

         primaryGauge.frame = index;
      }
   }

   public int bonusA = 0;
   public int bonusB = 0;
   public int bonusC = 0;
   public int bonusD = 0;
   public int bonusE = 0;

   public int bonusF = 0; 

   public int bonusG = 0; 

   public int bonusH = 0; 

   public int bonusI = 0; 
   public int bonusJ = 0; 

   public int bonusK = 0;

   int bonusL = 0;
   int bonusM = 0;
   int bonusN = 0;

   int bonusO = 0;

   private int cachedScore = 0;
   private String cachedText = "0";

   public ScoreTracker()
   {
      // Both slots start at -1.
      for (int i = 0; i < slots.length; ++i)
         slots[i] = -1;

      primaryGauge = null;
      secondaryGauge = null;

      bonusA = 0;
      bonusB = 0;
      bonusC = 0;
      bonusD = 0;
      bonusE = 0;
      bonusF = 0;
      bonusG = 0;
      bonusH = 0;
      bonusI = 0;
      bonusJ = 0;
      bonusK = 0;
      cachedScore = 0;
      cachedText = "0";
   }

   public final int getAccuracy()
   {
      int accuracy = 0;

      // A zero streakBase or a negative hitCount yields 0 without calling the percentage helper.
      if ((0 == streakBase) || (hitCount < 0))
         accuracy = 0;
      else
         accuracy = GameUtils.percentOfHundred(hitCount, streakBase);

      return accuracy;
   }

   public final int getRating()
   {
      int r = 0;

      // perfect overrides everything else. Otherwise a nonzero score with accuracy up to 90 rates
      // 3, up to 96 rates 4 and above 96 rates 5, so 0 comes only from no score, no streakBase or
      // a negative hitCount.
      if (perfect)
         r = 5;
      else if (0 == score)
         r = 0;
      else if (0 == streakBase)
         r = 0;
      else if (hitCount < 0)
         r = 0;
      else
      {
         int accuracy = getAccuracy();
         if (accuracy <= 90)
            r = 3;
         else if (accuracy <= 96)
            r = 4;
         else
            r = 5;
      }

      return r;
   }

   public final String toString()
   {
      // The string is rebuilt only when score has changed since the last call.
      if (cachedScore != score)
      {
         cachedScore = score;
         cachedText = String.valueOf(score);
      }
      return cachedText;
   }
}
