/*
 * Presenter mode toggle, with a boolean state query and a state request call.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlPresenterModeInterface {
    boolean isPresenting();

    void setPresenterMode(boolean on);

    void requestPresenterModeState();
}
