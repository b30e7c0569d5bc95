// Stand-in for Urban Airship's push manager.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps whether push is enabled and the tags the device subscribes to.
 */
public class PushManager {

    private static final PushManager shared = new PushManager();

    private boolean pushEnabled;
    private Set<String> tags = new HashSet<String>();

    /**
     * Enables push.
     */
    public static void enablePush() {
        shared.pushEnabled = true;
    }

    /**
     * The shared instance.
     */
    public static PushManager shared() {
        return shared;
    }

    /**
     * Sets the tags.
     */
    public void setTags(Set<String> newTags) {
        tags = new HashSet<String>(newTags);
    }

    /**
     * The tags last set; empty before any are set.
     */
    public Set<String> getTags() {
        return tags;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }
}
