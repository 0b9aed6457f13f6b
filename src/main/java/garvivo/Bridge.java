package garvivo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Static bridge exposed (via ZombieBuddy Exposer) to the game runtime as
 * the <code>DES_WE_VP</code> global. Lua calls e.g.
 * {@code DES_WE_VP.screen(wx, wy, wz)} -> {x0, y0, scale} or an empty list
 * (caller then falls back to the vanilla sprite).
 *
 * <p>Projection uses Viewpoint's captured {@code viewProjection} plus
 * {@code originX/Y/Z} of its scene and the Panini params.</p>
 *
 * <p>When Viewpoint isn't active nothing resolves and the calls no-op. All
 * access is reflective and failures are caught.</p>
 */
public final class Bridge {

    /** One floor in world units. */
    public static final double STOREY = 2.4494895935058594d;

    /**
     * Lazily resolved reflective handles, cached after the first successful lookup and reused on
     * later calls.
     */
    private static Field frameField;        // WorldRenderer.frame
    private static Field viewEnabledField;  // View.enabled
    private static Field freeCameraField;   // WorldRenderer.freeCamera

    /**
     * One captured projection context. Captured on the render thread, read on
     * the Lua thread — so it is an immutable object whose reference is swapped
     * in whole, never mutated in place.
     */
    private static final class Snapshot {
        final Object matrix;   // owned Matrix4f copy
        final double ox, oy, oz;
        final int width, height;
        final Object panini;   // Panini params
        final long time;       // System.nanoTime() at capture

        Snapshot(Object m, double ox, double oy, double oz,
                 int w, int h, Object p, long time) {
            this.matrix = m;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.width = w;
            this.height = h;
            this.panini = p;
            this.time = time;
        }
    }

    /**
     * Readers copy this into a local once, so matrix, origin and size always come from the same
     * capture.
     */
    private static volatile Snapshot snapshot;
    /** The snapshot before the current one — used to estimate screen velocity. */
    private static volatile Snapshot prevSnapshot;

    /**
     * Extrapolation factor for the screen position: the movement between the
     * previous and the current capture, scaled by {@code lead} (1.0 = one full
     * capture interval ahead). Skipped when the captures are too far apart in
     * time or the jump is too large to be motion. Public so it can be tuned at
     * runtime.
     */
    public static double lead = 1.0;

    /** First error seen, surfaced by status(). */
    private static volatile String error = "";

    /** True only while Viewpoint is enabled and its free camera is off. */
    public static boolean active() {
        // Any failure here, such as Viewpoint not being loaded, counts as inactive. The lookup is
        // then retried on the next call.
        try {
            if (viewEnabledField == null) {
                viewEnabledField = Class.forName("viewpoint.core.View").getField("enabled");
            }
            if (freeCameraField == null) {
                freeCameraField = Class.forName("viewpoint.render.WorldRenderer").getField("freeCamera");
            }
            return viewEnabledField.getBoolean(null) && !freeCameraField.getBoolean(null);
        } catch (Throwable t) {
            return false;
        }
    }

    /** "ok" when no error was recorded, else the first error text. */
    public static String status() {
        if (error != null && !error.isEmpty()) return error;
        return "ok";
    }

    /**
     * Called at the tail of SpriteRenderer.postRender. Reads Viewpoint's
     * current frame (scene, size, view-projection, panini) and the screen size
     * reflectively and stores them as a new snapshot. The first error is
     * recorded once; on failure the snapshot is cleared.
     */
    public static void capture() {
        // Clearing on deactivation makes screen() return an empty list right away instead of
        // reusing the last view.
        if (!active()) {
            snapshot = null;
            return;
        }
        try {
            Class<?> rendererClass = Class.forName("viewpoint.render.WorldRenderer");
            if (frameField == null) {
                frameField = rendererClass.getDeclaredField("frame");
                frameField.setAccessible(true);
            }
            Object frame = frameField.get(null);
            // Early returns leave the previous snapshot in place. fresh() retires it after 0.5 s.
            if (frame == null) return; // before the first rendered frame
            Class<?> frameClass = frame.getClass();
            Object scene = frameClass.getField("scene").get(frame);
            int width = frameClass.getField("width").getInt(frame);
            int height = frameClass.getField("height").getInt(frame);
            if (scene == null || width <= 0 || height <= 0) return;
            // The copy constructor takes the Matrix4fc interface, so any JOML matrix
            // implementation is accepted.
            Object vp = frameClass.getField("viewProjection").get(frame);
            // Copy the matrix so later frames can't change the captured one.
            Object matrix = Class.forName("org.joml.Matrix4f")
                    .getConstructor(Class.forName("org.joml.Matrix4fc"))
                    .newInstance(vp);
            double ox = scene.getClass().getField("originX").getDouble(scene);
            double oy = scene.getClass().getField("originY").getDouble(scene);
            double oz = scene.getClass().getField("originZ").getDouble(scene);
            Object panini = frameClass.getField("panini").get(frame);
            // Width and height stored in the snapshot are the game's screen size in pixels. The
            // frame's own size is only checked for being positive.
            Object core = Class.forName("zombie.core.Core").getMethod("getInstance").invoke(null);
            int sw = (Integer) core.getClass().getMethod("getScreenWidth").invoke(core);
            int sh = (Integer) core.getClass().getMethod("getScreenHeight").invoke(core);
            // prev is assigned before current. A reader can briefly see both pointing at the same
            // snapshot, which screen() skips with p != c.
            prevSnapshot = snapshot;
            snapshot = new Snapshot(matrix, ox, oy, oz, sw, sh, panini, System.nanoTime());
        } catch (Throwable t) {
            // Later failures still clear the snapshot, but only the first one is kept and printed.
            snapshot = null;
            if (error == null || error.isEmpty()) {
                error = t.toString();
                System.out.println("[DES_WE_VP] capture: " + error);
            }
        }
    }

    /**
     * A snapshot counts as fresh for 0.5 s after capture; older ones make
     * {@link #screen} report "not visible".
     */
    private static boolean fresh(long now, long captured) {
        // Zero means never captured. A capture time later than now is treated as stale.
        return captured != 0 && now >= captured && now - captured <= 500_000_000L;
    }

    /**
     * x0, y0, scale for a screen quad anchored at the given world position and
     * height (in storeys), or an empty list when not projectable right now —
     * the caller keeps the vanilla sprite.
     */
    public static ArrayList<Double> screen(double wx, double wy, double wz, double topHeight) {
        ArrayList<Double> out = new ArrayList<>(3);
        Snapshot c = snapshot; // single-reference read: matrix+scene can't split
        if (!active() || c == null || !fresh(System.nanoTime(), c.time)) return out;
        // World x and z become negated scene axes, shifted by half a unit and by the scene origin.
        double rx = -wx - 0.5 - c.ox;
        // World y counts floors, so it goes to scene height in STOREY units. For example, wy=1
        // with topHeight=0.55 gives 1.55*2.449 ≈ 3.797, minus oy.
        double ry = wy * STOREY - c.oy + topHeight * STOREY;
        double rz = -wz - 0.5 - c.oz;
        float[] at = project(c.matrix, rx, ry, rz, c.width, c.height, c.panini);
        if (at == null) return out;
        // Extrapolate from the previous capture (see the `lead` field).
        Snapshot p = prevSnapshot;
        // Extrapolation needs a positive gap between captures of under 100 ms. Otherwise the raw
        // projection is used.
        if (lead > 0 && p != null && p != c
                && c.time - p.time > 0 && c.time - p.time < 100_000_000L) {
            double prx = -wx - 0.5 - p.ox;
            double pry = wy * STOREY - p.oy + topHeight * STOREY;
            double prz = -wz - 0.5 - p.oz;
            float[] prev = project(p.matrix, prx, pry, prz, p.width, p.height, p.panini);
            if (prev != null) {
                float vx = at[0] - prev[0];
                float vy = at[1] - prev[1];
                // A huge inter-snapshot delta is not motion — extrapolating it
                // would fling the widget.
                if (Math.abs(vx) < c.width * 0.25f && Math.abs(vy) < c.height * 0.25f) {
                    // For example, x=500 now, 490 before and lead=1 gives 510.
                    at[0] += vx * lead;
                    at[1] += vy * lead;
                }
            }
        }
        float w = at[2]; // clip-space w of the anchor
        // Scale is 1.2/w, clamped to 0.15..4. For example, w=0.6 gives 2.0, and w=10 gives 0.12,
        // which is raised to 0.15.
        double scale = w > 0.01f ? Math.min(4.0, Math.max(0.15, 1.2 / w)) : 0.15;
        out.add((double) at[0]);
        out.add((double) at[1]);
        out.add(scale);
        return out;
    }

    /** Default anchor height of 0.55 storeys. */
    public static ArrayList<Double> screen(double wx, double wy, double wz) {
        return screen(wx, wy, wz, 0.55);
    }

    /**
     * Project one point to screen pixels through a captured view-projection
     * matrix; returns {x, y, w} or null when behind the camera, clipped or far
     * off screen.
     */
    private static float[] project(Object vp, double rel_x, double rel_y, double rel_z,
                                   int sw, int sh, Object panini) {
        try {
            Class<?> v4 = Class.forName("org.joml.Vector4f");
            Object in = v4.getConstructor(float.class, float.class, float.class, float.class)
                    .newInstance((float) rel_x, (float) rel_y, (float) rel_z, 1f);
            Object out = vp.getClass().getMethod("transform", v4).invoke(vp, in);
            float cw = v4.getField("w").getFloat(out);
            float cz = v4.getField("z").getFloat(out);
            float cx = v4.getField("x").getFloat(out);
            float cy = v4.getField("y").getFloat(out);
            // Rejects points behind or too near the camera, and points outside the clip depth
            // range -w..w.
            if (!Float.isFinite(cw) || cw <= 0.01f || cz < -cw || cz > cw) return null;
            // Perspective divide to normalized device coordinates, where -1..1 is on screen.
            float nx = cx / cw, ny = cy / cw;
            // When Panini is on, it remaps the normalized coordinates before the pixel conversion.
            if (panini != null
                    && Boolean.TRUE.equals(panini.getClass().getMethod("on").invoke(panini))) {
                float[] s = new float[2];
                panini.getClass().getMethod("toScreen", float.class, float.class, float[].class)
                        .invoke(panini, nx, ny, s);
                nx = s[0];
                ny = s[1];
            }
            // NDC to pixels, with y flipped so that +1 is the top row. For example, nx=0 maps to
            // sw/2, and ny=1 maps to 0.
            float sx = (nx * 0.5f + 0.5f) * sw;
            float sy = (0.5f - ny * 0.5f) * sh;
            // Keep a margin of one screen size around the visible area.
            if (!Float.isFinite(sx) || !Float.isFinite(sy) || sx <= -sw || sx >= sw * 2.0f
                    || sy <= -sh || sy >= sh * 2.0f) {
                return null;
            }
            return new float[] {sx, sy, cw};
        } catch (Throwable t) {
            // Only the first failure is recorded. Every failure still makes the point
            // unprojectable.
            if (error == null || error.isEmpty()) {
                error = "project: " + t;
                System.out.println("[DES_WE_VP] " + error);
            }
            return null;
        }
    }

    // ── Viewpoint Impulses: camera impulses for events.

    private static boolean impulseBroken = false;

    /**
     * Coordinates are floored to whole tiles. A failure returns false and is retried on the next
     * call.
     */
    public static boolean explosion(double x, double y, double z) {
        if (!active()) return false;
        try {
            Class.forName("viewpoint.camera.Impulses")
                    .getMethod("explosion", int.class, int.class, int.class)
                    .invoke(null, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Resolved once. setAccessible is needed because add is private.
     */
    private static Method shakeAdd;

    /**
     * Camera impulse through Viewpoint's private Impulses.add, reached by
     * reflection, with our own strength (clamped to 0..3) and duration
     * (clamped to 1..120). One failed call disables it for the session.
     */
    public static boolean shake(double x, double y, double z, double strength, double seconds) {
        if (impulseBroken || !active()) return false;
        try {
            if (shakeAdd == null) {
                shakeAdd = Class.forName("viewpoint.camera.Impulses")
                        .getDeclaredMethod("add",
                                float.class, float.class, float.class, float.class, float.class);
                shakeAdd.setAccessible(true);
            }
            shakeAdd.invoke(null, (float) x, (float) y, (float) z,
                    (float) Math.max(0.0, Math.min(3.0, strength)),
                    (float) Math.max(1.0, Math.min(120.0, seconds)));
            return true;
        } catch (Throwable t) {
            // Stays set for the rest of the session, and shake() returns false without trying
            // again.
            impulseBroken = true;
            return false;
        }
    }

    // ── Cards: textured quads riding Viewpoint's own Flames drawer ──

    public static boolean cardsReady() { return active() && Fx3D.ready(); }

    public static String cardsStatus() { return Fx3D.status(); }

    /**
     * The card calls delegate without checking active(). Callers gate on cardsReady().
     */
    public static void cardsBegin() { Fx3D.begin(); }

    public static void card(Object tex, double x, double y, double z, double lift, double w,
                            double h, double alpha, boolean glow) {
        Fx3D.card(tex, x, y, z, lift, w, h, alpha, glow);
    }

    public static void cardsEnd() { Fx3D.end(); }
}
