/*
 * Receives one licence check's outcome; LicenseRequest.execute calls exactly one of these per
 * answer.
 */
package com.jalrorel.game.yumsters;

/**
 * Where LicenseChecker.checkLicense reports its result; the caller hands it in.
 */
public interface LicenseCheckerCallback {
    void allow();

    void dontAllow();

    /**
     * The check could not be made as set up, e.g. the licensing service may not be bound.
     */
    void applicationError();
}
