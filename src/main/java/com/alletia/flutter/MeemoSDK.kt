package com.alletia.flutter

import android.content.Context
import android.content.Intent
import app.widget.GameLobbyEventProcessor
import app.widget.GameWidgetInstallHelper
import com.alletia.common.log.TLog
import com.alletia.flutter.im.GameLaunchEventHandler
import com.alletia.flutter.im.PushForwardClient
import com.alletia.flutter.im.PushTokenMgr
import com.alletia.flutter.interceptor.SoInterceptor
import com.alletia.meemo.utils.UrlParamHelper
import org.json.JSONObject

/**
 * The SDK's entry for the game: opens the club and takes the game's events.
 */
object MeemoSDK {
    private const val TAG = "MeemoSDK"

    /** Event actions answered here on the native side; they need no Flutter .so. */
    private val cmdSet = setOf("report_push_token", "widget_push")

    fun getCmdSet(): Set<String> = cmdSet

    private var soInterceptor: SoInterceptor? = null

    private var lobby: GameLobbyEventProcessor? = null

    private fun gate(context: Context) = soInterceptor ?: SoInterceptor(context.applicationContext).also { soInterceptor = it }

    /**
     * A command from the game, named by the intent's action; the dynamic-.so gate holds back a
     * command whose Flutter part can't start yet.
     */
    @JvmStatic
    fun handleCmd(context: Context, intent: Intent) {
        val app = context.applicationContext
        val gate = gate(app)
        // launchClub checks the gate itself.
        if (intent.action != "launch_club" && gate.shouldIntercept(intent)) {
            TLog.w(TAG, "${intent.action} held back: the Flutter .so files are not ready")
            return
        }
        when (intent.action) {
            "launch_club" -> launchClub(app, intent.getStringExtra("init_router") ?: "")
            "enter_game_lobby" -> (lobby ?: GameLobbyEventProcessor(app) { gate.canLaunch(it) }.also { lobby = it }).onEnterGameLobby(intent)
            "pin_widget_request" -> GameWidgetInstallHelper.installWidgetFromIntent(app, intent)
            "widget_launch_game", "game_activity_lifecycle" -> GameLaunchEventHandler.handleLaunchIntent(app, intent)
            else -> TLog.w(TAG, "cmd ${intent.action} has no handler")
        }
    }

    /**
     * Opens the club page (SNSFlutterActivity) on a route or deep link, once the dynamic-.so gate
     * lets "launch_club" through.
     */
    fun launchClub(context: Context, route: String) {
        if (gate(context).shouldIntercept(Intent("launch_club"))) {
            TLog.w(TAG, "launch_club held back: the Flutter .so files are not ready")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, UrlParamHelper.parseUri(route))
            .setClassName(context, "com.alletia.flutter.im.SNSFlutterActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        TLog.i(TAG, "launchClub route:$route")
        context.startActivity(intent)
    }

    /** Opens a club deep link (e.g. `igamesdk://meemo/live_detail?..`), as launchClub does. */
    fun openUrl(context: Context, url: String) = launchClub(context, url)

    /** An event from the game as JSON `{"action": .., "data": {..}}`. */
    @JvmStatic
    fun event(context: Context, json: String) {
        val payload = JSONObject(json)
        val action = payload.optString("action")
        val data = payload.optJSONObject("data") ?: JSONObject()
        when (action) {
            "report_push_token" -> PushTokenMgr.handleToken(context, data.optString("token"))
            "widget_push" -> PushForwardClient.forward(context, HashMap(data.keys().asSequence().associateWith { data.optString(it) }))
            else -> TLog.w(TAG, "event $action has no handler")
        }
    }

    /** Readies the SDK for an engine started ahead of the club page; gives the route it opens. */
    fun doFlutterExtInit(route: String, context: Context, preWarm: Boolean): String {
        TLog.i(TAG, "doFlutterExtInit route:$route preWarm:$preWarm")
        return route
    }
}
