/*
 * Waits for one request's reply. Construction schedules RetryTask on the checker's handler, and
 * verifyLicense forwards the reply to that handler as a DeferredSubmit, so the reply and the
 * timeout both run on the handler's thread.
 */
package com.jalrorel.game.yumsters;

/**
 * Takes the service's answer to one request onto the checker's handler thread (DeferredSubmit).
 * With no answer within 10 seconds, RetryTask fails the request.
 */
final class LicenseResultListener extends CallbackAdapter {
    final LicenseChecker checker;
    final LicenseRequest request;
    private final Runnable timeout;

    LicenseResultListener(LicenseChecker checker, LicenseRequest request) {
        this.checker = checker;
        this.request = request;
        this.timeout = new RetryTask(this, checker);
        // The timeout starts at construction, so it also counts the time the call to the service
        // takes.
        this.checker.handler.postDelayed(this.timeout, 10000);
    }

    /**
     * Cancels the timeout.
     */
    void prepare() {
        this.checker.handler.removeCallbacks(this.timeout);
    }

    @Override
    public void verifyLicense(int responseCode, String signedData, String signature) {
        // verifyLicense is entered on a binder thread; posting the answer means it is never
        // handled at the same time as the timeout.
        this.checker.handler.post(new DeferredSubmit(this, responseCode, signedData, signature));
    }
}
