import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Game 12 (runClimbGame, table 13): hold to climb; let go and the climber sinks, losing the round. */
public class ClimbGameTest
{
    @Test
    public void lettingGoSinksTheClimberAndLosesTheRound() {
        Practice.start(12);
        // without a key the climber sinks past the bottom
        assertFalse(Practice.result(12));
    }
}
