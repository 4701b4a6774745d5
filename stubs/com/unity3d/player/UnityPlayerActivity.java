// Stand-in for the Unity engine's player activity, the game's launcher; it is not the engine. It
// only keeps the newest intent it is given, as the running game does when a notification opens it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
