/*
 * Turns each call on a dynamic proxy into a native listener call. globalInvoke writes the
 * arguments into one typed text string and passes objects that have no text form separately in two
 * parallel arrays. Only after pxListenerInvoke returns does it fetch the result, choosing the
 * native getter by the method's return type. The instance invoke serves java.lang.reflect.Proxy
 * with the listener name stored at construction. PxDynamicListenerAbstract calls globalInvoke
 * directly for abstract methods.
 */
package com.pelronix.pxextjava;

import android.util.Log;

import com.pelronix.PxNative;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * PxDynamicListenerProxy 隐含抽象方法调用
 */
public class PxDynamicListenerProxy implements InvocationHandler {
    private static String Tag = "Tag pelronix PxExtJava PxNative PxDynamicListenerProxy";
    /**
     * Sent to native code as the first argument of every call; changing it through SetListenerName
     * redirects the calls that follow.
     */
    public String str_listener_name;
    public PxDynamicListenerProxy(String str_listener_name) {
        this.SetListenerName(str_listener_name);
    }

    public static Object globalInvoke(String str_listener_name, Object proxy, Method method, Object[] args) throws Throwable {
        try {
            //区分方法
            String func_name = method.getName();
            String types = "";
            //对象存储
            int n_obj_max = 10;
            int n_obj_count = 0;
            // The two arrays run in parallel: slot i holds the object and its class name with dots
            // turned to slashes, such as "java/util/ArrayList".
            Object[] o_objs = new Object[n_obj_max];
            Object[] o_clas = new Object[n_obj_max];
            // nIndex is the argument count and stays 0 when args is null, which is how a
            // no-argument method arrives.
            int nIndex = 0;
            if (args != null) {
                nIndex = args.length;
                for (int j = 0; j < args.length; j++) {
                    Object Obj_param = args[j];
                    if (!types.isEmpty()) {
                        // The separator is appended before the type is checked, so a dropped
                        // object still leaves an empty segment.
                        types += "=|@1|2@|=";
                    }
                    if (Obj_param instanceof Boolean) {
                        types += "Z:" + ((Boolean) Obj_param).booleanValue();
                    } else if (Obj_param instanceof boolean[]) {
                        boolean[] _Param = (boolean[]) Obj_param;
                        types += "ZA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            types += ((boolean) _Param[x]);
                            if (x + 1 != _Param.length) {
                                types += ",";
                            }
                        }
                    } else if (Obj_param instanceof Byte) {
                        types += "B:" + ((Byte) Obj_param).byteValue();
                    } else if (Obj_param instanceof byte[]) {
                        byte[] _Param = (byte[]) Obj_param;
                        types += "BA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            // Bytes are written as signed ints, so (byte) 0xFF gives "-1".
                            types += ((int) _Param[x]);
                            if (x + 1 != _Param.length) {
                                types += ",";
                            }
                        }
                    } else if (Obj_param instanceof Character) {
                        types += "C:" + ((Character) Obj_param).charValue();
                    } else if (Obj_param instanceof char[]) {
                        char[] _Param = (char[]) Obj_param;
                        types += "CA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            // Chars are appended as the characters themselves, so {'a','b'} gives
                            // "CA2:a,b".
                            types += ((char) _Param[x]);
                            if (x + 1 != _Param.length) {
                                types += ",";
                            }
                        }
                    } else if (Obj_param instanceof Short) {
                        types += "S:" + ((Short) Obj_param).shortValue();
                    } else if (Obj_param instanceof short[]) {
                        short[] _Param = (short[]) Obj_param;
                        types += "SA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            types += ((int) _Param[x]);
                            if (x + 1 != _Param.length) {
                                types += ",";
                            }
                        }
                    } else if (Obj_param instanceof Integer) {
                        types += "I:" + ((Integer) Obj_param).intValue();
                    } else if (Obj_param instanceof int[]) {
                        int[] _Param = (int[]) Obj_param;
                        types += "IA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            types += ((int) _Param[x]);
                            if (x + 1 != _Param.length) {
                                types += ",";
                            }
                        }
                    } else if (Obj_param instanceof Long) {
                        types += "J:" + ((Long) Obj_param).longValue();
                    } else if (Obj_param instanceof long[]) {
                        long[] _Param = (long[]) Obj_param;
                        types += "JA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            // long, float and double use Java's default string form; for example
                            // 1.5f gives "1.5".
                            types += ((long) _Param[x]);
                            if (x + 1 != _Param.length) {
                                types += ",";
                            }
                        }
                    } else if (Obj_param instanceof Float) {
                        types += "F:" + ((Float) Obj_param).floatValue();
                    } else if (Obj_param instanceof float[]) {
                        float[] _Param = (float[]) Obj_param;
                        types += "FA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            types += ((float) _Param[x]);
                            if (x + 1 != _Param.length) {
                                types += ",";
                            }
                        }
                    } else if (Obj_param instanceof Double) {
                        types += "D:" + ((Double) Obj_param).doubleValue();
                    } else if (Obj_param instanceof double[]) {
                        double[] _Param = (double[]) Obj_param;
                        types += "DA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            types += ((double) _Param[x]);
                            if (x + 1 != _Param.length) {
                                types += ",";
                            }
                        }
                    } else if (Obj_param instanceof String) {
                        // The String is appended raw after "L:", and a null element inside a
                        // String[] appends the text "null".
                        types += "L:" + ((String) Obj_param);
                    } else if (Obj_param instanceof String[]) {
                        String[] _Param = (String[]) Obj_param;
                        types += "LA" + _Param.length + ":";
                        for (int x = 0; x < _Param.length; x++) {
                            types += ((String) _Param[x]);
                            if (x + 1 != _Param.length) {
                                // String array elements are joined by "]|[" instead of commas, so
                                // {"a","b"} gives "LA2:a]|[b".
                                types += "]|[";
                            }
                        }
                    } else if (Objects.nonNull(Obj_param)) {
                        if (n_obj_count < n_obj_max) {
                            // The segment carries only the slot index into the parallel arrays;
                            // for example, the second object argument gives "O:1".
                            types += "O:" + n_obj_count;
                            o_objs[n_obj_count] = Obj_param;
                            o_clas[n_obj_count] = Obj_param.getClass().getName().replace('.', '/');
                            n_obj_count += 1;
                        } else {
                            Log.e(Tag, "PxDynamicListenerProxy Object count n_obj_count: " + n_obj_count + " >= n_obj_max:" + n_obj_max);
                        }
                    } else if (Obj_param == null) {
                        // A null argument is sent as the int 0, so native code cannot tell it
                        // apart from an Integer 0.
                        types += "I:" + 0;
                    } else {
                        Log.e(Tag, "PxDynamicListenerProxy  nIndex: " + j + " do not support type " + Obj_param);
                        types += "L:" + j + "_error_type";
                    }
                }
            }
            {
                PxNative.pxListenerInvoke(str_listener_name, func_name, nIndex, types, o_objs, o_clas, n_obj_count);

            }
            // Boxed and primitive return types are treated alike; each numeric case narrows the
            // one double result from native code.
            if (method.getReturnType() == void.class) {
                return null;
            } else if (
                    method.getReturnType() == Boolean.class ||
                            method.getReturnType() == boolean.class) {
                return PxNative.nativeListenerResultBoolean();
            } else if (
                    method.getReturnType() == Byte.class ||
                            method.getReturnType() == byte.class) {
                // byteValue keeps the low 8 bits of the truncated int, so 300.0 gives 44.
                return (byte) Double.valueOf(PxNative.nativeListenerResultNumber()).byteValue();
            } else if (
                    method.getReturnType() == Character.class ||
                            method.getReturnType() == char.class) {
                return (char) Double.valueOf(PxNative.nativeListenerResultNumber()).byteValue();
            } else if (
                    method.getReturnType() == Short.class ||
                            method.getReturnType() == short.class) {
                return (short) Double.valueOf(PxNative.nativeListenerResultNumber()).shortValue();
            } else if (
                    method.getReturnType() == Integer.class ||
                            method.getReturnType() == int.class) {
                // intValue truncates toward zero and saturates at the int range, so 2.9 gives 2
                // and 1e10 gives Integer.MAX_VALUE.
                return (int) Double.valueOf(PxNative.nativeListenerResultNumber()).intValue();
            } else if (
                    method.getReturnType() == Long.class ||
                            method.getReturnType() == long.class) {
                return (long) Double.valueOf(PxNative.nativeListenerResultNumber()).longValue();
            } else if (
                    method.getReturnType() == Float.class ||
                            method.getReturnType() == float.class) {
                return (float) Double.valueOf(PxNative.nativeListenerResultNumber()).floatValue();
            } else if (
                    method.getReturnType() == Double.class ||
                            method.getReturnType() == double.class) {
                return (double) PxNative.nativeListenerResultNumber();
            } else if (method.getReturnType() == String.class) {
                return (String) PxNative.nativeListenerResultString();
            } else if (method.getReturnType() == Object.class) {
                return PxNative.nativeListenerResultObject();
            }
            // Every other return type, such as an array or interface, also uses the object getter;
            // a Proxy throws ClassCastException if the value does not fit the declared type.
            return PxNative.nativeListenerResultObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void SetListenerName(String str_listener_name) {
        this.str_listener_name = str_listener_name;
    }

    /**
     * java.lang.reflect.Proxy also routes hashCode, equals and toString here, so those are
     * answered by native code too.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return globalInvoke(this.str_listener_name, proxy, method, args);
    }
}
