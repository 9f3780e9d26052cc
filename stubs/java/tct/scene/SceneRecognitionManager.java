// Stand-in for the phone maker's scene-recognition service (tct.scene, part of its Android build;
// no registry serves it). Its game list comes from the maker's recognition data, which this host
// does not have: it knows no games.
package tct.scene;

import java.util.ArrayList;
import java.util.List;

public class SceneRecognitionManager {
    private static final SceneRecognitionManager INSTANCE = new SceneRecognitionManager();

    public static SceneRecognitionManager getInstance() {
        return INSTANCE;
    }

    public List<String> getInstallGameList() {
        return new ArrayList<>();
    }
}
