/*
 * Draws a bordered image at any width and height by cutting it into a 3×3 grid: the 7-pixel
 * corners are copied once, the edges are repeated along one axis and the centre is repeated along
 * both, never stretched. Each size is rendered once into an offscreen Image, kept in a Hashtable
 * keyed by size and blitted on later calls. If creating that Image runs out of memory, caching is
 * switched off for good and later calls draw straight onto the target Graphics.
 */
package app;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

   // scalable bubble drawing

public class NinePatch
{
   private Image            image;
   private int[]            columnWidths;
   private int[]            rowHeights;
   
   /**
    * Maps packed width and height to the rendered Image of that size; an entry is added only after
    * a draw succeeds.
    */
   private Hashtable        cache; 
   private boolean          cacheDisabled;
   
   public NinePatch()
   {   
   }

   public NinePatch( Image image, final int colsToSkip, final int rowsToSkip )
   {
      cache = new Hashtable();
      cacheDisabled = false;
      
      this.image = image;
      
      int iw = image.getWidth();
      int ih = image.getHeight();
      
      // Fixed 7-pixel borders on each side: a 30-pixel-wide image gives columns 7, 16 and 7, and
      // the middle one is the strip that gets repeated.
      columnWidths = new int[] { 7, iw - 14, 7 };
      rowHeights = new int[] { 7, ih - 14, 7 };
   }
      
   /**
    * Returns true when a cached Image was drawn at x,y. With caching off the bubble is painted
    * directly and false is returned, and an exception while drawing also yields false.
    */
   public boolean draw( Graphics g, int x, int y, int w, int h )
   {  
      int tlx = x;
      int tly = y;

      // --------------------------- begin cach business
      Image   bubble   = null;
      Integer cacheKey = null;
      boolean justMade = false;
      Graphics drawOn  = g;
      
      int sw = w;
      int sh = h;
      
      boolean draw = false;
      
      if ( cacheDisabled ) 
      {
         draw = true;
      }
      else
      {  
         // Width goes in the high 16 bits and height in the low 16: 100×40 gives 6553600 + 40 =
         // 6553640.
         cacheKey = new Integer( (sw << 16) + sh );
         bubble = (Image) cache.get( cacheKey );
         if ( bubble == null ) 
         {
            justMade = true;
            try
            {
               bubble = Image.createImage( sw, sh );
               drawOn = bubble.getGraphics();
               tlx = 0;
               tly = 0;
               draw = true;
            }
            catch( OutOfMemoryError e )
            {
               cacheDisabled = true;
               bubble = null;
               draw = true;
            }
         }
      }   

      if ( draw )
      {
         try
         {   
            int ysrc = 0;
            int ydst = tly;
            
            // pixel data of each of the nine parts, read once and reused for every tile
            int[][] imageParts = new int[9][];
            
            for( int ii = 0; ii < 9; ++ii )
            {
               imageParts[ii] = null;
            }
            
            // Room left for the middle column: for w = 100 with 7-pixel borders, 86.
            int scale_w = sw - columnWidths[0] - columnWidths[2];
            int scale_h = sh - rowHeights[0] - rowHeights[2];
   
            for( int r = 0; r < 3; ++r )
            {
               int ddh = rowHeights[r];
               int maxddy = ydst + ddh;
               if ( r == 1 ) 
               { 
                  // The middle row keeps tiling until the bottom border's start, so the bottom row
                  // lands flush with the lower edge.
                  maxddy = tly+(sh-rowHeights[2]);
                  if ( ddh > scale_h ) ddh = scale_h;
               }
               
               while (ydst < maxddy)
               {
                  int ddy = Math.min(ddh, maxddy - ydst);
                  
                  int xsrc = 0;
                  int xdst = tlx;
                  
                  for( int c = 0; c < 3; ++c )
                  {
                     int ddw = columnWidths[c];           
                     int maxddx = xdst + ddw;
                     if ( c == 1 ) 
                     { 
                        maxddx = tlx+(sw-columnWidths[2]);
                        if ( ddw > scale_w ) ddw = scale_w;
                     }
                     
                     while (xdst < maxddx)
                     {
                        int ddx = Math.min(ddw, maxddx - xdst);
                     
                        int[] data;
                        int partIndex = 3*r+c;
                        
                        // A part's pixels are read from the source once per draw call and reused
                        // for every repeat of that part.
                        if ( (data = imageParts[partIndex]) == null )
                        {                     
                           data = new int[ddx * ddy];
                           image.getRGB(data, 0, ddx, xsrc, ysrc, ddw, ddh);
                           imageParts[partIndex] = data;
                        }
                        
                        drawOn.drawRGB(data, 0, ddw, xdst, ydst, ddx, ddy, false);
                        xdst += ddx;
                     }
                     // Source x advances by the part's full width, however many copies were drawn.
                     xsrc += columnWidths[c];
                  }
                  ydst += ddy;
               }
               ysrc += rowHeights[r];
            }
         }
         catch( Exception px )
         {
            bubble = null;
         }
      }

      // -------------------------- end cache business

      if ( bubble != null ) 
      {
         if ( justMade )
         {
            cache.put( cacheKey, bubble );
         }
         g.drawImage( bubble, x, y, Graphics.TOP | Graphics.LEFT );
      }
      return bubble != null;
   }
  
   
   public void clear(){ cache.clear(); }
}
