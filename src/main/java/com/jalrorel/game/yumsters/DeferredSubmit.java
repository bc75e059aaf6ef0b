/*
 * Runnable that runs the listener's request with the checker's public key and the stored slot, key
 * and value, but only while that request is still pending.
 */
package com.jalrorel.game.yumsters;

final class DeferredSubmit
        implements Runnable {
    final LicenseResultListener owner;
    final int slot;
    final String key;
    final String value;

    DeferredSubmit(LicenseResultListener owner, int slot, String key, String value) {
        this.owner = owner;
        this.slot = slot;
        this.key = key;
        this.value = value;
    }

    /**
     * Does nothing once owner.request has left checker.pendingRequests. prepare runs before execute.
     */
    @Override
    public final void run() {
        if (this.owner.checker.pendingRequests.contains(this.owner.request)) {
            this.owner.prepare();
            this.owner.request.execute(this.owner.checker.publicKey, this.slot, this.key, this.value);
            // Removal comes after execute, so a second run of this same task finds the request
            // gone and does nothing.
            this.owner.checker.removeRequest(this.owner.request);
        }
    }
}
