/*
 * Runs one HTTP partial-download probe and records its timings, addresses, response details and an
 * MD5 digest of the received bytes in the string map `result`. `checkParamValid` must run first,
 * because it copies the request fields from `data` into the fields that `executeTask` reads.
 * `executeTask` fills the common report keys and applies the feature switch, host whitelist and
 * range checks. It then delegates to `getPartRange` or `postPartRange`. Those helpers write DNS,
 * connect and download timings and the response details straight into `result`. The `finally`
 * block in `executeTask` always adds `event_code` and `event_total_time`.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBoceTask extends TNetCommandTask {

	/**
	 * These fields stay empty or zero until `checkParamValid` copies them from `data`;
	 * `executeTask` uses only these copies.
	 */
	private String methodParam = "";
	private String md5Param = "";
	private String urlParam = "";
	private String headInfoParam = "";
	private String extraInfoParam = "";
	private String srcFileTotalParam = "";
	private String srcNwsInfoParam = "";
	private String sensitiveInfoParam = "";
	/**
	 * Both bounds are inclusive byte offsets, accepted by `checkParamValid` only within
	 * 0..1000000.
	 */
	private int rangeStartParam = 0;
	private int rangeEndParam = 0;
       
	/**
	 * Works on its own copy of `data`, so later defaults written by `checkParamValid` do not touch
	 * the caller's map. It pre-fills every report key with an empty string, so a task that stops
	 * early still reports the full key set.
	 */
	public HttpBoceTask(String name, long taskid, String type, HashMap<String, String> data, String taskscene){
		   this.name = name;
		   this.taskScene = taskscene;
		   this.taskID = taskid;
		   this.type = type;
		   this.data = new HashMap<String, String>();
		   this.data.putAll(data);
		   this.result = new HashMap<String, String>();
		   result.put("taskScene", this.taskScene);
		   result.put("taskid", String.valueOf(this.taskID));
		   // Each task gets its own `event_id`, taken from `CosSigUtil.getUUID` when the task is
		   // built.
		   result.put("event_id", CosSigUtil.getUUID());
		   result.put("event_type", this.name);
		   result.put("client_addr", "");
		   result.put("network_type", "");
		   
		   result.put("server_addr", "");
		   result.put("local_dns", "");
		   result.put("domain_url", "");
		   result.put("file_range", "");
		   
		   result.put("method", "");
		   
		   result.put("src_md5", "");
		   result.put("src_filesize", "");
		   result.put("src_filetotal", "");
		   result.put("src_nwsinfo", "");
		   
		   result.put("dst_md5", "");
		   result.put("dst_filesize", "");
		   result.put("dst_location", "");
		   result.put("dst_filetotal", "");
		   result.put("dst_nwsinfo", "");
		   
		   result.put("dns_resolve_time", "");
		   result.put("connect_time", "");
		   result.put("download_time", "");
		   result.put("dst_httpcode", "");
		   
		   result.put("event_code", "");
		   result.put("event_total_time", "");
        
	}
	
	/**
	 * Turns the JSON object text in `headInfo` into request headers. On a parse error it logs the
	 * error and returns the entries added so far, which may be none.
	 */
	private HashMap<String, String> generateHeaderMap(String headinfo) {    
		
	       HashMap<String, String> headers = new HashMap<String, String>();

	       try {
	           JSONObject info = new JSONObject(headinfo);
	           Iterator it = info.keys();
	           while (it.hasNext()) {
	               String key = (String)it.next();
	               // A JSON null value is skipped rather than sent as a header.
	               if(info.isNull(key)) continue;
	               String value = info.getString(key);
	               headers.put(key, value);
	           }
	       } catch (JSONException e) {
	           LogUtil.e(tag,e.toString());
	       }
	       
	       return headers;
   }

	/**
	 * Sends a GET request with a `Range` header and reads at most `length` bytes of the body into
	 * a new buffer. The measurements go into the `result` map as a side effect. On any exception
	 * it records `ERROR_HTTP_RESP_NULL` in `errorCode` and still returns the buffer, which stays
	 * zero-filled past whatever was read.
	 */
	private byte[] getPartRange(String address, int rangestart, int rangeend, HashMap<String,String> headers) {
        
		// The range is inclusive: for example, 0-1023 gives 1024 bytes. The buffer is capped at
		// 1000000 bytes.
		int length = rangeend - rangestart +1 ;
		length = (length > 1000000) ?  1000000 : length;
        
        byte[] result = new byte[length];
        InputStream in = null;

        try {
            URL url = new URL(address);
            
            //用来获取dns结果，从接口角度，无法直接获取http内部dns解析结果
            long startTime = System.currentTimeMillis();
            // The DNS time comes from this separate lookup, which is timed on its own and is not
            // part of the connection.
            InetAddress inetAddress = InetAddress.getByName(url.getHost());
            String dnsInfo = inetAddress.toString();
            LogUtil.v(tag,dnsInfo);
            long stopTime = System.currentTimeMillis();
            
            // The local byte array named `result` shadows the report map, so the map must be
            // reached through `this.result` here.
            this.result.put("dns_resolve_time", String.valueOf(stopTime-startTime));
            
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(3000);

            // All request headers are set before `connect()`, because `HttpURLConnection` rejects
            // request properties once connected.
            for(String key:headers.keySet()) {
               urlConnection.setRequestProperty(key, headers.get(key));
            }
            // For example, start 100 and end 199 produce `bytes=100-199`. The `Range` header is
            // applied after the caller's headers, so it replaces any `Range` entry from
            // `headInfo`.
            urlConnection.setRequestProperty("Range", String.format(Locale.ENGLISH,"bytes=%d-%d",rangestart,rangeend));
            

            //用来获取server IP
            InetAddress inetServerAddr = InetAddress.getByName(urlConnection.getURL().getHost());
            this.result.put("server_addr",inetServerAddr.getHostAddress());
            
            // An IPv6 textual address contains ':', so the IPv6 local address is reported for it;
            // any other server address gets the IPv4 one.
            if(inetServerAddr.getHostAddress().contains(":"))
            {
            	this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
            }else{
            	this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
            }
            
            startTime = System.currentTimeMillis();
            // `connect_time` covers only the `connect()` call.
            urlConnection.connect();
            stopTime = System.currentTimeMillis();
            this.result.put("connect_time", String.valueOf(stopTime-startTime));
            startTime = System.currentTimeMillis();
            LogUtil.v(tag, String.valueOf(startTime));
            
            // `getContentLength` gives -1 when the length is unknown, so `dst_filesize` may read
            // "-1".
            int Filesize = urlConnection.getContentLength();
            this.result.put("dst_filesize", String.valueOf(Filesize));
            this.result.put("dst_location", urlConnection.getURL().toExternalForm());
            // `executeTask` compares this stored code with "206" to decide whether to digest the
            // buffer.
            this.result.put("dst_httpcode", String.valueOf(urlConnection.getResponseCode()));
            
            if(urlConnection.getHeaderFields().containsKey("content-range"))
            {
            	// Only when present is the raw header value copied into `dst_filetotal` or
            	// `dst_nwsinfo`. Otherwise the empty defaults set in `executeTask` remain.
            	this.result.put("dst_filetotal", String.valueOf(urlConnection.getHeaderField("content-range")));
            }
            if(urlConnection.getHeaderFields().containsKey("x-nws-log-uuid"))
            {
            	this.result.put("dst_nwsinfo", String.valueOf(urlConnection.getHeaderField("x-nws-log-uuid")));
            }
            
            
            // 将得到的值组装成一个InputStream
            in = new BufferedInputStream(urlConnection.getInputStream());
            // read until the buffer is full or the body ends; the digest covers the whole buffer
            int readFilesize = 0;
            int readCount;
            // If the body is shorter than the buffer, the tail stays zero. For example, a
            // 1024-byte buffer with a 600-byte body keeps 424 zero bytes, and they are part of
            // what gets digested.
            while (readFilesize < result.length && (readCount = in.read(result, readFilesize, result.length - readFilesize)) > 0) {
                readFilesize += readCount;
            }
            LogUtil.v(tag, String.valueOf(readFilesize));
            stopTime = System.currentTimeMillis();
            // `download_time` runs from just after `connect()` to the end of the read. It
            // therefore includes waiting for the response headers.
            this.result.put("download_time",String.valueOf (stopTime - startTime));
            in.close();


        } catch (Exception e) {
        	LogUtil.e(tag,e.toString());
    	    // The task status is not changed here; `executeTask` sees the failure only through
    	    // `errorCode` and the unchanged `dst_httpcode`.
    	    errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if(in != null){
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
        return result;
   }
   
	/**
	 * Does the same as `getPartRange`, with these differences: it uses POST, writes `postdata` as
	 * the body, and has a 1000 ms read timeout. It also records `server_addr` after the download,
	 * as a host name, and does not set `client_addr`, `dst_filetotal` or `dst_nwsinfo`.
	 */
	private byte[] postPartRange(String address, int rangestart, int rangeend, HashMap<String,String> headers, String postdata) {
        int length = rangeend - rangestart +1 ;
        length = (length > 1000000) ?  1000000 : length;
        
        byte[] result = new byte[length];
        InputStream in = null;

        try {
            URL url = new URL(address);
                       
            //用来获取dns结果，从接口角度，无法直接获取http内部dns解析结果
            long startTime = System.currentTimeMillis();
            InetAddress inetAddress = InetAddress.getByName(url.getHost());
            String dnsInfo = inetAddress.toString();
            LogUtil.v(tag,dnsInfo);
            long stopTime = System.currentTimeMillis();
            
            this.result.put("dns_resolve_time", String.valueOf(stopTime-startTime));
            
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);

            for(String key:headers.keySet()) {
               urlConnection.setRequestProperty(key, headers.get(key));
            }
            urlConnection.setRequestProperty("Range", String.format(Locale.ENGLISH, "bytes=%d-%d",rangestart,rangeend));
            
            
            // The method and the output flag must be set before `connect()`. `setDoOutput(true)`
            // is what lets `getOutputStream` be used later.
            urlConnection.setRequestMethod("POST");
            
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            
            startTime = System.currentTimeMillis();
            urlConnection.connect();
            stopTime = System.currentTimeMillis();
            this.result.put("connect_time", String.valueOf(stopTime-startTime));
            startTime = System.currentTimeMillis();
            LogUtil.v(tag, String.valueOf(startTime));
            
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // `getBytes()` with no charset uses the platform default encoding.
            byte[] postdatabytes = postdata.getBytes();
            dos.write(postdatabytes);
            dos.flush();
            dos.close();
            
            // The response is read only after the body stream is closed. Asking for the length or
            // status code is what completes the request.
            int Filesize = urlConnection.getContentLength();
            this.result.put("dst_filesize", String.valueOf(Filesize));
            this.result.put("dst_location", urlConnection.getURL().toExternalForm());
            this.result.put("dst_httpcode", String.valueOf(urlConnection.getResponseCode()));
            
            // 将得到的值组装成一个InputStream
            in = new BufferedInputStream(urlConnection.getInputStream());
            int readFilesize = 0;
            int readCount;
            while (readFilesize < result.length && (readCount = in.read(result, readFilesize, result.length - readFilesize)) > 0) {
                readFilesize += readCount;
            }
            LogUtil.v(tag, String.valueOf(readFilesize));
            in.close();
            stopTime = System.currentTimeMillis();
            this.result.put("download_time",String.valueOf (stopTime - startTime));
            InetAddress inetServerAddr = InetAddress.getByName(urlConnection.getURL().getHost());
            // Unlike `getPartRange`, this stores `getHostName()`, not the numeric address.
            this.result.put("server_addr",inetServerAddr.getHostName());
            

        } catch (Exception e) {
            LogUtil.e(tag,e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if(in != null){
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
        return result;
   }
	
	@Override
	public boolean checkParamValid() {
		
		if(this.data == null){ 
            return false;
        }

        if(!this.data.containsKey("type")){
            return false;
        }
        
        // For example, "GET" or "post" pass, and `executeTask` compares the method ignoring case.
        // A one-letter method fails here.
        if(!this.data.containsKey("method") || this.data.get("method") == null || this.data.get("method").length() < 2) {
        	return false;
        }else{
        	this.methodParam = this.data.get("method");
        }
        
        // Only the length is checked: exactly 32 characters, with no check that they are hex
        // digits.
        if(!this.data.containsKey("md5") || this.data.get("md5") == null || this.data.get("md5").length() != 32 ) {
        	return false;
        }else{
        	this.md5Param = this.data.get("md5");
        }
        
        if(!this.data.containsKey("url") || this.data.get("url") == null || this.data.get("url").length() < 1 
        		|| (!this.data.get("url").toLowerCase().startsWith("http://") && !this.data.get("url").toLowerCase().startsWith("https://"))) {
        	return false;
        }else{
        	this.urlParam = this.data.get("url");
        }
        
        try 
        {
        // A missing key gives `parseInt(null)`, which throws `NumberFormatException` and lands in
        // the catch as false.
        int rangeStart1 = Integer.parseInt(this.data.get("rangeStart"));
        if(rangeStart1 > 1000000 || rangeStart1 < 0) return false;
        	this.rangeStartParam = rangeStart1;
        
        }catch(Exception e) {
        	e.printStackTrace();
        	return false;
        }
        
        try
        {
        int rangeEnd1 = Integer.parseInt(this.data.get("rangeEnd"));
        if(rangeEnd1 > 1000000 || rangeEnd1 < 0) return false;
        	this.rangeEndParam = rangeEnd1;
        }catch(Exception e) {
        	e.printStackTrace();
        	return false;
        }
        
        // Only the key's presence is required; its value is passed unchecked to
        // `generateHeaderMap`.
        if(!this.data.containsKey("headInfo")) {
			return false;
		}else{
			this.headInfoParam = this.data.get("headInfo");
		}
      //以下参数为可选参数
        if(!this.data.containsKey("extraInfo")) {
			this.data.put("extraInfo", "");
		}
        this.extraInfoParam = this.data.get("extraInfo");
        
      if(!this.data.containsKey("srcFileTotal")) {
			this.data.put("srcFileTotal", "");
		}
      this.srcFileTotalParam = this.data.get("srcFileTotal");
      
      if(!this.data.containsKey("srcNwsInfo")) {
			this.data.put("srcNwsInfo", "");
		}
      this.srcNwsInfoParam = this.data.get("srcNwsInfo");
      
      // Unlike the other optional keys, a present but null `sensitiveInfo` is also replaced with
      // "". This keeps the later `split(",")` from receiving null.
      if(!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
			this.data.put("sensitiveInfo", "");
		}
      this.sensitiveInfoParam = this.data.get("sensitiveInfo");

        return true;
	}

	@Override
	public void executeTask() {
		long startTime, stopTime;
		startTime = System.currentTimeMillis();
		byte[] response = null;
		
        LogUtil.i(this.tag,String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", this.taskID, this.data.toString(), startTime));
        
		try {
			
			//给通用结果字段赋值
			result.put("network_type", TransceiverManager.getInstance().netaccesstype);
			
			result.put("server_addr","");
			result.put("local_dns", TransceiverManager.getInstance().localDns4);
			result.put("domain_url", this.urlParam);
			result.put("file_range", String.format(Locale.ENGLISH,"%d-%d",this.rangeStartParam,this.rangeEndParam));
			
			result.put("method", this.methodParam);
			
			result.put("src_md5", this.md5Param);
			// Example: range 0-1023 reports `src_filesize` 1024.
			result.put("src_filesize", String.valueOf(rangeEndParam-rangeStartParam+1));
			result.put("src_filetotal", this.srcFileTotalParam);
			result.put("src_nwsinfo", this.srcNwsInfoParam);
			
			//空值表示目前未获取到数据
			result.put("dst_md5", "");
			result.put("dst_filesize", "");
			result.put("dst_location", "");
			result.put("dst_filetotal", "");
			result.put("dst_nwsinfo", "");
			//敏感信息字段抽取
		    HashMap<String, String> sensitivedataMap = SensitiveInfoMaganer.getGdprInfo(this.sensitiveInfoParam.split(","));
		    result.putAll(sensitivedataMap);
			
		    result.put("dns_resolve_time", "");
		    result.put("connect_time", "");
		    result.put("download_time", "");
		    // This is a default only; `getPartRange` replaces it with the IPv4 or IPv6 local
		    // address once the server address is known.
		    result.put("client_addr", TransceiverManager.getInstance().localIp4);
		    
		    //功能开关判断逻辑
			if(!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type))
			{
				LogUtil.e(this.tag,String.format("forbidden task type %s", this.name));
				errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
				return ;
			}
			
			// The whitelist is checked against the URL's host name only, so port and path are not
			// considered.
			if(!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(new URL(this.urlParam).getHost())) {
	    		  LogUtil.e(this.tag,String.format("Taskid=%d Failed: checkDetectValidByWhiteList false",this.taskID));
	    		  status=TaskStatus.FAILED.getKey();
	    		  errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
	    		  return ;
	    	}
			
			// End minus start must lie in 0..999999. For example, 0-999999 passes, giving a
			// 1000000-byte buffer, while a start greater than the end fails.
			int rangeDetectLength = this.rangeEndParam - this.rangeStartParam;
			if(rangeDetectLength < 0 || rangeDetectLength > 999999) {
				LogUtil.e(this.tag,String.format(Locale.ENGLISH,"TaskId=%d Failed: response range error",this.taskID));
				status=TaskStatus.FAILED.getKey();
				errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
				return ;
			}
		    
			//这部分逻辑需要解析请求包头
			HashMap<String,String> headMap = generateHeaderMap(this.headInfoParam);
			
			//未收到206响应时记为-1
			String dstMd5 = "-1";
			// The method match ignores case, and anything other than GET or POST is rejected here,
			// after the header map is built.
			if(this.methodParam.compareToIgnoreCase("get") == 0 ) {	
	        	response = getPartRange(this.urlParam,this.rangeStartParam,this.rangeEndParam,headMap);
	        	//响应包头有范围字段
	        	if(result.get("dst_httpcode").compareToIgnoreCase("206") == 0)
		        {
			       // The digest covers the whole buffer. A 206 status is the only case that
			       // replaces "-1".
			       dstMd5 = CosSigUtil.md5(response);
		        }
	        } else if(this.methodParam.compareToIgnoreCase("post") == 0){
	        	response = postPartRange(this.urlParam,this.rangeStartParam,this.rangeEndParam,headMap,this.extraInfoParam);
	        	
	        	if(result.get("dst_httpcode").compareToIgnoreCase("206") == 0)
		        {
			       dstMd5 = CosSigUtil.md5(response);
		        }        
	        } else {
	        	LogUtil.e(this.tag,String.format(Locale.ENGLISH,"TaskId=%d Failed: unsupport method",this.taskID));
		    	status=TaskStatus.FAILED.getKey();
		    	errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
		    	return ;
	        }
	        
			// If the helper failed before getting a status code, `dst_httpcode` stays "" and
			// `dst_md5` stays "-1".
			result.put("dst_md5", dstMd5);
			    
			result.put("network_type", TransceiverManager.getInstance().netaccesstype);
        
        //TODO 需要再次判断是否成功
        status=TaskStatus.DONE.getKey();
        return ;

	   } catch (Exception e) {
		   // Reached by exceptions thrown outside the helpers, such as a malformed URL in the
		   // whitelist check or a missing `dst_httpcode` entry.
		   status=TaskStatus.FAILED.getKey();
		   errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey(); 
		   LogUtil.e(this.tag,String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", this.taskID, e.toString()));
	   } finally {
		   LogUtil.i(this.tag,String.format(Locale.ENGLISH,"TaskId=%d End! ", this.taskID));
		   
		   // `event_total_time` is measured from the start of `executeTask`, so it includes the
		   // config checks as well as the request.
		   result.put("event_code", String.valueOf(errorCode));
		   stopTime = System.currentTimeMillis();
		   result.put("event_total_time",String.valueOf(stopTime-startTime));
	   }
	}

}
