import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 12 (processStage, table 13): hold to climb, let go to sink, dodge the groups that pass. */
public class ClimbGameTest
{
    @Test
    public void dodgingEveryGroupWinsAndFallingLoses() {
        Practice.start(12);
        boolean held = false;
        while (MidletHarness.screen() == 12 && GameScreen.state == 3) {
            int[] d = GameScreen.data;
            // heights where the climber (box x 89..103, y-8..y+1) meets a segment soon, with a margin
            boolean[] bad = new boolean[200];
            for (int i = 0; i < 15; i++) {
                for (int j = 0; d[33 + i] == 1 && j < d[63 + i]; j++) {
                    int x = d[93 + i] - j * 15;
                    int y = d[108 + i] + (d[78 + i] == 0 ? j * 5 : -j * 5);
                    for (int h = y - 4; x + 11 + 8 * d[11] >= 89 && x <= 103 && h <= y + 22; h++) {
                        bad[h] = true;
                    }
                }
            }
            // keep 10 px inside the free band around the climber, near 100; if in danger, go to the nearest free height
            int y = Math.max(45, Math.min(140, d[3]));
            int lo = y;
            int hi = y;
            while (lo > 45 && !bad[lo - 1]) {
                lo--;
            }
            while (hi < 140 && !bad[hi + 1]) {
                hi++;
            }
            int target = hi - lo < 20 ? (lo + hi) / 2 : Math.max(lo + 10, Math.min(hi - 10, 100));
            for (int h = 45; bad[y] && h <= 140; h++) {
                if (!bad[h] && (bad[target] || Math.abs(h - y) < Math.abs(target - y))) {
                    target = h;
                }
            }
            if (held != target < d[3]) {
                held = !held;
                if (held) {
                    Practice.down(-5);
                } else {
                    Practice.up(-5);
                }
            }
            MidletHarness.frames(1);
        }
        Practice.up(-5);
        assertTrue(Practice.result(12));
        // without a key the climber sinks past the bottom
        Practice.round(12);
        assertFalse(Practice.result(12));
    }
}
