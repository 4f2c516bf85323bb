/*
 * Feeds both trackers 40 exact samples of p = 100 + 50u and checks that each returns factor 50,
 * then idle 100.
 */
package renraVex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* the power model fits p = idle + factor * utilisation */
public class TrackerTest {
    @Test
    public void trackersFindFactorAndIdlePower() {
        AccurateTracker accurate = new AccurateTracker(1, 0.95, 0.01);
        OnlineTracker online = new OnlineTracker(1, 0.95, 0.01);
        double[] a = null, o = null;
        for (int i = 0; i < 40; i++) {
            // 37 and 100 share no factor, so the 40 utilisations are distinct: 0, 0.37, 0.74, 0.11
            // and so on.
            double[] u = {(i * 37 % 100) / 100.0};
            a = accurate.track(u, 100 + 50 * u[0]);
            o = online.track(u, 100 + 50 * u[0]);
        }
        assertEquals(50, a[0], 1);
        assertEquals(100, a[1], 1);
        assertEquals(50, o[0], 2);
        assertEquals(100, o[1], 2);
        assertEquals(125, online.predict(new double[] {0.5}), 2);
    }
}
