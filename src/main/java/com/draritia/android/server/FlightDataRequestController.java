/*
 * Base for controllers that keep at most one request task in flight. run cancels any previous
 * task, builds a new one through the subclass's prepareNewTask and hands it to TaskManager. The
 * completion and error callbacks clear currentTask, so the next run starts without cancelling
 * anything.
 */
package com.draritia.android.server;

import com.draritia.android.utils.Logger;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskBase;

public abstract class FlightDataRequestController<T>  implements
        IRequestCallbackSimple {

    protected RequestTaskBase currentTask = null;

    public void run(T parameter){
        // A null parameter throws here, before any previous task is cancelled.
        Logger.debug("RB24", this.getClass().getName() + ".run for "+parameter.toString());
        if(currentTask != null){
            Logger.debug("RB24", this.getClass().getName() + ".already running - cancelling prev."  );
            currentTask.cancel();
        }
        // A null result leaves currentTask null, so nothing runs and the next run has nothing to
        // cancel.
        currentTask = prepareNewTask(parameter);
        if(currentTask != null){
            TaskManager.execute(currentTask);
        }
    }

    protected abstract RequestTaskBase prepareNewTask(T parameter);

    @Override
    public void onStart(int requestType) {

    }

    @Override
    public void onError(int requestType, String message) {
        Logger.debug("RB24", this.getClass().getName() + ".error "+message  );
        currentTask = null;
    }

    @Override
    public void onComplete(int requestType, String value) {
        currentTask = null;
    }

}
