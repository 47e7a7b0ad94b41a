/*
 * Admin-scoped presenter mode toggle, state query and state request, mirroring
 * OwlPresenterModeInterface.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlAdminPresenterModeInterface {
    boolean isPresentingAdmin();

    void setPresenterModeAdmin(boolean on);

    void requestPresenterModeStateAdmin();
}
