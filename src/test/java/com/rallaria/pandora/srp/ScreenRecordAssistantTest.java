package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.SecurityUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The SDK as the game drives it: a game Activity that forwards its results, calling
 * ScreenRecordAssistant's static entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordAssistantTest {
    /** The host's duty: forward Activity results to the SDK. */
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Gallery entries with their file paths, as the media provider answers them. */
    public static class MediaProvider extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        RecorderTypeMgr.mCurVideoStatus = RecorderTypeMgr.TYPE_RECORD_IDLE;
        ScreenRecordAssistant.setLifeCycleBroadcastEnable(false);
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, null);
        // the microphone delivers 1024 bytes every 10 ms, as a real one does
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(java.nio.ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        ScreenRecordAssistant.initScreenRecord(game);
        ScreenRecordAssistant.setScreenRecordListener((event, code, info) -> results.add(event + "," + code + "," + info));
    }

    /** The device's encoders (the fake ones copy input to output). */
    static void addEncoder(String mime, int[] colorFormats) {
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake." + mime).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(colorFormats).build()).build());
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String resultOf(int event) {
        for (String result : results) {
            if (result.startsWith(event + ",")) {
                return result;
            }
        }
        return null;
    }

    private static File writeFile(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void initJoinsTheGameLifecycleToTheListener() throws Exception {
        ScreenRecordAssistant.setLifeCycleBroadcastEnable(true);
        controller.pause();
        await(() -> resultOf(5) != null);
        assertEquals("5,3,onActivityPaused", resultOf(5));
    }

    @Test
    public void textureRecordingPausesInBackgroundAndSavesAnMp4() throws Exception {
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.setCaptureTexture(5, 1280, 720);
        assertTrue(ScreenRecordAssistant.startRecorder());
        await(() -> resultOf(1) != null);
        assertEquals("1,1002,", resultOf(1));
        assertTrue(ScreenRecordAssistant.isRecording());
        File video = new File(PathUtil.getVideoPathDir(1, true)).listFiles()[0];
        // the device's media retriever reads the recording's length and frames
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3200");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            ScreenRecordAssistant.onPostRender();
            Thread.sleep(80);
            if (i == 10) {
                controller.pause();
                controller.resume();
            }
        }
        ScreenRecordAssistant.stopRecorder();
        await(() -> resultOf(2) != null);
        String end = resultOf(2);
        assertTrue(end, end.startsWith("2,1000,"));
        JSONObject info = new JSONObject(end.substring("2,1000,".length()));
        assertEquals(1, info.getInt("type"));
        assertEquals(video.getPath(), info.getString("localVideoPath"));
        assertEquals(3.2, info.getDouble("duration"), 0.001);
        assertTrue(video.length() > 0);
        assertEquals(video.length(), info.getLong("size"));
        assertTrue(new File(info.getString("cover")).isFile());
    }

    @Test
    public void aStartThatFailsAfterItBeganStopsItselfAndTheNextStartRecords() throws Exception {
        ScreenRecordAssistant.setCaptureSource(2);
        assertTrue(ScreenRecordAssistant.startRecorder());
        await(() -> resultOf(1) != null);
        // the game's thread has no current EGL surface here, so its first frame fails the start
        ScreenRecordAssistant.onPostRender();
        await(() -> results.size() > 1 && !recorderThreadsRun());
        assertEquals(Arrays.asList("1,1002,", "1,1003,get game egl surface fail"), results);
        assertFalse(recorderThreadsRun());
        assertEquals(0, new File(PathUtil.getVideoPathDir(1, true)).list().length);

        results.clear();
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.setCaptureTexture(5, 1280, 720);
        assertTrue(ScreenRecordAssistant.startRecorder());
        await(() -> resultOf(1) != null);
        for (int i = 0; i < 30; i++) {
            ScreenRecordAssistant.onPostRender();
            Thread.sleep(80);
        }
        ScreenRecordAssistant.stopRecorder();
        await(() -> resultOf(2) != null);
        assertEquals("1,1002,", results.get(0));
        assertTrue(results.get(1), results.get(1).startsWith("2,1000,"));
        assertEquals(2, results.size());
    }

    private static boolean recorderThreadsRun() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("GR-")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startReportsARefusedGrantAndALowDisk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class),
                service.onBind(null));
        Intent capture = ((MediaProjectionManager) app.getSystemService(MediaProjectionManager.class))
                .createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(capture.getComponent());

        ScreenRecordAssistant.startRecorder();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(game).receiveResult(capture, Activity.RESULT_CANCELED, null);
        await(() -> resultOf(1) != null);
        assertEquals("1,-15,permission request cancel by user", resultOf(1));

        results.clear();
        ScreenRecordAssistant.setMinAvailableSpaceMB(Integer.MAX_VALUE);
        ScreenRecordAssistant.startRecorder();
        assertEquals("1,-19,", resultOf(1));
    }

    @Test
    public void floatingPanelShowsLocksMarksAndCloses() throws Exception {
        ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        await(() -> ScreenRecordAssistant.isRecorderDialogShow());
        assertTrue(ScreenRecordAssistant.isRecorderDialogShow());
        View panel = windows.getViews().get(windows.getViews().size() - 1);
        ScreenRecordAssistant.updateRedDot(true);
        ScreenRecordAssistant.lockRecorderPosition();
        await(() -> false);
        View redDot = panel.findViewById(game.getResources().getIdentifier("red_dot", "id", game.getPackageName()));
        assertEquals(View.VISIBLE, redDot.getVisibility());
        String position = ScreenRecordAssistant.getRecorderDialogPositionPercent();
        drag(panel, -200);
        assertEquals(position, ScreenRecordAssistant.getRecorderDialogPositionPercent());
        ScreenRecordAssistant.unLockRecorderPosition();
        drag(panel, -200);
        assertTrue(new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent()).getDouble("x")
                < new JSONObject(position).getDouble("x"));

        ScreenRecordAssistant.closeRecorderDialog();
        await(() -> !ScreenRecordAssistant.isRecorderDialogShow());
        assertFalse(ScreenRecordAssistant.isRecorderDialogShow());
        assertFalse(windows.getViews().contains(panel));

        ScreenRecordAssistant.showConsole();
        assertTrue(windows.getViews().get(windows.getViews().size() - 1)
                instanceof com.rallaria.pandora.srp.ui.console.ConsoleContainer);
    }

    /** The player's finger moves the panel sideways. */
    private static void drag(View panel, float dx) {
        float x = panel.getWidth() / 2f;
        float y = panel.getHeight() / 2f;
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void galleryShareAndClipsReachTheirBoundaries() throws Exception {
        File video = writeFile(new File(PathUtil.getVideoPathDir(2, false), "clip.mp4"), 2000);
        MediaProvider.path = video.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Uri entry = Uri.parse("content://media/external/video/media/1");
        java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
        shadowOf(game.getContentResolver()).registerOutputStream(entry, copy);
        ScreenRecordAssistant.moveVideoToAlbum(7, "Game", video.getPath());
        await(() -> resultOf(7) != null);
        assertEquals("7,0," + entry, resultOf(7));
        assertEquals(2000, copy.size());

        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*");
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new android.content.pm.ActivityInfo();
        target.activityInfo.packageName = "com.share.target";
        target.activityInfo.name = "Share";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(send, target);
        ScreenRecordAssistant.convertUri(8, "content://media/external/video/media/1", "com.brataza.cad.pandora.fileprovider", "com.share.target");
        assertTrue(resultOf(8), resultOf(8).startsWith("8,0,content://com.brataza.cad.pandora.fileprovider/"));

        ScreenRecordAssistant.deleteVideoByAlbum(9, "Game", "content://media/external/video/media/1");
        assertEquals("9,0,deleteVideoByAlbum", resultOf(9));

        ScreenRecordAssistant.clipVideo(11, "[{\"srcVideo\":\"" + video.getPath() + "\",\"tss\":[{\"start\":0,\"end\":5000}]}]");
        assertTrue(resultOf(11), resultOf(11).startsWith("11,-911,libMMCodecSdk.so is not loaded"));
    }

    @Test
    public void albumDeleteAfterInitAgainDropsTheListenerGoesOnAndTheNextListenerGetsResults() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ScreenRecordAssistant.initScreenRecord(game);
        ScreenRecordAssistant.deleteVideoByAlbum(12, "Game", "content://media/external/video/media/1");
        ScreenRecordAssistant.setScreenRecordListener((event, code, info) -> results.add(event + "," + code + "," + info));
        ScreenRecordAssistant.deleteVideoByAlbum(13, "Game", "content://media/external/video/media/1");
        assertEquals(Arrays.asList("13,0,deleteVideoByAlbum"), results);
    }

    @Test
    public void headerMergeWhoseTranscodeCannotRunReportsAnErrorForItsEvent() throws Exception {
        File video = writeFile(new File(PathUtil.getVideoPathDir(2, false), "match.mp4"), 1000);
        File header = writeFile(new File(PathUtil.getVideoPathDir(2, false), "intro.mp4"), 500);
        ScreenRecordAssistant.videoMerge(14, video.getPath(), header.getPath(), null);
        await(() -> resultOf(14) != null);
        assertTrue(String.valueOf(resultOf(14)), String.valueOf(resultOf(14)).startsWith("14,-1,"));
    }

    @Test
    public void coverMd5AndInfoOfARecordedFile() throws Exception {
        File video = writeFile(new File(PathUtil.getVideoPathDir(2, false), "game.mp4"), 1000);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        String request = "{\"paths\":[\"" + video.getPath() + "\"]}";

        ScreenRecordAssistant.getVideoMd5(21, request);
        await(() -> resultOf(21) != null);
        byte[] all = java.nio.file.Files.readAllBytes(video.toPath());
        byte[] headAndTail = new byte[512];
        System.arraycopy(all, 0, headAndTail, 0, 256);
        System.arraycopy(all, all.length - 256, headAndTail, 256, 256);
        JSONObject md5 = new JSONObject(resultOf(21).substring("21,0,".length()));
        assertEquals(SecurityUtil.encrypt(headAndTail), md5.getString(video.getPath()));

        ScreenRecordAssistant.generateVideoCover(22, request);
        await(() -> resultOf(22) != null);
        String cover = new JSONArray(resultOf(22).substring("22,0,".length())).getJSONObject(0).getString(video.getPath());
        assertTrue(cover, new File(cover).isFile());

        ScreenRecordAssistant.getVideoInfo(23, request);
        JSONObject info = new JSONArray(resultOf(23).substring("23,0,".length())).getJSONObject(0);
        assertEquals(12.5, info.getDouble("duration"), 0.001);
        assertEquals(1000, info.getLong("size"));
        assertEquals(video.getPath(), info.getString("localVideoPath"));
    }

    @Test
    public void permissionIsRequestedThroughTheHostAndReportedOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(-17, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        ScreenRecordAssistant.requestSDKPermission(31, "RECORD_AUDIO");
        await(() -> shadowOf(game).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        JSONObject answer = new JSONObject(resultOf(31).substring("31,0,".length()));
        assertEquals("RECORD_AUDIO", answer.getString("permission"));
        assertTrue(answer.getBoolean("isGrant"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        results.clear();
        ScreenRecordAssistant.requestSDKPermission(32, "RECORD_AUDIO");
        await(() -> false);
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("32,0,"));
    }

    @Test
    public void settingsDeviceInfoAndStorage() throws Exception {
        ScreenRecordAssistant.setScreenResolution(1920, 1080);
        ScreenRecordAssistant.setVideoQuality(1);
        int[] low = ScreenRecordAssistant.getVideoQuality();
        ScreenRecordAssistant.setVideoQuality(3);
        int[] high = ScreenRecordAssistant.getVideoQuality();
        assertTrue(low[1] < high[1]);
        assertEquals(0, high[0] % 4);

        JSONObject device = new JSONObject(ScreenRecordAssistant.getDeviceInfo());
        assertEquals("7.0.4", device.getString("SdkVersion"));
        assertEquals(android.os.Build.VERSION.SDK_INT, device.getInt("SystemVersion"));
        assertEquals("7.0.4", ScreenRecordAssistant.getSDKVersion());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 51200, 51200);
        assertEquals(200, ScreenRecordAssistant.getFreeDiskSpace());

        File old = writeFile(new File(PathUtil.getVideoPathDir(1, true), "old.mp4"), 10);
        ScreenRecordAssistant.cleanWorkFolders(0);
        assertFalse(old.exists());
    }

    @Test
    public void frameDropPacerKeepsOneFrameEvery33Ms() throws Exception {
        ScreenRecordAssistant.isNeedToDropFrame(30);
        Thread.sleep(40);
        assertFalse(ScreenRecordAssistant.isNeedToDropFrame(30));
        assertTrue(ScreenRecordAssistant.isNeedToDropFrame(30));
    }
}
