package jalrorex.farkle.game;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The charge bar of one roll: its zones and how the needle moves across it over time.
 */
public final class ChargeBar {
    public static final float SECONDS = 2.0f;

    public static final float LEFT_BAD = 0.50f;
    public static final float RIGHT_BAD = 0.05f;
    public static final float GOOD = 0.045f;
    public static final float PERFECT = 0.03f;

    // Peak needle speed relative to the slowest, and the shape exponent of the speed-up toward PERFECT.
    public static final float RHO = 4.0F;
    public static final float GAMMA = 1.0f;

    private static final int STEPS = 256;

    public enum Grade { BAD, NORMAL, GOOD, PERFECT }

    public record Segment(float x0, float x1, Grade grade) {
    }

    /**
     * Zones and timing of one roll's bar; everything here is a function of the needle position.
     */
    public static final class Layout {
        private final float island;
        private final float perfectAt;
        private final Segment[] segments;
        private final float[] times;

        private Layout(float island, float perfectAt, Segment[] segments, float[] times) {
            this.island = island;
            this.perfectAt = perfectAt;
            this.segments = segments;
            this.times = times;
        }

        /** Where the first GOOD zone begins. */
        public float island() {
            return island;
        }

        /** Where PERFECT begins. */
        public float perfectAt() {
            return perfectAt;
        }

        public Segment[] segments() {
            return segments;
        }

        /** Where the needle stands this long after the swing began. */
        public float positionAt(float seconds) {
            float t = Mth.clamp(seconds, 0.0f, SECONDS);
            if (t >= times[STEPS]) {
                return 1.0f;
            }
            int low = 0;
            int high = STEPS;
            while (low < high - 1) {
                int middle = (low + high) >>> 1;
                if (times[middle] < t) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            float span = times[high] - times[low];
            float u = span <= 0.000001f ? 0.0f : (t - times[low]) / span;
            float x0 = low / (float) STEPS;
            float x1 = high / (float) STEPS;
            return x0 + u * (x1 - x0);
        }

        public Grade gradeAt(float x) {
            Grade found = Grade.BAD;
            for (Segment segment : segments) {
                if (x >= segment.x0 - 0.0001f && x <= segment.x1 + 0.0001f) {
                    // Where two segments meet, the later one wins.
                    found = segment.grade;
                }
            }
            return found;
        }

        /** The middle of the PERFECT zone. */
        public float perfectMid() {
            return perfectAt + PERFECT * 0.5f;
        }

        /** Inverse of positionAt: the time at which the needle reaches x, found by bisection. */
        public float secondsAt(float x) {
            float target = Mth.clamp(x, 0.0f, 1.0f);
            float low = 0.0f;
            float high = SECONDS;
            for (int i = 0; i < 40; i++) {
                float middle = 0.5f * (low + high);
                if (positionAt(middle) < target) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            return 0.5f * (low + high);
        }
    }

    private ChargeBar() {
    }

    /**
     * Release time for a bot aiming at the middle of PERFECT with a Gaussian slip of at least 0.004.
     */
    public static float botReleaseSeconds(Layout layout, RandomSource random, float sigma) {
        float aim = layout.perfectMid();
        float slip = (float) (random.nextGaussian() * Math.max(0.004f, sigma));
        return layout.secondsAt(Mth.clamp(aim + slip, 0.0f, 1.0f));
    }

    // Default widths with the GOOD island and the PERFECT zone inside it placed at random.
    public static Layout generate(RandomSource random) {
        float room = Math.max(0.0f, 1.0f - LEFT_BAD - RIGHT_BAD - GOOD - PERFECT);
        float island = LEFT_BAD + random.nextFloat() * room;
        float perfect = island + random.nextFloat() * GOOD;
        return layout(LEFT_BAD, RIGHT_BAD, GOOD, PERFECT, island, perfect);
    }

    /**
     * The bar from explicit widths and positions. Zones run BAD, NORMAL, GOOD, PERFECT, GOOD, NORMAL, BAD;
     * empty zones are dropped.
     */
    public static Layout layout(float leftBad, float rightBad, float good, float perfect,
            float island, float perfectAt) {
        float b = Mth.clamp(leftBad, 0.0f, 1.0f);
        float t = Mth.clamp(rightBad, 0.0f, 1.0f - b);
        float g = Mth.clamp(good, 0.0f, 1.0f - b - t);
        float p = Mth.clamp(perfect, 0.0f, 1.0f - b - t - g);
        float room = Math.max(0.0f, 1.0f - b - t - g - p);
        float gp0 = b + Mth.clamp(island - b, 0.0f, room);
        float p0 = gp0 + Mth.clamp(perfectAt - gp0, 0.0f, g);
        float p1 = p0 + p;
        float gp1 = gp0 + g + p;
        float mid1 = 1.0f - t;

        Segment[] segments = {
                new Segment(0.0f, b, Grade.BAD),
                new Segment(b, gp0, Grade.NORMAL),
                new Segment(gp0, p0, Grade.GOOD),
                new Segment(p0, p1, Grade.PERFECT),
                new Segment(p1, gp1, Grade.GOOD),
                new Segment(gp1, mid1, Grade.NORMAL),
                new Segment(mid1, 1.0f, Grade.BAD)
        };
        int count = 0;
        for (Segment segment : segments) {
            if (segment.x1 - segment.x0 > 0.0001f) {
                count++;
            }
        }
        Segment[] kept = new Segment[count];
        int i = 0;
        for (Segment segment : segments) {
            if (segment.x1 - segment.x0 > 0.0001f) {
                kept[i++] = segment;
            }
        }

        return new Layout(gp0, p0, kept, times(p0, p1));
    }

    /**
     * Cumulative travel time at each of the STEPS grid points. The needle speeds up toward the PERFECT
     * zone, and the whole sweep is scaled to take SECONDS.
     */
    private static float[] times(float perfect0, float perfect1) {
        float[] speed = new float[STEPS + 1];
        float dMax = 0.0f;
        for (int i = 0; i <= STEPS; i++) {
            dMax = Math.max(dMax, distance(i / (float) STEPS, perfect0, perfect1));
        }
        boolean hasPerfect = perfect1 - perfect0 > 0.0001f;
        for (int i = 0; i <= STEPS; i++) {
            float x = i / (float) STEPS;
            if (!hasPerfect || dMax < 0.0001f) {
                speed[i] = 1.0f;
                continue;
            }
            float closeness = (float) Math.pow(1.0 - distance(x, perfect0, perfect1) / dMax, GAMMA);
            speed[i] = 1.0f + (RHO - 1.0f) * closeness;
        }
        float integral = 0.0f;
        for (int i = 0; i < STEPS; i++) {
            integral += 0.5f / STEPS * (1.0f / speed[i] + 1.0f / speed[i + 1]);
        }
        float[] samples = new float[STEPS + 1];
        for (int i = 0; i < STEPS; i++) {
            float velocity = 0.5f * (speed[i] + speed[i + 1]) * integral / SECONDS;
            samples[i + 1] = samples[i] + 1.0f / (STEPS * velocity);
        }
        return samples;
    }

    /** Distance from x to the PERFECT zone; zero inside it or when the zone is empty. */
    private static float distance(float x, float perfect0, float perfect1) {
        if (perfect1 <= perfect0) {
            return 0.0f;
        }
        if (x < perfect0) {
            return perfect0 - x;
        }
        if (x > perfect1) {
            return x - perfect1;
        }
        return 0.0f;
    }
}
