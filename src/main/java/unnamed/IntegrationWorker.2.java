package unnamed;

import talbeVik.TalbeVik;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.SwingWorker;

/**
 * This class implements an {@code SwingWorker} instance used by {@link  IntegrationPanel}
 *      to implement automatic integration
 */
@SuppressWarnings("rawtypes")
class IntegrationWorker extends SwingWorker {

    // Instance Ref
    final IntegrationPanel parentPanel;
    
    private String filterName;

    /**
     * This method is called when the worker finishes its job.
     * It loads the output files (L, R, G and B) and updates
     * other parent panel fields. It also frees any 
     * mapped memory files or other resources used during
     * integration.
     */
    @Override
    public void done() {
        // Stays null when get() throws, which selects the failure path below.
        Object[] names = null;
        try {
            names = (Object[]) this.get();
        } catch (InterruptedException e) {
            WorkerPools.logCancelled(new String("6) INTEGRATE"));
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
            WorkerPools.logCancelled(new String("6) INTEGRATE"));
        } catch (CancellationException e) {
            WorkerPools.logCancelled(new String("6) INTEGRATE"));
        }
        
        // Free used memory
        if (this.parentPanel.pendingItems != null) {
            for (int i = 0; i < this.parentPanel.pendingItems.size(); i++) {
                Object[] currentLayer = (Object[]) this.parentPanel.pendingItems.get(i);
                if (currentLayer != null) {
                    // Slot 0 holds the image mapper and slot 4 the alpha mapper of a layer. Each
                    // is set to null after close so it is never closed a second time.
                    if (currentLayer[0] != null) {
                        MemoryFileMapper freeingTmpMapper = (MemoryFileMapper) currentLayer[0];
                        freeingTmpMapper.close();
                        freeingTmpMapper = null;
                        currentLayer[0] = null;
                    }
                    if (currentLayer[4] != null) {
                        MemoryFileMapper freeingTmpAlphaMapper = (MemoryFileMapper) currentLayer[4];
                        freeingTmpAlphaMapper.close();
                        freeingTmpAlphaMapper = null;
                        currentLayer[4] = null;
                    }
                }
                currentLayer = null;
            }
            // Dropping the list means a later run has to build its own pending items.
            this.parentPanel.pendingItems = null;
        }
        // The static integrator mappers are shared across runs, so they are closed and cleared
        // here. A later run must not find a closed mapper still set.
        if (ImageIntegrator.firstMapper != null) {
            ImageIntegrator.firstMapper.close();
            ImageIntegrator.firstMapper = null;
        }
        if (ImageIntegrator.secondMapper != null) {
            ImageIntegrator.secondMapper.close();
            ImageIntegrator.secondMapper = null;
        }
        if (ImageIntegrator.thirdMapper != null) {
            ImageIntegrator.thirdMapper.close();
            ImageIntegrator.thirdMapper = null;
        }
        if (ImageIntegrator.outputPath != null) {
            ImageIntegrator.outputPath = null;
        }
        ResamplingWorker.cachedComposition = null;
        this.filterName = null;
        
        // Preload the set files
        if (names != null) {
            // The result is read as groups of six slots: four output files in slots 0 to 3, then
            // the preset image names and their modes in slots 4 and 5. A length that is not a
            // multiple of six would make names[i + 5] throw on the last group.
            int presetFiles = names.length / 6;
            int createdPresets = 0;
            for (int i = 0; i < names.length; i += 6) {
                String[] presetImages = null;
                // Presets are optional for each group; a null slot leaves the array null and it is
                // passed on as null to every updater of this group.
                if (names[i + 4] != null) {
                    presetImages = (String[]) (String[]) names[i + 4];
                }
                String[] presetImagesMode = null;
                if (names[i + 5] != null) {
                    presetImagesMode = (String[]) (String[]) names[i + 5];
                }
                if (names[i] != null) {
                    File[] newFile = new File[1];
                    newFile[0] = (File) names[i];
                    // Slots 0 to 3 map in order to channelNames entries 10, 13, 14 and 15. A null
                    // file slot only skips that channel, and the rest of the group still loads.
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            newFile,
                            TalbeVik.channelNames[10],
                            false,
                            false,
                            false,
                            true,
                            false,
                            presetImages,
                            presetImagesMode);
                    // Each updater listens to its own property changes and runs on the shared
                    // background executor rather than on the event thread that runs done().
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                    newFile = null;
                    newPreload = null;
                }
                if (names[i + 1] != null) {
                    File[] newFile = new File[1];
                    newFile[0] = (File) names[i + 1];
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            newFile,
                            TalbeVik.channelNames[13],
                            false,
                            false,
                            false,
                            true,
                            false,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                    newFile = null;
                    newPreload = null;
                }
                if (names[i + 2] != null) {
                    File[] newFile = new File[1];
                    newFile[0] = (File) names[i + 2];
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            newFile,
                            TalbeVik.channelNames[14],
                            false,
                            false,
                            false,
                            true,
                            false,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                    newFile = null;
                    newPreload = null;
                }
                if (names[i + 3] != null) {
                    File[] newFile = new File[1];
                    newFile[0] = (File) names[i + 3];
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            newFile,
                            TalbeVik.channelNames[15],
                            false,
                            false,
                            false,
                            true,
                            false,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                    newFile = null;
                    newPreload = null;
                }
                createdPresets++;
                // Only after the last group is one extra updater submitted with no file, carrying
                // integrationSucceeded; it takes the preset arrays of that last group. If there
                // are no groups at all it is never submitted, so the parent panel gets no such
                // update.
                if (createdPresets == presetFiles) {
                    FrameDetailsUpdater newPreload = new FrameDetailsUpdater(
                            false,
                            null,
                            TalbeVik.channelNames[10],
                            this.parentPanel.integrationSucceeded,
                            false,
                            false,
                            true,
                            true,
                            presetImages,
                            presetImagesMode);
                    newPreload.addPropertyChangeListener(newPreload);
                    WorkerPools.backgroundExecutor.submit(newPreload);
                }
            }
            names = null;
        } else {
            FrameDetailsUpdater nullPreload = new FrameDetailsUpdater(
                    false,
                    null,
                    null,
                    this.parentPanel.integrationSucceeded,
                    false, 
                    false, 
                    true, 
                    true,
                    null,
                    null);
            nullPreload.addPropertyChangeListener(nullPreload);
            WorkerPools.backgroundExecutor.submit(nullPreload);
            nullPreload = null;
        }
        
        // Requests collection once the large mapped buffers and cached composition are released.
        System.gc();
        
        // Close the progress monitor window
        if (IntegrationPanel.progressMonitor != null) {
            IntegrationPanel.progressMonitor.closeWindow();
            IntegrationPanel.progressMonitor = null;
        }

        WorkerPools.logMessage(new String("6) INTEGRATE: finished"));
    }

    @Override
    protected Object doInBackground() {
        return runIntegration();
    }

}
