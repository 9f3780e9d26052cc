/*
 * Unchecked error raised when binding to the service fails; RequestIntegrityTokenTask maps it to
 * code -9.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

public final class BindFailedException extends RuntimeException {

  public BindFailedException() {
    super("Failed to bind to the service.");
  }
}
