package unnamed;

import talbeVik.TalbeVik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * @Purpose : define method for storing camera calibration profiles
 *
 */
public class CameraProfileStore {

    /**
     * There is one shared profile file in the user's home. Every reader and writer in this package
     * uses this path.
     */
    protected final static String profilePath = System.getProperty("user.home") + System.getProperty("file.separator") + "APP-cameraProfiles.txt";

    //store profile parameters of lens distortion model parameter data as a text file
    //in the user's home
    //each profile has the following structure - camera lens k00 k11 k01 k02 k12 followed by 20 coefficients (parameters seperated by spaces)
    //the camera and lens names are asked for by means of a dialog box
    public static void saveProfile(double[][] k, double[] m) {

        //acquire profile details: camera and lens data
        JTextField cam = new JTextField(10);
        JTextField len = new JTextField(10);
        JPanel myPanel = new JPanel();
        myPanel.add(new JLabel("Please provide the details of this camera profile"));
        myPanel.add(new JLabel("camera:"));
        myPanel.add(cam);
        myPanel.add(new JLabel("lens:"));
        myPanel.add(len);
        int result = JOptionPane.showConfirmDialog(TalbeVik.a_31, myPanel, "Create camera profile", JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION) {
            String camera = cam.getText();
            // Whitespace is removed because the file is split on whitespace. A name with a space
            // would add a token and shift every later field.
            camera = camera.replaceAll("\\s", "");// strip whitespace characters
            if (camera.equals("")) {
                camera = "camera?";
            }
            String lens = len.getText();
            lens = lens.replaceAll("\\s", "");
            if (lens.equals("")) {
                lens = "lens?";
            }

            //flat all the values to be saved into a string
            String sprofile = k[0][0] + " " + k[1][1] + " " + k[0][1] + " " + k[0][2] + " " + k[1][2];
            String sCoeff = null;
            // m must not be empty. If it is, sCoeff stays null and the literal "null" is written.
            // m needs exactly 20 values to keep the 27-token layout.
            for (int j = 0; j < m.length; j++) {
                if (j == 0) {
                    sCoeff = "" + m[j];
                } else {
                    sCoeff += " " + m[j];
                }
            }
            sprofile = camera + " " + lens + " " + sprofile + " " + sCoeff;
            sCoeff = null;

            //store values permanently in user's home
            File file = new File(profilePath);
            if (file.exists()) {

                //identify the column for the type of information values and rows for the number of profiles available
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

                //detect if the profile already exists
                boolean profileFound = false;
                // MAX_VALUE matches no index, so nothing is replaced unless a match sets saveLine.
                int saveLine = Integer.MAX_VALUE;
                try {
                    String input;
                    String prevInput1 = null, prevInput2 = null;
                    int line = 0;
                    int column = 0;
                    Scanner sc = new Scanner(new BufferedReader(new FileReader(file)));
                    while (sc.hasNext()) {
                        input = String.valueOf(sc.next());
                        if (column == 0) {
                            prevInput1 = input;
                        } else if (column == 1) {
                            prevInput2 = input;
                        } else if (column == 2 && prevInput1.equals(camera) && prevInput2.equals(lens)) {
                            saveLine = line;
                            profileFound = true;
                            break;
                        }
                        if (column == 26) {
                            column = 0;
                            line++;
                        } else {
                            column++;
                        }
                    }
                    input = null;
                    prevInput1 = null;
                    prevInput2 = null;
                    sc.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                //access and read profiles in this file sequentially
                String[] sProfile = new String[numProfiles];
                try {
                    int column = 0;
                    Scanner sc = new Scanner(new BufferedReader(new FileReader(file)));
                    String sumformula = "";
                    int line = 0;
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
                    sumformula = null;
                    sc.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                //expand this array by one if a new profile is made / by replacing an existing profile if it is updated
                String[] updatedProfiles;
                if (profileFound) {
                   //replace the profile
                    updatedProfiles = new String[sProfile.length];
                    for (int i = 0; i < sProfile.length; i++) {
                        if (i == saveLine) {
                            updatedProfiles[i] = sprofile;
                        } else {
                            updatedProfiles[i] = sProfile[i];
                        }
                    }
                } else {
                    //expand the profile array
                    updatedProfiles = new String[sProfile.length + 1];
                    for (int i = 0; i < updatedProfiles.length; i++) {
                        if (i == updatedProfiles.length - 1) {
                            updatedProfiles[i] = sprofile;
                        } else {
                            updatedProfiles[i] = sProfile[i];
                        }
                    }
                }
                sProfile = null;

                //delete the file and continuing w/ re-writting the file
                file.delete();
                file = null;
                file = new File(profilePath);

                //re-write the file by adding profiles sequentially
                try (PrintWriter out = new PrintWriter(new FileWriter(file));) {
                    for (int i = 0; i < updatedProfiles.length; i++) {
                        out.println(updatedProfiles[i]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(TalbeVik.a_31, "Could not write camera profiles to " + profilePath + ": " + e.getMessage(), "Create camera profile", JOptionPane.ERROR_MESSAGE);
                }
                updatedProfiles = null;
            } else {

                //file does not exist, create and write a line
                try (PrintWriter out = new PrintWriter(new FileWriter(file));) {
                    out.println(sprofile);
                } catch (IOException e) {
                }
            }
            sprofile = null;
            file = null;
        }
        myPanel = null;
    }
}
