package zombie.core;

/**
 * Stand-in for the game's Core (the game can't be had here): holds the screen size that the host
 * sets and Bridge.capture reads.
 */
public final class Core {

    private static final Core INSTANCE = new Core();

    public int screenWidth;
    public int screenHeight;

    public static Core getInstance() {
        return INSTANCE;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
