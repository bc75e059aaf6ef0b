package com.jalrorel.game.yumsters;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * The consumer thread starts on construction. Each taken item must be a SoundClip, and the command
 * token it polls (AudioChannels.playCommand or stopCommand) chooses between start and pause.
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
                SoundClip clip = (SoundClip) take();
                Object command = clip.poll();
                if (!running) {
                    break;
                }
                if (command == AudioChannels.playCommand) {
                    clip.startPlayback();
                } else if (command == AudioChannels.stopCommand) {
                    clip.pausePlayback();
                }
            } catch (Exception e) {
            }
        }
        clear();
    }
}
