/*
 * Forwards each non-null AnimatorInfo value from a StateFlow to a callback on the main thread, and
 * logs its frame count and frame number. startCollecting launches the collection in a
 * main-dispatcher scope and keeps the returned Job, and stopCollecting cancels that Job. The class
 * is its own LifecycleOwner, and those two calls move its lifecycle to started and then stopped.
 */
package com.belronor.android.weather.ui.fragment.mapfragments;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.weather.mapsdk.container.AnimatorInfo;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlow;

public class RasterLayerAnimDataCollectorClass implements LifecycleOwner {

    /**
     * Only startCollecting and stopCollecting change this state; getLifecycle exposes it to
     * observers.
     */
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    /**
     * Holds the Job from the latest startCollecting so that stopCollecting can cancel it; it stays
     * null until collection first starts.
     */
    private Job job;

    /**
     * The context holds only the main dispatcher, so the onEach lambda and the callback run on the
     * main thread. The scope has no Job of its own, so collection stops only when the stored job
     * is cancelled.
     */
    private CoroutineScope mainScope = new CoroutineScope() {
        @Override
        public CoroutineContext getCoroutineContext() {
            return Dispatchers.getMain();
        }
    };

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public void startCollecting(StateFlow stateFlow, OnRasterLayerFlowCallBack onRasterLayerFlowCallBack) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);

         // launchIn starts collecting at once and returns the Job. A StateFlow never completes, so
         // collection lasts until stopCollecting cancels it.
         job = FlowKt.launchIn(
                FlowKt.onEach(stateFlow, (value, continuation) -> {
                    // The flow parameter is raw, so each value must be an AnimatorInfo or this
                    // cast throws; a null value passes the cast and is skipped below.
                    AnimatorInfo animatorInfo = (AnimatorInfo) value;
                    Log.e("MyJavaClass" , "Received value: " + animatorInfo);
                    if (animatorInfo != null) {
                        int totalFrames =animatorInfo.getFrameCount();

                        int currentFrame= animatorInfo.getFrameNumber();

                        if (onRasterLayerFlowCallBack!=null){
                            onRasterLayerFlowCallBack.valueCollected(animatorInfo);
                        }

                        Log.e("MyJavaClass","Total Frames value: "+totalFrames+"       Current Frame: "+currentFrame);

                    }
                    // Returning Unit.INSTANCE is how this Java lambda completes the suspend action
                    // that onEach expects.
                    return Unit.INSTANCE;
                }),
                mainScope
        );
    }

    public void stopCollecting() {
        // Cancel the coroutine job and stop the flow collection
        if (job != null) {
            job.cancel(null);
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }
}
