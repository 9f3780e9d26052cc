/*
 * Single-method interface, so a lambda can supply the body of execute.
 */
package com.obvaza.ano.AnoSdkTrustComp.overseas;

public interface TaskAction {
  void execute();
}
