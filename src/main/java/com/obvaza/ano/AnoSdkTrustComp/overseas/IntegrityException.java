package com.obvaza.ano.AnoSdkTrustComp.overseas;

/**
 * A failed token request: -9 when the service cannot be bound, -100 when the remote call fails,
 * or the error code the service answered.
 */
public class IntegrityException extends Exception {

  public IntegrityException(int errorCode, Throwable cause) {
    super("Integrity API error (" + errorCode + ").", cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  private final int errorCode;
}
