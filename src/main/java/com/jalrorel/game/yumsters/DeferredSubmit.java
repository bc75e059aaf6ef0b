package com.jalrorel.game.yumsters;

final class DeferredSubmit
        implements Runnable {
    final ServerTask owner;
    final int slot;
    final String key;
    final String value;

    DeferredSubmit(ServerTask owner, int slot, String key, String value) {
        this.owner = owner;
        this.slot = slot;
        this.key = key;
        this.value = value;
    }

    /**
     * Does nothing once owner.request has left checker.i. prepare runs before execute.
     */
    @Override
    public final void run() {
        if (this.owner.checker.i.contains(this.owner.request)) {
            this.owner.prepare();
            this.owner.request.execute(this.owner.checker.c, this.slot, this.key, this.value);
            LicenseChecker.access$300(this.owner.checker, this.owner.request);
        }
    }
}
