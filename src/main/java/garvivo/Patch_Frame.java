package garvivo;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Whole-frame capture: on exit of SpriteRenderer.postRender we refresh the
 * Bridge snapshot's projection context.
 */
@Patch(className = "zombie.core.SpriteRenderer", methodName = "postRender")
public final class Patch_Frame {

    @Patch.OnExit
    public static void exit() {
        // Runs once per rendered frame, after postRender, refreshing the projection snapshot.
        Bridge.capture();
    }
}
