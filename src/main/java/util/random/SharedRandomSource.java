package util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class SharedRandomSource extends a9.a_2 {
    @Override
    public final Random b() {
        // Returns the calling thread's generator; do not hand it to other threads.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
