/*
 * The three outcomes LicenseRequest hands the policy after sorting an answer.
 */
package com.jalrorel.game.yumsters;

/**
 * A licence answer as the policy sees it. RETRY means the service could not decide.
 */
public enum LicenseResponse {
    LICENSED,
    NOT_LICENSED,
    RETRY
}
