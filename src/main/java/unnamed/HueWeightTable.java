/*
 * Turns a hue and chroma pair into a ten-entry table of (slot index, weight) pairs. The two
 * 60-degree hue centres around the hue share weight linearly, low chroma moves weight to the blank
 * slot, and a fixed marker entry closes the table. The chroma threshold is static state set by
 * setChromaScale and cleared by resetChromaScale. hueWeights returns null until setChromaScale has
 * been called.
 */
package unnamed;

public class HueWeightTable {
/**
 * Slots 0 to 5 belong to hue centres 0, 60, ..., 300 degrees; slot 6 is the blank slot and slot 7
 * the marker slot.
 */
private static  int hueSlot0 = 0;
private static  int hueSlot1 = 1;
private static  int hueSlot2 = 2;
private static  int hueSlot3 = 3;
private static  int hueSlot4 = 4;
private static  int hueSlot5 = 5;
private static  int blankSlot = 6;
private static  int markerSlot = 7;
private static  double hueCenter0 = 0.0;
private static  double hueCenter1 = 60.0;
private static  double hueCenter2 = 120.0;
private static  double hueCenter3 = 180.0;
private static  double hueCenter4 = 240.0;
private static  double hueCenter5 = 300.0;
/**
 * -1.0 means unset and hueWeights checks for it, so setChromaScale(-1.0) behaves the same as
 * resetChromaScale.
 */
private static  double chromaScale = -1.0;
//is set = 2*ChromaScale
private static  double chromaLimit = -1.0;
  /**
   * Chroma at or above twice the given scale gets full hue weights, and lower chroma is scaled
   * down; scale 10 gives a limit of 20.
   */
  public static void setChromaScale(double hueChromaLimit){
    chromaScale = hueChromaLimit;
     chromaLimit = 2.0 *chromaScale;
  }

  public static void resetChromaScale(){
    chromaScale = -1.0;
    chromaLimit = -1.0;
  };

  /**
   * h_c[0] is hue in degrees (0 to 360, or -1 for achromatic) and h_c[1] is chroma; even result
   * indices hold Integer slot numbers and odd ones hold Double weights.
   */
  public static Object[] hueWeights(double[] h_c) {
    if(chromaScale == -1.0) return null;
    Object[] table = new Object[10];
   // Each weight is 1 minus the distance to a centre divided by 60, so the two weights in a sector
   // add to 1: hue 30 gives 0.5 for slot 0 and 0.5 for slot 1.
   if (h_c[0] >= 0.0d && h_c[0] < 60.0d) {
            // Chroma exactly equal to the limit takes this full-weight branch, and both blank
            // entries then carry 0.
            if ( h_c[1] >= chromaLimit ) {
                table[0] = hueSlot0;
                table[1] = 1.0d
                         -Math.abs( (h_c[0] - hueCenter0)/60.0d);
                table[2] = hueSlot1;
                table[3] = 1.0d
                           -Math.abs( (h_c[0] - hueCenter1)/60.0d);
                table[4] = blankSlot;
                table[5] = 0.0;
                table[6] = blankSlot;
                table[7] = 0.0;
            }
            else{
              // With limit 20 and chroma 5 the factor is 0.25; hue 15 then gives slot 0 0.1875,
              // slot 1 0.0625 and each blank entry 0.375, which still sum to 1.
              double scaling_factor = h_c[1]/chromaLimit;
              table[0] = hueSlot0;
              table[1] = scaling_factor *
                      (1.0d - Math.abs( (h_c[0] - hueCenter0)/60.0d));
              table[2] = hueSlot1;
            table[3] = scaling_factor*
               (1.0d -Math.abs( (h_c[0] - hueCenter1)/60.0d));
              table[4] = blankSlot ;
                table[5] = (1.0d-scaling_factor)*.5d ;
                table[6] = blankSlot;
                table[7] = (1.0d-scaling_factor)*.5d;
            }
        }
        else if (h_c[0] >= 60.0d && h_c[0] < 120.0d){
          if (h_c[1] >= chromaLimit ) {
              table[0]= hueSlot1 ;
              table[1] =  1.0d-
                      Math.abs( (h_c[0] - hueCenter1)/60.0d) ;
              table[2]= hueSlot2 ;
              table[3] =  1.0d-
                 Math.abs( (h_c[0] - hueCenter2)/60.0d)  ;
              table[4] = blankSlot ;
                table[5] = 0.0 ;
                table[6] = blankSlot;
                table[7] = 0.0 ;
            }
          else{
            double scaling_factor = h_c[1]/chromaLimit;
            table[0]= hueSlot1 ;
            table[1] =  scaling_factor * (1.0d-
             Math.abs( (h_c[0] - hueCenter1)/60.0d)) ;
            table[2] = hueSlot2 ;
            table[3] =  scaling_factor * (
            1.0d- Math.abs( (h_c[0] - hueCenter2)/60.0d) ) ;
            table[4] = blankSlot ;
            table[5] = (1.0 -scaling_factor)*.5 ;
                table[6] = blankSlot;
                table[7] = (1.0 -scaling_factor)*.5 ;
          }
      }

      else if (h_c[0] >= 120.0d && h_c[0] < 180.0d){
        if ( h_c[1] >= chromaLimit   )
          {
            table[0]= hueSlot2 ;
            table[1] = (1.0d-
                     Math.abs( (h_c[0] - hueCenter2)/60.0d));
            table[2]= hueSlot3 ;
            table[3] = (
              1.0d-Math.abs( (h_c[0] - hueCenter3)/60.0d) ) ;
            table[4] = blankSlot ;
                table[5] = 0.0 ;
                table[6] = blankSlot;
                table[7] = 0.0 ;
          }
        else
        {
          double scaling_factor = h_c[1]/chromaLimit;
          table[0]= hueSlot2 ;
          table[1] = scaling_factor * (1.0d-
                   Math.abs( (h_c[0] - hueCenter2)/60.0d));
          table[2]= hueSlot3 ;
          table[3] = scaling_factor * (  1.0d-
            Math.abs( (h_c[0] - hueCenter3)/60.0d)  )   ;
          table[4] =blankSlot;
          table[5] =(1.0 -scaling_factor)*.5 ;
              table[6] = blankSlot;
              table[7] = (1.0 -scaling_factor)*.5 ;
        }
      }

      else if (h_c[0] >= 180.0d && h_c[0] < 240.0d){
          if (h_c[1] >= chromaLimit    )
           {
           // In this sector the higher slot, 4, is listed before slot 3, unlike the other sectors,
           // so slot order in the table is not always ascending.
           table[0] = hueSlot4 ;
           table[1] = ( 1.0d -
                  Math.abs( (h_c[0] - hueCenter4)/60.0d)  );
           table[2] =hueSlot3 ;
           table[3]=   (1.0d-
                Math.abs( (h_c[0] - hueCenter3)/60.0d) )  ;

           table[4] = blankSlot ;
               table[5] =0.0;
               table[6] =blankSlot;
               table[7] = 0.0;
       }
          else
       {
           double scaling_factor = h_c[1]/chromaLimit;
           table[0] = hueSlot4 ;
           // Computes chroma over the limit inline; the value equals scaling_factor.
           table[1] = h_c[1]/chromaLimit *   ( 1.0d -
                  Math.abs( (h_c[0] - hueCenter4)/60.0d)  );
           table[2] =hueSlot3 ;
           table[3]= h_c[1]/chromaLimit *  (1.0d-
                Math.abs( (h_c[0] - hueCenter3)/60.0d) )  ;
           table[4] = blankSlot ;
           table[5] = (1.0 - scaling_factor)*0.5 ;
               table[6] = blankSlot;
               table[7] = (1.0 - scaling_factor)*0.5 ;
       }
      }
      else if (h_c[0] >= 240.0d && h_c[0] < 300.0d){
        if ( h_c[1] >= chromaLimit            )
          {
          table[0] = hueSlot4 ;
          table[1] =( 1.0d -
                 Math.abs( (h_c[0] - hueCenter4)/60.0d)  ) ;
          table[2] =hueSlot5 ;
          table[3] =( 1.0d -
                 Math.abs( (h_c[0] - hueCenter5)/60.0d) ) ;

           table[4] = blankSlot ;
               table[5] =0.0;
               table[6] =blankSlot;
               table[7] = 0.0;
      }

          else
      {
        double scaling_factor = h_c[1]/chromaLimit;
          table[0] = hueSlot4 ;
          table[1] = scaling_factor * ( 1.0d -
                 Math.abs( (h_c[0] - hueCenter4)/60.0d)  ) ;
          table[2] =hueSlot5 ;
          table[3] = scaling_factor * ( 1.0d -
                 Math.abs( (h_c[0] - hueCenter5)/60.0d) ) ;

          table[4] = blankSlot ;
          table[5]= (1.0 - scaling_factor)*.5;
              table[6] = blankSlot;
              table[7] = (1.0 - scaling_factor)*.5;
    }

      }
      else  if (h_c[0] >= 300.0 && h_c[0] <= 360.0 )
      {
        // This sector includes 360, which gives slot 5 weight 0 and slot 0 weight 1.
        if  ( h_c[1] >= chromaLimit            )
          {
          table[0] = hueSlot5 ;
          table[1] =( 1.0d -
                // 360.0 degrees must be written 0.0 degrees when
                // using the values from the HSI hue center table
               Math.abs( (h_c[0] - hueCenter5)/60.0d)  ) ;
          table[2] =hueSlot0 ;
          // Slot 0's centre is taken as 360 here so the distance stays under 60: hue 330 gives 0.5
          // to each slot.
          table[3] = ( 1.0d -
                 Math.abs( (h_c[0] - (360.0+hueCenter0))/60.0d) ) ;

          table[4] = blankSlot ;
          table[5] =0.0;
              table[6] =blankSlot;
              table[7] = 0.0;
      }

          else
      {
        double scaling_factor = h_c[1]/chromaLimit;
        table[0] = hueSlot5 ;
        table[1] = scaling_factor *
            ( 1.0d  - Math.abs( (h_c[0] - hueCenter5)/60.0d)  ) ;
        table[2] =hueSlot0 ;
        table[3] =scaling_factor *
            ( 1.0d -
                 Math.abs( (h_c[0] - (360.0+hueCenter0))/60.0d) ) ;

        table[4] = blankSlot ;
        table[5] = (1.0 - scaling_factor)*0.5;
            table[6] = blankSlot;
            table[7] = (1.0 - scaling_factor)*0.5 ;
        }
      }
    else if ( h_c[0] == -1.0 ) {
               // Achromatic input puts 0.25 on each blank entry and nothing on the hue slots,
               // whatever the chroma.
               table[0] = blankSlot;
               table[1] = 0.0;
               table[2] = blankSlot ;
               table[3] = 0.0;
               table[4] = blankSlot ;
               table[5] = 0.25d ;
               table[6] = blankSlot ;
               table[7] =0.25 ;
    }

    // Every non-null table ends with the marker slot at weight 0.5, so chromatic tables total 1.5
    // and achromatic ones 1.0.
    table[8] = markerSlot;
    table[9] = 0.5;

    // A hue outside 0..360 other than -1, or NaN, leaves entries 0 to 7 null, so only the marker
    // pair is filled.
    return table;
  }


};
