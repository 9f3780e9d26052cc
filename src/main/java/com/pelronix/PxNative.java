/*
 * Loads the PxExtJava native library when the class initializes and declares the native entry
 * points that PxDynamicListenerProxy uses. pxListenerInvoke forwards a listener call to native
 * code. The proxy then reads the result through the nativeListenerResult getter that matches the
 * method's return type.
 */
package com.pelronix;

import android.util.Log;

public class PxNative {
	private static String Tag = "Tag pelronix PxExtJava PxNative";
	private static String PxExt_Version = "0.2.0";

	/**
	 * Dynamic library loading
	 */
	static {
		try {
			System.loadLibrary("PxExtJava");
		} catch (java.lang.UnsatisfiedLinkError ule) {
			// The failure is only logged, so the class still initializes; each later native call
			// then throws UnsatisfiedLinkError.
			Log.e(Tag,ule.toString());
			Log.e(Tag,"PxExtJava library not loaded and required!");
		}
	}

	/**
	 * Get PxExt Version
     */
    public static String Version() {
        return PxExt_Version;
    }
    private static PxNative instance = null;
    public static PxNative getInstance() {
        if (instance == null) {
            instance = new PxNative();
        }
        return instance;
    }
	public static native void nativePostMessage(int what, int do_sync, String int_str_obj_name_data);

    public static final int invokeResultType = 0;
	public static int pxInvokeResultType() {
		return invokeResultType;
	}
	public static native void nativeListenerInvoke(
			String int_str_obj_name_data,
			String str_obj_name_data_func,
			int nIndex, String str_obj_name_data,
	 		Object[] objs, Object[] clazzs, int n_obj_count);
	/**
	 * These getters are read only after nativeListenerInvoke has returned; PxDynamicListenerProxy
	 * picks one by the proxied method's return type.
	 */
	public static native Object nativeListenerResultObject();
	public static native String nativeListenerResultString();
	public static native boolean nativeListenerResultBoolean();
	public static native double nativeListenerResultNumber();
    /**
     * pxListenerInvoke
     */
    public static void pxListenerInvoke(
			String int_str_obj_name_data,
			String str_obj_name_data_func,
			int nIndex, String str_obj_name_data,
			Object[] objs, Object[] clazzs, int n_obj_count) {
    	// Only Exception is caught; an UnsatisfiedLinkError is an Error, so it still reaches the
    	// caller.
    	try {
		    PxNative.nativeListenerInvoke(
		    		int_str_obj_name_data,
					str_obj_name_data_func,
					nIndex,str_obj_name_data,
		    		objs,clazzs,n_obj_count);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(Tag,"PxExtJava library call pxListenerInvoke exception");
		}
	}

    /**
     * pxPostMessage
     */
    public static void pxPostMessage(int do_sync, int int_str_obj_name_data, String str_obj_name_data) {
		try {
		    PxNative.nativePostMessage(do_sync, int_str_obj_name_data, str_obj_name_data);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(Tag,"PxExtJava library call nativePostMessage exception");
		}
	}
}
