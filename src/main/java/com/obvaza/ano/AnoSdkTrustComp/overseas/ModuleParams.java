package com.obvaza.ano.AnoSdkTrustComp.overseas;

/**
 * Parameters of the integrity module, handed to IntegrityClientComponent; none are set yet.
 */
final class ModuleParams {
}
