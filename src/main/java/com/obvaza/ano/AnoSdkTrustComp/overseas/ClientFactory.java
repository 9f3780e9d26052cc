package com.obvaza.ano.AnoSdkTrustComp.overseas;

/** Builds the public IntegrityService around the IntegrityClient. */
final class ClientFactory implements Provider {

  @Override
  public final Object get() {
    return new IntegrityService((IntegrityClient) clientProvider.get());
  }

  ClientFactory(Provider clientProvider) {
    this.clientProvider = clientProvider;
  }

  private final Provider clientProvider;
}
