package com.sl.whale.user.event;

/**
 * Asks the settings screen to offer the environment chooser, or, when {@code changed}, tells that
 * the environment changed; a {@code hidden} event opens no chooser.
 */
public class EnvChooseEvent {
    private final boolean changed;
    private final boolean hidden;

    public EnvChooseEvent(boolean changed, boolean hidden) {
        this.changed = changed;
        this.hidden = hidden;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isHidden() {
        return hidden;
    }
}
