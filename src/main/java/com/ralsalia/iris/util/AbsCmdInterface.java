package com.ralsalia.iris.util;

/**
 * Common base of the chip command senders.
 */
public abstract class AbsCmdInterface implements CmdInterface {
}
