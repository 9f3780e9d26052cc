package io.flutter.embedding.engine.loader;

/**
 * Stand-in for the Flutter embedding's FlutterLoader (the Flutter engine is a host not served
 * here). The SDK runs on a modified engine whose loader also takes a custom flutter_assets folder
 * ({@code o}), isolate and VM snapshot files ({@code p}, {@code q}) and the leak-VM switch
 * ({@code r}); those members keep the names they are called by. {@code i} gives the custom
 * flutter_assets folder back, null while the packaged one is used.
 */
public final class FlutterLoader {
    private String flutterAssetsDir;
    private String isolateSnapshotData;
    private String vmSnapshotData;
    private boolean leakVm = true;

    /** The packaged assets folder the engine runs its Dart bundle from. */
    public String findAppBundlePath() {
        return flutterAssetsDir != null ? flutterAssetsDir : "flutter_assets";
    }

    public void o(String flutterAssetsDir) {
        this.flutterAssetsDir = flutterAssetsDir;
    }

    public void p(String isolateSnapshotData) {
        this.isolateSnapshotData = isolateSnapshotData;
    }

    public void q(String vmSnapshotData) {
        this.vmSnapshotData = vmSnapshotData;
    }

    public void r(boolean leakVm) {
        this.leakVm = leakVm;
    }

    public String i() {
        return flutterAssetsDir;
    }
}
