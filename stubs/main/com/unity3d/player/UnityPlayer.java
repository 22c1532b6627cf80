// Stand-in for the engine's player view (Unity's UnityPlayer): a view group that holds the
// game's SurfaceView. Nothing is rendered into it.
package com.unity3d.player;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    // The engine removes the snapshot it shows over the game; the stand-in shows none.
    public void hidePreservedContent() {
    }
}
