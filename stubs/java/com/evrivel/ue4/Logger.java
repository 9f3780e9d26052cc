package com.evrivel.ue4;

/**
 * Stand-in for the Unreal Engine 4 logger type, which GameActivity.Log holds; nothing here logs
 * through it.
 */
public class Logger {
}
