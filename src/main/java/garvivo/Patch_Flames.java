package garvivo;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Our card quads join Viewpoint's Flames drawer. Runs on exit of
 * Flames.snapshot and hands the Flames instance to Fx3D.emit.
 */
@Patch(className = "viewpoint.world.Flames", methodName = "snapshot")
public final class Patch_Flames {

    /** Set when emit throws; the hook then does nothing for the session. */
    public static volatile boolean disabled = false;

    /**
     * Runs after snapshot returns. Argument 0 is passed on as the Flames instance.
     */
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object flames) {
        if (disabled) return;
        // Fx3D.emit catches its own failures, so this catch only sees errors thrown outside its
        // try.
        try { Fx3D.emit(flames); }
        catch (Throwable t) { disabled = true; }
    }
}
