/*
 * Uploads statistics events as JSON through a list of network protocols chosen by a digit string
 * from ReportSettings. initProtocols must run first, because it fills the protocol list and stores
 * the application context that the sending methods use. sendPendingPackages drains queued packages
 * from EventStore, and sendRealtime sends one object under a ProcessLock. Both end in
 * trySendProtocols, which adds header fields through attachHeader, form-encodes the JSON with
 * buildSendData and tries each protocol in order until one succeeds. The last failed protocol id
 * and its result text are kept in TagStore so the next attempt can report them, and a send counter
 * per app key is kept in ReportSettings.
 */
package com.dalrira.news.sdk.report.network;

import android.content.Context;

import com.dalrira.news.sdk.report.StatAgent;
import com.dalrira.news.sdk.report.StatConfig;
import com.dalrira.news.sdk.report.util.JsonUtils;
import com.dalrira.news.sdk.report.util.Logger;
import com.dalrira.news.sdk.report.util.PolicyStore;
import com.dalrira.news.sdk.report.util.PrefStore;
import com.dalrira.news.sdk.report.util.PrefWriter;
import com.dalrira.news.sdk.report.util.ProcessLock;
import com.dalrira.news.sdk.report.util.ReportSettings;
import com.dalrira.news.sdk.report.util.TagStore;
import com.dalrira.news.sdk.report.util.UploadUrlProvider;
import com.dalrira.news.sdk.report.sender.DataSender;
import com.dalrira.news.sdk.report.store.EventStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkReporter {
       /**
        * Application context, set at the end of initProtocols; attachHeader, sendPendingPackages,
        * sendRealtime and trySendProtocols use it instead of their context argument for most
        * calls.
        */
       private static Context appContext;
	public static boolean enabled = true;
    /**
     * Reads the stored send count for an app key and falls back to 1 when ReportSettings throws;
     * attachHeader writes this value into the header as tt.
     */
    public static long getTryCount(Context context, String key) {
		long ttimes = 1;
		try{
		ttimes = ReportSettings.getSendTimes(context, key);
		} catch (final Exception e) {
			Logger.error("Network","",e);
		}	
		return ttimes;
	}
	
	/**
	 * Synchronized so that the read, the increment and the write do not interleave between
	 * threads. It runs after each successful send, so a stored count of 3 becomes 4 and the next
	 * header carries tt 4.
	 */
	public static synchronized void incrementTryCount(Context context, String key) {
		long ttimes  = ReportSettings.getSendTimes(context,key);
		ttimes++;
		Logger.debug("Network",ttimes+"--------------ttimes加了1");
		ReportSettings.setSendTimes(context, ttimes, key);
	}
	
    /**
     * Reads the first ten characters of the network config, one protocol slot each, and appends
     * only the slots that produce a protocol, so the list order is the order in which protocols
     * are tried. Calling it again appends to the existing list rather than replacing it.
     */
    public static void initProtocols(final Context context) {
        String netconfig = "" + ReportSettings.getNetworkConfig(context);
        int protocolNum = 10;
        for(int i = 0; i < protocolNum; i++) {
            NetworkProtocol p = createProtocol(context, netconfig, i);
            if (p != null) {
                protocols.add(p);
            }
        }
		Logger.debug("Network","共有" + protocols.size() + "个协议");
        // The context is stored only after the protocols are built, so sending should not start
        // before this method returns.
        appContext=context.getApplicationContext();
    }
	
    /**
     * Maps the character at index to a protocol; only the digit 1 produces one, through
     * ProtocolFactory. For config 1011, indexes 0, 2 and 3 give protocols and index 1 gives none.
     * Index 4 fails in substring, and the catch turns that into null; from index 5 on, the length
     * check returns null directly.
     */
    private static NetworkProtocol createProtocol(final Context context,  final String config, final int index) {
        NetworkProtocol p = null;
        if(config != null && config.length() >= index) {
            try {
                String key = config.substring(index, index + 1);
                Integer typeCode = Integer.parseInt(key);
                switch(typeCode) {
                    case 1:
                        p = ProtocolFactory.create(typeCode);
                    break;
                }
            }catch(Exception e) {
                //do nothing
            }
        }
        return p;
    }
	
    /**
     * True once initProtocols has added at least one protocol; trySendProtocols refuses to send
     * otherwise.
     */
    public static boolean hasProtocols() {
        return protocols.size() != 0;
    }
	
    /**
     * Serializes the JSON and builds the form body p=sdk&content= followed by the text from
     * Logger.encodeContent; each protocol receives this string as its payload.
     */
    static String buildSendData(JSONObject sendData) 
		throws Exception {
        String data = sendData.toString();
        Logger.debug("sendData", data);
        String result = "p=sdk&content=" +  Logger.encodeContent(data);
        Logger.debug("sendData", result);
        return result;
    }
	

	
    /**
     * Filled by initProtocols in config order; trySendProtocols walks it front to back, so earlier
     * slots get the first attempt.
     */
    private static List<NetworkProtocol> protocols = new ArrayList<NetworkProtocol>();
	
    /**
     * Adds or completes the header of data in place and returns the same object. A missing header
     * is built from the app key and marks whether data has an exception entry. An existing header
     * is reused, so a resent package keeps its header but gets fresh tt, LIP and terminate values.
     */
    static JSONObject attachHeader(Context context,JSONObject data) {		
        try {
            JSONObject header = null;
            boolean head=data.has("header");
            if(!head) {
                header = PrefWriter.buildHeader(appContext,Logger.getAppKey(context),data.has("exception"));
                data.put("header", header);
            } else {
                header = data.getJSONObject("header");
            }
            try{
                // tt is the stored send count for the header app key k. A missing k throws; that
                // is logged, and reported when flag 2 is set, without stopping the rest of the
                // header work.
                String rk=header.getString("k");
                long time = NetworkReporter.getTryCount(appContext,rk);	
                header.put("tt",time);
            } catch(Exception e) {
                if(Logger.hasFlag(ReportSettings.getFlags(appContext), 2)){
                StatAgent.postEvent(appContext, Logger.getStackTrace(e), "dcsdk");
                }
                Logger.error("Network","",e);
            }
            // Flag 0 adds the last send IP, kept in TagStore under LastIP, as the LIP field.
            if(Logger.hasFlag(ReportSettings.getFlags(appContext), 0)) {
                final String lastSendIP = TagStore.getString(appContext,"LastIP",null);
                JsonUtils.putSafely(header,"LIP",lastSendIP);
            }
            // Feature 12 keeps a terminate array on data and appends the current terminate record
            // only if no record with the same session (compared case-insensitively) is already
            // there, so resending a package does not duplicate it. If the header already has sn,
            // sn is set to the array length, for example 2 after a second distinct session is
            // added.
            if(ReportSettings.getFeatureConfig(appContext).isEnabled(12)) {
                JSONObject currentTerminate = UploadUrlProvider.getCurrentTerminate(appContext);
                if(currentTerminate != null) {
                    JSONArray terminate = JsonUtils.getOrCreateArray(data,"terminate");
                    boolean found = false;
                    for(int i = 0; i < terminate.length(); i++){
                        JSONObject storedTerminate = terminate.getJSONObject(i);
                        if(storedTerminate.getString("session").equalsIgnoreCase(currentTerminate.getString("session"))){
                        found = true;
                        break;
                        }
                    }
                    if(!found){
                        terminate.put(currentTerminate);
                    }
                    if(header.has("sn")) {
                        header.put("sn", terminate.length());
                    }
                } else {
                    Logger.debug("QHStatAgent","currentTerminate is null");
                }
            }
        }catch(Exception e) {
            // A failure here still returns data with whatever was added so far; the stack trace is
            // posted as a dcsdk event only when flag 2 is set.
            if(Logger.hasFlag(ReportSettings.getFlags(appContext), 2)){
                StatAgent.postEvent(appContext, Logger.getStackTrace(e), "dcsdk");
            }
        }
        return data;
    }
	
	
	/**
	 * Drains EventStore one package at a time until it returns an empty array. Empty objects, and
	 * packages that fail to decode or parse, are removed so they cannot block the queue. After a
	 * send, a package is removed only on success or when StatConfig flag 2 is set; otherwise the
	 * loop stops and leaves it for the next run.
	 */
	public static void sendPendingPackages() {
		Logger.debug("Network","get next Package");
		while(true){
            byte[] data = EventStore.readNextPackage(appContext);
            int size = data.length;
            if(size <= 0) {
                break;
            } 
            JSONObject jproData = null;
            try{
                String json = Logger.decodeData(data);
                if(json.equals("{}")) {
                    EventStore.removeCurrentPackage(appContext);
                    continue;
                }
                jproData = new JSONObject(json);
                Logger.debug("QHStatAgent","FileData: " + jproData.toString());
            }catch(final Exception e) {
                Logger.debug("QHStatAgent",Logger.dumpBytes(data));
                Logger.error("Network","",e);
                EventStore.removeCurrentPackage(appContext);
                if(Logger.hasFlag(ReportSettings.getFlags(appContext),2)) {
                    StatAgent.postEvent(appContext, Logger.getStackTrace(e), "dcsdk");
                }
                continue;
            }
            if(jproData == null) {
                break;
            }
            try{
                boolean succ = trySendProtocols(appContext,jproData);
                // A failed send switches StatAgent to immediate reporting, and a successful one
                // switches it off.
                StatAgent.setImmediateReport(!succ);
                if(succ || StatConfig.hasFlag(2)) {
                    EventStore.removeCurrentPackage(appContext);
                } else {
                    break;//退出空循环，结束。
                }
            } catch(Exception e) {
                // An exception from the send keeps the package, stops draining as a failed send
                // does, and requests immediate reporting.
                Logger.error("Network","Got exception while trying to submit event data: " + jproData.toString(),e);
                StatAgent.setImmediateReport(true);
                break;
            }
        }
	}
    //NetworkReporter的flush
	public static void flushPending() {
		sendPendingPackages();		
    }

    /**
     * Sends one object directly instead of through EventStore and holds the report ProcessLock for
     * the whole attempt. Unlock and close run in finally, so the lock is released on success, on
     * failure and on exception. Returns false when the send throws.
     */
    public static boolean sendRealtime(Context context, JSONObject data) {
        Logger.debug("QHStatAgent","实时上报");
        ProcessLock session = ProcessLock.obtain(appContext, "report");
        try {
            session.lock();
            return trySendProtocols(context, data);
        } catch(Exception e) {
            Logger.error("Network","",e);				
        }finally{
            session.unlock();
            session.close();
        }
        return false;
    }
    /**
     * Synchronized so that only one thread walks the protocols at a time. Returns false without
     * sending when no protocol is initialised; a failure of DataSender.prepare is only logged, and
     * sending continues.
     */
    static private synchronized boolean trySendProtocols(Context context, JSONObject data) {
        if (!hasProtocols()) {
            Logger.warn("Network","网络接口尚未初始化！");
            return false;	
        }   
        boolean sent = false;//是否发送成功标志
        try{
            DataSender.prepare(appContext);
        } catch(Exception e) {
            Logger.error("Network","",e);
        }
        // Exceptions from header building or sending are caught below, and so are
        // OutOfMemoryError, InternalError and StackOverflowError; each is logged and turned into a
        // false result.
        try{			
            data = attachHeader(context, data);
            for (NetworkProtocol p: protocols) {
                if(p == null) {
                    continue;
                }
                Logger.debug("Network","NetworkId:" + p.getId());
                try{
                    // A previous failure is recorded as a protocol id in Network_PP; when one is
                    // present, it is reported as header pp, with its result text as er. A failure
                    // inside this loop writes Network_PP before the next protocol runs, so
                    // protocol B in the same call reports protocol A's failure.
                    long last_errorTime = TagStore.getLong(context, "Network_PP", 0l);
                    if(last_errorTime>0){
                        JsonUtils.putNested(data, "header", "pp", last_errorTime);
                        String er=TagStore.getString(context, "Network_ER", null);
                        if(er!=null){
                            // ASCII colon, double quote, comma and square brackets are swapped for
                            // full-width look-alikes, so the stored error text brings none of
                            // these delimiters into the header.
                            er=er.replace(":", "：").replace("\"", "“").replace(",", "，").replace("[", "【").replace("]", "】");
                        }
                        JsonUtils.putNested(data, "header", "er", er);
                    }
                    SendResult r = p.send(context, buildSendData(data));
					Logger.debug("Network",r.isSuccess()+"-----------");
                    // On the first success, the send date is saved, the tt counter for the app key
                    // is incremented, the failure record is cleared and the SDK version is stored,
                    // and then the loop stops. Errors in this bookkeeping are only logged and do
                    // not undo sent.
                    if (r.isSuccess()) {
                        // success
                        try {
                            sent=true;
                            PrefStore.saveTime(appContext, PrefStore.PrefKey.LastSendDate.name());
                            JSONObject header = data.getJSONObject("header");
                            String rk = JsonUtils.optString(header, "k", "");
							Logger.debug("Network","解析处来的header里的appkey----------"+rk);
                            incrementTryCount(context,rk);
                            TagStore.remove(context,"Network_PP");
                            TagStore.remove(context,"Network_ER");
                            PolicyStore.save(context, "LastVersion", ReportSettings.getSdkVersion());
                        }catch(Exception e) {
                            Logger.debug("Network",e.toString());
                        }
                        break;
                    } else {
                        //失败的协议放到上一个错误环节
                        TagStore.putLong(context,"Network_PP",p.getId());
                        // The loop then moves on to the next protocol; this record stays until a
                        // later success removes it.
                        TagStore.save(context,"Network_ER",r.getResult());
                    }
                }catch(Exception e) {}
            }
            return sent;
        }catch(OutOfMemoryError e) {
            Logger.error("Network","",e);
        }catch(InternalError e) {
            Logger.error("Network","",e);
        }catch(StackOverflowError e) {
            Logger.error("Network","",e);
        }catch(Exception e) {
            Logger.error("Network","",e);
        }
        return false;
	}
}
