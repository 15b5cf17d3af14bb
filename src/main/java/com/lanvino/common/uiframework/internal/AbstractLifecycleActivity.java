/*
 * Base activity that makes the subclass stop and destroy hooks each run at most once per instance.
 * When a new instance of the same class is created before the previous one ran those hooks, the
 * new instance runs them on the previous one. A static lastInstance records the most recently
 * created instance, and each onCreate checks it and reports late hooks through Analytics.
 * Activities declared single-top skip this check entirely, and onRestart clears the flags so a
 * restarted instance can stop again.
 */
package com.lanvino.common.uiframework.internal;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;

public abstract class AbstractLifecycleActivity extends AppCompatActivity {

    protected static AbstractLifecycleActivity lastInstance = null;

    public boolean stopInvoked = false;
    public boolean destroyInvoked = false;

    private void invokeLifecycleOperations() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
            // A single-top activity returns before lastInstance is updated, so it is never
            // recorded and never forces hooks on another instance.
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the late-hook check still runs as for a normal launch mode.
            e.printStackTrace();
        }

        if (lastInstance != null && lastInstance != this) {
            // Only an instance of the same concrete class is finished off. An instance of another
            // class is simply replaced without its hooks being run.
            if (lastInstance.getClass().getName().equals(this.getClass().getName())) {
                if (!lastInstance.stopInvoked) {
                    Analytics.send("lifecycle_late_stop");
                    lastInstance.doOnStopOperation();
                    lastInstance.stopInvoked = true;
                }
                if (!lastInstance.destroyInvoked) {
                    Analytics.send("lifecycle_late_destroy");
                    lastInstance.doOnDestroyOperation();
                    lastInstance.destroyInvoked = true;
                }
            }
        }

        //update the lastInstance
        lastInstance = this;
    }

    @Override
    @CallSuper
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState){
        // Runs before super.onCreate so that the previous instance's teardown happens before this
        // instance sets itself up.
        invokeLifecycleOperations();
        super.onCreate(savedInstanceState, persistentState);
        GoodLibraryWrapper.startGdFragment(this);
    }

    @Override
    @CallSuper
    public void onCreate(Bundle savedInstanceState) {
        invokeLifecycleOperations();
        super.onCreate(savedInstanceState);
    }

    @Override
    @CallSuper
    protected void onRestart() {
        // onRestart follows onStop, so both flags are cleared to let the next onStop and onDestroy
        // run the hooks again.
        stopInvoked = false;
        destroyInvoked = false;
        super.onRestart();
    }

    @Override
    @CallSuper
    protected void onStop() {
        // The flag stops the hook running twice when a newer instance already ran it late.
        if (!stopInvoked) {
            doOnStopOperation();
            stopInvoked = true;
        }

        super.onStop();
    }

    /**
     * Can be called from another instance's onCreate, not only from this activity's own onStop.
     */
    public abstract void doOnStopOperation();

    @Override
    @CallSuper
    protected void onDestroy() {
        if (!destroyInvoked) {
            doOnDestroyOperation();
            destroyInvoked = true;
        }

        super.onDestroy();
    }

    public abstract void doOnDestroyOperation();
}
