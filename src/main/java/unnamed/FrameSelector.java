/*
 * Turns a table of candidate star pairs into the sampling plan used to register frames, and
 * renumbers the stars of such a plan. Each input row is {star1, star2, sample count}. Each of the
 * three pair pickers works the same way. First, if no count is positive, it shows a warning and
 * returns null. Next, it narrows the rows to a working set: the 40 largest counts, 40 random rows,
 * or up to nPairs random pairs per star. Finally, it turns every kept row with a positive count
 * into {star1, star2, int[] of sample indices}, taking all indices when the count is small and a
 * random distinct subset otherwise. remapStarIndices takes such rows, numbers their stars from 1
 * in order of first appearance and gives a chosen star the last number; the pickers' null result
 * has to be handled before it is passed on.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JTextArea;

public class FrameSelector {

   /**
    * When more than 40 rows have a positive count, keeps the 40 rows with the largest counts;
    * otherwise it keeps the input table itself. A row's count is the number of sample indices, 0
    * to count-1, available for that pair.
    */
   public static Object[][] pickRegistrationPairs(int[][] candidatePairs) {

      //count pairs where registration is good
      int counter = 0;
      for (int i = 0; i < candidatePairs.length; i++) {
         if (candidatePairs[i][2] > 0) {
            counter++;
         }
      }

      int numberOfStars = counter;
      int numberOfPairs = 0;
      int[][] randomPairs;
      // With no positive count there is nothing to register, so the user is warned and null is
      // returned; callers must test for null.
      if (numberOfStars < 1) {
         JTextArea message = new JTextArea();
         message.append(System.lineSeparator());
         message.append("APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
         message.append("Please adjust star analysis parameters" + System.lineSeparator());
         message.append("and/or registration settings" + System.lineSeparator() + System.lineSeparator());
         WarningDialog warning = new WarningDialog();
         warning.showWarning(message);
         message = null;
         return null;
      }
      if (numberOfStars > 40) {

         // Collects each distinct star id from every row, zero-count rows included, in order of
         // first appearance; the inner scan stops early once both stars of the row are already
         // listed.
         ArrayList<Integer> list = new ArrayList<Integer>();
         boolean star1Exists = false;
         boolean star2Exists = false;
         for (int i = 0; i < candidatePairs.length; i++) {
            int star1 = candidatePairs[i][0];
            int star2 = candidatePairs[i][1];
            star1Exists = false;
            star2Exists = false;
            for (int k = 0; k < list.size(); k++) {
               int star = list.get(k);
               if (star1 == star) {
                  star1Exists = true;
               }
               if (star2 == star) {
                  star2Exists = true;
               }
               if ((star1Exists & star2Exists) == true) {
                  break;
               }
            }
            if (star1Exists == false) {
               list.add(star1);
            }
            if (star2Exists == false) {
               list.add(star2);
            }
         }
         int nStars = list.size();

         //both cases use 40 pairs
         if (nStars >= 40) {
            numberOfPairs = 40;
            randomPairs = new int[numberOfPairs][3];
         } else {
            numberOfPairs = 40;
            randomPairs = new int[numberOfPairs][3];
         }

         //select the 40 starpairs
         ArrayList<int[]> copy = new ArrayList<int[]>();

         // copy holds references to the input rows, so chosen rows can be removed from it without
         // changing candidatePairs.
         for (int i = 0; i < candidatePairs.length; i++) {
            copy.add(candidatePairs[i]);
         }

         // Each of the 40 slots takes the remaining row with the strictly largest count.
         // highestSNR starts at 0, so a zero-count row is never chosen, and on a tie the row
         // reached first in the star-by-star scan wins. Because list holds both stars of every
         // row, the star test admits every row; with more than 40 positive rows every slot is
         // filled. Example: counts 9, 12, 5 fill slots with 12, then 9, then 5.
         for (int i = 0; i < randomPairs.length; i++) {
            int bestMatch = -1;
            int m = 0, highestSNR = 0;
            int[] bestCandidate = new int[3];
            for (int k = 0; k < list.size(); k++) {
               int star = list.get(k);
               for (m = 0; m < copy.size(); m++) {
                  int[] candidate = copy.get(m);
                  if (((candidate[0] == star) | (candidate[1] == star)) & (candidate[2] > highestSNR)) {
                     bestMatch = m;
                     highestSNR = candidate[2];
                     bestCandidate[0] = candidate[0];
                     bestCandidate[1] = candidate[1];
                     bestCandidate[2] = candidate[2];
                  }
                  candidate = null;
               }
            }
            // Removing the chosen row from copy keeps later slots from picking it again; the slot
            // receives bestCandidate, a fresh three-element array, not the input row.
            if (bestMatch != -1) {
               copy.remove(bestMatch);
               randomPairs[i] = bestCandidate;
               bestCandidate = null;
            } else {
               // Repeats the choice over all remaining rows without the star test; if no remaining
               // count is positive, bestMatch stays -1 and the slot stays {0,0,0}.
               for (m = 0; m < copy.size(); m++) {
                  int[] candidate = copy.get(m);
                  if (candidate[2] > highestSNR) {
                     bestMatch = m;
                     highestSNR = candidate[2];
                     bestCandidate[0] = candidate[0];
                     bestCandidate[1] = candidate[1];
                     bestCandidate[2] = candidate[2];
                  }
                  candidate = null;
               }
               if (bestMatch != -1) {
                  copy.remove(bestMatch);
                  randomPairs[i] = bestCandidate;
                  bestCandidate = null;
               }
            }
         }

         //if fewer than 40 stars were found, fill any empty slots from nStars on with the best remaining pairs
         if (nStars < 40) {
            // Revisits slots nStars to 39, but a slot is only overwritten while its count is still
            // 0, so slots filled above keep their rows.
            int numberOfAdditionalPairs = 40 - nStars;
            for (int i = 0; i < numberOfAdditionalPairs; i++) {
               int bestMatch = -1;
               int m = 0, highestSNR = 0;
               int[] bestCandidate = new int[3];
               for (m = 0; m < copy.size(); m++) {
                  int[] candidate = copy.get(m);
                  if (candidate[2] > highestSNR) {
                     bestMatch = m;
                     highestSNR = candidate[2];
                     bestCandidate[0] = candidate[0];
                     bestCandidate[1] = candidate[1];
                     bestCandidate[2] = candidate[2];
                  }
                  candidate = null;
               }
               if ((bestMatch != -1) & (randomPairs[i + nStars][2] == 0)) {
                  copy.remove(bestMatch);
                  randomPairs[i + nStars] = bestCandidate;
                  bestCandidate = null;
               }
            }
         }

         copy = null;
         list = null;

      } else {
         // With 40 or fewer positive rows, every row is kept. numberOfPairs counts only positive
         // rows, which matches how many rows the loop below fills, since it skips counts of 0 or
         // less.
         randomPairs = candidatePairs;
         numberOfPairs = numberOfStars;
      }

      // Output rows are {star1, star2, int[] sample indices}, with star ids boxed to Integer,
      // which remapStarIndices relies on when it casts them. numberOfChoices is the per-pair share
      // of 10000 samples plus one: 40 pairs give 10000/40+1 = 251, and 7 pairs give 1428+1 = 1429.
      Object[][] parameters = new Object[numberOfPairs][3];

      //do a random selection from 10000 overall considered samples

      int numberOfChoices = 10000 / numberOfPairs + 1;

      // counter2 advances only for rows with a positive count, so output rows are packed without
      // gaps.
      int counter2 = 0;
      for (int i = 0; i < randomPairs.length; i++) {
         if (randomPairs[i][2] > 0) {

            // A pair with at most numberOfChoices samples contributes all of them in order; for
            // example, a count of 5 gives {0,1,2,3,4}. Larger counts are subsampled below.
            if (randomPairs[i][2] <= numberOfChoices) {
               //follow through - use all samples on that pair:
               parameters[counter2][0] = randomPairs[i][0];
               parameters[counter2][1] = randomPairs[i][1];

               int[] lightIndices = new int[randomPairs[i][2]];
               for (int k = 0; k < randomPairs[i][2]; k++) {
                  lightIndices[k] = k;
               }
               parameters[counter2][2] = lightIndices;
               lightIndices = null;
            } else {

               //fill in star1, and star2:
               parameters[counter2][0] = randomPairs[i][0];
               parameters[counter2][1] = randomPairs[i][1];
               //make integer array in right size to hold "numberOfChoices" different random indexes
               int[] lightIndices = new int[numberOfChoices];

               //make ArrayList containing indices for all samples of that pair:
               ArrayList<Integer> list = new ArrayList<Integer>();
               for (int k = 0; k < randomPairs[i][2]; k++) {
                  list.add(Integer.valueOf(k));
               }

               //make random selection as needed, while taking care of avoiding repeats
               int index = -1, frame = -1;
               boolean foundIt = false, containsFrame = false;
               // Each slot gets an index drawn uniformly from the indices still in list. An
               // accepted index is removed from list, so it cannot be drawn again, and a draw
               // equal to a value already in lightIndices is retried. Because count exceeds
               // numberOfChoices, list still holds at least two entries at every draw.
               for (int m = 0; m < numberOfChoices; m++) {
                  foundIt = false;
                  while (foundIt == false) {

                     containsFrame = false;

                     index = ThreadLocalRandom.current().nextInt(list.size());
                     frame = list.get(index).intValue();
                     for (int n = 0; n < numberOfChoices; n++) {

                        if (lightIndices[n] == frame) {
                           containsFrame = true;
                           break;
                        }
                     }
                     if (containsFrame == false) {
                        foundIt = true;
                        lightIndices[m] = frame;
                        list.remove(index);
                     }
                  }
               }

               list = null;
               parameters[counter2][2] = lightIndices;
               lightIndices = null;
            }
            counter2++;
         }
      }

      randomPairs = null;

      // The result has exactly numberOfPairs rows; the subsampled index sets differ from call to
      // call.
      return parameters;
   }

   /**
    * Works like pickRegistrationPairs, except that with more than 40 positive rows the 40 rows are
    * drawn at random instead of by largest count.
    */
   public static Object[][] pickRandomPairs(int[][] candidatePairs) {
      //picks 40 random pairs with samples when more than 40 usable pairs exist

      int[][] randomPairs;

      //count pairs where registration is good
      int counter = 0;
      for (int i = 0; i < candidatePairs.length; i++) {
         if (candidatePairs[i][2] > 0) {
            counter++;
         }
      }

      int numberOfStars = counter;
      int numberOfPairs = 0;
      if (numberOfStars < 1) {
         JTextArea message = new JTextArea();
         message.append(System.lineSeparator());
         message.append("APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
         message.append("Please adjust star analysis parameters" + System.lineSeparator());
         message.append("and/or registration settings" + System.lineSeparator() + System.lineSeparator());
         WarningDialog warning = new WarningDialog();
         warning.showWarning(message);
         message = null;
         return null;
      }

      if (numberOfStars > 40) {

         ArrayList<Integer> list = new ArrayList<Integer>();
         boolean star1Exists = false;
         boolean star2Exists = false;
         for (int i = 0; i < candidatePairs.length; i++) {
            int star1 = candidatePairs[i][0];
            int star2 = candidatePairs[i][1];
            star1Exists = false;
            star2Exists = false;
            for (int k = 0; k < list.size(); k++) {
               int star = list.get(k);
               if (star1 == star) {
                  star1Exists = true;
               }
               if (star2 == star) {
                  star2Exists = true;
               }
               if ((star1Exists & star2Exists) == true) {
                  break;
               }
            }
            if (star1Exists == false) {
               list.add(star1);
            }
            if (star2Exists == false) {
               list.add(star2);
            }
         }
         int nStars = list.size();

         //both cases use 40 pairs
         if (nStars >= 40) {
            numberOfPairs = 40;
            randomPairs = new int[numberOfPairs][3];
         } else {
            numberOfPairs = 40;
            randomPairs = new int[numberOfPairs][3];
         }

         //select the 40 starpairs
         ArrayList<int[]> copy = new ArrayList<int[]>();

         for (int i = 0; i < candidatePairs.length; i++) {
            copy.add(candidatePairs[i]);
         }

         // Each slot draws a random position in copy. A row with a count of 0 is rejected but left
         // in copy, so it may be drawn again, while an accepted row is removed, so no row fills
         // two slots. More than 40 rows have a positive count here, so every slot finds one.
         for (int i = 0; i < randomPairs.length; i++) {
            boolean foundMatch = false;
            while (foundMatch == false) {
               int index = ThreadLocalRandom.current().nextInt(copy.size());
               int[] candidate = copy.get(index);
               if (candidate[2] != 0) {
                  foundMatch = true;
                  // The slot refers to the input row itself, whereas pickRegistrationPairs stores
                  // fresh arrays.
                  randomPairs[i] = candidate;
                  candidate = null;
                  copy.remove(index);
               } else {
                  foundMatch = false;
                  candidate = null;
               }
            }
         }
         copy = null;
         list = null;

      } else {
         randomPairs = candidatePairs;
         numberOfPairs = numberOfStars;
      }

      Object[][] parameters = new Object[numberOfPairs][3];

      //do a random selection from 10000 overall considered samples

      int numberOfChoices = 10000 / numberOfPairs + 1;

      int counter2 = 0;
      for (int i = 0; i < randomPairs.length; i++) {
         if (randomPairs[i][2] > 0) {

            // Sampling matches pickRegistrationPairs: all sample indices when the count is at most
            // numberOfChoices, otherwise numberOfChoices distinct random ones.
            if (randomPairs[i][2] <= numberOfChoices) {
               //follow through - use all samples on that pair:
               parameters[counter2][0] = randomPairs[i][0];
               parameters[counter2][1] = randomPairs[i][1];

               int[] lightIndices = new int[randomPairs[i][2]];
               for (int k = 0; k < randomPairs[i][2]; k++) {
                  lightIndices[k] = k;
               }
               parameters[counter2][2] = lightIndices;
               lightIndices = null;
            } else {

               //fill in star1, and star2:
               parameters[counter2][0] = randomPairs[i][0];
               parameters[counter2][1] = randomPairs[i][1];
               //make integer array in right size to hold "numberOfChoices" different random indexes
               int[] lightIndices = new int[numberOfChoices];

               //make ArrayList containing indices for all samples of that pair:
               ArrayList<Integer> list = new ArrayList<Integer>();
               for (int k = 0; k < randomPairs[i][2]; k++) {
                  list.add(Integer.valueOf(k));
               }

               //make random selection as needed, while taking care of avoiding repeats
               int index = -1, frame = -1;
               boolean foundIt = false, containsFrame = false;
               for (int m = 0; m < numberOfChoices; m++) {
                  foundIt = false;
                  while (foundIt == false) {

                     containsFrame = false;

                     index = ThreadLocalRandom.current().nextInt(list.size());
                     frame = list.get(index).intValue();
                     for (int n = 0; n < numberOfChoices; n++) {

                        if (lightIndices[n] == frame) {
                           containsFrame = true;
                           break;
                        }
                     }
                     if (containsFrame == false) {
                        foundIt = true;
                        lightIndices[m] = frame;
                        list.remove(index);
                     }
                  }
               }

               list = null;
               parameters[counter2][2] = lightIndices;
               lightIndices = null;
            }
            counter2++;
         }
      }

      randomPairs = null;

      return parameters;
   }

   /**
    * Keeps, for every distinct star, up to nPairs random pairs that contain it, so each star is
    * represented, and scales the sample budget with the number of pairs and stars. nPairs must be
    * at least 1: with 0, no pair is chosen, numberOfPairs becomes 0 and the division below throws
    * ArithmeticException.
    */
   public static Object[][] buildSampledPairs(int[][] candidatePairs, int nPairs) {

      //count pairs with at least one sample
      int registeredcounter = 0;
      for (int i = 0; i < candidatePairs.length; i++) {
         if (candidatePairs[i][2] > 0) {
            registeredcounter++;
         }
      }
      if (registeredcounter < 1) {
         // no frame could be registered, so warn user:
         JTextArea message = new JTextArea();
         message.append(System.lineSeparator());
         message.append("APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
         message.append("Please adjust star analysis parameters" + System.lineSeparator());
         message.append("and/or registration settings" + System.lineSeparator() + System.lineSeparator());
         WarningDialog warning = new WarningDialog();
         warning.showWarning(message);
         message = null;
         return null;
      }

      //collect the distinct stars of all candidate pairs
      ArrayList<Integer> list = new ArrayList<Integer>();
      for (int i = 0; i < candidatePairs.length; i++) {
         int star1 = candidatePairs[i][0];
         int star2 = candidatePairs[i][1];

         boolean star1Exists = false;
         boolean star2Exists = false;
         for (int k = 0; k < list.size(); k++) {
            int star = list.get(k);
            if (star1 == star) {
               star1Exists = true;
            }
            if (star2 == star) {
               star2Exists = true;
            }
            if ((star1Exists & star2Exists) == true) {
               break;
            }
         }
         if (star1Exists == false) {
            list.add(star1);
         }
         if (star2Exists == false) {
            list.add(star2);
         }
      }

      // nStars counts stars from all rows, zero-count rows included, and feeds the sample budget
      // below.
      int nStars = list.size();

      //copy candidate star-pairs to list
      ArrayList<int[]> copy = new ArrayList<int[]>();

      for (int i = 0; i < candidatePairs.length; i++) {
         copy.add(candidatePairs[i]);
      }

      ArrayList<int[]> chosenPairs = new ArrayList<int[]>();

      //for each star choose up to nPairs distinct random pairs containing it
      for (int i = 0; i < list.size(); i++) {

         int chosenStar = list.get(i);

         // starPairs gathers the positive-count rows containing chosenStar, keeping one row per
         // ordered id pair; (3,8) and (8,3) count as different pairs.
         ArrayList<int[]> starPairs = new ArrayList<int[]>();
         for (int k = 0; k < copy.size(); k++) {
            int[] starPair = copy.get(k);
            //chosen star has been found as part of star pair:
            if ((starPair[0] == chosenStar) | (starPair[1] == chosenStar)) {
               if (starPair[2] > 0) {
                  // put that pair in set of eligible pairs
                  boolean starPairExists = false;
                  for (int m = 0; m < starPairs.size(); m++) {
                     int[] test = starPairs.get(m);
                     if ((test[0] == starPair[0]) & (test[1] == starPair[1])) {
                        starPairExists = true;
                        break;
                     }
                     test = null;
                  }
                  if (starPairExists == false) {
                     starPairs.add(starPair);
                  }
               }
            }//end of if((starPair[0] ==
            starPair = null;
         }//end of for(int k

         // Each iteration draws one eligible row at random and removes it from starPairs. A row
         // already chosen for an earlier star is skipped with k--, so it does not use up one of
         // the nPairs picks. Every draw removes a row, so the loop ends once starPairs is empty,
         // even if fewer than nPairs were added. Example with nPairs 2: eligible rows are A, B and
         // C, and A was taken earlier; drawing A, then C, then B adds C and B.
         for (int k = 0; k < nPairs; k++) {
            if (starPairs.size() > 0) {
               int index = ThreadLocalRandom.current().nextInt(starPairs.size());
               int[] starPair = starPairs.get(index);
               boolean starPairExists = false;
               for (int m = 0; m < chosenPairs.size(); m++) {
                  int[] test = chosenPairs.get(m);
                  if ((test[0] == starPair[0]) & (test[1] == starPair[1])) {
                     starPairExists = true;
                     break;
                  }
                  test = null;
               }
               if (starPairExists == false) {
                  chosenPairs.add(starPair);
               } else {
                  k--;
               }
               starPair = null;
               starPairs.remove(index);
            }
         }
         starPairs = null;
      }//end of for(int i = 0; i < list.size();

      // randomPairs receives fresh arrays holding the same three values as the chosen rows.
      int[][] randomPairs = new int[chosenPairs.size()][3];
      for (int i = 0; i < chosenPairs.size(); i++) {
         int[] chosenPair = chosenPairs.get(i);
         randomPairs[i][0] = chosenPair[0];
         randomPairs[i][1] = chosenPair[1];
         randomPairs[i][2] = chosenPair[2];
         chosenPair = null;
      }
      copy = null;
      list = null;

      int numberOfPairs = randomPairs.length;
      Object[][] parameters = new Object[randomPairs.length][3];

      //total number of considered samples, at least 20000
      int numberOfSamples = numberOfPairs * 8 + nStars * 8;
      // The budget is 8 samples per pair plus 8 per star, at least 20000. Example: 100 pairs and
      // 50 stars give 1200, raised to 20000, so numberOfChoices is 20000/100+1 = 201; 3000 pairs
      // and 500 stars give 28000, so 28000/3000+1 = 10.
      if (numberOfSamples < 20000) {
         numberOfSamples = 20000;
      }
      int numberOfChoices = numberOfSamples / numberOfPairs + 1;

      // Every chosen row has a positive count, so every row of parameters is filled; the sampling
      // matches the other pickers.
      int counter2 = 0;
      for (int i = 0; i < randomPairs.length; i++) {
         if (randomPairs[i][2] > 0) {

            if (randomPairs[i][2] <= numberOfChoices) {
               //follow through - use all samples on that pair:
               parameters[counter2][0] = randomPairs[i][0];
               parameters[counter2][1] = randomPairs[i][1];

               int[] lightIndices = new int[randomPairs[i][2]];
               for (int k = 0; k < randomPairs[i][2]; k++) {
                  lightIndices[k] = k;
               }
               parameters[counter2][2] = lightIndices;
               lightIndices = null;
            } else {

               //fill in star1, and star2:
               parameters[counter2][0] = randomPairs[i][0];
               parameters[counter2][1] = randomPairs[i][1];
               //make integer array in right size to hold "numberOfChoices" different random indexes
               int[] lightIndices = new int[numberOfChoices];

               //make ArrayList containing indices for all samples of that pair:
               ArrayList<Integer> samples = new ArrayList<Integer>();
               for (int k = 0; k < randomPairs[i][2]; k++) {
                  samples.add(Integer.valueOf(k));
               }

               //make random selection as needed, while taking care of avoiding repeats
               int index = -1, frame = -1;
               boolean foundIt = false, containsFrame = false;
               for (int m = 0; m < numberOfChoices; m++) {
                  foundIt = false;
                  while (foundIt == false) {

                     containsFrame = false;

                     index = ThreadLocalRandom.current().nextInt(samples.size());
                     frame = samples.get(index).intValue();
                     for (int n = 0; n < numberOfChoices; n++) {

                        if (lightIndices[n] == frame) {
                           containsFrame = true;
                           break;
                        }
                     }
                     if (containsFrame == false) {
                        foundIt = true;
                        lightIndices[m] = frame;
                        samples.remove(index);
                     }
                  }
               }

               samples = null;
               parameters[counter2][2] = lightIndices;
               lightIndices = null;
            }
            counter2++;
         }
      }

      randomPairs = null;

      return parameters;
   }

   /**
    * Reads rows whose first two entries are Integer star ids, as the pickers produce, and returns
    * {starIndexes, numberOfCurrentStars, biggestStarIndex, zeroStarIndex}. starIndexes maps each
    * old id to a new 1-based number, or 0 for ids that never occur. starIndex must lie between 0
    * and the largest id, or the final lookup throws ArrayIndexOutOfBoundsException.
    */
   public static Object[] remapStarIndices(Object lightInfo[][], int starIndex) {
      ArrayList<int[]> list = new ArrayList<int[]>();
      //build full star array:
      int id = 1, first = -1, second = -1, biggestStarIndex = -1;
      // Assigns new numbers 1, 2, 3 and so on to star ids in order of first appearance, and tracks
      // the largest old id. The casts throw ClassCastException if an entry is not an Integer.
      for (int m = 0; m < lightInfo.length; m++) {

         first = ((Integer) lightInfo[m][0]).intValue();
         second = ((Integer) lightInfo[m][1]).intValue();

         //check whether both stars are already listed
         boolean firstExists = false, secondExists = false;
         for (int k = 0; k < list.size(); k++) {
            int currentPair[] = list.get(k);
            if (first == currentPair[0]) {
               firstExists = true;
            }
            if (second == currentPair[0]) {
               secondExists = true;
            }
            if ((firstExists & secondExists) == true) {
               break;
            }
         }
         if (firstExists == false) {
            int pair[] = new int[2];
            pair[0] = first;
            pair[1] = id;
            id++;
            if (first > biggestStarIndex) {
               biggestStarIndex = first;
            }
            list.add(pair);
            pair = null;
         }

         if (secondExists == false) {
            int pair[] = new int[2];
            pair[0] = second;
            pair[1] = id;
            id++;
            if (second > biggestStarIndex) {
               biggestStarIndex = second;
            }
            list.add(pair);
            pair = null;
         }

      }
      int numberOfCurrentStars = list.size();
      int size = biggestStarIndex + 1; //can't know size beforehand, so allocate max space needed
      // Builds a lookup table indexed by old id; ids absent from lightInfo keep 0.
      int[] starIndexes = new int[size];
      for (int i = 0; i < list.size(); i++) {
         int[] p = list.get(i);
         starIndexes[p[0]] = p[1];
         p = null;
      }
      list = null;
      int missingStars = 0;
      // Counts table entries with no star, so starIndexes.length - missingStars is the number of
      // distinct stars, N, which is also the highest new number.
      for (int i = 0; i < size; i++) {
         int v = starIndexes[i] - 1;
         if (v < 0) {
            missingStars++;
         }
      }

      // Swaps numbers so that starIndex gets N and the star that had N takes starIndex's old
      // number. Example: rows (7,3), (3,9) and (9,7) give 7→1, 3→2 and 9→3, with size 10,
      // missingStars 7 and N 3. Star 7 then gets 3, star 9 gets 1, and zeroStarIndex is 2.
      for (int i = 0; i < size; i++) {
         if (i == starIndex) {
            int origin = starIndexes[i];
            for (int k = 0; k < starIndexes.length; k++) {
               if (starIndexes[k] == starIndexes.length - missingStars) {
                  starIndexes[i] = starIndexes.length - missingStars;
                  starIndexes[k] = origin;
                  break;
               }
            }
         }
      }
      // Gives the zero-based position of the chosen star, which is N - 1 after the swap.
      int zeroStarIndex = starIndexes[starIndex] - 1;

      Object[] registrationInfo = new Object[4];
      registrationInfo[0] = starIndexes;
      registrationInfo[1] = numberOfCurrentStars;
      registrationInfo[2] = biggestStarIndex;
      registrationInfo[3] = zeroStarIndex;
      return registrationInfo;
   }
}
