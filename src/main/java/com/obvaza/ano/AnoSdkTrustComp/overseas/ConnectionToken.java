/*
 * Final class with no members, passed when building a ServiceConnectionImpl.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

public final class ConnectionToken {
}
