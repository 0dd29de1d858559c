/*
 * The start: runs the app as a phone user would, on Robolectric with the stand-ins. Run it with
 * mvn -q test -Dtest=Start -Dsteps="tap btn_search; type et_name love; tap btn_search; wait; row 0"
 * (the steps are those of Phone.does).
 */
package com.talnono.freemusic.standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() {
        Phone phone = Phone.start(System.out);
        phone.print();
        phone.does(System.getProperty("steps", ""));
    }
}
