package unnamed;

/**
 * Times the tick loop's waits: it learns how late the loop wakes against the time it asked for,
 * and asks for that much less.
 */
final class Ticker
{
   private final int samples;
   private final int maxCorrection;
   private long      phase, target, correction;

   /**
    * The lateness is averaged over about samples wake-ups and corrects at most maxCorrection ms.
    */
   Ticker( int samples, int maxCorrection )
   {
      this.samples = samples;
      this.maxCorrection = maxCorrection;
   }

   /**
    * Delays the next wake-up by delay ms.
    */
   final void setPhase( long delay )
   {
      phase = delay;
   }

   /**
    * Takes the lateness of this wake-up into the running average.
    */
   final void calibrate()
   {
      if ( target != 0 )
      {
         long late = System.currentTimeMillis() - target;
         correction += (late - correction) / samples;
         correction = Math.max( 0, Math.min( maxCorrection, correction ) );
         target = 0;
      }
   }

   /**
    * Milliseconds to wait from now to wake at time, less the learnt lateness.
    */
   final long timeUntil( long time )
   {
      target = time + phase - correction;
      phase = 0;
      return target - System.currentTimeMillis();
   }
}
