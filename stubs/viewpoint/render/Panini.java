package viewpoint.render;

/**
 * Stand-in for Viewpoint's Panini params (Viewpoint can't be had here): a Panini-like remap of
 * normalized device coordinates, on while its strength is above 0.
 */
public final class Panini {

    public float strength;

    public boolean on() {
        return strength > 0f;
    }

    /**
     * Treats nx as the tangent of the horizontal angle and pulls both coordinates in by the
     * Panini factor (d + 1) / (d * sqrt(1 + nx^2) + 1); strength 0 leaves them as they are.
     */
    public void toScreen(float nx, float ny, float[] out) {
        double k = (strength + 1.0) / (strength * Math.sqrt(1.0 + nx * nx) + 1.0);
        out[0] = (float) (nx * k);
        out[1] = (float) (ny * k);
    }
}
