/*
 * Sends HTTP GET and POST requests on a background executor, one HTTPQueue per name, and keeps
 * requests in SharedPreferences as JSON so that failed or unsent ones can be replayed later. get
 * and post build a QueueItem, and addItem wraps it in a QueueItemRunnable for the executor. The
 * worker thread calls send, which stores the item, runs the request in HTTPDo, asks a callback
 * whether to retry, and then lets handleResponse either add the id to the resend list or delete
 * the stored JSON. checkResend and close feed that same list, and checkResendByThread drains it
 * back into the queue. Nothing is persisted until init has supplied a Context.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

public class HTTPQueue
{
    /**
     * Keeps a reference to its item so that close can walk the executor's queue and save requests
     * that never ran.
     */
    class QueueItemRunnable implements Runnable
    {
        public QueueItem mItem;

        public QueueItemRunnable(HTTPQueue.QueueItem aItem)
        {
            mItem = aItem;
        }

        @Override
        public void run()
        {
            HTTPQueue.this.send(mItem);
        }
    }


    /**
     * Holds one request: its target, headers, body, retry count and callback. It can round-trip
     * through JSON so it can be stored and rebuilt.
     */
    static public class QueueItem
    {
        private static final String TAG = "UniSDK_QueueItem";
        /**
         * Shared, unsynchronized counter that makes ids created in the same millisecond distinct;
         * it cycles through 1..9999.
         */
        private static int s_index;

        /**
         * Builds the id as millis + "_" + counter. The 10000th call wraps the counter back to 1,
         * giving e.g. "1700000000000_1". Both timeouts read the same UNISDK_JF_TIMEOUT property
         * and fall back to 15000 ms when it is absent.
         */
        private QueueItem()
        {
            s_index++;
            if (s_index >= 10000)
            {
                s_index = 1;
            }
            id = System.currentTimeMillis() + "_" + String.format(Locale.US, "%d", s_index);
            if (SdkMgr.getInst() != null)
            {
            	connectionTimeout = SdkMgr.getInst().getPropInt("UNISDK_JF_TIMEOUT", CONNECTION_TIMEOUT);
            	soTimeout = SdkMgr.getInst().getPropInt("UNISDK_JF_TIMEOUT", SO_TIMEOUT);
            }
        }
        
        /**
         * A raw string body is sent as-is, so its Content-type is set to JSON. HTTPDo prefers this
         * body over bodyPairs whenever it is non-empty.
         */
        public void setBody(String aBody)
        {
            bodyStr = aBody;
            headers.put("Content-type", "application/json");
        }
        
        /**
         * Form pairs are URL-encoded by HTTPDo. Only this body form is RSA-encrypted when keyRSA
         * is set.
         */
        public void setBody(Map<String, String> aBody)
        {
            bodyPairs = aBody;
            headers.put("Content-type", "application/x-www-form-urlencoded");
        }
        
        /**
         * Merges into the existing headers, so a caller's key replaces a value that setBody put
         * there. The keys are compared case-sensitively by the TreeMap.
         */
        public void setHeaders(Map<String, String> aHeaders)
        {
            if (aHeaders!=null)
            {
                for(Map.Entry<String, String> item : aHeaders.entrySet())
                {
                    headers.put(item.getKey(), item.getValue());
                }
            }
        }
        public Boolean bSync = true;
        public String method = "";
        public String url = "";
        /**
         * A TreeMap, so headers are applied and serialized in key order.
         */
        private Map<String, String> headers = new TreeMap<String, String>();
        private String bodyStr = "";
        private Map<String, String> bodyPairs = new TreeMap<String, String>();
        
        /**
         * When non-empty, the encoded form body is RSA-encrypted with this key, and an
         * "Encryption: rsa" header is added.
         */
        public String keyRSA = "";

        /**
         * Not serialized by marshal, so items restored from storage fall back to the queue's
         * m_callback in send.
         */
        public HTTPCallback callback;
        
        public String strResp = "";
        /**
         * Passed unchanged to HTTPCallback.processResult along with the response text.
         */
        public String transParam = "";
        public int connectionTimeout = CONNECTION_TIMEOUT;
        public int soTimeout = SO_TIMEOUT;
        
        public String id = "";
        /**
         * Counts down once per requested resend. With the default of 5, an item is sent at most 6
         * times before handleResponse gives up.
         */
        public int leftRetry = MAX_RETRY;
        
        /**
         * headers and bodyPairs are written only when non-empty; unmarshal then leaves its
         * defaults in place for the missing keys.
         */
        public String marshal() throws JSONException
        {
            Map<String, Object> map = new TreeMap<String, Object>();
            map.put("id", id);
            map.put("bSync", bSync);
            map.put("method", method);
            map.put("url", url);
            map.put("bodyStr", bodyStr);
            
            map.put("keyRSA", keyRSA);
            map.put("transParam", transParam);
            map.put("connectionTimeout", connectionTimeout);
            map.put("soTimeout", soTimeout);
            map.put("leftRetry", leftRetry);
            if (headers != null && headers.size()>0)
            {
                map.put("headers", headers);
            }
            if (bodyPairs != null && bodyPairs.size()>0)
            {
                map.put("bodyPairs", bodyPairs);                
            }
            return StrUtil.mapToJson(map).toString();
        }
        
        /**
         * Sets only the fields present in the JSON. The casts need the parser to yield String,
         * Boolean, Integer and TreeMap values; anything else throws ClassCastException, which
         * checkResendByThread catches.
         */
        public void unmarshal(String strJson) throws JSONException
        {
            Map<String, Object> map = StrUtil.jsonToMapSet(strJson);
            
            UniSdkUtils.d(TAG, "unmarshal strJson="+strJson);
            UniSdkUtils.d(TAG, "unmarshal map="+map);
            
            if (map.containsKey("id"))
            {
                id = (String)map.get("id");               
            }
            
            if (map.containsKey("bSync"))
            {
                bSync = (Boolean)map.get("bSync");
            }
            
            if (map.containsKey("method"))
            {
                method = (String)map.get("method");
            }
            
            if (map.containsKey("url"))
            {
                url = (String)map.get("url");
            }
            
            if (map.containsKey("bodyStr"))
            {
                bodyStr = (String)map.get("bodyStr");
            }
            
            if (map.containsKey("keyRSA"))
            {
                keyRSA = (String)map.get("keyRSA");                
            }
            
            if (map.containsKey("transParam"))
            {
                transParam = (String)map.get("transParam");                
            }
            
            if (map.containsKey("connectionTimeout"))
            {
                connectionTimeout = (Integer)map.get("connectionTimeout");
            }
            
            if (map.containsKey("soTimeout"))
            {
                soTimeout = (Integer)map.get("soTimeout");               
            }
            if (map.containsKey("leftRetry"))
            {
            	leftRetry = (Integer)map.get("leftRetry");
            }
            
            if (map.containsKey("headers"))
            {
                headers = (TreeMap<String, String>)map.get("headers");               
            }
           
            if (map.containsKey("bodyPairs"))
            {
                bodyPairs = (TreeMap<String, String>)map.get("bodyPairs");
            }
        }
        
        // for log
        @Override
        public String toString()
        {
            String str = "";
            str += String.format("id=%s\n", id);
            str += String.format("bSync=%s\n", bSync);
            str += String.format("method=%s\n", method);
            str += String.format("url=%s\n", url);
            str += String.format("headers=%s\n", headers);
            str += String.format("bodyStr=%s\n", bodyStr);
            str += String.format("bodyPairs=%s\n", bodyPairs);
            str += String.format("keyRSA=%s\n", keyRSA);
            str += String.format("transParam=%s\n", transParam);
            str += String.format("connectionTimeout=%s\n", connectionTimeout);
            str += String.format("soTimeout=%s\n", soTimeout);
            str += String.format("leftRetry=%s\n", leftRetry);
            return str;
        }
    }
    
    /**
     * Suffixed with the queue name by the constructor, so log lines show which queue they come
     * from.
     */
    private String TAG = "UniSDK HTTPQ_";
    public static final String
        HTTPQUEUE_COMMON = "UniSDK",
        HTTPQUEUE_PAY = "PAY";
    
    public static final String METHOD_GET = "GET", METHOD_POST = "POST";
    
    public static final int CONNECTION_TIMEOUT = 15000, SO_TIMEOUT = 15000;
    
    /**
     * addItem checks this against the number of tasks already waiting, not counting the one in
     * progress.
     */
    private static final int CAPACITY = 100;
    private static final int MAX_RETRY = 5;
    
    public HTTPQueue(String aName, int aCap)
    {
        TAG += aName;
        m_name = aName;
        linkedQueue = new LinkedBlockingQueue<Runnable>();
        // The LinkedBlockingQueue is unbounded, so the pool only ever runs its single core thread.
        // Items are therefore sent one at a time in submission order, and the maximum of 3 and the
        // keep-alive are never used.
        m_executorService = new ThreadPoolExecutor(1, 3, 5000, TimeUnit.MILLISECONDS, linkedQueue);

    }    

    /**
     * Drops every cached queue without closing it. The next getInstance rebuilds the map and lock
     * and makes fresh instances.
     */
    public static void clear()
    {
        if (s_instances != null)
        {
            s_instances.clear();
            s_instances = null;
        }
        
        if (s_lock!=null)
        {
            s_lock = null;
        }
    }
    
    public static QueueItem NewQueueItem()
    {
        return new QueueItem();
    }
    
    /**
     * Requires init to have set m_context first. Each queue uses its own preferences file,
     * "HTTPQ_" + name.
     */
    private SharedPreferences getSharedPref()
    {
        if (prefs == null)
        {
            synchronized (lock){
                prefs = m_context.getSharedPreferences("HTTPQ_" + m_name, Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }
    
    /**
     * Returns the cached queue for this name, or creates and registers one, under s_lock so that
     * concurrent callers share one instance. A closed queue stays cached and is returned as-is.
     */
    public static HTTPQueue getInstance(String aQName)
    {
        if (s_lock==null)
        {
            s_lock = new ReentrantLock();
        }
        s_lock.lock();
        
        if (s_instances==null)
        {
            s_instances = new TreeMap<String, HTTPQueue>();
        }
        
        HTTPQueue ins = null;
        if(s_instances.containsKey(aQName))
        {
            ins = s_instances.get(aQName);
        }
        
        if (ins == null)
        {
            ins = new HTTPQueue(aQName, 0);
            s_instances.put(aQName, ins);
        }
        s_lock.unlock();
        
        return ins;
    }
    
    public void addItem(QueueItem aItem)
    {
        synchronized(this)
        {
            UniSdkUtils.d(TAG, "addItem, item=" + aItem);
            // Accepts items while 100 or fewer tasks wait, so the queue can reach 101. Beyond that
            // the item is dropped, with only a debug log and without being persisted.
            if (linkedQueue != null && linkedQueue.size() <= CAPACITY)
            {
            	if(m_executorService != null)
            	{
                	if(!m_executorService.isShutdown() && !m_executorService.isTerminated())
                	{	
                		try {
	                		// execute can throw RejectedExecutionException if the executor shuts
	                		// down between the check and this call; it is caught and logged.
	                		m_executorService.execute(new QueueItemRunnable(aItem));
                		} catch (Exception e) {
		            		UniSdkUtils.e(TAG, "ExecutorService.execute exception:" + e.getMessage());
		            	}
                	}
                	else
                	{
                		UniSdkUtils.e(TAG, "ExecutorService have shutdown");
                	}    			
            	}
            	else
            	{
            		UniSdkUtils.e(TAG, "ExecutorService null");
            	}
            }
            else
            {
                UniSdkUtils.d(TAG, "linkedQueue full");
            }
        }
    }
    
    public void get(String aURL, Boolean bSync, Map<String, String> aHeaders)
    {
        UniSdkUtils.i(TAG, "get, url=" + aURL);
        
        QueueItem nItem = NewQueueItem();
        nItem.method = HTTPQueue.METHOD_GET;
        nItem.url = aURL;
        nItem.bSync = bSync;
        nItem.setHeaders(aHeaders);             
        addItem(nItem);  
    }

    /**
     * The encoded params are appended after a "?" that is added only when the URL does not already
     * end with one.
     */
    public void get(String aURL, Map<String, String> aParams, Boolean bSync, Map<String, String> aHeaders)
    {
        UniSdkUtils.i(TAG, String.format("get, url=%s, params=%s", aURL, aParams));
        
        QueueItem nItem = NewQueueItem();
        nItem.method = HTTPQueue.METHOD_GET;
        nItem.url = aURL;
        if(!aURL.endsWith("?"))
        { 	
        	nItem.url += "?";
        }        	
        nItem.url += StrUtil.createLinkString(aParams, true, true);
        nItem.bSync = bSync;
        nItem.setHeaders(aHeaders);             
        addItem(nItem);
    }
    
    public void post(String aURL, String aBodyStr, Boolean bSync, Map<String, String> aHeaders)
    {
        UniSdkUtils.i(TAG, String.format("post, url=%s, bodyStr=%s", aURL, aBodyStr));
                
        QueueItem nItem = NewQueueItem();
        nItem.method = HTTPQueue.METHOD_POST;
        nItem.url = aURL;
        nItem.setBody(aBodyStr);
        nItem.bSync = bSync;
        // Headers are applied after setBody, so a caller-supplied Content-type overrides the one
        // setBody chose.
        nItem.setHeaders(aHeaders);  
        addItem(nItem);
    }
    
    public void post(String aURL, Map<String, String> aBodyPairs, Boolean bSync, Map<String, String> aHeaders)
    {
        UniSdkUtils.i(TAG, String.format("post, url=%s, bodyPairs=%s", aURL, aBodyPairs));
                
        QueueItem nItem = NewQueueItem();
        nItem.method = HTTPQueue.METHOD_POST;
        nItem.url = aURL;
        nItem.setBody(aBodyPairs);
        nItem.bSync = bSync;
        nItem.setHeaders(aHeaders);        
        addItem(nItem);        
    }
    
    /**
     * Returns the response body, or "" when the request fails or nothing is read. For an
     * HTTPCallbackExt callback it also records the status code and any exception on the callback
     * object.
     */
    private String HTTPDo(QueueItem aItem)
    {
        UniSdkUtils.i(TAG, "HTTPDo");
        String strResp = "";
        InputStream input = null;
        OutputStream output = null;
        
        HttpURLConnection conn = null;
        boolean isExt = aItem.callback instanceof HTTPCallbackExt;
        try {
            URL url = new URL(aItem.url);
            // The scheme is judged from the URL text. An "https" URL yields an HttpsURLConnection,
            // so the cast holds.
            if(aItem.url.trim().startsWith("https")){
            	conn = (HttpsURLConnection)url.openConnection();
            }else{
            	conn = (HttpURLConnection)url.openConnection();
            }
            
            conn.setReadTimeout(aItem.soTimeout);
            conn.setConnectTimeout(aItem.connectionTimeout);

            if (HTTPQueue.METHOD_POST.equalsIgnoreCase(aItem.method))
            {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
            }
            else
            {
                conn.setRequestMethod("GET");
                // Caching is turned off only for GET. POST enables output so that a body can be
                // written.
                conn.setUseCaches(false);
            }
            
            if (aItem.headers!=null && aItem.headers.isEmpty()==false)
            {
                for(Map.Entry<String, String> item : aItem.headers.entrySet())
                {
                    conn.setRequestProperty(item.getKey(), item.getValue());
                }
            }
            
            // output
            if (HTTPQueue.METHOD_POST.equalsIgnoreCase(aItem.method))
            {
                // A POST with an empty bodyStr and no pairs sends no body at all.
                if (!TextUtils.isEmpty(aItem.bodyStr))
                {
                    output = conn.getOutputStream();
                    output.write(aItem.bodyStr.getBytes("UTF-8"));
                    output.flush();
                    output.close();
                }
                else if(aItem.bodyPairs!=null && aItem.bodyPairs.size()>0)
                {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> item : aItem.bodyPairs.entrySet()) {
                        if (sb.length()>0)
                        {
                            sb.append("&");
                        }
                        sb.append(URLEncoder.encode(item.getKey(), "UTF-8")).append("=");
                        // A pair with an empty or null value is sent as "key=" with nothing after
                        // it.
                        if(!TextUtils.isEmpty(item.getValue())){
                            sb.append(URLEncoder.encode(item.getValue(), "UTF-8"));
                        }
                    }
                    String params = sb.toString();
                    
                    // Encryption applies to the already URL-encoded string, and the ciphertext
                    // returned by Crypto.rsaEncrypt is then written as UTF-8.
                    if (!TextUtils.isEmpty(aItem.keyRSA))
                    {
                        params = Crypto.rsaEncrypt(params.getBytes("UTF-8"), aItem.keyRSA);
                        conn.setRequestProperty("Encryption", "rsa");
                    }
                    
                    output = conn.getOutputStream();
                    output.write(params.getBytes("UTF-8"));
                    output.flush();
                    output.close();
                }
            }
            
            // input
            int responseCode = conn.getResponseCode();
            UniSdkUtils.d(TAG, "httRequst code:"+responseCode);
            // HttpURLConnection.getInputStream throws for 4xx/5xx statuses. Extended callbacks
            // read the error stream instead, so they still receive the server's error body.
            if (isExt) {
                ((HTTPCallbackExt) aItem.callback).responseCode = responseCode;
                try {
                    input = conn.getInputStream();
                } catch (Exception e) {
                    UniSdkUtils.i(TAG, "input stream invalid, get error stream instead");
                    input = conn.getErrorStream();
                }
            } else {
                // Plain callbacks get "" on error statuses, because the exception goes to the
                // catch below.
                input = conn.getInputStream();
            }
            if (input != null) {
                strResp = readHttpResponse(input);
            }

        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "httPost exception:"+e.getMessage());
            if (isExt) {
                ((HTTPCallbackExt) aItem.callback).throwable = e;
            }
        }finally{
        	// Disconnecting in finally releases the connection on both the success and the
        	// exception path.
        	if(conn!=null){
        		conn.disconnect();
        	}
        }

        UniSdkUtils.d(TAG,String.format("HTTPDo, strResp=%s, item=%s", strResp, aItem));
        
        return strResp;
    }
    
    /**
     * The first call sets the context and the default callback, and opens preferences. Later calls
     * only swap the context and keep the original callback.
     */
    public void init(Context aContext, HTTPCallback aCallback)
    {
        synchronized (this){
            UniSdkUtils.i(TAG, "init, ctx=" + aContext);
            if (m_context != null)
            {
                m_context = aContext;
                UniSdkUtils.w(TAG, "set context again");
            }
            else
            {        
                m_context = aContext;
                m_callback = aCallback;
                getSharedPref();
            }
        }
    }
    
    public void onNetworkConnected()
    {
    }
    
    private static final String KEY_QUEUE_ITEM_PREFIX = "item_";
    private static final String KEY_QUEUE_RESEND = "resend";
    
    /**
     * Collects the stream in 2048-byte chunks and decodes it once at the end, so multi-byte UTF-8
     * characters split across chunks still decode correctly.
     */
    private String readHttpResponse(InputStream aInStream){
        String response = "";
        try
        {
            ByteArrayOutputStream containerStream = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[2048];
            int byteRead = -1;
            while((byteRead = aInStream.read(byteBuffer, 0, byteBuffer.length)) != -1){
                containerStream.write(byteBuffer, 0, byteRead);
            }
            containerStream.flush();
            response = containerStream.toString("UTF-8");
            aInStream.close();
            containerStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "readHttpResponse exception:"+e.getMessage());
        }
        return response;
    }
    
    /**
     * A retry is granted only while leftRetry is above 0; otherwise the stored JSON is deleted.
     * Trace: leftRetry 1 with bResend true drops to 0, is re-saved and listed. On its next failure
     * the else branch logs the limit and deletes the entry.
     */
    private void handleResponse(QueueItem aItem, boolean bResend)
    {
        UniSdkUtils.d(TAG, String.format("handleResponse, item.id=%s, bResend=%s", aItem.id, bResend));
        
        if (bResend && aItem.leftRetry > 0)
        {
        	aItem.leftRetry--;
        	String jsonItem = "";
            try {
                // Marshalling after the decrement stores the reduced retry count, so the limit
                // survives restarts.
                jsonItem = aItem.marshal();
                UniSdkUtils.d(TAG, "item to resend:"+jsonItem);
            } catch (Exception e1) {
                e1.printStackTrace();
            } 
            
            if (m_context!=null)
            {
                if (!TextUtils.isEmpty(jsonItem))
                {
                    // Appends the id to the comma-separated resend list that checkResendByThread
                    // consumes; the item itself is stored under item_<id>.
                    String list = getSharedPref().getString(KEY_QUEUE_RESEND, "");
                    if (!TextUtils.isEmpty(list))
                    {
                        list += ",";
                    }
                    list += aItem.id;
                    getSharedPref().edit().putString(KEY_QUEUE_RESEND, list).commit();
                    getSharedPref().edit().putString(KEY_QUEUE_ITEM_PREFIX+aItem.id, jsonItem).commit();                        
                }
                else
                {
                    // If marshalling failed there is no JSON to replay, so the entry send wrote
                    // earlier is removed.
                    getSharedPref().edit().remove(KEY_QUEUE_ITEM_PREFIX+aItem.id).commit();
                }
            }
        }
        else
        {
        	if(bResend && aItem.leftRetry<=0){
        		UniSdkUtils.e(TAG, "reach max retry limit, give up");
        	}
            if (m_context!=null)
            {
                getSharedPref().edit().remove(KEY_QUEUE_ITEM_PREFIX+aItem.id).commit();
            }
        }
    }
        
    /**
     * Runs on the executor's worker thread. It persists, sends, decides on a retry and updates
     * storage, in that order.
     */
    private void send(QueueItem aItem)
    {
        UniSdkUtils.d(TAG, "send itemId:"+aItem.id);

        try {
            String jsonItem = aItem.marshal();
            if (!TextUtils.isEmpty(jsonItem))
            {
                if (m_context!=null)
                {
                    // The item is saved before the request. handleResponse then either refreshes
                    // this entry with a lower retry count or deletes it.
                    getSharedPref().edit().putString(KEY_QUEUE_ITEM_PREFIX+aItem.id, jsonItem).commit();     
                }
            }
        } catch (JSONException e2) {
            UniSdkUtils.d(TAG, "item.marshal()："+e2.getMessage());
        }  
        
        String strResp = HTTPDo(aItem);
        boolean bResend = false;
        
        // A per-item callback wins over the queue default. With neither, bResend stays false and
        // the stored entry is deleted.
        HTTPCallback cb = aItem.callback;
        if (cb==null)
        {
            cb = m_callback;
        }
        
        if (cb!=null)
        {
            // processResult returns true to ask for the item to be resent later.
            bResend = cb.processResult(strResp, aItem.transParam);
        }
        handleResponse(aItem, bResend);
    }
    
    /**
     * Hands the replay to the executor, so it runs after items already queued. It does nothing
     * before init or after close.
     */
    public void checkResend()
    {
        synchronized(this)
        {
            UniSdkUtils.i(TAG, "checkResend");
            if(m_context!=null){
            	if(m_executorService != null){
            		if(!m_executorService.isShutdown() && !m_executorService.isTerminated())
            		{
            			m_executorService.execute(
            				new Runnable()
                            {
                                public void run()
                                {
                                	checkResendByThread();
                                }
                            }
                        );
                    }
            	}
            }
        }        
    }
    
    /**
     * Clears the resend list before replaying it, so each listed id is picked up once. An item
     * that fails again is re-listed by handleResponse.
     */
    public void checkResendByThread()
    {
        synchronized(this)
        {
            String list = this.getSharedPref().getString(KEY_QUEUE_RESEND, "");
            getSharedPref().edit().putString(KEY_QUEUE_RESEND, "").commit();

            if (!TextUtils.isEmpty(list))
            {
                String[] nList = list.split(",");
                for (String item: nList)
                {   
                    String jsonItem = getSharedPref().getString(KEY_QUEUE_ITEM_PREFIX+item, "");
                    if (!TextUtils.isEmpty(jsonItem))
                    {
                        // NewQueueItem advances the id counter, but unmarshal then restores the
                        // stored id, so the replay updates the same item_<id> entry.
                        QueueItem nItem = NewQueueItem();
                        
                        try {
                            nItem.unmarshal(jsonItem);
                            
                            // An entry without a method is skipped. Its JSON stays stored, but it
                            // is no longer listed for resend.
                            if (TextUtils.isEmpty(nItem.method))
                            {
                                UniSdkUtils.d(TAG, "checkResend, item.method empty, ship");
                            }
                            else if (HTTPQueue.METHOD_POST.equalsIgnoreCase(nItem.method)
                                    && TextUtils.isEmpty(nItem.bodyStr) && (nItem.bodyPairs == null || nItem.bodyPairs.isEmpty()))
                            {
                                // A POST with no body of either kind would send nothing, so its
                                // stored entry is deleted instead of replayed.
                                UniSdkUtils.d(TAG, "checkResend, item null, ship");
                                getSharedPref().edit().remove(KEY_QUEUE_ITEM_PREFIX+nItem.id).commit();
                            }
                            else
                            {    
                                UniSdkUtils.d(TAG, "checkResend, itemId=" + nItem.id);
                                // Runs on the worker thread that already holds this monitor;
                                // synchronized is reentrant, so addItem does not block.
                                addItem(nItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }  
                    }            
                }
            }
        }
    }
    
    /**
     * Saves every still-queued request to storage and the resend list, then stops the executor.
     * The queue stays cached in s_instances, and later addItem calls only log that the executor is
     * shut down.
     */
    public void close()
    {
        synchronized(this)
        {
            UniSdkUtils.i(TAG, "close");
            try
            {
                String nToSave = "";
                if (linkedQueue != null && linkedQueue.isEmpty() == false)
                {
                    // Only QueueItemRunnables are saved. Other runnables, such as a pending
                    // checkResend, are dropped with the queue; what they read stays stored.
                    for(Runnable t : linkedQueue)
                    {
                    	if (!(t instanceof QueueItemRunnable))
                    	{
                    	    continue;
                    	}
                    	QueueItemRunnable tRunnable = (QueueItemRunnable)t;
                    	QueueItem einfo = tRunnable.mItem;
                        if (!TextUtils.isEmpty(nToSave))
                        {
                            nToSave += ",";
                        }
                        nToSave += einfo.id;
                        // checkResendByThread reads each listed id's JSON from item_<id>.
                        if (m_context != null)
                        {
                            getSharedPref().edit().putString(KEY_QUEUE_ITEM_PREFIX+einfo.id, einfo.marshal()).commit();
                        }
                    }
                    
                    if(!TextUtils.isEmpty(nToSave))
                    {
                        if (m_context!=null)
                        {
                            String list = getSharedPref().getString(KEY_QUEUE_RESEND, "");
                            if (!TextUtils.isEmpty(list))
                            {
                                list += ",";
                            }
                            list += nToSave;
                            getSharedPref().edit().putString(KEY_QUEUE_RESEND, list).commit();
                        }
                    }
                    // Clearing before shutdownNow stops the saved items from also being returned,
                    // or from being run again by this executor.
                    linkedQueue.clear();                  
                }
                if(m_executorService != null){
                	// shutdownNow interrupts the item currently being sent. Its entry written by
                	// send stays stored but is not added to the resend list here.
                	m_executorService.shutdownNow();
                }
            }
            catch (Exception e)
            {
                UniSdkUtils.d(TAG, "close exception："+e.getMessage());
            }        
        }
    }
    
    public void setCapacity(int aCapacity)
    {

    }
    
    /**
     * Registry of named queues, guarded by s_lock in getInstance; both are set to null by clear.
     */
    static private Map<String, HTTPQueue> s_instances = new TreeMap<String, HTTPQueue>();
    private static ReentrantLock s_lock = new ReentrantLock();
    private String m_name;
    private Context m_context;
    private HTTPCallback m_callback;
    private SharedPreferences prefs;
    /**
     * Guards the lazy creation of prefs in getSharedPref.
     */
    private Object lock = new Object();
    
    /**
     * The executor's work queue, kept as a field so that addItem can check its size and close can
     * read pending items.
     */
    private LinkedBlockingQueue<Runnable> linkedQueue;    
    
    private ExecutorService m_executorService;
}
