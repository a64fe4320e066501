/*
 * Adapts Kotlin's AbstractPlatformRandom to ThreadLocalRandom. Each getImpl call returns the
 * calling thread's own generator.
 */
package util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class SharedRandomSource extends kotlin.random.AbstractPlatformRandom {
    @Override
    public final Random getImpl() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
