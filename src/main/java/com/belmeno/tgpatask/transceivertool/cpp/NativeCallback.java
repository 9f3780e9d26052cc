package com.belmeno.tgpatask.transceivertool.cpp;

/**
 * Handed to the native continuous ping (NativeManager.addPing); the library calls back on it. No
 * Java code calls it.
 */
public interface NativeCallback {
}
