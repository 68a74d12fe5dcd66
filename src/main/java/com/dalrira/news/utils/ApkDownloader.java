/*
 * Downloads APK files through the system DownloadManager and, when a download it started completes
 * successfully, opens the file with an ACTION_VIEW intent typed as an Android package archive.
 * getInstance returns a lazily created singleton, and init must be called with a context before
 * startNewTask; init also registers this object for download-complete broadcasts. destroy
 * unregisters it and drops the singleton, so the next getInstance builds a fresh instance that
 * needs init again.
 */
package com.dalrira.news.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public class ApkDownloader extends BroadcastReceiver {
    private Context mContext;
    private DownloadManager downloadManager;
    
    @SuppressLint("StaticFieldLeak")
    private static ApkDownloader apkDownloader;
    
    /**
     * Maps each DownloadManager id started here to the caller's Bundle; onReceive ignores
     * completions for downloads not started through startNewTask.
     */
    private LongSparseArray<Bundle> taskList;
    
    private ApkDownloader(){}
    
    /**
     * Double-checked locking: the synchronized block is entered only while no instance exists, and
     * the second null check stops two racing threads from both creating one.
     */
    public static ApkDownloader getInstance(){
        if(apkDownloader==null){
            synchronized(ApkDownloader.class){
                if(apkDownloader==null){
                    apkDownloader=new ApkDownloader();
                }
            }
        }
        return apkDownloader;
    }
    
    /**
     * Throws for a null context; otherwise it replaces the task map, so ids from earlier tasks are
     * forgotten.
     */
    public void init(Context context){
        if(context==null){
            throw new IllegalArgumentException("context must not be null");
        }
        mContext = context;
        taskList=new LongSparseArray<>();
        downloadManager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(this,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    public static boolean hasInstance(){
        return apkDownloader!=null;
    }
    
    /**
     * Does nothing once the static singleton is null, so only the first call unregisters the
     * receiver; after it, this instance has no manager, context or task map.
     */
    public synchronized void destroy(){
        if(apkDownloader!=null){
            apkDownloader=null;
            downloadManager=null;
            if(mContext!=null){
                mContext.unregisterReceiver(this);
            }
            mContext=null;
            taskList=null;
        }
    }
    
    /**
     * Throws IllegalArgumentException if init has not run, and returns false without enqueuing for
     * an empty or non-network URL. The request title is the file name guessed from the URL.
     */
    public boolean startNewTask(String url, Bundle userData){
        if(downloadManager==null){
            throw new IllegalArgumentException("initWithContext not called yet");
        }
        boolean success=false;
        if(!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)){
            String guessFileName= URLUtil.guessFileName(url, null, null);
            DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle(guessFileName);
            long id=downloadManager.enqueue(request);
            taskList.put(id,userData);
            success=true;
        }
        return success;
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The id from the broadcast is looked up in taskList, so only downloads started by
        // startNewTask are acted on.
        Long id=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0L);
        if(taskList.indexOfKey(id)>=0){
            String fileUri=getDownloadResult(id);
            if(!TextUtils.isEmpty(fileUri)){
                Intent i=new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed because the receiver's context is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setDataAndType(Uri.parse(fileUri),"application/vnd.android.package-archive");
                context.startActivity(i);
            }
        }
    }
    
    /**
     * Returns the local URI of a finished download, or null when the id has no row or when its
     * status is anything other than successful, such as failed or still running.
     */
    private String getDownloadResult(long id){
        DownloadManager.Query query=new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query.setFilterById(id));
        String downloadUri=null;
        if(cursor.moveToFirst()){
            final int downloadStatus=cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            final int localUriIndex=cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if(downloadStatus==DownloadManager.STATUS_SUCCESSFUL){
                downloadUri=cursor.getString(localUriIndex);
            }
        }
        cursor.close();
        return downloadUri;
    }
    
}
