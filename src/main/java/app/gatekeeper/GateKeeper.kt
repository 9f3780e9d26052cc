package app.gatekeeper

/**
 * A single named on/off switch.
 */
data class GateKeeper(
    val name: String, // 开关名称
    val value: Boolean, // 开关值
)
