package com.pelronix.pxextjava;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javassist.util.proxy.MethodHandler;

/**
 * PxDynamicListenerAbstract 显性抽象方法调用
 */
public class PxDynamicListenerAbstract implements MethodHandler {
	private String mBaseClassName = "";
	private String mAbstractClassName = "";

	/**
	 * @param base_Class_name    基础类名称
	 * @param abstract_Class_name 基础抽象类名称
	 */
	public PxDynamicListenerAbstract(String base_Class_name, String abstract_Class_name) {
		this.mAbstractClassName = abstract_Class_name;
		this.mBaseClassName = base_Class_name;
	}

	@Override
	public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
		try {
			// Abstract methods have no body for proceed to run, so they go to native code; every
			// concrete method keeps its own behaviour.
			if (Modifier.isAbstract(thisMethod.getModifiers())) {
				//抽象方法调用
				return PxDynamicListenerProxy.globalInvoke(this.mAbstractClassName, self, thisMethod, args);
			} else {
				//基础方法调用
				return proceed.invoke(self, args);
			}
		} catch (InvocationTargetException e) {
			// A concrete method's own exception goes on to the caller.
			throw e.getCause();
		} catch (Exception e) {
			// Any other failure is printed and null is returned, so a primitive return type then
			// fails when the proxy unboxes it.
			e.printStackTrace();
		}
		return null;
	}
}
