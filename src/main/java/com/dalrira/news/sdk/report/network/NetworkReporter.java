package com.dalrira.news.sdk.report.network;

import android.content.Context;

import com.dalrira.news.sdk.report.StatAgent;
import com.dalrira.news.sdk.report.StatConfig;
import com.dalrira.news.sdk.report.common.JsonUtils;
import com.dalrira.news.sdk.report.common.Logger;
import com.dalrira.news.sdk.report.common.PolicyStore;
import com.dalrira.news.sdk.report.common.PrefStore;
import com.dalrira.news.sdk.report.common.PrefWriter;
import com.dalrira.news.sdk.report.common.ProcessLock;
import com.dalrira.news.sdk.report.common.ReportSettings;
import com.dalrira.news.sdk.report.common.TagStore;
import com.dalrira.news.sdk.report.common.UploadUrlProvider;
import com.dalrira.news.sdk.report.sender.DataSender;
import com.dalrira.news.sdk.report.storage.EventStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkReporter {
       private static Context appContext;
	public static boolean enabled = true;
    public static long getTryCount(Context context, String str) {
		long ttimes = 1;
		try{
		ttimes = ReportSettings.getSendTimes(context, str);
		} catch (final Exception e) {
			Logger.logException("Network","",e);
		}	
		return ttimes;
	}
	
	public static synchronized void incrementTryCount(Context context, String key) {
		long ttimes  = ReportSettings.getSendTimes(context,key);
		ttimes++;
		Logger.log("Network",ttimes+"--------------ttimes加了1");
		ReportSettings.setSendTimes(context, ttimes, key);
	}
	
    public static void initProtocols(final Context context) {
        String netconfig = "" + ReportSettings.getNetworkConfig(context);
        int protocolNum = 10;
        for(int i = 0; i < protocolNum; i++) {
            NetworkProtocol p = createProtocol(context, netconfig, i);
            if (p != null) {
                protocols.add(p);
            }
        }
		Logger.log("Network","共有" + protocols.size() + "个协议");
        appContext=context.getApplicationContext();
    }
	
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
	
    public static boolean hasProtocols() {
        return protocols.size() != 0;
    }
	
    static String buildSendData(JSONObject sendData) 
		throws Exception {
        String data = sendData.toString();
        Logger.log("sendData", data);
        String result = "p=sdk&content=" +  Logger.encodeContent(data);
        Logger.log("sendData", result);
        return result;
    }
	

	
    private static List<NetworkProtocol> protocols = new ArrayList<NetworkProtocol>();
	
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
                String rk=header.getString("k");
                long time = NetworkReporter.getTryCount(appContext,rk);	
                header.put("tt",time);
            } catch(Exception e) {
                if(Logger.hasBit(ReportSettings.getReportFlags(appContext), 2)){
                StatAgent.postEvent(appContext, Logger.exceptionToString(e), "dcsdk");
                }
                Logger.logException("Network","",e);
            }
            if(Logger.hasBit(ReportSettings.getReportFlags(appContext), 0)) {
                final String lastSendIP = TagStore.getString(appContext,"LastIP",null);
                JsonUtils.putSafely(header,"LIP",lastSendIP);
            }
            if(ReportSettings.getFeatureConfig(appContext).isEnabled(12)) {
                JSONObject currentTerminate = UploadUrlProvider.getCurrentTerminate(appContext);
                if(currentTerminate != null) {
                    JSONArray terminate = JsonUtils.getOrCreateArray(data,"terminate");
                    boolean found = false;
                    for(int i = 0; i < terminate.length(); i++){
                        JSONObject storedTerminate = (JSONObject) terminate.getJSONObject(i);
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
                    Logger.log("QHStatAgent","currentTerminate is null");
                }
            }
        }catch(Exception e) {
            if(Logger.hasBit(ReportSettings.getReportFlags(appContext), 2)){
                StatAgent.postEvent(appContext, Logger.exceptionToString(e), "dcsdk");
            }
        }
        return data;
    }
	
	
	public static void sendPendingPackages() {
		Logger.log("Network","get next Package");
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
                Logger.log("QHStatAgent","FileData: " + jproData.toString());
            }catch(final Exception e) {
                Logger.log("QHStatAgent",Logger.dumpBytes(data));
                Logger.logException("Network","",e);
                EventStore.removeCurrentPackage(appContext);
                if(Logger.hasBit(ReportSettings.getReportFlags(appContext),2)) {
                    StatAgent.postEvent(appContext, Logger.exceptionToString(e), "dcsdk");
                }
                continue;
            }
            if(jproData == null) {
                break;
            }
            try{
                boolean succ = trySendProtocols(appContext,jproData);
                StatAgent.setImmediateReport(!succ);
                if(succ || StatConfig.hasFlag(2)) {
                    EventStore.removeCurrentPackage(appContext);
                } else {
                    break;//退出空循环，结束。
                }
            } catch(Exception e) {
                Logger.logException("Network","Got exception while trying to submit event data: " + jproData.toString(),e);
                StatAgent.setImmediateReport(true);
                break;
            }
        }
	}
    //NetworkReporter的flush
	public static void flushPending() {
		sendPendingPackages();		
    }

    public static boolean sendRealtime(Context context, JSONObject data) {
        Logger.log("QHStatAgent","实时上报");
        ProcessLock session = ProcessLock.obtain(appContext, "report");
        try {
            session.lock();
            return trySendProtocols(context, data);
        } catch(Exception e) {
            Logger.logException("Network","",e);				
        }finally{
            session.unlock();
            session.close();
        }
        return false;
    }
    static private synchronized boolean trySendProtocols(Context context, JSONObject data) {
        if (!hasProtocols()) {
            Logger.logWarning("Network","网络接口尚未初始化！");
            return false;	
        }   
        boolean shouldSendSucc = false;//是否发送成功标志
        try{
            DataSender.prepare(appContext);
        } catch(Exception e) {
            Logger.logException("Network","",e);
        }
        try{			
            data = attachHeader(context, data);
            for (NetworkProtocol p: protocols) {
                if(p == null) {
                    continue;
                }
                Logger.log("Network","NetworkId:" + p.getId());
                try{
                    long last_errorTime = TagStore.getLong(context, "Network_PP", 0l);
                    if(last_errorTime>0){
                        JsonUtils.putNested(data, "header", "pp", last_errorTime);
                        String er=TagStore.getString(context, "Network_ER", null);
                        if(er!=null){
                            er=er.replace(":", "：").replace("\"", "“").replace(",", "，").replace("[", "【").replace("]", "】");
                        }
                        JsonUtils.putNested(data, "header", "er", er);
                    }
                    SendResult r = p.send(context, buildSendData(data));
					Logger.log("Network",r.isSuccess()+"-----------");
                    if (r.isSuccess()) {
                        // success
                        try {
                            shouldSendSucc=true;
                            PrefStore.saveTime(appContext, PrefStore.PrefKey.LastSendDate.name());
                            JSONObject header = data.getJSONObject("header");
                            String rk = JsonUtils.optString(header, "k", "");
							Logger.log("Network","解析处来的header里的appkey----------"+rk);
                            incrementTryCount(context,rk);
                            TagStore.remove(context,"Network_PP");
                            TagStore.remove(context,"Network_ER");
                            PolicyStore.save(context, "LastVersion", ReportSettings.getSdkVersion());
                        }catch(Exception e) {
                            Logger.log("Network",e.toString());
                        }
                        break;
                    } else {
                        //失败的协议放到上一个错误环节
                        TagStore.putLong(context,"Network_PP",p.getId());
                        TagStore.putString(context,"Network_ER",r.getResult());
                    }
                }catch(Exception e) {}
            }
            return shouldSendSucc;
        }catch(OutOfMemoryError e) {
            Logger.logException("Network","",e);
        }catch(InternalError e) {
            Logger.logException("Network","",e);
        }catch(StackOverflowError e) {
            Logger.logException("Network","",e);
        }catch(Exception e) {
            Logger.logException("Network","",e);
        }
        return false;
	}
}
