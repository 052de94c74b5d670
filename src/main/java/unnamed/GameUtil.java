/*
 * Static helpers for the game: an eight-neighbour test on a flat byte grid where a cell sits at x
 * plus y times QixCanvas.GRID_WIDTH, a channel-wise average of two colors packed as 4-bit fields
 * in a short, and building a Nokia Sound from raw data.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public class GameUtil {
   
   // checks whether all eight neighbours of a cell are set
   public static boolean isSurrounded(byte[] field, int x, int y) {
        
      try {
         // The checks cover left, right, up, down and all four diagonals; any index past either
         // end of the array throws and counts as surrounded.
         int pos = x + (y * QixCanvas.GRID_WIDTH);
         if (field[pos - 1] == 0) return false;
         if (field[pos + 1] == 0) return false;
         if (field[pos - QixCanvas.GRID_WIDTH] == 0) return false;
         if (field[pos + QixCanvas.GRID_WIDTH] == 0) return false;
         if (field[pos - (1 + QixCanvas.GRID_WIDTH)] == 0) return false;
         if (field[pos + (1 + QixCanvas.GRID_WIDTH)] == 0) return false;
         if (field[pos + (1 - QixCanvas.GRID_WIDTH)] == 0) return false;
         if (field[pos - (1 - QixCanvas.GRID_WIDTH)] == 0) return false;
      } catch (Exception e) {
         // out of bounds counts as surrounded
         return true;        
      }
      
      // all neighbours are set
      return true;
   }
   
   // blends two colors to one color
   public static short blendColors(short col1, short col2) {
        
        // separate each color
        short r, g, b, dr1, dg1, db1, dr2, dg2, db2;
        dr1 = (short) (col1 >> 8);
        dg1 = (short) ((col1 >> 4) & 0x0f);
        db1 = (short) (col1 & 0x0f);

        dr2 = (short) (col2 >> 8);
        dg2 = (short) ((col2 >> 4) & 0x0f);
        db2 = (short) (col2 & 0x0f);
                
        // Each channel is averaged with integer division, for example 0x0F0F and 0x0101 give red
        // (15+1)/2=8, green 0, blue 8, so 0x0808.
        r = (short) ((dr1 + dr2) / 2);
        g = (short) ((dg1 + dg2) / 2);
        b = (short) ((db1 + db2) / 2);
        
        r = (short) (r << 8);
        g = (short) (g << 4);
        
        return (short)(r | g | b); 

   }
   
   // creates a sound from the given data
   public static Sound createSound(byte []data) {
   
      Sound sound = null;
      
      try { 
         sound = new Sound(data, 1); 
         sound.init(data, 1);
       
      } catch (Exception e) {
         System.out.println("get wav error " + e.toString());
      }

      // This is null when construction or init throws, so callers must check it.
      return sound;
   }
}
