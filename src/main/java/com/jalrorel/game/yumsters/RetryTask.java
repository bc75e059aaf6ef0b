/*
 * Runnable that reports the listener's request to its checker as failed, then calls removeRequest
 * for it.
 */
package com.jalrorel.game.yumsters;

final class RetryTask
        implements Runnable {
    final LicenseResultListener task;

    RetryTask(LicenseResultListener task, LicenseChecker checker) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.checker.onRequestFailed(this.task.request);
        this.task.checker.removeRequest(this.task.request);
    }
}
