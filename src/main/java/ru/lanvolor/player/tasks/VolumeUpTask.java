/*
 * Runs on its own thread and hands each step to onProgressUpdate on the main thread, which sets
 * the volume through MainActivity.setVolume.
 */
package ru.lanvolor.player.tasks;

import android.os.AsyncTask;

import ru.lanvolor.player.MainActivity;

/** Raises the volume bar step by step from 0 up to the target volume, until it is cancelled. */
public class VolumeUpTask extends AsyncTask<Integer, Integer, Void> {

    public static final int STEP_TIME = 100;
    private MainActivity activity;

    public VolumeUpTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Integer... volume) {
        // The target is reached inclusively: a target of 5 publishes 0 to 5, which is six steps of
        // STEP_TIME ms, about 600 ms.
        for (int i = 0; i <= volume[0] && !isCancelled(); i++) {
            publishProgress(i);
            try {
                Thread.sleep(STEP_TIME);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... volume) {
        // Steps that were already queued when the task is cancelled still arrive here, and this
        // check drops them.
        if (!isCancelled())
            activity.setVolume(volume[0]);
    }
}
