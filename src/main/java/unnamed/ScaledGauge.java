/*
 * Interactive Gauge with 10 internal steps that exposes values ten times larger. setRealValue and
 * setMaxValue round to the nearest internal step and getValue scales back, so 47 is stored as
 * (4700 + 500) / 1000 = 5 and read as 50. setValue passes its argument through unscaled.
 */
package unnamed;

import javax.microedition.lcdui.Gauge;

public final class ScaledGauge extends Gauge
{
   private int offset = 0;
   private static int scale = 100;
   private int step = (100 * scale) / 10;

   public ScaledGauge( String prompt, int min, int max, int value, int rscale )
   {
      super(
            prompt/*label*/,
            true/*interactive*/,
            10/*max value*/,
            0/*initial*/
      );      
      setRealValue( 50 );
   }

   private int toInternal( int i )
   {
      try
      {
         return (((i - offset) * scale + step/2) / step);
      }
      catch( ArithmeticException e )
      {
         return i;
      }
   }

   public final int getValue()
   {
      return ((super.getValue() * step + (scale/2)) / scale) + offset;
   }
   public final void setValue( int i )
   {
      super.setValue( i );
   }
   
   public final void setRealValue( int i ) 
   {
      super.setValue( toInternal( i ) );
   }
   
   public final void setMaxValue( int i )
   {
      super.setMaxValue( toInternal( i ) );
   }
}
