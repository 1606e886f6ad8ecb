/*
 * Builds a calibration table that pairs each light-frame row with master calibration files,
 * running as a Swing background worker. doInBackground delegates to assignMasterFrames, which
 * polls flags on the session panel and AppState until earlier steps have finished, then takes the
 * frame rows and their channel and session metadata. For each light row it gathers candidate rows
 * of four other frameTypes entries, filters them by shared channels and sessions, runs a
 * MasterCalibrationFrameMatcher on them, and stores the eight returned values in that row's slots.
 * done() publishes the table to AppState.frameTable on success or cancels the session's tasks on
 * failure. propertyChange mirrors progress into the progress dialog and turns a stop request into
 * cancellation.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The result is the 11-column table built by assignMasterFrames, and Void means nothing is
 * published along the way. Cancellation with interrupt is the one stop mechanism: propertyChange,
 * the matcher poll loop and the result handling all call cancel(true), and every stage of the
 * background method either checks isCancelled() or returns on InterruptedException.
 */
class CalibrationFrameWorker extends SwingWorker<Object[][], Void> implements PropertyChangeListener {

	/**
	 * The panel's flags gate the background waits (calibrated, darkSkipped, biasSkipped,
	 * flatSkipped), and its settings (useBiasFrames, frameSelection, flatCorrected) shape each
	 * row. The worker thread reads the panel, and done() writes to it on the event thread.
	 */
	final CalibrationPanel session;

	CalibrationFrameWorker(CalibrationPanel session) {
		this.session = session;
		// The constructor clears this flag, and the end of done() sets it back to true on every
		// path, so it stays false from construction until done() has run.
		session.hotPixelSkipped = false;
	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {

		// Only progress events are handled, so SwingWorker's state events fall through. Each
		// progress event updates the bar and logs a line; a value of 92, for example, writes
		// "Completed 92% " followed by a newline.
		if("progress" == pce.getPropertyName()) {
			int progress = (Integer) pce.getNewValue();
			ConsoleLogger.progressDialog.updateProgress(progress);
			String format = String.format("Completed %d%% \n", progress);
			ConsoleLogger.progressDialog.writeLine(format);
			// A stop request from the dialog becomes cancel(true), which interrupts the background
			// thread. A sleeping wait loop then catches InterruptedException and returns null, and
			// the later isCancelled() checks end the light-frame loop.
			if(ConsoleLogger.progressDialog.isStopRequested() || isDone()) {
				if(ConsoleLogger.progressDialog.isStopRequested()) {
					cancel(true);
				}
			}
		}

	}

	/**
	 * Returns one row per snapshot row, with 11 columns. Column 0 is the frame's file, columns 1
	 * to 8 hold the matcher's eight results for light frames, column 9 holds the flat-corrected
	 * flag and column 10 is null. Returns null on interrupt or cancellation; for a cancelled
	 * worker, get() in done() throws CancellationException rather than yielding that null.
	 */
	protected Object[][] assignMasterFrames() {

		// Each wait polls a shared flag every 100 ms. An interrupt ends the whole method with null
		// instead of retrying, so a cancel during any wait skips all later work, including the
		// header log below.
		while(!session.calibrated) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}

		// The header is logged once, after the calibrated flag is set and before the remaining
		// waits. It goes to both the progress dialog and the console panel.
		ConsoleLogger.progressDialog.writeLineAndMark("2) CALIBRATE: assigning masters to light frames...");
		ConsolePanel.writeLine("2) CALIBRATE: assigning masters to light frames...");

		// This first cancellation check catches a cancel that arrived without interrupting a
		// sleep.
		if(isCancelled()) {
			return null;
		}

		// Math.min(n, 100) equals n for every constant used here (90 to 99). setProgress rejects
		// values outside 0..100, and SwingWorker fires a progress event only when the value
		// actually changes.
		setProgress(Math.min(90, 100));

		// The dark, bias and flat waits run in that order, and each starts only after the previous
		// flag has turned true. A flag that never turns true keeps the worker sleeping until it is
		// cancelled.
		while(!session.darkSkipped) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}

		while(!session.biasSkipped) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}

		while(!session.flatSkipped) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}

		// The snapshots below are taken only once AppState.ready is set and AppState.activeTasks
		// has dropped to zero.
		while(!AppState.ready || AppState.activeTasks.get()!=0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}

		// All later reads go through this table and objects2. Row columns used below are 0 (a
		// Boolean that must be true for a candidate), 1 (type string), 2 (File), 3 and 4
		// (Doubles), 12 and 16 (Strings), 14 (int[] of length 2 or 4) and 15 (the "yes"/"no"
		// string).
		Object[][] objects = MatrixOperations.copyObjects2D(AppState.frameRows);

		// Metadata rows are keyed by column 0, a File. Column 1 holds channel names and column 2
		// session names, and either may be null. If objects2 is null, no frame finds metadata.
		Object[][] objects2 = MatrixOperations.copyObjects2D(AppState.frameMetaData);

		// The matcher caches are reset before any matcher of this run is created.
		MasterCalibrationFrameMatcher.resetCaches();

		// One row is created per snapshot row, whatever its frame type, so cal lines up index for
		// index with objects.
		Object[][] cal = new Object[objects.length][11];

		// Cancellation is checked again after the snapshot and cache reset, before any row work
		// starts.
		if(isCancelled()) {
			return null;
		}

		MasterCalibrationFrameMatcher matcher = null;
		String msg = null;
		String msgd = null;
		String msgf = null;
		String msgb = null;

		for(int i = 0; i < objects.length; i++) {

			matcher = null;
			msg = null;
			msgd = null;
			msgf = null;
			msgb = null;

			// keep the light frame in the calibration table
			cal[i][0] = (File) objects[i][2];

			// find the master calibration frames
			if(((String) objects[i][1]).startsWith(TalbeVik.frameTypes[0])) {

				// These are the light frame's channels and sessions, taken from the first metadata
				// row whose path matches. They stay null when there is no match or the entry is
				// null. Their null-ness decides which of four filters applies to every candidate
				// below.
				String[] channels = null;
				String[] sessions = null;
				if(objects2 != null) {
					for(int j = 0; j < objects2.length; j++) {
						// Paths are compared as File.toString() strings, so two File objects that
						// name one file with differently written paths do not match.
						if(((File) objects[i][2]).toString().equals(((File) objects2[j][0]).toString())) {
							if(objects2[j][1] != null) {
								channels = (String[]) objects2[j][1];
							}
							if(objects2[j][2] != null) {
								sessions = (String[]) objects2[j][2];
							}
							// The search stops at the first match, so later metadata rows for the
							// same path are ignored.
							break;
						}
					}
				}

				// keep the flat corrected flag in the calibration table
				cal[i][9] = session.flatCorrected;

				// Column 10 is set to null on every path through this method.
				cal[i][10] = null;

				// light frame values handed to the matcher
				double focuspoint = (Double) objects[i][3];

				double light_fwhm = (Double) objects[i][4];

				String light_type = (String) objects[i][12];

				// anything other than "no" or "yes" counts as "yes"
				String use_bias_frames = (String) objects[i][15];
				String frameSelection = "";
				// Any value other than "no" or "yes" is treated as "yes". Force CFA
				// then forces "yes" regardless of the row.
				if(use_bias_frames.equals("no") || use_bias_frames.equals("yes")) {
					use_bias_frames = (String) objects[i][15];
				} else {
					use_bias_frames = "yes";
				}
				if(session.useBiasFrames) {
					use_bias_frames = "yes";
					if(session.frameSelection.equals(TalbeVik.bayerPatterns[0])) {
						frameSelection = "RGGB";
					}
				}

				// with two values, odd values are rounded down to even ones when "yes" is set
				int x = 0;
				int y = 0;
				int[] xyrg = (int[]) objects[i][14];
				// x and y stay 0 when column 14 is null or has a length other than 2 or 4. With
				// "yes", {1023, 767} becomes 1022 and 766. A length-4 array gives its last two
				// values unchanged, so {0, 0, 1023, 767} yields x = 1023, y = 767 with no
				// rounding.
				if(xyrg != null) {
					if(xyrg.length == 2) {
						x = xyrg[0];
						y = xyrg[1];
						if(use_bias_frames.equals("yes")) {
							// Java's % keeps the sign of the dividend, so -3 % 2 is -1; the test
							// still fires and -3 becomes -4.
							if((x % 2) != 0) {
								x = x - 1;
								// The evened value is written back into the int[] held by the row
								// in objects, so later reads of that row's column 14 see the
								// adjusted value.
								xyrg[0] = x;
							}
							if((y % 2) != 0) {
								y = y - 1;
								xyrg[1] = y;
							}
						}
					} else if(xyrg.length == 4) {
						x = xyrg[2];
						y = xyrg[3];
					}
				}

				xyrg = null;
				// This collects candidate darks: rows whose type starts with frameTypes[9] and
				// whose column 0 is true. Each entry is {file, column 16 string, column 3 as
				// double, x, y}, with x and y derived from column 14 by the same length rule as
				// the light frame.
				ArrayList<Object[]> masterDarks = new ArrayList<Object[]>();
				for(int j = 0; j < objects.length; j++) {
					if(((String) objects[j][1]).startsWith(TalbeVik.frameTypes[9])) {
						if(!(Boolean) objects[j][0]) {
							continue;
						}
						// A candidate with no metadata match keeps these empty arrays, so it fails
						// any channel or session test. It is kept only when the light frame has
						// neither list.
						String[] frameChannels = new String[0];
						String[] frameSessions = new String[0];
						if(objects2 != null) {
							for(int k = 0; k < objects2.length; k++) {
								if(((File) objects[j][2]).toString().equals(((File) objects2[k][0]).toString())) {
									if(objects2[k][1] != null) {
										frameChannels = (String[]) objects2[k][1];
									}
									if(objects2[k][2] != null) {
										frameSessions = (String[]) objects2[k][2];
									}
									break;
								}
							}
						}
						// This overwrites the light frame's value with the candidate's own column
						// 15. The even rounding of the candidate's size therefore follows the
						// candidate's setting, unless session.useBiasFrames forces "yes".
						use_bias_frames = (String) objects[j][15];
						frameSelection = "";
						if(use_bias_frames.equals("no") || use_bias_frames.equals("yes")) {
							use_bias_frames = (String) objects[j][15];
						} else {
							use_bias_frames = "yes";
						}
						if(session.useBiasFrames) {
							use_bias_frames = "yes";
							if(session.frameSelection.equals(TalbeVik.bayerPatterns[0])) {
								frameSelection = "RGGB";
							}
						}
						// When the light frame has neither list, every true-flagged dark is kept.
						// Otherwise a candidate must share at least one channel, one session, or
						// both with the light frame, or carry the "all channels" or "all sessions"
						// entry.
						if(channels == null && sessions == null) {
							Object[] dark = new Object[5];
							dark[0] = (File) objects[j][2];
							dark[1] = ((String) objects[j][16]);
							dark[2] = ((Double) objects[j][3]).doubleValue();
							int[] xyrgcd = (int[]) objects[j][14];
							dark[3] = 0;
							dark[4] = 0;
							if(xyrgcd != null) {
								if(xyrgcd.length == 2) {
									if(use_bias_frames.equals("yes")) {
										if((xyrgcd[0] % 2) != 0) {
											xyrgcd[0] = xyrgcd[0] - 1;
										}
										if((xyrgcd[1] % 2) != 0) {
											xyrgcd[1] = xyrgcd[1] - 1;
										}
									}
									dark[3] = xyrgcd[0];
									dark[4] = xyrgcd[1];
								} else if(xyrgcd.length == 4) {
									dark[3] = xyrgcd[2];
									dark[4] = xyrgcd[3];
								}
							}
							xyrgcd = null;
							masterDarks.add(dark);
							dark = null;
						} else if(channels != null && sessions == null) {
							int chflag = 0;
							channelSearch:
							for(int k = 0; k < channels.length; k++) {
								for(int m = 0; m < frameChannels.length; m++) {
									// Matching is any-to-any. One equal name, or a candidate entry
									// of "all channels", sets the flag, and the labelled break
									// leaves both loops. For example, light {"R","G"} against
									// candidate {"G"} matches on the second light channel. An
									// empty light list never matches.
									if(channels[k].equals(frameChannels[m]) | frameChannels[m].equals("all channels")) {
										chflag = 1;
										break channelSearch;
									}
								}
							}
							if(chflag != 0) {
								Object[] dark = new Object[5];
								dark[0] = (File) objects[j][2];
								dark[1] = ((String) objects[j][16]);
								dark[2] = ((Double) objects[j][3]).doubleValue();
								int[] xyrgcd = (int[]) objects[j][14];
								dark[3] = 0;
								dark[4] = 0;
								if(xyrgcd != null) {
									if(xyrgcd.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcd[0] % 2) != 0) {
												xyrgcd[0] = xyrgcd[0] - 1;
											}
											if((xyrgcd[1] % 2) != 0) {
												xyrgcd[1] = xyrgcd[1] - 1;
											}
										}
										dark[3] = xyrgcd[0];
										dark[4] = xyrgcd[1];
									} else if(xyrgcd.length == 4) {
										dark[3] = xyrgcd[2];
										dark[4] = xyrgcd[3];
									}
								}
								xyrgcd = null;
								masterDarks.add(dark);
								dark = null;
							}
						} else if(channels == null && sessions != null) {
							int seflag = 0;
							sessionSearch:
							for(int k = 0; k < sessions.length; k++) {
								for(int m = 0; m < frameSessions.length; m++) {
									// Sessions are matched the same way, with "all sessions" as
									// the candidate-side wildcard.
									if(sessions[k].equals(frameSessions[m]) | frameSessions[m].equals("all sessions")) {
										seflag = 1;
										break sessionSearch;
									}
								}
							}
							if(seflag != 0) {
								Object[] dark = new Object[5];
								dark[0] = (File) objects[j][2];
								dark[1] = ((String) objects[j][16]);
								dark[2] = ((Double) objects[j][3]).doubleValue();
								int[] xyrgcd = (int[]) objects[j][14];
								dark[3] = 0;
								dark[4] = 0;
								if(xyrgcd != null) {
									if(xyrgcd.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcd[0] % 2) != 0) {
												xyrgcd[0] = xyrgcd[0] - 1;
											}
											if((xyrgcd[1] % 2) != 0) {
												xyrgcd[1] = xyrgcd[1] - 1;
											}
										}
										dark[3] = xyrgcd[0];
										dark[4] = xyrgcd[1];
									} else if(xyrgcd.length == 4) {
										dark[3] = xyrgcd[2];
										dark[4] = xyrgcd[3];
									}
								}
								xyrgcd = null;
								masterDarks.add(dark);
								dark = null;
							}
						} else if(channels != null && sessions != null) {
							int chflag = 0;
							channelSearch:
							for(int k = 0; k < channels.length; k++) {
								for(int m = 0; m < frameChannels.length; m++) {
									if(channels[k].equals(frameChannels[m]) | frameChannels[m].equals("all channels")) {
										chflag = 1;
										break channelSearch;
									}
								}
							}
							int seflag = 0;
							sessionSearch:
							for(int k = 0; k < sessions.length; k++) {
								for(int m = 0; m < frameSessions.length; m++) {
									if(sessions[k].equals(frameSessions[m]) | frameSessions[m].equals("all sessions")) {
										seflag = 1;
										break sessionSearch;
									}
								}
							}
							// Both searches run independently and both must succeed. A candidate
							// with a matching channel but no shared session is dropped.
							if(seflag != 0 && chflag != 0) {
								Object[] dark = new Object[5];
								dark[0] = (File) objects[j][2];
								dark[1] = ((String) objects[j][16]);
								dark[2] = ((Double) objects[j][3]).doubleValue();
								int[] xyrgcd = (int[]) objects[j][14];
								dark[3] = 0;
								dark[4] = 0;
								if(xyrgcd != null) {
									if(xyrgcd.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcd[0] % 2) != 0) {
												xyrgcd[0] = xyrgcd[0] - 1;
											}
											if((xyrgcd[1] % 2) != 0) {
												xyrgcd[1] = xyrgcd[1] - 1;
											}
										}
										dark[3] = xyrgcd[0];
										dark[4] = xyrgcd[1];
									} else if(xyrgcd.length == 4) {
										dark[3] = xyrgcd[2];
										dark[4] = xyrgcd[3];
									}
								}
								xyrgcd = null;
								masterDarks.add(dark);
								dark = null;
							}
						}
					}
				}

				if(isCancelled()) {
					return null;
				}
				// Every light frame repeats these progress steps, so the value falls back from 98
				// to 92 at the next light frame and fires a new event.
				setProgress(Math.min(92, 100));

				use_bias_frames = "";
				frameSelection = "";
				// Flats use the same filtering as darks but take frameTypes[8] rows. Rows whose
				// type also contains frameTypes[12] are skipped. Each entry has six fields: {file,
				// column 16, column 3, column 4, x, y}.
				ArrayList<Object[]> masterFlats = new ArrayList<Object[]>();
				for(int j = 0; j < objects.length; j++) {
					if(((String) objects[j][1]).startsWith(TalbeVik.frameTypes[8])) {
						if(((String) objects[j][1]).contains(TalbeVik.frameTypes[12])) {
							continue;
						}
						if(!(Boolean) objects[j][0]) {
							continue;
						}
						String[] frameChannels = new String[0];
						String[] frameSessions = new String[0];
						if(objects2 != null) {
							for(int k = 0; k < objects2.length; k++) {
								if(((File) objects[j][2]).toString().equals(((File) objects2[k][0]).toString())) {
									if(objects2[k][1] != null) {
										frameChannels = (String[]) objects2[k][1];
									}
									if(objects2[k][2] != null) {
										frameSessions = (String[]) objects2[k][2];
									}
									break;
								}
							}
						}
						use_bias_frames = (String) objects[j][15];
						frameSelection = "";
						if(use_bias_frames.equals("no") || use_bias_frames.equals("yes")) {
							use_bias_frames = (String) objects[j][15];
						} else {
							use_bias_frames = "yes";
						}
						if(session.useBiasFrames) {
							use_bias_frames = "yes";
							if(session.frameSelection.equals(TalbeVik.bayerPatterns[0])) {
								frameSelection = "RGGB";
							}
						}
						if(channels == null && sessions == null) {
							Object[] flat = new Object[6];
							flat[0] = (File) objects[j][2];
							flat[1] = ((String) objects[j][16]);
							flat[2] = ((Double) objects[j][3]).doubleValue();
							flat[3] = ((Double) objects[j][4]).doubleValue();
							int[] xyrgcf = (int[]) objects[j][14];
							flat[4] = 0;
							flat[5] = 0;
							if(xyrgcf != null) {
								if(xyrgcf.length == 2) {
									if(use_bias_frames.equals("yes")) {
										if((xyrgcf[0] % 2) != 0) {
											xyrgcf[0] = xyrgcf[0] - 1;
										}
										if((xyrgcf[1] % 2) != 0) {
											xyrgcf[1] = xyrgcf[1] - 1;
										}
									}
									flat[4] = xyrgcf[0];
									flat[5] = xyrgcf[1];
								} else if(xyrgcf.length == 4) {
									flat[4] = xyrgcf[2];
									flat[5] = xyrgcf[3];
								}
							}
							xyrgcf = null;
							masterFlats.add(flat);
							flat = null;
						} else if(channels != null && sessions == null) {
							int chflag = 0;
							channelSearch:
							for(int k = 0; k < channels.length; k++) {
								for(int m = 0; m < frameChannels.length; m++) {
									if(channels[k].equals(frameChannels[m]) | frameChannels[m].equals("all channels")) {
										chflag = 1;
										break channelSearch;
									}
								}
							}
							if(chflag != 0) {
								Object[] flat = new Object[6];
								flat[0] = (File) objects[j][2];
								flat[1] = ((String) objects[j][16]);
								flat[2] = ((Double) objects[j][3]).doubleValue();
								flat[3] = ((Double) objects[j][4]).doubleValue();
								int[] xyrgcf = (int[]) objects[j][14];
								flat[4] = 0;
								flat[5] = 0;
								if(xyrgcf != null) {
									if(xyrgcf.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcf[0] % 2) != 0) {
												xyrgcf[0] = xyrgcf[0] - 1;
											}
											if((xyrgcf[1] % 2) != 0) {
												xyrgcf[1] = xyrgcf[1] - 1;
											}
										}
										flat[4] = xyrgcf[0];
										flat[5] = xyrgcf[1];
									} else if(xyrgcf.length == 4) {
										flat[4] = xyrgcf[2];
										flat[5] = xyrgcf[3];
									}
								}
								xyrgcf = null;
								masterFlats.add(flat);
								flat = null;
							}
						} else if(channels == null && sessions != null) {
							int seflag = 0;
							sessionSearch:
							for(int k = 0; k < sessions.length; k++) {
								for(int m = 0; m < frameSessions.length; m++) {
									if(sessions[k].equals(frameSessions[m]) | frameSessions[m].equals("all sessions")) {
										seflag = 1;
										break sessionSearch;
									}
								}
							}
							if(seflag != 0) {
								Object[] flat = new Object[6];
								flat[0] = (File) objects[j][2];
								flat[1] = ((String) objects[j][16]);
								flat[2] = ((Double) objects[j][3]).doubleValue();
								flat[3] = ((Double) objects[j][4]).doubleValue();
								int[] xyrgcf = (int[]) objects[j][14];
								flat[4] = 0;
								flat[5] = 0;
								if(xyrgcf != null) {
									if(xyrgcf.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcf[0] % 2) != 0) {
												xyrgcf[0] = xyrgcf[0] - 1;
											}
											if((xyrgcf[1] % 2) != 0) {
												xyrgcf[1] = xyrgcf[1] - 1;
											}
										}
										flat[4] = xyrgcf[0];
										flat[5] = xyrgcf[1];
									} else if(xyrgcf.length == 4) {
										flat[4] = xyrgcf[2];
										flat[5] = xyrgcf[3];
									}
								}
								xyrgcf = null;
								masterFlats.add(flat);
								flat = null;
							}
						} else if(channels != null && sessions != null) {
							int chflag = 0;
							channelSearch:
							for(int k = 0; k < channels.length; k++) {
								for(int m = 0; m < frameChannels.length; m++) {
									if(channels[k].equals(frameChannels[m]) | frameChannels[m].equals("all channels")) {
										chflag = 1;
										break channelSearch;
									}
								}
							}
							int seflag = 0;
							sessionSearch:
							for(int k = 0; k < sessions.length; k++) {
								for(int m = 0; m < frameSessions.length; m++) {
									if(sessions[k].equals(frameSessions[m]) | frameSessions[m].equals("all sessions")) {
										seflag = 1;
										break sessionSearch;
									}
								}
							}
							if(seflag != 0 && chflag != 0) {
								Object[] flat = new Object[6];
								flat[0] = (File) objects[j][2];
								flat[1] = ((String) objects[j][16]);
								flat[2] = ((Double) objects[j][3]).doubleValue();
								flat[3] = ((Double) objects[j][4]).doubleValue();
								int[] xyrgcf = (int[]) objects[j][14];
								flat[4] = 0;
								flat[5] = 0;
								if(xyrgcf != null) {
									if(xyrgcf.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcf[0] % 2) != 0) {
												xyrgcf[0] = xyrgcf[0] - 1;
											}
											if((xyrgcf[1] % 2) != 0) {
												xyrgcf[1] = xyrgcf[1] - 1;
											}
										}
										flat[4] = xyrgcf[0];
										flat[5] = xyrgcf[1];
									} else if(xyrgcf.length == 4) {
										flat[4] = xyrgcf[2];
										flat[5] = xyrgcf[3];
									}
								}
								xyrgcf = null;
								masterFlats.add(flat);
								flat = null;
							}
						}
					}
				}

				if(isCancelled()) {
					return null;
				}
				setProgress(Math.min(93, 100));

				use_bias_frames = "";
				frameSelection = "";
				// Biases repeat the dark selection for frameTypes[7] rows, with the same
				// five-field layout as darks.
				ArrayList<Object[]> masterBiases = new ArrayList<Object[]>();
				for(int j = 0; j < objects.length; j++) {
					if(((String) objects[j][1]).startsWith(TalbeVik.frameTypes[7])) {
						if(!(Boolean) objects[j][0]) {
							continue;
						}
						String[] frameChannels = new String[0];
						String[] frameSessions = new String[0];
						if(objects2 != null) {
							for(int k = 0; k < objects2.length; k++) {
								if(((File) objects[j][2]).toString().equals(((File) objects2[k][0]).toString())) {
									if(objects2[k][1] != null) {
										frameChannels = (String[]) objects2[k][1];
									}
									if(objects2[k][2] != null) {
										frameSessions = (String[]) objects2[k][2];
									}
									break;
								}
							}
						}
						use_bias_frames = (String) objects[j][15];
						frameSelection = "";
						if(use_bias_frames.equals("no") || use_bias_frames.equals("yes")) {
							use_bias_frames = (String) objects[j][15];
						} else {
							use_bias_frames = "yes";
						}
						if(session.useBiasFrames) {
							use_bias_frames = "yes";
							if(session.frameSelection.equals(TalbeVik.bayerPatterns[0])) {
								frameSelection = "RGGB";
							}
						}
						if(channels == null && sessions == null) {
							Object[] bias = new Object[5];
							bias[0] = (File) objects[j][2];
							bias[1] = ((String) objects[j][16]);
							bias[2] = ((Double) objects[j][3]).doubleValue();
							int[] xyrgcb = (int[]) objects[j][14];
							bias[3] = 0;
							bias[4] = 0;
							if(xyrgcb != null) {
								if(xyrgcb.length == 2) {
									if(use_bias_frames.equals("yes")) {
										if((xyrgcb[0] % 2) != 0) {
											xyrgcb[0] = xyrgcb[0] - 1;
										}
										if((xyrgcb[1] % 2) != 0) {
											xyrgcb[1] = xyrgcb[1] - 1;
										}
									}
									bias[3] = xyrgcb[0];
									bias[4] = xyrgcb[1];
								} else if(xyrgcb.length == 4) {
									bias[3] = xyrgcb[2];
									bias[4] = xyrgcb[3];
								}
							}
							xyrgcb = null;
							masterBiases.add(bias);
							bias = null;
						} else if(channels != null && sessions == null) {
							int chflag = 0;
							channelSearch:
							for(int k = 0; k < channels.length; k++) {
								for(int m = 0; m < frameChannels.length; m++) {
									if(channels[k].equals(frameChannels[m]) | frameChannels[m].equals("all channels")) {
										chflag = 1;
										break channelSearch;
									}
								}
							}
							if(chflag != 0) {
								Object[] bias = new Object[5];
								bias[0] = (File) objects[j][2];
								bias[1] = ((String) objects[j][16]);
								bias[2] = ((Double) objects[j][3]).doubleValue();
								int[] xyrgcb = (int[]) objects[j][14];
								bias[3] = 0;
								bias[4] = 0;
								if(xyrgcb != null) {
									if(xyrgcb.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcb[0] % 2) != 0) {
												xyrgcb[0] = xyrgcb[0] - 1;
											}
											if((xyrgcb[1] % 2) != 0) {
												xyrgcb[1] = xyrgcb[1] - 1;
											}
										}
										bias[3] = xyrgcb[0];
										bias[4] = xyrgcb[1];
									} else if(xyrgcb.length == 4) {
										bias[3] = xyrgcb[2];
										bias[4] = xyrgcb[3];
									}
								}
								xyrgcb = null;
								masterBiases.add(bias);
								bias = null;
							}
						} else if(channels == null && sessions != null) {
							int seflag = 0;
							sessionSearch:
							for(int k = 0; k < sessions.length; k++) {
								for(int m = 0; m < frameSessions.length; m++) {
									if(sessions[k].equals(frameSessions[m]) | frameSessions[m].equals("all sessions")) {
										seflag = 1;
										break sessionSearch;
									}
								}
							}
							if(seflag != 0) {
								Object[] bias = new Object[5];
								bias[0] = (File) objects[j][2];
								bias[1] = ((String) objects[j][16]);
								bias[2] = ((Double) objects[j][3]).doubleValue();
								int[] xyrgcb = (int[]) objects[j][14];
								bias[3] = 0;
								bias[4] = 0;
								if(xyrgcb != null) {
									if(xyrgcb.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcb[0] % 2) != 0) {
												xyrgcb[0] = xyrgcb[0] - 1;
											}
											if((xyrgcb[1] % 2) != 0) {
												xyrgcb[1] = xyrgcb[1] - 1;
											}
										}
										bias[3] = xyrgcb[0];
										bias[4] = xyrgcb[1];
									} else if(xyrgcb.length == 4) {
										bias[3] = xyrgcb[2];
										bias[4] = xyrgcb[3];
									}
								}
								xyrgcb = null;
								masterBiases.add(bias);
								bias = null;
							}
						} else if(channels != null && sessions != null) {
							int chflag = 0;
							channelSearch:
							for(int k = 0; k < channels.length; k++) {
								for(int m = 0; m < frameChannels.length; m++) {
									if(channels[k].equals(frameChannels[m]) | frameChannels[m].equals("all channels")) {
										chflag = 1;
										break channelSearch;
									}
								}
							}
							int seflag = 0;
							sessionSearch:
							for(int k = 0; k < sessions.length; k++) {
								for(int m = 0; m < frameSessions.length; m++) {
									if(sessions[k].equals(frameSessions[m]) | frameSessions[m].equals("all sessions")) {
										seflag = 1;
										break sessionSearch;
									}
								}
							}
							if(seflag != 0 && chflag != 0) {
								Object[] bias = new Object[5];
								bias[0] = (File) objects[j][2];
								bias[1] = ((String) objects[j][16]);
								bias[2] = ((Double) objects[j][3]).doubleValue();
								int[] xyrgcb = (int[]) objects[j][14];
								bias[3] = 0;
								bias[4] = 0;
								if(xyrgcb != null) {
									if(xyrgcb.length == 2) {
										if(use_bias_frames.equals("yes")) {
											if((xyrgcb[0] % 2) != 0) {
												xyrgcb[0] = xyrgcb[0] - 1;
											}
											if((xyrgcb[1] % 2) != 0) {
												xyrgcb[1] = xyrgcb[1] - 1;
											}
										}
										bias[3] = xyrgcb[0];
										bias[4] = xyrgcb[1];
									} else if(xyrgcb.length == 4) {
										bias[3] = xyrgcb[2];
										bias[4] = xyrgcb[3];
									}
								}
								xyrgcb = null;
								masterBiases.add(bias);
								bias = null;
							}
						}
					}
				}

				if(isCancelled()) {
					return null;
				}
				setProgress(Math.min(95, 100));

				use_bias_frames = "";
				frameSelection = "";
				// Bad pixel maps take every true-flagged frameTypes[6] row with no channel or
				// session filter. Their third field is the column 12 string rather than a number.
				ArrayList<Object[]> badPixelMaps = new ArrayList<Object[]>();
				for(int j = 0; j < objects.length; j++) {
					if(((String) objects[j][1]).startsWith(TalbeVik.frameTypes[6])) {
						if(!(Boolean) objects[j][0]) {
							continue;
						}
						use_bias_frames = (String) objects[j][15];
						frameSelection = "";
						if(use_bias_frames.equals("no") || use_bias_frames.equals("yes")) {
							use_bias_frames = (String) objects[j][15];
						} else {
							use_bias_frames = "yes";
						}
						if(session.useBiasFrames) {
							use_bias_frames = "yes";
							if(session.frameSelection.equals(TalbeVik.bayerPatterns[0])) {
								frameSelection = "RGGB";
							}
						}
						Object[] bp = new Object[5];
						bp[0] = (File) objects[j][2];
						bp[1] = ((String) objects[j][16]);
						bp[2] = ((String) objects[j][12]);
						int[] xyrgcbp = (int[]) objects[j][14];
						bp[3] = 0;
						bp[4] = 0;
						if(xyrgcbp != null) {
							if(xyrgcbp.length == 2) {
								if(use_bias_frames.equals("yes")) {
									if((xyrgcbp[0] % 2) != 0) {
										xyrgcbp[0] = xyrgcbp[0] - 1;
									}
									if((xyrgcbp[1] % 2) != 0) {
										xyrgcbp[1] = xyrgcbp[1] - 1;
									}
								}
								bp[3] = xyrgcbp[0];
								bp[4] = xyrgcbp[1];
							} else if(xyrgcbp.length == 4) {
								bp[3] = xyrgcbp[2];
								bp[4] = xyrgcbp[3];
							}
						}
						xyrgcbp = null;
						badPixelMaps.add(bp);
						bp = null;
					}
				}

				if(isCancelled()) {
					return null;
				}
				setProgress(Math.min(96, 100));

				// The matcher receives the four candidate lists and the light frame's column 3 and
				// 4 values, column 12 string, x and y, and file. It also gets frameTypes[0] and
				// the session's flat-corrected setting.
				matcher = new MasterCalibrationFrameMatcher(masterDarks, masterFlats, masterBiases, badPixelMaps, focuspoint, light_fwhm, light_type, x,
				        y, (File) cal[i][0], TalbeVik.frameTypes[0], session.flatCorrected);

				// The matcher is started with execute() and polled every 20 ms through isDone(),
				// instead of blocking in get(), so a stop request or a cancellation is noticed
				// while it runs.
				matcher.execute();

				while(!matcher.isDone()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// An interrupt while sleeping cancels this worker, so the isCancelled()
						// check below stops the matcher and returns null in the same pass.
						cancel(true);
					}
					if(ConsoleLogger.progressDialog.isStopRequested()) {
						cancel(true);
					}
					if(isCancelled()) {
						// The matcher is cancelled too, so it does not keep running after this
						// worker gives up on the frame.
						matcher.cancel(true);
						matcher = null;
						return null;
					}
				}

				Object[] assigned = null;
				try {
					// get() returns at once here, because the loop above exited only when isDone()
					// was true.
					assigned = (Object[]) matcher.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					// A failure inside the matcher is shown in an error dialog named after the
					// matcher. It cancels the whole worker, not just this frame.
					WorkerErrorDialog.showWorkerError(e, new String("MasterCalibrationFrameMatcher"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}

				// This check is required: every catch above leaves assigned null, and without this
				// return the copies below would throw NullPointerException.
				if(isCancelled()) {
					return null;
				}

				setProgress(Math.min(97, 100));

				// Matcher results 0 to 7 go to columns 1 to 8 in order. The messages below label
				// column 1 as bias, 3 as dark, 5 as flat and 7 as the bad pixel map.
				cal[i][1] = assigned[0];
				cal[i][2] = assigned[1];
				cal[i][3] = assigned[2];
				cal[i][4] = assigned[3];
				cal[i][5] = assigned[4];
				cal[i][6] = assigned[5];
				cal[i][7] = assigned[6];
				cal[i][8] = assigned[7];
				assigned = null;

				matcher = null;

				// The flat-corrected value set earlier survives only when both column 1 and column
				// 3 received a value. Otherwise column 9 becomes false, which also selects the
				// plain dark message below.
				if(cal[i][1] != null && cal[i][3] != null) {
					// keep the flat corrected flag
					cal[i][9] = session.flatCorrected;
					cal[i][10] = null;
				} else {
					// reset the flat corrected flag
					cal[i][9] = false;
					cal[i][10] = null;
				}

				if(isCancelled()) {
					return null;
				}
				setProgress(Math.min(98, 100));

				msg = "";
				msgf = "";
				msgb = "";

				if(cal[i][1] != null) {
					msg = "2) CALIBRATE: frame: " + ((File) cal[i][0]).getName() + " MasterBias :" + ((File) cal[i][1]).getName() + System.lineSeparator();
				}

				if(cal[i][5] != null) {
					msgf = "2) CALIBRATE: frame: " + ((File) cal[i][0]).getName() + " MasterFlat :" + ((File) cal[i][5]).getName() + System.lineSeparator();
				}

				if(cal[i][7] != null) {
					msgb = "2) CALIBRATE: frame: " + ((File) cal[i][0]).getName() + " Bad Pixel Map :" + ((File) cal[i][7]).getName();
				}

				msgd = "";
				if(cal[i][3] != null) {
					// Column 9 decides whether the dark line carries the "applying dark frame
					// scaling..." suffix.
					if((Boolean) cal[i][9]) {
						msgd = "2) CALIBRATE: frame: " + ((File) cal[i][0]).getName() + " MasterDark :" + ((File) cal[i][3]).getName()
						        + " applying dark frame scaling..." + System.lineSeparator();
					} else {
						msgd = "2) CALIBRATE: frame: " + ((File) cal[i][0]).getName() + " MasterDark :" + ((File) cal[i][3]).getName()
						        + System.lineSeparator();
					}
				}

				// The report lists the header, then the lines for columns 1, 3, 5 and 7 in that
				// order. Missing results add empty strings, so a frame with no matches logs only
				// the header.
				msg = "2) CALIBRATE: found master calibration frames for frame: " + ((File) cal[i][0]).getName() + System.lineSeparator() + msg + msgd
				        + msgf + msgb;

				masterDarks = null;
				masterFlats = null;
				masterBiases = null;
				badPixelMaps = null;
				// The same text goes to the console panel and to the progress dialog's console.
				ConsolePanel.writeLine(msg);
				ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, msg, null, 0, 0);
				msg = null;
			} else {
				// Non-light rows keep their file in column 0 and have columns 1 to 10 set to null.
				// Unlike light rows, their column 9 holds no flag.
				cal[i][1] = null;
				cal[i][2] = null;
				cal[i][3] = null;
				cal[i][4] = null;
				cal[i][5] = null;
				cal[i][6] = null;
				cal[i][7] = null;
				cal[i][8] = null;
				cal[i][9] = null;
				cal[i][10] = null;
			}
		} // end for...

		if(isCancelled()) {
			return null;
		}
		// The background method stops at 99 and never sets 100 itself.
		setProgress(Math.min(99, 100));

		return cal;
	}

	/**
	 * Runs on the event dispatch thread after the background method ends. On success, the table is
	 * stored in AppState.frameTable and AppState.calibrating is cleared. If the background method
	 * returned null without the worker being cancelled, get() yields that null and it is stored as
	 * is. Each failure path instead cancels the session's tasks and calls AppState.finish with the
	 * step label.
	 */
	@Override
	public void done() {

		/* Executed in event dispatching thread */

		try {
			Object[][] results = get();
			AppState.frameTable = results;
			AppState.calibrating = false;
			results = null;
		} catch (InterruptedException e) {
			session.hotPixelSkipped = true;
			session.cancelTasks();
			AppState.finish(new String("2) CALIBRATE"));
		} catch (ExecutionException e) {
			session.hotPixelSkipped = true;
			session.cancelTasks();
			// Execution failures also show an error dialog, named for the details step, before
			// finishing.
			WorkerErrorDialog.showWorkerError(e, new String("CreateCalibrationDetails"));
			AppState.finish(new String("2) CALIBRATE"));
		} catch (CancellationException e) {
			session.hotPixelSkipped = true;
			session.cancelTasks();
			AppState.finish(new String("2) CALIBRATE"));
		} // end try
		// This line runs after every path, including success, so hotPixelSkipped always ends true.
		// The assignments in the catch blocks only set it slightly earlier.
		session.hotPixelSkipped = true;
	}

	/**
	 * Runs on the SwingWorker background thread and only delegates. The result reaches done()
	 * through get().
	 */
	@Override
	protected Object[][] doInBackground() {

		/* Executed in a background thread */
		return assignMasterFrames();

	}

}
