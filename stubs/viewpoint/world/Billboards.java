package viewpoint.world;

import java.util.ArrayList;
import java.util.Arrays;
import zombie.core.textures.Texture;

/**
 * Stand-in for Viewpoint's billboard batch (Viewpoint can't be had here). Nothing is drawn: it
 * keeps the quads it gets, up to a fixed capacity that callers check with full(), and prints one
 * line for each.
 */
public final class Billboards {

    public static final int CAPACITY = 256;

    /** The quads of this frame, one line each. */
    public final ArrayList<String> quads = new ArrayList<>();

    public void add(Texture tex, float[] uv, float[] foot, float[] rect, float angle, float[] tint,
                    boolean glow) {
        if (full()) throw new IllegalStateException("billboard batch full");
        String quad = "quad " + tex + " foot=" + Arrays.toString(foot) + " rect="
                + Arrays.toString(rect) + " uv=" + Arrays.toString(uv) + " tint="
                + Arrays.toString(tint) + " glow=" + glow;
        quads.add(quad);
        System.out.println("[Viewpoint] " + quad);
    }

    public boolean full() {
        return quads.size() >= CAPACITY;
    }
}
