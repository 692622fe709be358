/*
 * Runs onPreExecute on the calling thread, doInBackground on a new thread, then posts
 * onPostExecute with its result to the main looper.
 */
package com.zenvovex.tongtongmarket.interfaces;

import android.os.Handler;
import android.os.Looper;

// AsyncTask 대신: doInBackground는 작업 스레드에서, onPostExecute는 메인 스레드에서 실행
public abstract class ThreadTask<Params, Result> {

    public void execute() {
        onPreExecute();

        new Thread(() -> {
            // Params is always passed as null.
            Result result = doInBackground(null);

            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
        }).start();
    }

    protected abstract void onPreExecute();

    protected abstract Result doInBackground(Params params);

    protected abstract void onPostExecute(Result result);
}
