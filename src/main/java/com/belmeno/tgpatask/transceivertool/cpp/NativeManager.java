/*
 * Java front end to a native probing library. A static initializer loads the library once per
 * class loader, trying a standalone build first and a bundled one second, and records success in a
 * shared flag. Each public wrapper checks that flag, picks an address family from the host string,
 * calls the matching native method, and turns failures into an empty string or false. Continuous
 * ping runs are started with addPing, which hands a NativeCallback to native code, and are stopped
 * by host through removePing.
 */
package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

/** JNI桥接本地C++模块的调用类 */
public class NativeManager
{
	public static final int IPV4 = 0;                               //IP类型：IPV4
	public static final int IPV6 = 1;                               //IP类型：IPV6

	private static NativeManager instance;
	/**
	 * Written only by the static initializer. It stays false when both loads fail, which turns
	 * every wrapper below into a call that just returns its empty result.
	 */
	private static boolean transceiverLibAvailable = false;         //so是否可用
	static
	{
		//先加载独立DLL so，如果没有则加载集成DLL
		try
		{
			// The fallback in the catch runs only when this load throws; if "transceiver" loads,
			// "gcloudcore" is never tried.
			System.loadLibrary("transceiver");
			transceiverLibAvailable = true;
			LogUtil.i(ConfigConsts.LOG_TAG, "load transceiver so success");
		}catch (UnsatisfiedLinkError e1) {
			LogUtil.d(ConfigConsts.LOG_TAG, "load transceiver so failed, try to load gcloudcore");
			try
			{
				System.loadLibrary("gcloudcore");
				transceiverLibAvailable = true;
				LogUtil.i(ConfigConsts.LOG_TAG, "load gcloudcore so success");
			}catch (UnsatisfiedLinkError e2){
				LogUtil.e(ConfigConsts.LOG_TAG, String.format("load gcloudcore so failed:%s", e2.toString()));
				transceiverLibAvailable = false;
			}
		}
		instance = null;
	}
	private NativeManager() { }			                            //构造函数私有化
	public static NativeManager getInstance()                       //单例化对象
	{
		// The class has no instance fields, so the single instance only serves as a handle to the
		// native methods.
		if(instance == null) {instance =  new NativeManager();}
		return instance;
	}

	private native int createICMPSock(int ipType);                  //创建发送socket
	private native boolean closeICMPSock(int sock);                 //销毁socket
	private native String runLossPing(int ipType, String host, byte[] data, int ttl, int interval, int count);
	private native String runMultiSocketPing(int ipType, String host, byte[] data, int ttl, int interval, int count);
	private native String runPing(int ipType, String host, byte[] data, int ttl, int interval, int count, int deltaT);
	private native boolean runContinuePing(int ipType, String host, byte[] data, int ttl, int interval, NativeCallback callback);
	private native void stopContinuePing(String host);
	private native String runTracert(int ipType, String host, byte[] data, int nqueries, int delaytime, int interval, int maxhop);
	/**
	 * Called directly with no availability check; if neither library loaded, the JVM throws
	 * UnsatisfiedLinkError to the caller.
	 */
	public native String getKey();


	//调用这些函数之前，需要校验 transceiverLibAvailable
	public String lossPing(String host, byte[] data, int ttl, int interval, int count)   //使用udp探测丢包
	{
		String result = "";
		if(!transceiverLibAvailable)
		{
			LogUtil.i("ENQSDK", "transceiverlib not available");
			return result;
		}
		try
		{
			// Any host containing a dot is sent as IPV4, including a domain name such as "a.b.com"
			// as well as a dotted IPv4 address. Only dot-free strings such as "2001:db8::1" get
			// IPV6.
			int ipType = (host.contains(".")) ? IPV4 : IPV6;            //域名转换ipType
			result = runLossPing(ipType, host, data, ttl, interval, count);
		}catch (Throwable tr)
		{
			return result;
		}
		return result;
	}

    public String multiSocketPing(String host, byte[] data, int ttl, int interval, int count)//使用多socket丢包
    {
        String result = "";
        if(!transceiverLibAvailable)
        {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return result;
        }
        try
        {
            int ipType = (host.contains(".")) ? IPV4 : IPV6;            //域名转换ipType
            result = runMultiSocketPing(ipType, host, data, ttl, interval, count);
        }catch (Throwable tr)
        {
            return result;
        }
        return result;
    }

    public String ping(String host, byte[] data, int ttl, int interval, int count)    //使用icmp ping
    {
        // Same checks and fallbacks as the six-argument form, with deltaT fixed at -1.
        return ping(host, data, ttl, interval, count, -1);
    }

    public String ping(String host, byte[] data, int ttl, int interval, int count, int deltaT)          //使用icmp ping
    {
        String result = "";
        if(!transceiverLibAvailable)
        {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return result;
        }
        try
        {
            int ipType = (host.contains(".")) ? IPV4 : IPV6;            //域名转换ipType
            result = runPing(ipType, host, data, ttl, interval, count, deltaT);
        }catch (Throwable tr)
        {
            return result;
        }
        return result;

    }

    public boolean addPing(String host, byte[] data, int ttl, int interval, NativeCallback callback)    //使用icmp ping
    {
        if(!transceiverLibAvailable)
        {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return false;
        }
        boolean result;
        try
        {
            int ipType = (host.contains(".")) ? IPV4 : IPV6;            //域名转换ipType
            result = runContinuePing(ipType, host, data, ttl, interval, callback);
        }catch (Exception e)
        {
            return false;
        }
        return result;
    }

    public void removePing(String host)    //停止持续ping
    {
        if(!transceiverLibAvailable)
        {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return;
        }
        // Called outside any try block, so anything the native call throws propagates to the
        // caller.
        stopContinuePing(host);
    }

	public String tracert(String host, byte[] data, int nqueries, int delaytime, int interval,  int maxhop)
	{
		String result = "";
		if(!transceiverLibAvailable)
		{
			LogUtil.i("ENQSDK", "transceiverlib not available");
			return result;
		}
		try
		{
			int ipType = (host.contains(".")) ? IPV4 : IPV6;            //域名转换ipType
			result = runTracert(ipType, host, data, nqueries, delaytime, interval, maxhop);
		}catch (Throwable tr)
		{
			return result;
		}
		return result;
	}
}
