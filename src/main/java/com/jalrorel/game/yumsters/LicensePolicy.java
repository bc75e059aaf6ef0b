/*
 * LicenseRequest.execute first calls processServerResponse, then allowAccess, and turns that
 * result into allow or dontAllow.
 */
package com.jalrorel.game.yumsters;

/**
 * Decides from the licensing service's answers whether the app may run; the caller of
 * LicenseChecker hands it in. rawData is null when the service gave no verified answer.
 */
public interface LicensePolicy {
    void processServerResponse(LicenseResponse response, ServerResponse rawData);

    boolean allowAccess();
}
