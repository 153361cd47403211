package com.mojang.minecraftpe;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plain stand-in for a job of the game (see stubs/game/AndroidManifest.xml): it saves the world,
 * a file world.sav in its files folder, and finishes.
 */
public class SaveJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "world.sav"))) {
            out.write(params.getJobId());
        } catch (IOException e) {
            e.printStackTrace();
        }
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
