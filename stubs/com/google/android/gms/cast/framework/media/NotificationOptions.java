/* Stand-in for Google's Cast SDK (not served by any registry here): the cast notification's actions, target and icon. */
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    private List<String> actions;
    private int[] compatActionIndices;
    private String targetActivityClassName;
    private int smallIconDrawableResId;

    public List<String> getActions() { return actions; }

    public String getTargetActivityClassName() { return targetActivityClassName; }

    public int getSmallIconDrawableResId() { return smallIconDrawableResId; }

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        /**
         * Nothing is checked here, whereas the Cast SDK throws IllegalArgumentException for more
         * than five actions or for compact indices outside the list.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            options.actions = actions;
            options.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setTargetActivityClassName(String className) { options.targetActivityClassName = className; return this; }

        public Builder setSmallIconDrawableResId(int resId) { options.smallIconDrawableResId = resId; return this; }

        public NotificationOptions build() { return options; }
    }
}
