/*
 * Checks that the ad query string starts as "?mobile=true" and then gains one "&key=value" pair
 * per added attribute, in the order they were added, keeping a repeated key.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediastreamPlayerConfigTest {
    @Test
    public void adQueryStringAddsEachAttributeInOrderKeepingRepeats() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("?mobile=true", config.getAdQueryString());

        config.addAdCustomAttribute("a", "1");
        config.addAdCustomAttribute("b", "2");
        // A repeated key is appended again, not replaced.
        config.addAdCustomAttribute("a", "3");
        assertEquals("?mobile=true&a=1&b=2&a=3", config.getAdQueryString());
    }
}
