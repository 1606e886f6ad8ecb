/*
 * Copies the frame counters from WorkerPools into their labels, then sets WorkerPools.countsReady.
 * Each counter is read at the moment run executes.
 */
package unnamed;

import talbeVik.TalbeVik;

final class UpdateCountLabelsRunnable implements Runnable {

    @Override
    public void run() {
        TalbeVik.lightCountLabel.setText(Integer.toString(WorkerPools.lightCount));
        TalbeVik.darkCountLabel.setText(Integer.toString(WorkerPools.darkCount));
        TalbeVik.biasCountLabel.setText(Integer.toString(WorkerPools.biasCount));
        TalbeVik.lightNormLabel.setText(Integer.toString(WorkerPools.lightNormCount));
        TalbeVik.flatNormLabel.setText(Integer.toString(WorkerPools.flatNormCount));
        TalbeVik.flatDarkNormLabel.setText(Integer.toString(WorkerPools.flatDarkNormCount));
        TalbeVik.biasNormLabel.setText(Integer.toString(WorkerPools.biasNormCount));
        TalbeVik.flatCountLabel.setText(Integer.toString(WorkerPools.flatCount));
        // The flat-dark label is filled from darkFlatCount.
        TalbeVik.flatDarkCountLabel.setText(Integer.toString(WorkerPools.darkFlatCount));
        TalbeVik.darkNormLabel.setText(Integer.toString(WorkerPools.darkNormCount));
        TalbeVik.stackedCountLabel.setText(Integer.toString(WorkerPools.stackedCount));

        // Set only after all eleven labels have been written.
        WorkerPools.countsReady = true;
    }

} // End class UpdateCountLabelsRunnable
