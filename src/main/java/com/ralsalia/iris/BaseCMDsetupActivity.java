/*
 * Activity base that binds to one of two enhancement services each time it resumes and unbinds
 * each time it stops. App.isQualcom decides which service is used. When the service connects and
 * the multimedia enhancement preference in sp is on, it calls openMultimediaEnhancement through
 * the service's binder on a background thread. If the connection is lost instead, it sends the
 * close command directly through CmdFactory, again only while that preference is on. sp is set in
 * onCreate, and both callbacks read it.
 */
package com.ralsalia.iris;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.ralsalia.iris.util.CmdFactory;

public class BaseCMDsetupActivity extends Activity {
    /**
     * Set in onServiceConnected and never cleared. The cast to a local class works only when the
     * service runs in this process.
     */
    private BaseService.BaseIrisControlImpl irisControl;

    protected SharedPreferences sp;

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process is lost, not on unbindService.
            // The close command therefore runs only after an unexpected disconnect.
            new CloseCMDAsyncTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            irisControl = (BaseService.BaseIrisControlImpl) service;

            if (irisControl != null
                    && IrisEnhanceActivity
                    .getMultimediaEnhancementSpValue(sp)
            ) {
                // THREAD_POOL_EXECUTOR lets the task run at once instead of waiting behind other
                // AsyncTasks on the serial executor.
                new CMDAsyncTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Both branches bind an explicit service class in this package with the same connection and
     * differ only in the class and action.
     */
    private void bindIrisService() {
        if (!App.isQualcom) {
            Intent service = new Intent(this, MiravisionEnhanceService.class);
            service.setPackage(getPackageName());
            service.setAction("com.ralsalia.irsi.MIRACONTROL");
            bindService(service, connection, Context.BIND_AUTO_CREATE);
        } else {
            Intent service = new Intent(this, IrisEnhanceService.class);
            service.setPackage(getPackageName());
            service.setAction("com.ralsalia.irsi.CONTROL");
            bindService(service, connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding on every resume is paired with the unbind in onStop.
        bindIrisService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService throws when the connection is not bound, for example if binding failed.
        // That exception is swallowed.
        try {
            unbindService(connection);
        } catch (Exception e) {
        }

    }

    private final class CMDAsyncTask extends AsyncTask<Void, Void, Void> {

        public CMDAsyncTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checked again because the task runs later on another thread.
            if (irisControl != null) {
                irisControl.getIrisService().openMultimediaEnhancement();
            }
            return null;
        }

    }

    private final class CloseCMDAsyncTask
            extends
            AsyncTask<Void, Void, Void> {

        public CloseCMDAsyncTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The preference is read again here, on the worker thread, when the task runs.
            if (IrisEnhanceActivity
                    .getMultimediaEnhancementSpValue(sp)
            ) {
                CmdFactory.getCMDer().closeMultimediaEnhancementInternal();
            }
            return null;
        }

    }
}
