/*
 * Plain mutable state for one particle or label letter; its owners read and write the fields
 * directly and call reset to reuse it.
 */
package com.jalrorel.game.yumsters;

/**
 * One particle of a ParticleEmitter (positions and velocities with 10 fraction bits), also used
 * for the bobbing letters of the level-complete label.
 */
public final class Particle {
    /**
     * Fixed point: 1024 is one whole unit, so x = 5120 means 5.0.
     */
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int age;
    public int lifetime;
    public int part;
    public int frame;
    public int baseFrame;
    public int image;
    public int limit;
    public boolean alive;

    // label letters: y bobs around baseY; a bob starts when timer passes delay
    public int baseY;
    public int timer;
    public int delay;
    public int amplitude;
    public int phase;
    public int shift;
    public boolean moving;

    /**
     * Position, lifetime, image and the label fields keep their old values, so whoever reuses the
     * particle must set them.
     */
    public final void reset() {
        alive = false;
        age = 0;
        frame = 0;
        vx = 0;
        vy = 0;
    }
}
