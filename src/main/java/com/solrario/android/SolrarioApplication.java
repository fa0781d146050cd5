/*
 * Loads the native library as the process starts, and endApp ends the whole process by killing it.
 */
package com.solrario.android;

import android.app.Application;

public class SolrarioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        System.loadLibrary("simpleconfiglib");
    }

    public void endApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
