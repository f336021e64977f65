/*
 * Static helpers, limited to API 26 by the class annotation, that each forward their arguments
 * unchanged to one platform call on a MainActivity or a ServiceFramework, or to the
 * NotificationChannel constructor, and return that call's result.
 */
package com.sytavik.sytavik_http_request;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * Callers must check that the SDK level is at least O before calling any method here, because the
 * annotation only flags unguarded calls at lint time.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
final class ApiModelHelper {

    public static ComponentName startForegroundService(@NonNull MainActivity mainActivity, Intent intent){
        return mainActivity.startForegroundService(intent);
    }
    
    /**
     * The result is untyped, so the caller casts it to the service class it asked for.
     */
    public static Object getSystemService(@NonNull ServiceFramework serviceFramework, Class serviceClass){
        return serviceFramework.getSystemService(serviceClass);
    }

    public static void requestPermissions(@NonNull MainActivity mainActivity, String[] permissions, int requestCode){
        mainActivity.requestPermissions(permissions, requestCode);
    }

    public  static  NotificationChannel createNotificationChannel(String id, CharSequence name, int importance){
        return  new NotificationChannel(id, name, importance);
    }

    public  static void stopForeground(@NonNull ServiceFramework serviceFramework, int notificationBehavior) {
        serviceFramework.stopForeground(notificationBehavior);
    }
}
