package com.evrivel.ue4;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unreal Engine 4 game activity of the host game (the engine is not part of this
 * program): the engine's static Log, and Get() for the running activity.
 */
public class GameActivity extends Activity {

    public static Logger Log = new Logger();

    private static GameActivity sActivity;

    public static GameActivity Get() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }
}
