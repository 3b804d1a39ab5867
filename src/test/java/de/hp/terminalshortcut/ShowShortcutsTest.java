package de.hp.terminalshortcut;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShowShortcutsTest {

    @Test
    public void startShowsSavedShortcutsInPriorityOrder() {
        TestSupport.save("Remote", "uptime", (byte) 1, 5);
        TestSupport.save("Local", "ls\n-l", (byte) 2, 1);

        ShowShortcuts activity = TestSupport.start();

        assertEquals(Arrays.asList("Local | ls \u21a9 -l", "Remote | SSH: uptime"), TestSupport.rows(activity));
    }
}
