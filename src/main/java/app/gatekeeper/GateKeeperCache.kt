/*
 * Caches switches per app ID, each keyed by its name. putGateKeepers builds a fresh map and
 * replaces that app's entry whole, so a later duplicate name wins; getGateKeepers returns null for
 * an unknown app ID.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperCache {

    private val gateKeeperMap = ConcurrentHashMap<String,  // app ID
        ConcurrentHashMap<String, // key
                GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        return gateKeeperMap[appId]?.map { it.value }
    }

    fun putGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        ConcurrentHashMap<String, GateKeeper>().apply {
            for (gateKeeper in gateKeeperList) {
                this[gateKeeper.name] = gateKeeper
            }
            gateKeeperMap[appId] = this
        }
    }
}
