package viewpoint.camera;

/**
 * Stand-in for Viewpoint's camera Impulses (Viewpoint can't be had here). Nothing shakes: each
 * impulse is printed.
 */
public final class Impulses {

    /** An explosion at a tile: a strong, short impulse at the tile's centre. */
    public static void explosion(int x, int y, int z) {
        add(x + 0.5f, y + 0.5f, z, 2f, 1.5f);
    }

    private static void add(float x, float y, float z, float strength, float seconds) {
        System.out.println("[Viewpoint] impulse at " + x + ", " + y + ", " + z + " strength "
                + strength + " for " + seconds + " s");
    }
}
