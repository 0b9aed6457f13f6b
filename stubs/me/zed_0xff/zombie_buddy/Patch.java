package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for ZombieBuddy's patch annotation (ZombieBuddy, the game's Java mod loader, can't be
 * had here). Marks a class whose {@link OnExit} method runs after the named method returns. Kept
 * at run time so that the host in stubs/ can bind it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {

    /** Fully qualified name of the patched class. */
    String className();

    /** Name of the patched method. */
    String methodName();

    /** The method to run after the patched method returns. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnExit {
    }

    /** Binds a parameter to argument {@code value} of the patched call. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Argument {
        int value();
    }
}
