package garvivo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Card quad emitter — textured billboard quads added to Viewpoint's own
 * {@code viewpoint.world.Flames} billboard batch.
 *
 * <p>Cards are queued from Lua (begin/card/end) and published as a list;
 * {@link #emit} adds them to the batch whenever the Flames hook runs. Positions
 * are made relative to the Flames camera, heights converted from storeys to
 * world units.</p>
 */
public final class Fx3D {

    // Cap on the number of cards queued per build pass.
    private static final int MAX_CARDS = 150;

    static final class Card {
        Object tex; float x, y, z, lift, w, h, a; boolean glow;
    }
    /**
     * Written only between begin() and end(). end() hands the list off and never touches it again.
     */
    private static ArrayList<Card> building = new ArrayList<>();
    private static volatile ArrayList<Card> published = new ArrayList<>();
    private static volatile long publishedAt = 0L;
    private static volatile long hookAt = 0L; // last emit() — proves the patch fires
    private static volatile String error = "";

    // Reflected once (private fields).
    private static Field fScene, fCamX, fCamY, fCamZ, fFlames;
    private static Method mAdd;        // add(Texture,float[],float[],float[],float,float[],boolean)

    /**
     * Ready only while no error is recorded and the Flames hook has run within the last second.
     */
    public static boolean ready() { return error.isEmpty() && hookAt != 0L && System.nanoTime() - hookAt < 1_000_000_000L; }
    public static String status() { return error.isEmpty() ? (ready() ? "ok" : "no-hook") : error; }

    // ── build pass (Lua tick) ──

    public static void begin() { building = new ArrayList<>(); }

    /** Queue one card; z is in storeys, converted to world units at emission. */
    public static void card(Object tex, double hx, double hy, double storeysAboveGround,
                            double lift, double w, double h, double alpha, boolean glow) {
        // Null textures and cards beyond 150 in a pass are dropped silently.
        if (tex == null || building.size() >= MAX_CARDS) return;
        Card c = new Card();
        c.tex = tex; c.x = (float) hx; c.y = (float) hy; c.z = (float) storeysAboveGround;
        c.lift = (float) lift; c.w = (float) w; c.h = (float) h; c.a = (float) alpha;
        c.glow = glow;
        building.add(c);
    }

    public static void end() {
        // Publishing swaps the reference, and a fresh list replaces building. emit() therefore
        // iterates a list that is no longer appended to.
        published = building;
        publishedAt = System.nanoTime();
        building = new ArrayList<>();
    }

    // ── emission (rides every Flames.snapshot) ──

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name); f.setAccessible(true); return f;
    }

    /** Entry from Patch_Flames after Flames.snapshot: adds the published cards
     *  (if published within the last 0.3 s) to the billboard batch until it is
     *  full. Any failure records the error and stops further emission. */
    public static void emit(Object flames) {
        // Stamped before any early return, so ready() reflects that the hook fires even when
        // nothing is drawn.
        hookAt = System.nanoTime();
        if (flames == null || !error.isEmpty()) return;
        ArrayList<Card> list = published;
        // Cards published more than 0.3 s ago are not drawn, so a stalled Lua side stops showing
        // stale cards.
        if (list.isEmpty() || System.nanoTime() - publishedAt > 300_000_000L) return;
        try {
            // Field handles come from the first Flames instance seen and are reused for all later
            // ones.
            if (fScene == null) {
                Class<?> fc = flames.getClass();
                fScene = field(fc, "scene"); fCamX = field(fc, "camX");
                fCamY = field(fc, "camY");   fCamZ = field(fc, "camZ");
            }
            Object scene = fScene.get(flames);
            if (scene == null) return;
            if (fFlames == null) fFlames = field(scene.getClass(), "flames");
            Object billboards = fFlames.get(scene);
            if (billboards == null) return;
            Class<?> texClass = Class.forName("zombie.core.textures.Texture");
            if (mAdd == null) mAdd = billboards.getClass().getMethod("add",
                    texClass, float[].class, float[].class, float[].class, float.class, float[].class, boolean.class);
            Method full = billboards.getClass().getMethod("full");
            float cx = fCamX.getFloat(flames), cy = fCamY.getFloat(flames), cz = fCamZ.getFloat(flames);
            // Texture UV accessors.
            Method mXS = texClass.getMethod("getXStart"), mYS = texClass.getMethod("getYStart");
            Method mXE = texClass.getMethod("getXEnd"),   mYE = texClass.getMethod("getYEnd");
            for (int i = 0; i < list.size(); i++) {
                // Once the batch reports full, the remaining cards are skipped for this snapshot.
                if (Boolean.TRUE.equals(full.invoke(billboards))) break;
                Card c = list.get(i);
                if (!texClass.isInstance(c.tex)) continue; // only Texture instances
                float dx = c.x - cx, dy = c.y - cy;
                // Compares horizontal squared distance against 160*160 = 25600 to avoid a square
                // root.
                if (dx * dx + dy * dy > 160f * 160f) continue;        // skip cards beyond 160 units
                // Camera-relative offsets are negated onto scene axes, matching Bridge's
                // projection.
                foot[0] = -dx;
                // For example, z=1 storey, camZ=0, lift 0, h 2 gives 2.449 - 1 ≈ 1.449.
                foot[1] = (float) ((c.z - cz) * STOREY) + c.lift - c.h * 0.5f; // card centre at the height
                foot[2] = -dy;
                // Centred horizontally on the foot point, rising from it by the card height.
                rect[0] = -c.w * 0.5f; rect[1] = 0f; rect[2] = c.w * 0.5f; rect[3] = c.h;
                uv[0] = ((Number) mXS.invoke(c.tex)).floatValue(); uv[1] = ((Number) mYS.invoke(c.tex)).floatValue();
                uv[2] = ((Number) mXE.invoke(c.tex)).floatValue(); uv[3] = ((Number) mYE.invoke(c.tex)).floatValue();
                tint[0] = 1f; tint[1] = 1f; tint[2] = 1f; tint[3] = c.a;
                mAdd.invoke(billboards, c.tex, uv, foot, rect, 0f, tint, c.glow);
            }
        } catch (Throwable t) {
            // The error is permanent. The check at the top of emit() stops every later emission.
            error = "emit: " + t;
            System.out.println("[DES_WE_VP] Fx3D disabled, billboard fallback: " + error);
        }
    }

    // Reused scratch buffers (no allocation per quad).
    private static final float[] foot = new float[3];
    /**
     * Shared across calls, so emit() must not run concurrently with itself.
     */
    private static final float[] rect = new float[4];
    private static final float[] uv = new float[4];
    private static final float[] tint = new float[4];

    public static final double STOREY = Bridge.STOREY;
}
