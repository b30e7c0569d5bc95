// Stand-in for Urban Airship's push manager, under the names the code uses.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps whether push is enabled and the tags the device subscribes to.
 */
public class d {

    private static final d shared = new d();

    private boolean pushEnabled;
    private Set<String> tags = new HashSet<String>();

    /**
     * Enables push.
     */
    public static void d() {
        shared.pushEnabled = true;
    }

    /**
     * The shared instance.
     */
    public static d b() {
        return shared;
    }

    /**
     * Sets the tags.
     */
    public void a(Set<String> newTags) {
        tags = new HashSet<String>(newTags);
    }

    /**
     * The tags last set; empty before any are set.
     */
    public Set<String> k() {
        return tags;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }
}
