package unnamed;

import talbeVik.TalbeVik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Scanner;

import javax.swing.JComboBox;

/**
 *
 * @Purpose : define methods for JComboBoxes used to represent stored camera
 * profiles according to distortion correction
 *
 */
public class DistortionProfiles {

    //re-new the elements for JComboBoxes used to select stored camera profiles
    public static void refreshProfileChoices() {

        // The profile file holds whitespace-separated tokens, 27 to a profile: camera, lens, 5 k
        // values and 20 coefficients. Line breaks carry no meaning.
        String[] choices;
        File file = new File(CameraProfileStore.profilePath);
        if (file.exists()) {

            //access file sequentially to count the stored profiles
            int numProfiles = 0;
            try {
                int column = 0;
                Scanner sc = new Scanner(new BufferedReader(new FileReader(file)));
                int line = 0;
                while (sc.hasNext()) {
                    sc.next();
                    // When column reaches 26, the 27th token has been read, so the profile is
                    // complete. Trailing tokens that do not fill a whole profile are not counted.
                    if (column == 26) {
                        numProfiles = line + 1;
                        column = 0;
                        line++;
                    } else {
                        column++;
                    }
                }
                sc.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            //construct string for each profile
            //each string has the following structure - camera lens k00 k11 k01 k02 k12 followed by 20 coefficients
            String[] sProfile = new String[numProfiles];
            try {
                String sumformula = "";
                int line = 0;
                int column = 0;
                Scanner sc = new Scanner(new BufferedReader(new FileReader(file)));
                while (sc.hasNext()) {
                    if (column == 0) {
                        sumformula += String.valueOf(sc.next());
                    } else if (column > 0 && column < 2) {
                        sumformula += " " + String.valueOf(sc.next());
                    } else {
                        // Tokens from the third on are parsed as doubles. A token that is not a
                        // number throws NumberFormatException, which is not caught here.
                        sumformula += " " + Double.valueOf(sc.next());
                    }
                    if (column == 26) {
                        sProfile[line] = sumformula;
                        sumformula = "";
                        line++;
                        column = 0;
                    } else {
                        column++;
                    }
                }
                sc.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            //define choices to be inserted into the JComboBoxes according to stored profiles
            choices = new String[1 + sProfile.length];
            // Index 0 is always the "no distortion model" entry, so profile i appears at index
            // i+1.
            choices[0] = "no distortion model";
            for (int i = 0; i < sProfile.length; i++) {
                String[] splitvalues = sProfile[i].split(" ");
                choices[i + 1] = splitvalues[0] + " " + splitvalues[1];
            }
        } else {
            choices = new String[1];
            choices[0] = "no distortion model";
        }

        //update the JComboBoxes for selecting a profile to be applied in order to correct for distortion into dynamic and static mode
        if (TalbeVik.N_2 == null && TalbeVik.O_2 == null) {

            //component for selecting to pick/not pick a profile for static distortion correction
            TalbeVik.N_2 = new JComboBox<>(choices);
            TalbeVik.N_2.setFont(TalbeVik.h);
            TalbeVik.N_2.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">Choose the optical distortion model, use dynamic distortion correction (DDC) if you haven't saved the distortion profile of this camera and lens/telescope yet.</font></td></tr></table></html>");
            TalbeVik.N_2.setSelectedIndex(0);

            //component for selecting to pick/not pick a profile for dynamic distortion correction
            TalbeVik.O_2 = new JComboBox<>(choices);
            TalbeVik.O_2.setFont(TalbeVik.h);
            TalbeVik.O_2.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">Choose a camera profile for undistortion correction</font></td></tr></table></html>");
            TalbeVik.O_2.setSelectedIndex(0);

        } else {

            //update the component for selecting to pick/not pick a profile for static distortion correction
            int x = TalbeVik.N_2.getSelectedIndex();
            TalbeVik.N_2.removeAllItems();
            for (int i = 0; i < choices.length; i++) {
                TalbeVik.N_2.addItem(choices[i]);
            }
            // The previous selection is kept if it still exists. It goes by index, not by name, so
            // after a reorder a different profile may end up selected.
            if (x < choices.length) {
                TalbeVik.N_2.setSelectedIndex(x);
            } else {
                TalbeVik.N_2.setSelectedIndex(0);
            }

            //update the component for selecting to pick/not pick a profile for dynamic distortion correction
            x = TalbeVik.O_2.getSelectedIndex();
            TalbeVik.O_2.removeAllItems();
            for (int i = 0; i < choices.length; i++) {
                TalbeVik.O_2.addItem(choices[i]);
            }
            if (x < choices.length) {
                TalbeVik.O_2.setSelectedIndex(x);
            } else {
                TalbeVik.O_2.setSelectedIndex(0);
            }
        }
        choices = null;
        file = null;
    }

    //read profile matrix from file
    //but allow to continue w/o definig camera profile
    public static Object[] loadProfile(String profilename) {

        //read existing profiles
        File file = new File(CameraProfileStore.profilePath);
        if (file.exists()) {
            
            //access file and determine how many profiles are available
            int numProfiles = 0;
            try {
                int column = 0;
                Scanner sc = new Scanner(new BufferedReader(new FileReader(file)));
                int line = 0;
                while (sc.hasNext()) {
                    sc.next();
                    if (column == 26) {
                        numProfiles = line + 1;
                        column = 0;
                        line++;
                    } else {
                        column++;
                    }
                }
                sc.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            
            //construct string for each profile
            //each string has the following structure - camera lens k00 k11 k01 k02 k12 followed by 20 coefficients
            String[] sProfile = new String[numProfiles];
            try {
                String sumformula = "";
                int line = 0;
                int column = 0;
                Scanner sc = new Scanner(new BufferedReader(new FileReader(file)));
                while (sc.hasNext()) {
                    if (column == 0) {
                        sumformula += String.valueOf(sc.next());
                    } else if (column > 0 && column < 2) {
                        sumformula += " " + String.valueOf(sc.next());
                    } else {
                        sumformula += " " + Double.valueOf(sc.next());
                    }
                    if (column == 26) {
                        sProfile[line] = sumformula;
                        sumformula = "";
                        line++;
                        column = 0;
                    } else {
                        column++;
                    }
                }
                sc.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            
            //split profile string, match with selected profile and return the parameters of the chosen profile
            Object[] profile = new Object[2];
            double[][] k = new double[3][3];
            double[] m = new double[20];
            for (int i = 0; i < sProfile.length; i++) {
                String[] splitvalues = sProfile[i].split(" ");
                String[] profilevalues = profilename.split(" ");
                // profilename must contain at least two space-separated words, or the split will
                // not supply index 1.
                if (splitvalues[0].equals(profilevalues[0]) && splitvalues[1].equals(profilevalues[1])) {
                    k[0][0] = Double.valueOf(splitvalues[2]);
                    k[1][1] = Double.valueOf(splitvalues[3]);
                    k[2][2] = 1.0;
                    k[0][1] = Double.valueOf(splitvalues[4]);
                    k[0][2] = Double.valueOf(splitvalues[5]);
                    k[1][2] = Double.valueOf(splitvalues[6]);
                    for (int j = 0; j < m.length; j++) {
                        // The coefficients start at token 7, after camera, lens and the 5 k
                        // values.
                        m[j] = Double.valueOf(splitvalues[j + 2 + 5]);
                    }
                    splitvalues = null;
                    profilevalues = null;
                    break;
                }
                splitvalues = null;
                profilevalues = null;
            }
            
            //store (defined) camera profile parameters
            profilename = k[0][0] + " " + k[1][1] + " " + k[0][1] + " " + k[0][2] + " " + k[1][2];
            for (int i = 0; i < m.length; i++) {
                profilename += " " + m[i];
            }
            profile[0] = k;
            profile[1] = m;
            sProfile = null;
            k = null;
            m = null;
            return profile;
        }
        else return null;
    }

}
