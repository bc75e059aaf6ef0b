package com.jalrorel.game.yumsters;

final class RetryTask
        implements Runnable {
    final ServerTask task;

    /**
     * The checker argument is not stored. run reaches it through task.checker.
     */
    RetryTask(ServerTask task, LicenseChecker checker) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.checker.b(this.task.request);
        LicenseChecker.access$300(this.task.checker, this.task.request);
    }
}
