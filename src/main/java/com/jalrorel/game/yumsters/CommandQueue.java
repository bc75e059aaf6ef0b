package com.jalrorel.game.yumsters;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * The consumer thread starts on construction. Each taken item must be a SoundClip, and the lock
 * object it polls chooses between start and pause.
 */
final class CommandQueue extends ArrayBlockingQueue implements Runnable {
    private boolean running = false;

    public CommandQueue(int capacity) {
        super(capacity);
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
        // This dummy item wakes a blocked take. Its cast fails and is swallowed, and the loop then
        // ends on the cleared flag.
        offer(new Object());
        Thread.yield();
    }

    @Override
    public final void run() {
        while (running) {
            try {
                SoundClip p = (SoundClip) take();
                Object o = p.poll();
                if (!running) {
                    break;
                }
                if (o == AudioChannels.stateLock) {
                    p.startPlayback();
                } else if (o == AudioChannels.updateLock) {
                    p.pausePlayback();
                }
            } catch (Exception e) {
            }
        }
        clear();
    }
}
