/*
 * Exposes vendor ability queries and switches, sending each request to the native methods when the
 * type equals VendorAbilityType.MTKFRC.type and to ServiceManager otherwise; the enum overloads
 * only unwrap to their Int codes and reuse that dispatch. Every registerCallback path first calls
 * the native Initialize(true) and then passes a listener to VendorAbilityService. The
 * parameterless variants build listeners that turn each event into VendorAbilityStatus JSON and
 * forward it through EngineUtil or the native NotifySuperFrameInfoToGame.
 */
package com.belmeno.mgpa.superframe

import com.belmeno.mgpa.superframe.cloud.SuperFrameHelper
import com.belmeno.mgpa.superframe.service.ServiceManager
import com.belmeno.mgpa.superframe.service.VendorAbilityService
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.EngineUtil

/**
 * VendorAbilityManager介绍
 * SDK内部维护着一套VendorAbilityManager，管理超帧画质、画质增强等功能。<br></br>
 * 对外主要提供五个功能：<br></br>
 * 1. 获取模块当前运行状态<br></br>
 * 2. 设置模块当前切换状态<br></br>
 * 3. 获取模块当前是否支持<br></br>
 * 4. 获取模块当前版本号<br></br>
 * 5. 注册异步回调事件（如需更新SuperFrame内部状态值，请务必先注册回调！）
 */
class VendorAbilityManager {
  init {
    AppUtil.getAppContext()
  }

  /**
   * 获取模块当前运行状态
   *
   * @param abilityType [VendorAbilityType]
   * @return 返回模块当前状态
   */
  fun getAbilityState(abilityType: VendorAbilityType): Int {
    return getAbilityState(abilityType.type)
  }

  /**
   * 设置模块当前切换状态
   *  @param abilityType [VendorAbilityType]
   * @param state 需要修改的状态
   * @return 返回设置结果
   */
  fun setAbilityState(abilityType: VendorAbilityType, state: SwitchState): Int {
    return setAbilityState(abilityType.type, state.state)
  }

  /**
   * 获取模块当前是否支持
   *
   * @param abilityType [VendorAbilityType]
   * @return 返回模块当前是否支持
   */
  fun isSupported(abilityType: VendorAbilityType): Int {
    return isSupported(abilityType.type)
  }

  /**
   * 获取模块当前版本号
   *
   * @return 返回模块当前版本号, "4.2.0.4"
   */
  fun getVersionName(): String {
    // Returned as a fixed literal; it is not read from the native library or from ServiceManager.
    return "4.2.0.4"
  }

  /**
   * 注册异步回调事件
   * 由于模块当前状态可能随时变更，
   * SDK会在特定时机下回调事件，
   * 开发者可以通过注册事件知晓当前模块状态改变
   */
  fun registerCallback(abilityListener: VendorAbilityListener?) {
    // Native initialization runs before the listener is checked, so a null listener still triggers
    // Initialize(true) and then fails with NullPointerException at the !! below.
    Initialize(true)

    VendorAbilityService.INSTANCE.init(abilityListener!!)
  }

  // Registers a listener that forwards status changes to Unity as JSON
  fun registerCallback() {
    val listener = object : VendorAbilityListener {
      override fun isSupported(ability: VendorAbilityType, state: Int, param: String) {
        val status = VendorAbilityStatus(ability, VendorAbilityAction.IsSupported)
        status.isSupported = state
        status.param = param
        EngineUtil.notifySuperFrameInfoToUnity(status.toJson())
      }

      override fun switchStateChange(ability: VendorAbilityType, state: Int, param: String) {
        val status = VendorAbilityStatus(ability, VendorAbilityAction.SwitchStateChange)
        // Switch-state events carry no support information here, so isSupported is set to 0
        // instead of keeping the default error code from VendorAbilityStatus.
        status.isSupported = 0
        status.switchState = state
        status.param = param
        EngineUtil.notifySuperFrameInfoToUnity(status.toJson())
      }
    }
    registerCallback(listener)
  }

  fun getMFRCLicense(): ByteArray {
    return SuperFrameHelper.getMFRCLicense()
  }

  fun setRenderFPS(type: Int, fps: Int) {
    // Any type other than MTKFRC is ignored silently, with no return value to report it.
    if (type == VendorAbilityType.MTKFRC.type) {
      SetRenderFPS(fps)
    }
  }

  fun getAbilityState(type: Int): Int {
    return if (type == VendorAbilityType.MTKFRC.type) {
      if (GetMFRCState()) SwitchState.ON.state else SwitchState.OFF.state
    } else {
      ServiceManager.INSTANCE.getAbilityState(type)
    }
  }

  fun isSupported(type: Int): Int {
    return if (type == VendorAbilityType.MTKFRC.type) {
      IsSupportedMFRC()
    } else {
      ServiceManager.INSTANCE.isSupported(type)
    }
  }

  fun setAbilityState(type: Int, state: Int): Int {
    return if (type == VendorAbilityType.MTKFRC.type) {
      // Only a state equal to SwitchState.ON.state enables; OFF and any unrecognised code are
      // passed to the native call as false, and the native Int result is returned unchanged.
      SetMFRCState(SwitchState.ON.state == state)
    } else {
      ServiceManager.INSTANCE.setAbilityState(type, state)
    }
  }

  // Registers a listener that forwards status changes to the game through the native layer
  fun registerCallbackDelegate() {
    registerCallback(object : VendorAbilityListener {
      override fun isSupported(ability: VendorAbilityType, state: Int, param: String) {
        // Each callback is wrapped in try/catch so that a failure while building the JSON or in
        // the native call is printed and does not propagate to the code invoking the listener.
        try {
          val status = VendorAbilityStatus(ability, VendorAbilityAction.IsSupported)
          status.isSupported = state
          status.param = param
          NotifySuperFrameInfoToGame(status.toJson())
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }

      override fun switchStateChange(ability: VendorAbilityType, state: Int, param: String) {
        try {
          val status = VendorAbilityStatus(ability, VendorAbilityAction.SwitchStateChange)
          status.isSupported = 0
          status.switchState = state
          status.param = param
          NotifySuperFrameInfoToGame(status.toJson())
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    })
  }

  /**
   * These are JNI bindings; calling any of them before a native library providing them is loaded
   * throws UnsatisfiedLinkError.
   */
  external fun GetMFRCState(): Boolean

  external fun Initialize(enable: Boolean)

  external fun IsSupportedMFRC(): Int

  external fun NotifySuperFrameInfoToGame(info: String)

  external fun SetMFRCState(enable: Boolean): Int

  external fun SetRenderFPS(fps: Int)
}
