package com.obvaza.ano.AnoSdkTrustComp.overseas;

/** Supplies an object of the integrity client's object graph. */
public interface Provider {
  Object get();
}
