/*
 * IrisCmdState is a BaseCmdState subtype that declares no members of its own.
 */
package com.ralsalia.iris.util;

public class IrisCmdState extends BaseCmdState {
}
