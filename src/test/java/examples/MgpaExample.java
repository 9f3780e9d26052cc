package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.belmeno.mgpa.download.BgPreDownloadProxy;
import com.belmeno.mgpa.download.KeepAliveService;
import com.belmeno.mgpa.foldscreen.FoldScreenHelper;
import com.belmeno.mgpa.function.SharedConfig;
import com.belmeno.mgpa.gradish.CallbackDispatcher;
import com.belmeno.mgpa.gradish.ChannelProbeTest;
import com.belmeno.mgpa.gradish.ConfigManager2;
import com.belmeno.mgpa.gradish.HapticManager;
import com.belmeno.mgpa.gradish.KeepAliveHelper;
import com.belmeno.mgpa.gradish.LiveIdReporter;
import com.belmeno.mgpa.gradish.PreDownloadStatus;
import com.belmeno.mgpa.gradish.RouterManager;
import com.belmeno.mgpa.gradish.ScreenRecordHandler;
import com.belmeno.mgpa.gradish.SdkConfig;
import com.belmeno.mgpa.gradish.ThermalMonitor;
import com.belmeno.mgpa.gradish.TransceiverTool;
import com.belmeno.mgpa.gradish.UidProvider;
import com.belmeno.mgpa.input.EventMonitorType;
import com.belmeno.mgpa.input.InputEventListener;
import com.belmeno.mgpa.input.InputEventManager;
import com.belmeno.mgpa.notch.impl.NotSupportNotch;
import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import enq.EnqServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import standin.mgpa.SdkServer;

/**
 * Plays the game that carries the performance SDK: it sends scenes, values, FPS and commands and
 * prints what the SDK answers. The SDK server is the stand-in at the manifest's TGPA.Domain, the
 * network-diagnosis server the EnqServer stand-in; the phone is a vivo with its game store's
 * pre-download provider and the fake encoders of Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class MgpaExample {
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
    }

    /** The game relays the SDK's screen-record signals to the recorder. */
    private static void relayToRecorder(String value) {
        try {
            JSONObject param = new JSONObject(value).getJSONObject("localTaskApi").optJSONObject("param");
            if (param != null && "TGPAToPandora".equals(param.optString("action"))) {
                String type = new JSONObject(param.getString("content")).getString("type");
                if ("TGPAStartRecorder".equals(type)) {
                    ScreenRecordAssistant.startRecorder();
                } else if ("TGPAStopRecorder".equals(type)) {
                    ScreenRecordAssistant.stopRecorder();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** An end result carries the recorder's info, whose "dest" is the video. */
    private static String pandoraToTgpa(String type, String content, String endInfo) {
        try {
            return new JSONObject().put("cmd", "screenrecord").put("param", new JSONObject().put("action", "PandoraToTGPA")
                    .put("content", new JSONObject().put("type", type).put("content", content).put("videoinfo", endInfo == null ? null
                            : new JSONObject().put("localVideoPath", new JSONObject(endInfo).getString("dest")).toString()).toString())).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void playTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("vivo");
        Robolectric.buildContentProvider(ChannelProbeTest.StoreProvider.class).create("com.vivo.game.idle.predownload");
        PandoraExample.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        PandoraExample.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, null);
        final SdkServer server = new SdkServer(18090);
        server.setCloudConfig("{\"switch\":{\"globalSwitch\":true,\"keepAlive\":true,\"thermalMonitor\":true,"
                + "\"recordScreen\":true,\"registerCallback\":true,\"inputKey\":true,\"foldScreenSupport\":true,"
                + "\"useNoneRichTap\":true,\"startRouter\":true},\"config\":{\"bgPreDownloadConfig\":{\"notifyEnabled\":true},"
                + "\"eventReportConfig\":{\"allowed_report_keys\":[\"vmp_fps\",\"vmp_scene_switch\"]},"
                + "\"foldScreenCloudData\":{\"isFoldScreenDevice\":true}}}");
        server.addFile("level2.pak", "level two resources".getBytes(StandardCharsets.UTF_8));

        System.out.println("1. SDK domain: " + SdkConfig.INSTANCE.getConfig());
        CallbackDispatcher game = CallbackDispatcher.getInstance();
        game.registerCallback(new CallbackDispatcher.GameCallback() {
            @Override
            public void onCallback(int key, String value) {
                System.out.println("   game callback " + key + ": " + value);
                relayToRecorder(value);
            }
        });

        game.putValue(KogKey.SCENE.getKey(), SceneID.MAIN_UI.getSceneID());
        waitFor(() -> ConfigManager2.getInstance().configLocationPath != null);
        System.out.println("2. cloud config at " + ConfigManager2.getInstance().configLocationPath
                + ", keep-alive " + ConfigManager2.getInstance().switchConfig.keepAliveSwitch);

        game.putValue(KogKey.SCENE.getKey(), SceneID.PLAYING.getSceneID());
        game.putValue(KogKey.USERS_COUNT.getKey(), "4");
        for (int i = 0; i < 12; i++) {
            game.putFloats(KogKey.FPS.getKey(), new float[]{60f, 59f, 61f});
        }
        game.putValue(KogKey.SCENE.getKey(), "5");
        waitFor(() -> server.events.size() >= 2);
        System.out.println("3. match state " + DataRecorder.getMatchState() + ", users " + DataRecorder.mRecordDataMap.get("11"));
        HashMap<String, String> report = new HashMap<>();
        report.put("note", "example");
        System.out.println("4. sync report accepted: " + Reporter.reportSync(BeaconEvent.VMP_WM_REPORT, report, Reporter.REPORT_TYPE_MGPA)
                + ", events at the server: " + server.events);
        System.out.println("5. report data: " + DataRecorder.mRecordDataMap);

        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, KeepAliveService.class),
                new ComponentName(app, KeepAliveService.class), service.get().onBind(null));
        shadowOf(app).clearStartedServices();
        KeepAliveHelper.getInstance().startKeepAlive("{\"title\":\"Downloading level 2\"}");
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
        System.out.println("6. keep-alive notification: " + note.extras.getString(Notification.EXTRA_TITLE));

        final BgPreDownloadProxy preDownload = BgPreDownloadProxy.getInstance();
        final File dir = new File(app.getFilesDir(), "predownload");
        preDownload.init(false, "sdk", dir.getPath());
        preDownload.setCallbackImpl();
        preDownload.updateBgPreDownloadNewTask();
        waitFor(() -> new File(dir, "level2.pak").exists() && preDownload.isTasksAllFinish());
        System.out.println("7. pre-downloaded: " + preDownload.getBgPreDownloadFromCache());

        System.out.println("8. large-package pre-download state: " + PreDownloadStatus.queryPreDownloadState("{\"action\":\"getState\"}"));

        RouterManager.initRouter();
        System.out.println("9. router ready: " + RouterManager.isRouterReady() + " (native library absent)");
        System.out.println("10. uid " + UidProvider.getUid() + ", live id " + LiveIdReporter.getLiveId());

        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        HapticManager.getInstance().initPlayers();
        HapticManager.getInstance().playPattern("{\"json\":\"{\\\"Pattern\\\":[{\\\"Event\\\":{\\\"Type\\\":\\\"continuous\\\",\\\"Duration\\\":80}}]}\"}");
        System.out.println("11. haptic playing state: " + HapticManager.getInstance().getPlayingState());
        ThermalMonitor.startThermalMonitor();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(3);

        System.out.println("12. screen record and network diagnosis:");
        ScreenRecordAssistant.initScreenRecord(Robolectric.buildActivity(Activity.class).setup().get());
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.setCaptureTexture(7, 1920, 1080);
        final StringBuilder ended = new StringBuilder();
        ScreenRecordAssistant.setScreenRecordListener((event, code, info) -> {
            // the game hands the recorder's start and end results back to the SDK
            if (event == OnRecordListener.EVENT_ID_START_RECORD) {
                ScreenRecordHandler.handleCommand(pandoraToTgpa("PandoraStartRecorderResult", code == 1002 ? "0" : String.valueOf(code), null));
            } else if (event == OnRecordListener.EVENT_ID_END_RECORD) {
                ScreenRecordHandler.handleCommand(pandoraToTgpa("PandoraStopRecorderResult", code == 1000 ? "0" : String.valueOf(code), info));
                ended.append(code);
            }
        });
        ScreenRecordHandler.handleCommand("{\"cmd\":\"screenrecord\",\"param\":{\"action\":\"start\"}}");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ScreenRecordAssistant.isRecording();
        });
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        EnqServer enq = new EnqServer(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext());
        TransceiverTool.getInstance().initWithConfig("device-42", "", "secret-42", app, "{\"host\":\"https://" + enq.host() + "\"}");
        TransceiverTool.getInstance().applyTaskConfig("{\"ret\":0,\"data\":{\"switch\":{\"transceiver\":true,"
                + "\"transceiverLocalTask\":true},\"config\":{\"taskLocalTaskConfig\":{\"func\":[\"custompipe\"]}}}}");
        final StringBuilder answer = new StringBuilder();
        TransceiverTool.getInstance().callLocalTaskApiWithCallback("{\"type\":\"task\",\"cmd\":\"custompipe\",\"name\":\"lobby\","
                + "\"param\":{\"cmdId\":\"0x10\"}}", new ITransceiverCallback() {
            @Override
            public int notifySystemInfo(String content) {
                answer.append(content);
                return 0;
            }
        });
        waitFor(() -> answer.length() > 0);
        System.out.println("   network diagnosis answers: " + answer);
        for (int frame = 0; frame < 40; frame++) {
            ScreenRecordAssistant.onPostRender();
            Thread.sleep(80);
        }
        ScreenRecordHandler.handleCommand("{\"cmd\":\"screenrecord\",\"param\":{\"action\":\"end\"}}");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ended.length() > 0;
        });
        enq.stop();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FoldScreenHelper.getInstance().onActivityStart(host);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("13. fold screen open " + SharedConfig.INSTANCE.isFoldScreenOpen() + ", fold device in cloud "
                + SharedConfig.INSTANCE.getFoldScreenConfig() + ", fold state " + FoldScreenHelper.getInstance().getFoldStatus()
                + ", notch strategy " + new NotSupportNotch().getType());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InputEventManager.INSTANCE.init(EventMonitorType.ACTIVITY, activity);
        InputEventManager.INSTANCE.registerKeyListener(new InputEventListener() {
            @Override
            public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
                System.out.println("14. shoulder key " + keyCode);
                return true;
            }
        });
        InputEventManager.INSTANCE.dispatchActivityKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
        server.stop();
    }
}
