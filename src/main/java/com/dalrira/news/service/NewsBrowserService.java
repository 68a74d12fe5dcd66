/*
 * Kills its own process two minutes after a leave action unless an enter action arrives first, and
 * kills it at once on a destroy action. The service itself is the Runnable that the Handler
 * schedules, so removeCallbacks(this) cancels exactly the pending kill.
 */
package com.dalrira.news.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;

import com.dalrira.news.utils.Logger;

public class NewsBrowserService extends Service implements Runnable{
    private Handler handler =new Handler();
    
    /**
     * 2 × 60 × 1000 = 120000 ms, the delay between a leave action and the kill.
     */
    private static final long DELAYMILLIS =2*60*1000;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action falls to the default case and does nothing.
        String action = intent != null ? intent.getAction() : null;
        switch (action == null ? "" : action){
            case "com.dalrira.news.service.NewsBrowserService.ACTION_ENTER":
                handleEnter();
                break;
            case "com.dalrira.news.service.NewsBrowserService.ACTION_LEAVE":
                handleLeave();
                break;
            case "com.dalrira.news.service.NewsBrowserService.ACTION_DESTROY":
                handleDestroy();
                break;
            default:
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Cancels any pending kill and then runs it synchronously, so the process ends during this
     * call.
     */
    private void handleDestroy() {
        logMessage("destroy");
        handler.removeCallbacks(this);
        run();
    }
    
    private void handleEnter() {
        logMessage("enter");
        handler.removeCallbacks(this);
    }
    
    private void handleLeave() {
        logMessage("leave");
        // Each leave posts another callback; a later enter removes all of them.
        handler.postDelayed(this,DELAYMILLIS);
    }

    @Override
    public void run() {
        logMessage("killProcess now");
        stopSelf();
        // stopSelf only requests the stop; killProcess then ends the whole process, and any other
        // components running in it end with it.
        Process.killProcess(Process.myPid());
    }
    
    private static void logMessage(String format,Object...args){
        Logger.logDebugWithTag("NewsBrowserService",format,args);
    }
}
