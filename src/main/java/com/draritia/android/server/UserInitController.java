/*
 * Runs the guest initialisation request with a username and password and keeps at most one task.
 * Calling initializeConnection again cancels the task that is still running. The outcome reaches
 * the listener through onUserInitialized: true on completion, false on error.
 */
package com.draritia.android.server;

import android.widget.Toast;

import com.draritia.android.DraritiaApplication;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskGuestInit;

public class UserInitController implements IRequestCallbackSimple {

    private IServerCallbackListener listener;
    private RequestTaskGuestInit currentTask;

    public UserInitController(IServerCallbackListener listener){
        this.listener = listener;
    }

    public void initializeConnection(String username, String password)
    {
        Logger.debug("RB24", "UserInitController.initializeConnection");
        // currentTask is cleared on completion and on error, so only a request that is still
        // running gets cancelled here.
        if(currentTask != null){
            Logger.debug("RB24", "UserInitController already running - cancelling prev."  );
            currentTask.cancel();
        }
        currentTask = new RequestTaskGuestInit(this, username, password);
        if(currentTask != null){
            TaskManager.execute(currentTask);
        }
    }

    @Override
    public void onStart(int requestType) {

    }

    @Override
    public void onComplete(int requestType, String value) {
        // Any completed reply counts as success, and its content is not examined.
        currentTask = null;
        listener.onUserInitialized(true);
    }

    @Override
    public void onError(int requestType, String message) {
        currentTask = null;
        // Only error messages that start with "900 -" show a toast, using the application context.
        // A null message skips the toast. The listener hears false in every case.
        if(message!= null && message.startsWith("900 -")){
            Toast.makeText(DraritiaApplication.getAppContext(), "Error connecting to server, please try later", Toast.LENGTH_LONG).show();
        }
        listener.onUserInitialized(false);
    }
}
