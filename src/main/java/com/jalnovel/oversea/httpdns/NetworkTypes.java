/*
 * Maps the native network stack value to 1, 2 or 3, turning every other value into 0, and checks
 * that a stack lies in 0 to 3.
 */
package com.jalnovel.oversea.httpdns;

public final class NetworkTypes {

      public static int normalizeNetType(int netType) {
          int stack = NativeDns.getNetworkStack(netType);
          return stack == 1 || stack == 2 || stack == 3? stack : 0;
    }

      public static boolean isValidNetType(int netType) {
          return netType >= 0 && netType <= 3;
    }

}
