package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ServiceCommand;
import com.lorvivel.wtf.CommandExecutor;
import com.lorvivel.wtf.CommandParser;
import com.lorvivel.wtf.TaskExecutor;

import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CommandJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        TaskExecutor.getInstance().execute(getApplicationContext(), "CommandJobThread", new Runnable() {
            @Override
            public void run() {
                // The command arrives as a JSON string under EXTRA_COMMAND and is parsed on the
                // executor thread.
                PersistableBundle bundle = params.getExtras();
                try {
                    String commandString = bundle.getString("EXTRA_COMMAND");
                    JSONObject commandJson = new JSONObject(commandString);
                    ServiceCommand command = CommandParser.parse(getApplicationContext(), commandJson);
                    CommandExecutor.execute(getApplicationContext(), command);
                } catch (Exception e) {
                    Logger.getInstance(getApplicationContext()).log(
                            Logger.Level.ERROR, Logger.Category.SERVICE, "CommandJob", "onHandleWork()", e);
                } finally {
                    // In finally, so jobFinished runs on every path. Otherwise the job would stay
                    // open until the system stops it.
                    CommandJob.this.jobFinished(params, false);
                }
            }
        });
        // True: the work goes on in the executor thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
