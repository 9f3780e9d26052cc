package com.obvaza.ano.AnoSdkTrustComp.overseas;

import java.util.Arrays;

/**
 * A token request: the nonce to bind into the token and, optionally, the cloud project number.
 */
public final class IntegrityRequest {

  public IntegrityRequest(byte[] nonce, Long cloudProjectNumber) {
    this.nonce = nonce;
    this.cloudProjectNumber = cloudProjectNumber;
  }

  @Override
  public final String toString() {
    return "IntegrityRequest{nonce=" + Arrays.toString(nonce) + ", cloudProjectNumber=" + cloudProjectNumber + "}";
  }

  final byte[] nonce;
  final Long cloudProjectNumber;
}
