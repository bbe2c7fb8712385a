/*
 * Runs one command through an IExecutor on a background AsyncTask, keeping a non-cancelable
 * progress dialog up while it runs and then showing a success or error alert. The ExecutorSettings
 * decide the wait text, timeout, minimum display time and which alerts appear. On error, the
 * settings can offer a retry that starts a fresh task with the same command. Only a successful run
 * resets the awake interval of the box that was active when the executor was built.
 */
package com.dornevia.whitebox.core.whitebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.dornevia.whitebox.R;

/**
 * This class encapsulate executing the command asynchronously on a new thread
 * it will handle the progress dialog and possible errors
 *
 */
public class AsyncWhiteBoxCommandExecutor {

    /**
     * Supplies the dialog texts, the timeout, the minimum wait and the alert flags; it is read on
     * both the UI thread and the worker thread.
     */
    private ExecutorSettings settings;
    private String command;
    private IExecutor executor;
    private Activity activity;
    /**
     * Captured once in the constructor, so a later change of active box does not affect this
     * executor.
     */
    private WhiteBox whiteBox;

    public AsyncWhiteBoxCommandExecutor(Activity activity, ExecutorSettings settings, IExecutor executor, String command) {
        this.settings = settings;
        this.command = command;
        this.activity = activity;
        this.executor = executor;
        whiteBox = WhiteBoxSystem.getInstance(activity).getActive();
    }

    public void execute() {
        // Each call starts a separate task, so calling it twice runs the command twice with two
        // progress dialogs.
        new ExecuteCommandTask().execute(command);
    }

    private class ExecuteCommandTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so each task owns exactly one
         * dialog.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(settings.getWaitMessage());
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Overwrites the shared command field with the value passed to execute, which is the
            // same string unless the field was changed.
            command = strings[0];
            Boolean result;
            long startTick = System.currentTimeMillis();
            try {
                // A positive timeout selects the timed overload; zero or a negative value runs the
                // command with no limit.
                int timeout = settings.getTimeout();

                if (timeout > 0) {
                    executor.executeCommand(command, timeout);
                }
                else {
                    executor.executeCommand(command);
                }

                long diff = System.currentTimeMillis() - startTick;

                // Pads the run so the dialog stays visible for at least the minimum wait: with a
                // minimum wait of 2000 ms and a command taking 500 ms, it sleeps 1500 ms. If this
                // sleep is interrupted, control goes to the catch below and the result is false.
                if (settings.getMinWait() > diff) {
                    Thread.sleep(settings.getMinWait() - diff);
                }

                whiteBox.getManager().resetAwakeInterval(true);
                result = true;
            } catch (Exception ex) {
                // Failures are padded to the same minimum wait, so success and error take the same
                // minimum time on screen.
                long diff = System.currentTimeMillis() - startTick;

                try {
                    if (settings.getMinWait() > diff) {
                        Thread.sleep(settings.getMinWait() - diff);
                    }
                } catch (InterruptedException e) {
                    // continue
                }

                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // An exception from dismiss is printed and does not stop the result alert from being
            // built.
            try {
                progressDialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }

            if (result) {
                if (settings.isShowSuccessMessage()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                            .setMessage(settings.getSuccessMessage())
                            .setPositiveButton(R.string.dialog_ok, null);
                    alert.show();
                }
            }
            else {
                if (settings.isShowErrorMessage()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                            .setMessage(settings.getErrorMessage());

                    // Offers Yes/No. Yes starts a new task with the current command, which shows
                    // its own progress dialog again.
                    if (settings.isRepeatOnError()) {
                        alert.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new ExecuteCommandTask().execute(command);
                            }
                        }).setNegativeButton(R.string.dialog_no, null);
                    }
                    else {
                        alert.setPositiveButton(R.string.dialog_ok, null);
                    }
                    
                    alert.show();
                }
            }
        }
    }
}
