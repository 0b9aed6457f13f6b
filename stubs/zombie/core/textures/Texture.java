package zombie.core.textures;

/**
 * Stand-in for the game's Texture (the game can't be had here): a region of a texture atlas,
 * given by its UV corners.
 */
public final class Texture {

    private final float xStart, yStart, xEnd, yEnd;

    public Texture(float xStart, float yStart, float xEnd, float yEnd) {
        this.xStart = xStart;
        this.yStart = yStart;
        this.xEnd = xEnd;
        this.yEnd = yEnd;
    }

    public float getXStart() {
        return xStart;
    }

    public float getYStart() {
        return yStart;
    }

    public float getXEnd() {
        return xEnd;
    }

    public float getYEnd() {
        return yEnd;
    }
}
