/*
 * Answers LICENSED for any userId, so verified codes 0 and 2 always reach the policy as LICENSED.
 */
package com.jalrorel.game.yumsters;

/**
 * Asked once a signed answer says licensed, to limit the devices one licence covers. It sets no
 * limit.
 */
final class LicenseProvider {
    LicenseResponse isDeviceAllowed(String userId) {
        return LicenseResponse.LICENSED;
    }
}
