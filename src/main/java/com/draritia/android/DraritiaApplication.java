/*
 * Keeps a process-wide Context and a tablet flag in static fields. onCreate stores the application
 * context, installs CustomExceptionHandler and logs the version name. isTablet stays false until
 * setAppContext reads it from resources.
 */
package com.draritia.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.draritia.android.utils.CustomExceptionHandler;
import com.draritia.android.utils.Logger;

public class DraritiaApplication extends Application{
	
	private static Context context;
	private static boolean isTablet;

	@Override
	public void onCreate() {
		super.onCreate();
        context=getApplicationContext();

        Logger.debug("RB24", "Application onCreate");
		
		CustomExceptionHandler.installHandler();
		
		try {
			Logger.debug("RB24","Application version: "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

    /**
     * Replaces the context stored in onCreate and reads isTablet from this context's resources.
     */
    public static void setAppContext(Context context){
        DraritiaApplication.context = context;
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
    }
	
	public static Context getAppContext(){
		return context;
	}
	
	public static boolean isTablet(){
		return isTablet;
	}
	
}
