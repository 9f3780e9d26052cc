package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.util.PathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the game that carries the screen recorder: its Activity forwards results to the SDK, and it
 * calls ScreenRecordAssistant's entries and prints what comes back. The device's codecs are
 * Robolectric's fake encoders; MediaProjection, the native codec SDK and Unity are not here.
 */
@RunWith(RobolectricTestRunner.class)
public class PandoraExample {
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

    private final List<String> results = new CopyOnWriteArrayList<>();

    static void addEncoder(String mime, int[] colorFormats) {
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake." + mime).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(colorFormats).build()).build());
    }

    private void waitFor(int event, int count) throws InterruptedException {
        for (int i = 0; i < 250 && results.stream().filter(r -> r.startsWith(event + ",")).count() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void playTheGame() throws Exception {
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, null);
        // the microphone delivers sound at its real pace
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();

        // 1. init and listener
        ScreenRecordAssistant.initScreenRecord(game);
        ScreenRecordAssistant.setScreenRecordListener((event, code, info) -> {
            results.add(event + "," + code + "," + info);
            System.out.println("result: event " + event + ", code " + code + ", " + info);
        });
        System.out.println("device: " + ScreenRecordAssistant.getDeviceInfo());
        System.out.println("sdk version: " + ScreenRecordAssistant.getSDKVersion());
        System.out.println("free disk MB: " + ScreenRecordAssistant.getFreeDiskSpace());

        // 7. settings
        ScreenRecordAssistant.setScreenResolution(1920, 1080);
        ScreenRecordAssistant.setVideoQuality(3);
        int[] size = ScreenRecordAssistant.getVideoQuality();
        System.out.println("video size: " + size[0] + "x" + size[1]);

        // 6. permission
        System.out.println("RECORD_AUDIO check: " + ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        ScreenRecordAssistant.requestSDKPermission(600, "RECORD_AUDIO");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // the user allows it in the system dialog
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        waitFor(600, 1);

        // 2. record the game's render texture, with a trip to the background in between
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.setCaptureTexture(7, 1920, 1080);
        ScreenRecordAssistant.startRecorder();
        waitFor(1, 1);
        File[] recording = new File(PathUtil.getVideoPathDir(1, true)).listFiles();
        for (File file : recording) {
            // what the device's decoder would read from the file
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1000000L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        }
        for (int frame = 0; frame < 40; frame++) {
            ScreenRecordAssistant.onPostRender();
            Thread.sleep(80);
            if (frame == 15) {
                controller.pause();
                controller.resume();
            }
        }
        ScreenRecordAssistant.stopRecorder();
        waitFor(2, 1);
        String video = recording[0].getPath();

        // 5. md5, cover and info of the recording
        String paths = "{\"paths\":[\"" + video + "\"],\"timeUs\":[1000000]}";
        ScreenRecordAssistant.getVideoMd5(500, paths);
        waitFor(500, 1);
        ScreenRecordAssistant.generateVideoCover(501, paths);
        waitFor(501, 1);
        ScreenRecordAssistant.getVideoInfo(502, paths);

        // 4. moments clip (native codec SDK) and gallery
        ScreenRecordAssistant.clipVideo(400, "[{\"srcVideo\":\"" + video + "\",\"tss\":[{\"start\":0,\"end\":3000}]}]");
        // the device's media store keeps the copy
        shadowOf(game.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/video/media/1"), new ByteArrayOutputStream());
        ScreenRecordAssistant.moveVideoToAlbum(401, "Game", video);
        waitFor(401, 1);

        // 3. floating record panel
        ScreenRecordAssistant.showRecorderDialog(0.9f, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        ScreenRecordAssistant.updateRedDot(true);
        ScreenRecordAssistant.lockRecorderPosition();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("panel shown: " + ScreenRecordAssistant.isRecorderDialogShow()
                + ", position " + ScreenRecordAssistant.getRecorderDialogPositionPercent());
        ScreenRecordAssistant.closeRecorderDialog();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("panel shown after close: " + ScreenRecordAssistant.isRecorderDialogShow());

        // 2. low disk refuses a start
        ScreenRecordAssistant.setMinAvailableSpaceMB(Integer.MAX_VALUE);
        ScreenRecordAssistant.startRecorder();
    }
}
