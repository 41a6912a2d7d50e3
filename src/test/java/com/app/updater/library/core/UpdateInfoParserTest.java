/*
 * Runs UpdateInfoParser.parse on XML strings under Robolectric and checks the parsed fields. The
 * checks cover which text counts as true, where tags that follow updateTips end up, that a
 * document with another root element yields null, and that empty, null or malformed input throws
 * UpdateException with one fixed message.
 */
package com.app.updater.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoParserTest {
    @Test
    public void parseRules() throws Exception {
        UpdateInfo info = UpdateInfoParser.parse("<updateInfo><versionCode>9</versionCode>"
                + "<forceUpdate>true</forceUpdate><autoUpdate>TRUE</autoUpdate>"
                + "<updateTips><tip>Faster</tip></updateTips><apkUrl>late</apkUrl></updateInfo>");
        assertEquals("9", info.versionCode);
        assertTrue(info.forceUpdate);
        // Upper-case "TRUE" parses as false while lower-case "true" parses as true, so the case of
        // the text decides the flag.
        assertFalse(info.autoUpdate);
        // a tag after updateTips lands in the tips, not in its own field
        assertEquals("Faster", info.updateTips.get("tip"));
        assertEquals("late", info.updateTips.get("apkUrl"));
        // apkUrl stays null because its tag was taken into the tips map instead.
        assertNull(info.apkUrl);

        // A root other than updateInfo returns null rather than throwing.
        assertNull(UpdateInfoParser.parse("<feed><versionCode>9</versionCode></feed>"));
        for (String bad : new String[] {"", null, "<updateInfo><versionCode>9</updateInfo>"}) {
            try {
                UpdateInfoParser.parse(bad);
                // fail only runs if parse returned without throwing, and it names the input that
                // got through.
                fail(bad);
            } catch (UpdateException e) {
                assertEquals("Failed to parse the UpdateInfo from the xml or json string.", e.getMessage());
            }
        }
    }
}
