/*
 * Runs one pooled particle effect at a time over a fixed array of 30 particles, which every mode
 * reuses. setup() stores the mode and calls the matching init method. That method fills the first
 * count particles and sets the shared fields the mode reads. start() then raises active; until it
 * does, update() and draw() do nothing. Each update() call advances the chosen mode by a fixed
 * time step, respawning expired particles or letting them die, and most modes call stop() when
 * time runs out or nothing is left alive. Several fields serve different purposes in different
 * modes: baseFrame, for example, is a starting frame, a floor offset for bouncing particles, or a
 * peak frame for pulsing ones.
 */
package com.jalrorel.game.yumsters;

/**
 * Particle effect driven by one of several modes. Particle positions and
 * velocities are fixed point values with 10 fractional bits.
 */
public final class ParticleEmitter {

    /**
     * Frame offset from baseFrame at which mode 2 drawing switches from part 0 to part 1;
     * selectLevelImage() sets it to frameCount minus 3.
     */
    public int frameThreshold;
    public int baseLifetime;
    /**
     * Multiplier applied to vx through FixedPoint.mulFixed on every tick in the bouncing, splash
     * and stream modes; initDrift and initSplash set it to 900, while initStream leaves whatever
     * value it already holds.
     */
    public int drag;
    /**
     * Chooses both the init method in setup() and the advance method in update(); drawParticle()
     * also treats mode 2 specially, and stop() uses it to decide between fading and stopping.
     */
    public int mode;
    /**
     * Countdown that only the stream mode uses to decide when to grow count by one; see
     * advanceStream for how it alternates between 0 and the tick delta.
     */
    public int spawnTimer;
    /**
     * originX and originY hold the effect origin in whole pixels; the exception is
     * initGridEmitter, which switches originY to fixed point so that advanceGrid can move it
     * downward in that form.
     */
    public int originX;
    public int originY;
    /**
     * Stream destination in pixels; setup() never assigns it, so targetX and targetY must be set
     * before setup() is called with mode 10, because initStream derives its direction from them.
     */
    public int targetX;
    public int targetY;
    /**
     * Current head of the stream in fixed point; initStream starts it at the origin and
     * advanceStream moves it toward the target on each tick.
     */
    public int streamX;
    public int streamY;
    /**
     * Stream velocity components in fixed point: directionY points from origin to target in y,
     * while reverseDirectionX holds the x component negated, so advanceStream subtracts it to move
     * toward targetX.
     */
    public int directionY;
    public int reverseDirectionX;
    /**
     * Set by the first stop() call in modes 2, 3, 6, 8 and 11; while it is set, update() and
     * draw() keep running, but expired particles die instead of respawning.
     */
    public boolean fading;
    /**
     * Raised by start() and cleared by every stop() call; update() and draw() run only while this
     * flag or fading is set.
     */
    public boolean active;
    /**
     * Cleared by stop() in every mode except 3, and directly by advanceBorder when its last
     * particle dies.
     */
    public boolean emitting;
    public int speed;
    /**
     * Number of leading slots in particles that the current mode uses; translate(), draw() and
     * every advance method loop only over indices below it. Most init methods set it, but
     * initScatter and initPulse use whatever value is already present.
     */
    public int count;
    /**
     * Sprite part for stream particles, found by initStream; advanceBorder also reads it when
     * respawning, and there a value of -1 means a random part from 6 to 11.
     */
    public int partIndex;
    /**
     * Reach in pixels of the scatter and pulse area, where positions vary by plus or minus this
     * amount, and size of the border rectangle. Scatter and pulse replace a zero with a quarter
     * tile, but initBorder needs positive values because they bound Random.nextInt.
     */
    public int spreadX;
    public int spreadY;
    /**
     * Supplies the spawn path, the particle count and the colour index used by mode 2 and by
     * selectLevelImage(); it must be set before those run.
     */
    public Yumster level;
    /**
     * Span used to turn age into a frame: the frame grows by one every lifetime / maxFrame units
     * of age. Each init sets it from its image's frame count, with or without subtracting 1, and
     * selectLevelImage() sets it to frameCount minus 2.
     */
    public int maxFrame;
    /**
     * Image identifier handed to SpriteAnimation; it is shifted right by 10 bits when a part index
     * is looked up with findPartIndex.
     */
    public int imageIndex;
    /**
     * Frame total used by the ring mode, the drift mode and mode 2 drawing; selectLevelImage() and
     * the ring and drift init methods set it.
     */
    public int frameCount;
    /**
     * Time accumulated from tick deltas and compared with duration, except in the ring mode, where
     * it restarts after each new ring.
     */
    public int elapsed;
    /**
     * Time limit for elapsed, where -1 means no limit. It starts at 0 and no method here assigns
     * it, so it must be set before start(); otherwise the first tick already exceeds it and ends
     * the effect, or in ring mode emits a ring every tick.
     */
    public int duration;
    /**
     * Set by stop() once the effect is fully over; the advance methods and draw() do nothing while
     * it is set, and start() clears it.
     */
    public boolean stopped;
    /**
     * Pool created once in the constructor and reused by every mode; init methods reset every slot
     * through clearParticles() before filling the first count.
     */
    public Particle[] particles;

    static {
        int[] values = new int[]{0, 0, 0, 177, 249, 255, 180, 251, 173, 255, 212, 183, 240, 178, 255, 251, 173, 188, 252, 253, 155};
    }

    public ParticleEmitter() {
        this.elapsed = 0;
        this.duration = 0;
        this.stopped = false;
        // The pool size is the upper bound for count; the grid and stream modes clamp count to one
        // less than this length.
        this.particles = new Particle[30];

        for(int index = 0; index < 30; ++index) {
            this.particles[index] = new Particle();
        }

    }

    /**
     * Moves fountain particles in straight lines and restarts each one from the origin when its
     * age passes its lifetime, so the fountain never empties by itself. It keeps no alive count
     * and stops only through duration or an outside stop() call.
     */
    private void advanceFountain(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            // Converts the tick delta to seconds in fixed point, treating delta as milliseconds: a
            // delta of 20 gives (20 << 10) / 1000 = 20, about 0.0195 s after truncation.
            long dt = (long)(delta << 10) / 1000L;
            // Stops once elapsed passes duration unless duration is -1; the particle loop still
            // runs for this tick, because stop() only changes flags.
            if(this.elapsed > this.duration && this.duration != -1) {
                this.stop();
            }

            for(int particleIndex = 0; particleIndex < this.count; ++particleIndex) {
                Particle particle = this.particles[particleIndex];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    // A restart passes particle.part back in as the part argument, and that field
                    // holds the index found by findPartIndex; when it is -1 the frame is random
                    // from 6 to 11, otherwise the frame is 0.
                    if(particle.part == -1) {
                        int frame = GameBoard.random.nextInt(6) + 6;
                        this.initAimedParticle(particle, particle.part, frame);
                    } else {
                        this.initAimedParticle(particle, particle.part, 0);
                    }
                }

                if(particle.alive) {
                    // Velocity times dt is a product of two fixed-point values, so shifting right
                    // by 10 turns it back into one fixed-point position step; the long cast keeps
                    // the product from overflowing an int.
                    particle.x += (int)((long)particle.vx * dt >> 10);
                    particle.y += (int)((long)particle.vy * dt >> 10);
                    // The frame advances one step per lifetime / maxFrame of age; with lifetime
                    // 1200 and maxFrame 6 it grows by one every 200 units and reaches baseFrame +
                    // 6 at the end of life.
                    particle.frame = particle.baseFrame + particle.age / (particle.lifetime / this.maxFrame);
                }
            }

        }
    }

    /**
     * Starts 15 particles at the origin on image 10240 with base speed 20. A part of -1 gives each
     * particle a random starting frame from 6 to 11; any other part starts every particle on frame
     * 0 with that part.
     */
    private void initFountain(int x, int y, int part) {
        this.speed = 20;
        this.count = 15;
        this.originX = x;
        this.originY = y;
        this.imageIndex = 10240;
        // maxFrame here is the frame count minus 1, whereas initSpreadEmitter uses the full count
        // for the same image.
        this.maxFrame = SpriteAnimation.frameCount(this.imageIndex) - 1;
        this.clearParticles();
        if(part == -1) {
            for(int index = this.count - 1; index >= 0; --index) {
                int frame = GameBoard.random.nextInt(6) + 6;
                this.initAimedParticle(this.particles[index], part, frame);
            }
        } else {
            for(int index = this.count - 1; index >= 0; --index) {
                this.initAimedParticle(this.particles[index], part, 0);
            }
        }

    }

    /**
     * Puts the particle on a randomly chosen tile of the path belonging to the shape that
     * level.stats[7] selects, converting that tile's pixel position to fixed point with no offset
     * inside the tile.
     */
    private void placeOnSpawnTile(Particle particle) {
        Animation tiles = GameBoard.shapes[this.level.stats[7]].path;
        int tileIndex;
        if(tiles.size >= 0) {
            tileIndex = GameBoard.random.nextInt(tiles.size);
        } else {
            tileIndex = 0;
        }

        particle.x = tiles.get(tileIndex).posX << 10;
        particle.y = tiles.get(tileIndex).posY << 10;
    }

    /**
     * Places a ring particle at the origin moving at the given angle in degrees, with a fixed
     * lifetime of 6000. vy uses half the speed, so with speed 30 a particle at 0 degrees moves at
     * 30 times cosDegrees(0) while one at 90 degrees moves at only 15 times sinDegrees(90), which
     * stretches the ring horizontally.
     */
    private void initRadialParticle(Particle particle, int angle) {
        particle.x = this.originX << 10;
        particle.y = this.originY << 10;
        particle.vx = this.speed * FixedPoint.cosDegrees(angle);
        particle.vy = (this.speed >> 1) * FixedPoint.sinDegrees(angle);
        particle.lifetime = 6000;
        particle.alive = true;
        particle.age = 0;
        particle.frame = 0;
        particle.baseFrame = 0;
        particle.part = 0;
        particle.image = this.imageIndex;
    }

    /**
     * Launches a particle from the origin in a random direction: the angle is 2π scaled by a
     * random int through mulFixed. The speed is this.speed plus nextInt() % 10, and that remainder
     * takes the sign of the random int, so speed 20 yields 11 to 29.
     */
    private void initAimedParticle(Particle particle, int part, int frame) {
        particle.x = this.originX << 10;
        particle.y = this.originY << 10;
        int angle = FixedPoint.mulFixed(FixedPoint.PI * 2, GameBoard.random.nextInt() << 0);
        int velocity = this.speed + GameBoard.random.nextInt() % 10;
        particle.vx = FixedPoint.cosRadians(angle) * velocity;
        particle.vy = FixedPoint.sinRadians(angle) * velocity;
        // nextInt() % 700 lies in -699..699, so the lifetime falls between 301 and 1699.
        particle.lifetime = GameBoard.random.nextInt() % 700 + 1000;
        particle.frame = frame;
        particle.baseFrame = particle.frame;
        // Stores the resolved sprite part index rather than the part argument, and later restarts
        // pass this stored value back in as part.
        particle.part = SpriteAnimation.findPartIndex(this.imageIndex >> 10, part);
        particle.alive = true;
        particle.age = 0;
        particle.image = this.imageIndex;
    }

    /**
     * Restarts a mode 2 particle on a random tile of the level path instead of at the origin, with
     * speed this.speed plus -4..4 and a lifetime of 801 to 2199; part, frame and image are used as
     * given, with no lookup.
     */
    private void respawnParticle(Particle particle, int part, int frame, int image) {
        this.placeOnSpawnTile(particle);
        int angle = FixedPoint.mulFixed(FixedPoint.PI * 2, GameBoard.random.nextInt() << 0);
        int velocity = this.speed + GameBoard.random.nextInt() % 5;
        particle.vx = FixedPoint.cosRadians(angle) * velocity;
        particle.vy = FixedPoint.sinRadians(angle) * velocity;
        particle.lifetime = GameBoard.random.nextInt() % 700 + 1500;
        particle.baseFrame = frame;
        particle.frame = frame;
        particle.part = part;
        particle.alive = true;
        particle.age = 0;
        particle.image = image;
    }

    /**
     * Puts a particle at the top of a column. With atOrigin it moves to originX, originY;
     * otherwise it keeps its x and rises to the smallest y among the first count particles that
     * share that exact x, so its y never exceeds originY.
     */
    private void placeInColumn(Particle particle, boolean atOrigin) {
        if(atOrigin) {
            particle.x = this.originX << 10;
        }

        int top = this.originY << 10;
        if(!atOrigin) {
            // stack above the highest particle already in this column
            for(int index = this.count - 1; index >= 0; --index) {
                if(particle.x == this.particles[index].x && this.particles[index].y < top) {
                    top = this.particles[index].y;
                }
            }
        }

        // Drops the fractional bits so the particle sits on a whole pixel; for example 5632 (5.5
        // px) becomes 5120 (5 px).
        particle.y = top >> 10 << 10;
        particle.alive = true;
        particle.frame = 0;
        particle.age = 0;
        particle.image = this.imageIndex;
    }

    /**
     * Draws one live particle at its pixel position. Mode 2 picks part 0 while the frame is fewer
     * than frameThreshold steps past baseFrame, then part 1, and once the frame reaches frameCount
     * it holds the last frame; the final argument is 4 when vx > 0 and 8 otherwise. Other modes
     * draw the stored frame and part with the fixed trailing arguments 1 and 2.
     */
    private void drawParticle(Graphics graphics, Particle particle) {
        if(this.mode == 2) {
            if(particle.alive) {
                if(particle.vx > 0) {
                    // Example with frameCount 8, frameThreshold 5 and baseFrame 2: frames 2 to 6
                    // draw with part 0, frame 7 draws with part 1, and any later frame draws frame
                    // 7 with part 1.
                    if(particle.frame - particle.baseFrame < this.frameThreshold && particle.frame < this.frameCount) {
                        SpriteAnimation.drawFrame(graphics, particle.x >> 10, particle.y >> 10, particle.image, particle.frame, 0, 16, 4);
                    } else if(particle.frame < this.frameCount) {
                        SpriteAnimation.drawFrame(graphics, particle.x >> 10, particle.y >> 10, particle.image, particle.frame, 1, 16, 4);
                    } else {
                        SpriteAnimation.drawFrame(graphics, particle.x >> 10, particle.y >> 10, particle.image, this.frameCount - 1, 1, 16, 4);
                    }
                } else if(particle.frame - particle.baseFrame < this.frameThreshold && particle.frame < this.frameCount) {
                    SpriteAnimation.drawFrame(graphics, particle.x >> 10, particle.y >> 10, particle.image, particle.frame, 0, 16, 8);
                } else if(particle.frame < this.frameCount) {
                    SpriteAnimation.drawFrame(graphics, particle.x >> 10, particle.y >> 10, particle.image, particle.frame, 1, 16, 8);
                } else {
                    SpriteAnimation.drawFrame(graphics, particle.x >> 10, particle.y >> 10, particle.image, this.frameCount - 1, 1, 16, 8);
                }
            }
        } else if(particle.alive) {
            SpriteAnimation.drawFrame(graphics, particle.x >> 10, particle.y >> 10, particle.image, particle.frame, particle.part, 1, 2);
        }

    }

    /**
     * Moves spread particles by a step that shrinks as their life runs out, instead of by dt.
     * Expired particles die without respawning, and the effect stops when none is alive or when
     * duration passes.
     */
    private void advanceSpread(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            if(this.elapsed > this.duration && this.duration != -1) {
                this.stop();
            }

            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    particle.alive = false;
                }

                if(particle.alive) {
                    // particles slow down as their remaining life runs out
                    long step = (long)(particle.lifetime - particle.age << 10) / 10000L;
                    particle.x += (int)((long)particle.vx * step >> 10);
                    particle.y += (int)((long)particle.vy * step >> 10);
                    particle.frame = particle.baseFrame + particle.age / (particle.lifetime / this.maxFrame);
                    // With lifetime 1500 and maxFrame 10 the period is 150, so age 1500 would give
                    // frame 10; the clamp holds it at 9.
                    if(particle.frame >= this.maxFrame) {
                        particle.frame = this.maxFrame - 1;
                    }

                    ++aliveCount;
                }
            }

            if(aliveCount == 0) {
                this.stop();
            }

        }
    }

    /**
     * Sets up mode 2 with count equal to level.stats[35] divided by the tile size, raised to at
     * least 5 (for example 96 / 32 = 3 becomes 5). It sets neither imageIndex, maxFrame nor
     * frameCount, so selectLevelImage() or an earlier mode must have set them, and maxFrame must
     * be positive for Random.nextInt.
     */
    private void initRespawning(int x, int y) {
        this.speed = 15;
        this.count = this.level.stats[35] / GameBoard.tileSize;
        if(this.count < 5) {
            this.count = 5;
        }

        this.clearParticles();
        this.originX = x;
        this.originY = y;
        if(this.level != null) {
            for(int index = this.count - 1; index >= 0; --index) {
                this.respawnParticle(this.particles[index], 0, GameBoard.random.nextInt(this.maxFrame), this.imageIndex);
            }
        }

    }

    /**
     * Prepares 15 spread particles on image 10240 at the origin. speed is not set here, so the
     * value left by an earlier setup is used. Unlike the fountain, a part of -1 gives each
     * particle its own random part from 6 to 11 rather than a random frame.
     */
    private void initSpreadEmitter(int x, int y, int part) {
        this.count = 15;
        this.originX = x;
        this.originY = y;
        this.imageIndex = 10240;
        // Uses the full frame count; advanceSpread clamps frames to one below it.
        this.maxFrame = SpriteAnimation.frameCount(this.imageIndex);
        this.clearParticles();
        if(part == -1) {
            for(int index = this.count - 1; index >= 0; --index) {
                int randomPart = GameBoard.random.nextInt(6) + 6;
                this.initSpreadParticle(this.particles[index], randomPart, 0);
            }
        } else {
            for(int index = this.count - 1; index >= 0; --index) {
                this.initSpreadParticle(this.particles[index], part, 0);
            }
        }

    }

    /**
     * Drops a drift particle within 20 pixels of originX and 10 to 20 pixels past originY, thrown
     * at 2π plus a mulFixed-scaled quarter turn with speed randomBetween(-30, 30) + 20. Here
     * baseFrame is the floor offset that advanceBouncing bounces on, half a tile minus up to 5
     * pixels; the visible frame is a random one that advanceBouncing never changes.
     */
    private void initDriftParticle(Particle particle) {
        particle.age = 0;
        particle.baseFrame = (GameBoard.tileSize >> 1) + GameBoard.randomBetween(-5, 0);
        particle.limit = 5;
        particle.x = this.originX + GameBoard.randomBetween(-20, 20) << 10;
        particle.y = this.originY + GameBoard.randomBetween(10, 20) << 10;
        int angle = FixedPoint.PI * 2 + FixedPoint.mulFixed(FixedPoint.PI / 2, GameBoard.random.nextInt() << 0);
        int velocity = GameBoard.randomBetween(-30, 30) + 20;
        particle.vx = FixedPoint.cosRadians(angle) * velocity;
        particle.vy = FixedPoint.sinRadians(angle) * velocity;
        // The lifetime is 1500 plus nextInt() % 500, so 1001 to 1999.
        particle.lifetime = GameBoard.random.nextInt() % 500 + 1500;
        particle.frame = GameBoard.random.nextInt(this.frameCount);
        particle.part = 0;
        particle.alive = true;
        particle.image = this.imageIndex;
    }

    /**
     * Works like initRadialParticle, but x and y share the same speed, which gives a round burst,
     * and the lifetime is a fixed 1500.
     */
    private void initBurstParticle(Particle particle, int angle) {
        particle.x = this.originX << 10;
        particle.y = this.originY << 10;
        particle.vx = this.speed * FixedPoint.cosDegrees(angle);
        particle.vy = this.speed * FixedPoint.sinDegrees(angle);
        particle.lifetime = 1500;
        particle.alive = true;
        particle.age = 0;
        particle.frame = 0;
        particle.baseFrame = 0;
        particle.part = 0;
        particle.image = this.imageIndex;
    }

    /**
     * Launches a particle from the origin in a random direction at this.speed plus -4..4, with a
     * lifetime of 801 to 2199, starting on the given frame with the part resolved through
     * findPartIndex.
     */
    private void initSpreadParticle(Particle particle, int part, int frame) {
        particle.x = this.originX << 10;
        particle.y = this.originY << 10;
        int angle = FixedPoint.mulFixed(FixedPoint.PI * 2, GameBoard.random.nextInt() << 0);
        int velocity = this.speed + GameBoard.random.nextInt() % 5;
        particle.vx = FixedPoint.cosRadians(angle) * velocity;
        particle.vy = FixedPoint.sinRadians(angle) * velocity;
        particle.lifetime = GameBoard.random.nextInt() % 700 + 1500;
        particle.frame = frame;
        particle.baseFrame = particle.frame;
        particle.part = SpriteAnimation.findPartIndex(this.imageIndex >> 10, part);
        particle.alive = true;
        particle.age = 0;
        particle.image = this.imageIndex;
    }

    /**
     * Moves mode 2 particles in straight lines; an expired particle is placed again on a random
     * spawn tile with a new random frame, unless fading is set, in which case it dies. Running out
     * of live particles ends the effect only while fading.
     */
    private void advanceRespawning(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            long dt = (long)(delta << 10) / 1000L;
            // elapsed stays past duration, so the next tick calls stop() again and that second
            // call sets stopped: a fade started by duration lasts a single tick, while one started
            // by an outside stop() runs until the last particle dies or duration passes.
            if(this.elapsed > this.duration && this.duration != -1) {
                this.stop();
            }

            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    if(this.fading) {
                        particle.alive = false;
                    } else {
                        // The stored part is passed along unchanged, so a respawned particle keeps
                        // the part it started with.
                        this.respawnParticle(particle, particle.part, GameBoard.random.nextInt(this.maxFrame), this.imageIndex);
                    }
                }

                if(particle.alive) {
                    particle.x += (int)((long)particle.vx * dt >> 10);
                    particle.y += (int)((long)particle.vy * dt >> 10);
                    particle.frame = particle.baseFrame + particle.age / (particle.lifetime / this.maxFrame);
                    ++aliveCount;
                }
            }

            if(this.fading && aliveCount == 0) {
                this.stop();
            }

        }
    }

    /**
     * Sets 30 slots on image 1054 with speed 30 and emits the first ring of 15 particles at once;
     * later rings come from advanceRing and go into slots that dead particles have freed.
     */
    private void initRing(int x, int y) {
        this.count = 30;
        this.speed = 30;
        this.originX = x;
        this.originY = y;
        this.imageIndex = 1054;
        this.frameCount = SpriteAnimation.frameCount(1054);
        this.clearParticles();
        this.emitRing();
        this.elapsed = 0;
    }

    /**
     * Aims a stream from the origin toward targetX, targetY: the direction is normalised to unit
     * length in fixed point and scaled by speed 200, and both the head and 10 particles start at
     * the origin.
     */
    private void initStream(int x, int y, int part) {
        this.count = 10;
        this.speed = 200;
        this.originX = x;
        this.originY = y;
        this.streamX = x;
        this.streamY = y;
        this.streamX <<= 10;
        this.streamY <<= 10;
        this.imageIndex = 29696;
        this.maxFrame = SpriteAnimation.frameCount(29696) - 1;
        this.spawnTimer = 0;
        // The x component is stored as origin minus target, the negative of the direction;
        // advanceStream negates it back.
        this.directionY = this.targetY - this.originY;
        this.reverseDirectionX = this.originX - this.targetX;
        int length = FixedPoint.sqrtFixed(this.directionY * this.directionY + this.reverseDirectionX * this.reverseDirectionX << 10);
        // A zero length, which occurs when the target equals the origin, becomes 1 so that the
        // divisions below never divide by zero.
        if(length == 0) {
            length = 1;
        }

        // normalise the direction and scale it by the speed
        this.directionY = FixedPoint.divFixed(this.directionY << 10, length);
        this.reverseDirectionX = FixedPoint.divFixed(this.reverseDirectionX << 10, length);
        // Scaling by speed after normalising makes the head's pace independent of how far away the
        // target is.
        this.directionY = this.speed * this.directionY;
        this.reverseDirectionX = this.speed * this.reverseDirectionX;
        this.partIndex = SpriteAnimation.findPartIndex(this.imageIndex >> 10, part);
        this.clearParticles();
        for(int index = 0; index < this.count; ++index) {
            this.initStreamParticle(this.particles[index], this.originX, this.originY);
        }

        this.elapsed = 0;
    }

    /**
     * Places a scatter particle within spreadX and spreadY of the origin, with a lifetime of
     * baseLifetime plus -100..100 and a random direction at speed randomBetween(-30, 30); a
     * negative speed simply reverses the direction. A zero spread is written back to its field, so
     * the replacement value persists for later particles and setups.
     */
    private void initScatterParticle(Particle particle) {
        if(this.spreadX == 0) {
            this.spreadX = GameBoard.tileSize >> 2;
        }

        if(this.spreadY == 0) {
            this.spreadY = GameBoard.tileSize >> 2;
        }

        particle.x = this.originX + GameBoard.randomBetween(-this.spreadX, this.spreadX) << 10;
        particle.y = this.originY + GameBoard.randomBetween(-this.spreadY, this.spreadY) << 10;
        particle.lifetime = this.baseLifetime + GameBoard.randomBetween(-100, 100);
        int angle = FixedPoint.mulFixed(FixedPoint.PI * 2, GameBoard.random.nextInt() << 0);
        int velocity = GameBoard.randomBetween(-30, 30);
        particle.vx = FixedPoint.cosRadians(angle) * velocity;
        particle.vy = FixedPoint.sinRadians(angle) * velocity;
        particle.alive = true;
        particle.frame = 0;
        particle.age = 0;
        particle.image = this.imageIndex;
    }

    /**
     * Starts a stream particle at the given pixel position moving only in y, at the sine of a
     * random angle times a speed of 150 to 200, so it may go either way. limit is 20 pixels past
     * its start (20480 = 20 << 10), the line on which advanceStream bounces it; the lifetime is
     * 400 plus -200..200.
     */
    private void initStreamParticle(Particle particle, int x, int y) {
        particle.x = x << 10;
        particle.y = y << 10;
        int angle = FixedPoint.mulFixed(FixedPoint.PI * 2, GameBoard.random.nextInt() << 0);
        int velocity = GameBoard.randomBetween(150, 200);
        particle.vx = 0;
        particle.vy = FixedPoint.sinRadians(angle) * velocity;
        particle.alive = true;
        particle.frame = 0;
        particle.baseFrame = 0;
        particle.age = 0;
        particle.lifetime = GameBoard.randomBetween(-200, 200) + 400;
        particle.image = this.imageIndex;
        particle.part = this.partIndex;
        particle.limit = particle.y + 20480;
    }

    /**
     * While not fading, emits a new ring each time elapsed passes duration and then restarts
     * elapsed, so in this mode duration is the interval between rings. The effect ends by itself
     * only after stop() has set fading and every particle has died.
     */
    private void advanceRing(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            long dt = (long)(delta << 10) / 1000L;
            if(!this.fading && this.elapsed > this.duration && this.duration != -1) {
                this.emitRing();
                this.elapsed = 0;
            }

            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    particle.alive = false;
                }

                if(particle.alive) {
                    particle.x += (int)((long)particle.vx * dt >> 10);
                    particle.y += (int)((long)particle.vy * dt >> 10);
                    // The frame uses frameCount, which initRing sets from image 1054, and
                    // baseFrame, which initRadialParticle sets to 0.
                    particle.frame = particle.baseFrame + particle.age / (particle.lifetime / this.frameCount);
                    ++aliveCount;
                }
            }

            if(this.fading && aliveCount == 0) {
                this.stop();
            }

        }
    }

    /**
     * Fires a single burst of 15 particles on image 1049 from the origin; advanceBurst never emits
     * again and stops once all of them have died.
     */
    private void initBurst(int x, int y) {
        this.count = 30;
        this.speed = 30;
        this.originX = x;
        this.originY = y;
        this.imageIndex = 1049;
        this.maxFrame = SpriteAnimation.frameCount(1049);
        this.clearParticles();
        this.emitBurst();
        this.elapsed = 0;
    }

    /**
     * Puts 20 particles on the edges of the rectangle that starts at originX, originY and spans
     * spreadX by spreadY, with speed 40. spreadX and spreadY must already be positive because they
     * bound Random.nextInt; a part of -1 picks a random part from 6 to 11 for each particle.
     */
    private void initBorder(int x, int y, int part) {
        this.count = 20;
        this.originX = x;
        this.originY = y;
        this.imageIndex = 10240;
        this.maxFrame = SpriteAnimation.frameCount(this.imageIndex) - 1;
        this.speed = 40;
        this.clearParticles();
        if(part == -1) {
            for(int index = this.count - 1; index >= 0; --index) {
                int randomPart = GameBoard.random.nextInt(6) + 6;
                this.initBorderParticle(this.particles[index], randomPart, 0);
            }
        } else {
            for(int index = this.count - 1; index >= 0; --index) {
                this.initBorderParticle(this.particles[index], part, 0);
            }
        }

    }

    /**
     * Throws a splash particle from within 10 pixels of originX and 0 to 10 pixels past originY,
     * at 2π plus a mulFixed-scaled quarter turn and speed randomBetween(-30, 30) + 20. The
     * lifetime is 600 plus nextInt() % 500, so 101 to 1099. The first baseFrame value is
     * overwritten by 0 below, so the particle bounces at originY itself; half the time it uses
     * image 1046 instead of imageIndex.
     */
    private void initSplashParticle(Particle particle) {
        particle.age = 0;
        particle.baseFrame = (GameBoard.tileSize >> 1) + GameBoard.randomBetween(-5, 0);
        particle.limit = 10;
        particle.x = this.originX + GameBoard.randomBetween(-10, 10) << 10;
        particle.y = this.originY + GameBoard.randomBetween(0, 10) << 10;
        int angle = FixedPoint.PI * 2 + FixedPoint.mulFixed(FixedPoint.PI / 2, GameBoard.random.nextInt() << 0);
        int velocity = GameBoard.randomBetween(-30, 30) + 20;
        particle.vx = FixedPoint.cosRadians(angle) * velocity;
        particle.vy = FixedPoint.sinRadians(angle) * velocity;
        particle.lifetime = GameBoard.random.nextInt() % 500 + 600;
        particle.baseFrame = 0;
        particle.frame = 0;
        particle.part = 0;
        particle.alive = true;
        if(GameBoard.random.nextInt(1024) < 512) {
            particle.image = this.imageIndex;
        } else {
            particle.image = 1046;
        }
    }

    /**
     * Two coin flips pick each of the four edges with probability one quarter: the edge at originY
     * gets angle 0, the one at originX gets 270, the one at originY + spreadY gets 180 and the one
     * at originX + spreadX gets 90. Speed is this.speed plus -4..4 and the lifetime is 801 to
     * 2199.
     */
    private void initBorderParticle(Particle particle, int part, int frame) {
        int velocity = this.speed + GameBoard.random.nextInt() % 5;
        int angle;
        // start on a random edge of the spread rectangle and move along it
        if(GameBoard.random.nextInt(1024) < 512) {
            if(GameBoard.random.nextInt(1024) < 512) {
                particle.x = (this.originX << 10) + (GameBoard.random.nextInt(this.spreadX) << 10);
                particle.y = this.originY << 10;
                angle = 0;
            } else {
                particle.x = this.originX << 10;
                particle.y = (this.originY << 10) + (GameBoard.random.nextInt(this.spreadY) << 10);
                angle = 270;
            }
        } else if(GameBoard.random.nextInt(1024) < 512) {
            particle.x = (this.originX << 10) + (GameBoard.random.nextInt(this.spreadX) << 10);
            // The spread is added before the shift, which puts the particle exactly on the far
            // edge.
            particle.y = this.originY + this.spreadY << 10;
            angle = 180;
        } else {
            particle.x = this.originX + this.spreadX << 10;
            particle.y = (this.originY << 10) + (GameBoard.random.nextInt(this.spreadY) << 10);
            angle = 90;
        }

        // The four angles send particles from every starting edge around the rectangle in the same
        // rotational direction, and the corner turns in advanceBorder keep that direction.
        particle.vx = FixedPoint.cosDegrees(angle) * velocity;
        particle.vy = velocity * FixedPoint.sinDegrees(angle);
        particle.lifetime = GameBoard.random.nextInt() % 700 + 1500;
        particle.frame = frame;
        particle.baseFrame = particle.frame;
        particle.part = SpriteAnimation.findPartIndex(this.imageIndex >> 10, part);
        particle.alive = true;
        particle.age = 0;
        particle.image = this.imageIndex;
    }

    /**
     * Calls reset() on every slot of the pool, including slots beyond the current count, before an
     * init method fills the first count.
     */
    private void clearParticles() {
        for(int index = this.particles.length - 1; index >= 0; --index) {
            this.particles[index].reset();
        }
    }

    /**
     * Moves burst particles in straight lines and stops once all of them have expired; it never
     * checks duration.
     */
    private void advanceBurst(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            long dt = (long)(delta << 10) / 1000L;
            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    particle.alive = false;
                }

                if(particle.alive) {
                    particle.x += (int)((long)particle.vx * dt >> 10);
                    particle.y += (int)((long)particle.vy * dt >> 10);
                    particle.frame = particle.baseFrame + particle.age / (particle.lifetime / this.maxFrame);
                    ++aliveCount;
                }
            }

            if(aliveCount == 0) {
                this.stop();
            }

        }
    }

    /**
     * Sets up 10 particles on image 1041 with a drag of 900 for advanceBouncing; the random
     * starting frame is bounded by frameCount rather than maxFrame.
     */
    private void initDrift(int x, int y) {
        this.count = 10;
        this.speed = 30;
        this.originX = x;
        this.originY = y;
        this.imageIndex = 1041;
        this.frameCount = SpriteAnimation.frameCount(1041) - 1;
        this.clearParticles();
        for(int index = 0; index < this.count; ++index) {
            this.initDriftParticle(this.particles[index]);
        }

        this.elapsed = 0;
        this.drag = 900;
    }

    /**
     * Creates the splash source particle: image 1037, placed at originX and half a tile past
     * originY, with no initial velocity and a lifetime of 1000 plus nextInt() % 300, so 701 to
     * 1299. When it expires, advanceSplash recognises it by image 1037.
     */
    private void initSourceParticle(Particle particle) {
        particle.age = 0;
        particle.baseFrame = (GameBoard.tileSize >> 1) + GameBoard.randomBetween(-5, 0);
        particle.x = this.originX << 10;
        particle.y = this.originY + (GameBoard.tileSize >> 1) << 10;
        particle.vx = 0;
        particle.vy = 0;
        particle.lifetime = GameBoard.random.nextInt() % 300 + 1000;
        particle.baseFrame = 0;
        particle.frame = 0;
        particle.part = 0;
        particle.alive = true;
        particle.image = 1037;
    }

    /**
     * Scatters a twinkle within an eighth of the screen size from left, top. baseFrame is its peak
     * frame, random from 2 to maxFrame, and the lifetime is 700 plus -500..500; half the particles
     * use image 1053 instead of imageIndex.
     */
    private void initTwinkleParticle(Particle particle, int left, int top) {
        particle.x = GameBoard.randomBetween(0, GameScreen.screenWidth >> 3) + left << 10;
        particle.y = GameBoard.randomBetween(0, GameScreen.screenHeight >> 3) + top << 10;
        particle.alive = true;
        particle.frame = 0;
        particle.baseFrame = GameBoard.randomBetween(2, this.maxFrame);
        particle.age = 0;
        particle.lifetime = GameBoard.randomBetween(-500, 500) + 700;
        if(GameBoard.randomBetween(0, 1024) < 512) {
            particle.image = this.imageIndex;
        } else {
            particle.image = 1053;
        }

        particle.part = 0;
    }

    /**
     * Fills dead slots from count - 1 downward with particles 24 degrees apart, starting at a
     * random angle below 100. It returns after 15 of them, a full 360 degrees; with fewer dead
     * slots the ring is left incomplete.
     */
    private void emitRing() {
        int startAngle = GameBoard.random.nextInt(100);
        int index = this.count - 1;
        int angle = startAngle;
        for(; index >= 0; --index) {
            if(!this.particles[index].alive) {
                this.initRadialParticle(this.particles[index], angle);
                angle += 24;
                if(angle >= startAngle + 360) {
                    return;
                }
            }
        }
    }

    /**
     * Applies drag, gravity and floor bounces to drift particles. Frames are never updated, so
     * each particle keeps its starting frame, and the effect stops only when every particle has
     * expired.
     */
    private void advanceBouncing(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            long dt = (long)(delta << 10) / 1000L;
            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    particle.alive = false;
                }

                if(particle.alive) {
                    // bounce off the floor, losing half of the speed
                    if(particle.y > this.originY + particle.baseFrame << 10 && particle.vy > 0) {
                        // For example, a downward vy of 8192 becomes -4096, and a vx of 2048
                        // becomes 1024.
                        particle.vy = -(particle.vy >> 1);
                        particle.vx >>= 1;
                    }

                    particle.vx = FixedPoint.mulFixed(particle.vx, this.drag);
                    // Gravity adds (delta << 10) / 10 each tick, which is 8192 with delta 80; it
                    // is applied after drag and before the move.
                    particle.vy += (delta << 10) / 10;
                    particle.x += (int)((long)particle.vx * dt >> 10);
                    particle.y += (int)((long)particle.vy * dt >> 10);
                    ++aliveCount;
                }
            }

            if(aliveCount == 0) {
                this.stop();
            }

        }
    }

    /**
     * Places count particles around the origin; count, imageIndex, maxFrame, baseLifetime and
     * duration are not set here and must already hold the intended values.
     */
    private void initScatter(int x, int y) {
        this.speed = 30;
        this.originX = x;
        this.originY = y;
        this.clearParticles();
        for(int index = 0; index < this.count; ++index) {
            this.initScatterParticle(this.particles[index]);
        }

        this.elapsed = 0;
    }

    private void initPulseParticle(Particle particle) {
        if(this.spreadX == 0) {
            this.spreadX = GameBoard.tileSize >> 2;
        }

        if(this.spreadY == 0) {
            this.spreadY = GameBoard.tileSize >> 2;
        }

        particle.x = this.originX + GameBoard.randomBetween(-this.spreadX, this.spreadX) << 10;
        particle.y = this.originY + GameBoard.randomBetween(-this.spreadY, this.spreadY) << 10;
        particle.lifetime = this.baseLifetime + GameBoard.randomBetween(-100, 100);
        particle.alive = true;
        particle.frame = 0;
        particle.baseFrame = this.maxFrame;
        particle.age = 0;
        particle.alive = true;
        particle.image = this.imageIndex;
    }

    private void emitBurst() {
        int startAngle = GameBoard.random.nextInt(100);
        int index = this.count - 1;
        int angle = startAngle;
        for(; index >= 0; --index) {
            if(!this.particles[index].alive) {
                this.initBurstParticle(this.particles[index], angle);
                angle += 24;
                if(angle >= startAngle + 360) {
                    return;
                }
            }
        }
    }

    /**
     * Moves scatter particles in straight lines. Expired particles respawn only when not fading
     * and the image is 1036, otherwise they die; as in advanceRespawning, a stop triggered by
     * duration first only sets fading.
     */
    private void advanceScatter(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            long dt = (long)(delta << 10) / 1000L;
            if(this.elapsed > this.duration && this.duration != -1) {
                this.stop();
            }

            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    if(!this.fading && this.imageIndex == 1036) {
                        this.initScatterParticle(particle);
                    } else {
                        particle.alive = false;
                    }
                }

                if(particle.alive) {
                    particle.x += (int)((long)particle.vx * dt >> 10);
                    particle.y += (int)((long)particle.vy * dt >> 10);
                    // initScatterParticle never sets baseFrame, so it keeps whatever value the
                    // slot holds after reset().
                    particle.frame = particle.baseFrame + particle.age / (particle.lifetime / this.maxFrame);
                    ++aliveCount;
                }
            }

            if(aliveCount == 0) {
                this.stop();
            }

        }
    }

    /**
     * Lays out a grid of image 1047 cells from x, y to past the right and bottom screen edges,
     * then turns originY into a fixed-point sweep line that advanceGrid moves down at speed 120
     * scaled by sinDegrees(90).
     */
    private void initGridEmitter(int x, int y) {
        int cellWidth = SpriteAnimation.getFrameWidth(1047, 0);
        int cellHeight = SpriteAnimation.getFrameHeight(1047, 0);
        // Example: screen width 240, x 0 and cell width 32 give 240 / 32 + 2 = 9 columns; height
        // 320 with cell height 32 gives 11 rows and 99 cells, so count is clamped to 29 and
        // particles fill three full rows plus two cells of the fourth.
        int columns = (GameScreen.screenWidth - x) / cellWidth + 2;
        int rows = (GameScreen.screenHeight - y) / cellHeight + 1;
        this.count = rows * columns;
        if(this.count >= this.particles.length) {
            this.count = this.particles.length - 1;
        }

        this.speed = 120;
        this.originX = x;
        this.originY = y;
        this.imageIndex = 1047;
        this.maxFrame = SpriteAnimation.frameCount(1047);
        this.clearParticles();
        int particleIndex = 0;
        for(int row = 0; row < rows; ++row) {
            int offsetY = row * cellHeight;
            // only the first count cells get a particle (count was clamped to the pool above)
            for(int column = 0; column < columns && particleIndex < this.count; ++column) {
                // placeInColumn with true puts the particle at the origin, and the next two lines
                // offset it by its column and row in fixed point.
                this.placeInColumn(this.particles[particleIndex], true);
                this.particles[particleIndex].x += cellWidth * column << 10;
                this.particles[particleIndex].y += offsetY << 10;
                ++particleIndex;
            }
        }

        // from here on originY is kept in fixed point
        this.originY <<= 10;
        this.speed *= FixedPoint.sinDegrees(90);
        this.elapsed = 0;
    }

    /**
     * Moves the sweep line down and cycles each particle's frame, but leaves particle positions
     * unchanged. Once the line passes GameBoard.centerPoint.posY, each tick marks every cell that
     * is not yet affected in the board row the line has reached.
     */
    private void advanceGrid(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            long dt = (long)(delta << 10) / 1000L;
            if(this.elapsed > this.duration && this.duration != -1) {
                this.stop();
            }

            int previousY = this.originY;
            // dt and speed are both fixed point, so their product shifted right by 10 is this
            // tick's fixed-point distance.
            this.originY = (int)(dt * this.speed >> 10) + previousY;
            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                // age / 80 == 2 holds for ages 160 to 239; with delta 80 a particle reaches age
                // 160 on its second tick, so its frame advances every two ticks and wraps to 0 at
                // maxFrame.
                if(particle.alive && particle.age / 80 == 2) {
                    ++particle.frame;
                    particle.age = 0;
                    if(particle.frame >= this.maxFrame) {
                        particle.frame = 0;
                    }
                }
            }

            // mark every board object in the row the effect has reached
            if(this.originY >> 10 > GameBoard.centerPoint.posY) {
                // Converts the sweep line's pixel distance below the center point into a row in
                // tiles, so 100 pixels with 32-pixel tiles gives row 3; rows past the last grid
                // row are skipped.
                int row = ((this.originY >> 10) - GameBoard.centerPoint.posY) / GameBoard.tileSize;
                if(row < GameBoard.grid.length) {
                    for(int column = GameBoard.grid[row].length - 1; column >= 0; --column) {
                        Yumster cell = GameBoard.grid[row][column];
                        if(cell != null && !cell.isAffected()) {
                            cell.setAffected(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Slot 0 holds the source particle and slots 1 to 14 hold splash particles on image 1048, all
     * under a drag of 900.
     */
    private void initSplash(int x, int y) {
        this.count = 15;
        this.speed = 30;
        this.originX = x;
        this.originY = y;
        this.imageIndex = 1048;
        this.maxFrame = SpriteAnimation.frameCount(1048) - 1;
        this.clearParticles();
        this.initSourceParticle(this.particles[0]);
        for(int index = 1; index < this.count; ++index) {
            this.initSplashParticle(this.particles[index]);
        }

        this.elapsed = 0;
        this.drag = 900;
    }

    /**
     * Applies the same drag, gravity and bounce as advanceBouncing. Until fading, expired
     * particles respawn as splash or source according to their image, and frames follow age
     * without adding baseFrame.
     */
    private void advanceSplash(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            long dt = (long)(delta << 10) / 1000L;
            if(this.elapsed > this.duration && this.duration != -1) {
                this.stop();
            }

            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    if(!this.fading) {
                        if(particle.image != 1037) {
                            this.initSplashParticle(particle);
                        } else {
                            this.initSourceParticle(particle);
                        }
                    } else {
                        particle.alive = false;
                    }
                }

                if(particle.alive) {
                    // The floor is originY plus baseFrame, and both initSplashParticle and
                    // initSourceParticle leave baseFrame at 0.
                    if(particle.y > this.originY + particle.baseFrame << 10 && particle.vy > 0) {
                        particle.vy = -(particle.vy >> 1);
                        particle.vx >>= 1;
                    }

                    particle.vx = FixedPoint.mulFixed(particle.vx, this.drag);
                    particle.vy += (delta << 10) / 10;
                    particle.x += (int)((long)particle.vx * dt >> 10);
                    particle.y += (int)((long)particle.vy * dt >> 10);
                    particle.frame = particle.age / (particle.lifetime / this.maxFrame);
                    ++aliveCount;
                }
            }

            // A stop triggered by duration first only sets fading, and the next tick's duration
            // check then ends the effect, as in advanceRespawning.
            if(this.fading && aliveCount == 0) {
                this.stop();
            }

        }
    }

    /**
     * Spreads 20 twinkles over a screen-sized area from the origin on image 1052. The effect never
     * stops by itself, because advanceTwinkle has neither a duration check nor an alive check.
     */
    private void initTwinkle(int x, int y) {
        this.count = 20;
        this.originX = x;
        this.originY = y;
        this.streamX = x;
        this.streamY = y;
        this.streamX <<= 10;
        this.streamY <<= 10;
        this.imageIndex = 1052;
        this.maxFrame = SpriteAnimation.frameCount(1052) - 1;
        this.clearParticles();
        for(int index = 0; index < this.count; ++index) {
            // Each call picks a box corner anywhere within one screen size of the origin, and
            // initTwinkleParticle adds up to an eighth of a screen to it.
            this.initTwinkleParticle(this.particles[index], this.originX + GameBoard.randomBetween(0, GameScreen.screenWidth), this.originY + GameBoard.randomBetween(0, GameScreen.screenHeight));
        }

        this.elapsed = 0;
    }

    /**
     * Moves the stream head toward the target, bounces particles and respawns them around the
     * head, and sometimes grows count. It stops once the head has crossed the target on either
     * axis; duration is not checked.
     */
    private void advanceStream(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            long dt = (long)(delta << 10) / 1000L;
            // Subtracting reverseDirectionX moves the head along the true x direction.
            this.streamX += (int)(-this.reverseDirectionX * dt >> 10);
            this.streamY += (int)(this.directionY * dt >> 10);
            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    // A respawn sets spawnTimer to delta, which the decrement below brings back to
                    // 0, so no extra particle is added on a tick in which one expired.
                    this.spawnTimer = delta;
                    // Respawned particles appear within 15 pixels of the current head on each
                    // axis.
                    this.initStreamParticle(particle, (this.streamX >> 10) + GameBoard.randomBetween(-15, 15), (this.streamY >> 10) + GameBoard.randomBetween(-15, 15));
                }

                if(particle.alive) {
                    particle.vx = FixedPoint.mulFixed(particle.vx, this.drag);
                    particle.vy += (delta << 10) / 10;
                    if(particle.y > particle.limit && particle.vy > 0) {
                        particle.vy = -(particle.vy >> 1);
                    }

                    particle.x += (int)((long)particle.vx * dt >> 10);
                    particle.y += (int)((long)particle.vy * dt >> 10);
                    particle.frame = particle.baseFrame + particle.age / (particle.lifetime / this.maxFrame);
                }
            }

            // Trace with delta 80: spawnTimer starts at 0, so the first tick ends at -80, grows
            // count and resets the timer to 80; the next tick ends at 0, and a later tick that
            // starts at 0 with no expiry grows count again. count therefore grows by at most one
            // every second tick, up to 29.
            this.spawnTimer -= delta;
            if(this.spawnTimer < 0) {
                ++this.count;
                if(this.count >= this.particles.length) {
                    this.count = this.particles.length - 1;
                }

                // Reuses the first dead slot below count; if every slot is alive, nothing is
                // spawned.
                for(int index = 0; index < this.count; ++index) {
                    if(!this.particles[index].alive) {
                        this.initStreamParticle(this.particles[index], (this.streamX >> 10) + GameBoard.randomBetween(-15, 15), (this.streamY >> 10) + GameBoard.randomBetween(-15, 15));
                        break;
                    }
                }

                this.spawnTimer = delta;
            }

            // stop once the stream has passed the target
            if((this.targetX - this.originX) * (this.targetX - (this.streamX >> 10)) < 0 || (this.targetY - this.originY) * (this.targetY - (this.streamY >> 10)) < 0) {
                this.stop();
            }

        }
    }

    /**
     * Places count pulse particles around the origin; like initScatter, it relies on count,
     * imageIndex, maxFrame and baseLifetime already being set.
     */
    private void initPulse(int x, int y) {
        this.speed = 30;
        this.originX = x;
        this.originY = y;
        this.clearParticles();
        for(int index = 0; index < this.count; ++index) {
            this.initPulseParticle(this.particles[index]);
        }

        this.elapsed = 0;
    }

    /**
     * Moves border particles along the rectangle edges, turning at the corners, and respawns them
     * on a random edge until fading. When all of them are dead it stops and also clears emitting,
     * which the first, fading stop() call leaves set.
     */
    private void advanceBorder(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            if(this.elapsed > this.duration && this.duration != -1) {
                this.stop();
            }

            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    if(!this.fading) {
                        // The respawn reads partIndex, which initBorder does not set, instead of
                        // the part given to setup(); -1 means a random part from 6 to 11.
                        if(this.partIndex == -1) {
                            this.initBorderParticle(particle, GameBoard.random.nextInt(6) + 6, 0);
                        } else {
                            this.initBorderParticle(particle, this.partIndex, 0);
                        }
                    } else {
                        particle.alive = false;
                    }
                }

                if(particle.alive) {
                    // Uses the same remaining-life step as advanceSpread, so border particles
                    // slow down toward the end of their life.
                    long step = (long)(particle.lifetime - particle.age << 10) / 10000L;
                    particle.x += (int)((long)particle.vx * step >> 10);
                    particle.y += (int)((long)particle.vy * step >> 10);
                    // turn at the corners of the spread rectangle
                    if(particle.vy == 0) {
                        // A horizontal mover is recognised by vy being exactly 0. Passing the
                        // originX + spreadX edge turns it to 90 degrees and snaps x onto that
                        // edge.
                        if(particle.x >> 10 >= this.originX + this.spreadX) {
                            int velocity = this.speed + GameBoard.random.nextInt() % 5;
                            particle.vx = FixedPoint.cosDegrees(90) * velocity;
                            particle.vy = velocity * FixedPoint.sinDegrees(90);
                            particle.x = this.originX + this.spreadX << 10;
                        } else if(particle.x >> 10 <= this.originX) {
                            int velocity = this.speed + GameBoard.random.nextInt() % 5;
                            particle.vx = FixedPoint.cosDegrees(-90) * velocity;
                            particle.vy = velocity * FixedPoint.sinDegrees(-90);
                            particle.x = this.originX << 10;
                        }
                    } else if(particle.y >> 10 >= this.originY + this.spreadY) {
                        int velocity = this.speed + GameBoard.random.nextInt() % 5;
                        particle.vx = FixedPoint.cosDegrees(180) * velocity;
                        particle.vy = velocity * FixedPoint.sinDegrees(180);
                        particle.y = this.originY + this.spreadY << 10;
                    } else if(particle.y >> 10 <= this.originY) {
                        int velocity = this.speed + GameBoard.random.nextInt() % 5;
                        particle.vx = FixedPoint.cosDegrees(0) * velocity;
                        particle.vy = velocity * FixedPoint.sinDegrees(0);
                        particle.y = this.originY << 10;
                    }

                    particle.frame = particle.baseFrame + particle.age / (particle.lifetime / this.maxFrame);
                    ++aliveCount;
                }
            }

            if(aliveCount == 0) {
                this.stop();
                this.emitting = false;
            }

        }
    }

    /**
     * Respawns each expired twinkle somewhere new and shapes its frame as a rise and a fall. With
     * lifetime 1000 and baseFrame 5 the period is 1000 / 10 = 100, so the frame climbs to 5 by age
     * 500 and falls back to 0 at age 1000.
     */
    private void advanceTwinkle(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    this.initTwinkleParticle(particle, this.originX + GameBoard.randomBetween(0, GameScreen.screenWidth), this.originY + GameBoard.randomBetween(0, GameScreen.screenHeight));
                }

                if(particle.alive) {
                    // frame rises to baseFrame during the first half of life and falls back after
                    if(particle.age < particle.lifetime >> 1) {
                        particle.frame = particle.age / (particle.lifetime / (particle.baseFrame << 1));
                    } else {
                        particle.frame = (particle.lifetime - particle.age) / (particle.lifetime / (particle.baseFrame << 1));
                    }

                    if(particle.frame > particle.baseFrame) {
                        particle.frame = particle.baseFrame;
                    }

                    // A negative frame pushes age past the lifetime, so the particle respawns on
                    // the next tick.
                    if(particle.frame < 0) {
                        particle.frame = 0;
                        particle.age = particle.lifetime + 1;
                    }
                }
            }

        }
    }

    /**
     * Works like advanceTwinkle but adds duration, fading and an alive count; the peak frame is
     * maxFrame, which initPulseParticle copies into baseFrame.
     */
    private void advancePulse(int delta) {
        if(!this.stopped) {
            this.elapsed += delta;
            if(this.elapsed > this.duration && this.duration != -1) {
                this.stop();
            }

            int aliveCount = 0;

            for(int index = 0; index < this.count; ++index) {
                Particle particle = this.particles[index];
                particle.age += delta;
                if(particle.alive && particle.age > particle.lifetime) {
                    if(!this.fading) {
                        this.initPulseParticle(particle);
                    } else {
                        particle.alive = false;
                    }
                }

                if(particle.alive) {
                    if(particle.age < particle.lifetime >> 1) {
                        particle.frame = particle.age / (particle.lifetime / (particle.baseFrame << 1));
                    } else {
                        particle.frame = (particle.lifetime - particle.age) / (particle.lifetime / (particle.baseFrame << 1));
                    }

                    // If the rising frame overshoots, it is held at the peak and age jumps to half
                    // the lifetime, which moves the particle into its falling phase.
                    if(particle.frame > particle.baseFrame) {
                        particle.frame = particle.baseFrame;
                        particle.age = particle.lifetime >> 1;
                    }

                    if(particle.frame < 0) {
                        particle.frame = 0;
                        particle.age = particle.lifetime + 1;
                    }

                    ++aliveCount;
                }
            }

            if(aliveCount == 0) {
                this.stop();
            }

        }
    }

    /**
     * Advances the current mode by one fixed step per call, using a per-mode delta between 20 and
     * 120 instead of measured time, so an effect's pace follows how often update() is called.
     * Nothing runs unless active or fading is set.
     */
    public final void update() {
        if(this.active || this.fading) {
            switch(this.mode) {
                case 0:
                    this.advanceFountain(20);
                    break;
                case 1:
                    this.advanceSpread(120);
                    break;
                case 2:
                    this.advanceRespawning(100);
                    break;
                case 3:
                    this.advanceRing(70);
                    break;
                case 4:
                    this.advanceBurst(70);
                    break;
                case 5:
                    this.advanceBouncing(80);
                    break;
                case 6:
                    this.advanceScatter(40);
                    break;
                case 7:
                    this.advanceGrid(80);
                    break;
                case 8:
                    this.advanceSplash(40);
                    break;
                case 10:
                    this.advanceStream(80);
                    break;
                case 11:
                    this.advanceBorder(40);
                    break;
                case 12:
                    this.advanceTwinkle(40);
                    break;
                case 13:
                    this.advancePulse(40);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shifts the first count particles by whole pixels. The origin, target, stream head and sweep
     * line stay where they are, so later spawns, bounces and corner turns still use the old
     * positions.
     */
    public final void translate(int dx, int dy) {
        for(int index = 0; index < this.count; ++index) {
            this.particles[index].x += dx << 10;
            this.particles[index].y += dy << 10;
        }
    }

    /**
     * The same mode number picks the init method here and the advance method in update(), so both
     * switches must stay in step. Mode 1 is set up by initSpreadEmitter and advanced by
     * advanceSpread. Mode 2 is set up by initRespawning and advanced by advanceRespawning. Mode 5 is
     * set up by initDrift and advanced by advanceBouncing. Mode 9 and unknown modes do nothing in
     * either switch.
     */
    public final void setup(int x, int y, int part, int mode, Glyph source) {
        // The mode is stored before the init runs, and update(), draw() and stop() read it later.
        this.mode = mode;
        switch(mode) {
            case 0:
                this.initFountain(x, y, part);
                break;
            case 1:
                this.initSpreadEmitter(x, y, part);
                break;
            case 2:
                this.initRespawning(x, y);
                break;
            case 3:
                this.initRing(x, y);
                break;
            case 4:
                this.initBurst(x, y);
                break;
            case 5:
                this.initDrift(x, y);
                break;
            case 6:
                this.initScatter(x, y);
                break;
            case 7:
                this.initGridEmitter(x, y);
                break;
            case 8:
                this.initSplash(x, y);
                break;
            case 10:
                this.initStream(x, y, part);
                break;
            case 11:
                this.initBorder(x, y, part);
                break;
            case 12:
                this.initTwinkle(x, y);
                break;
            case 13:
                this.initPulse(x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Hands every slot below count to drawParticle, which skips dead particles, while the effect
     * is active or fading and not stopped.
     */
    public final void draw(Graphics graphics) {
        if(!this.stopped && (this.active || this.fading)) {
            for(int index = 0; index < this.count; ++index) {
                this.drawParticle(graphics, this.particles[index]);
            }
        }
    }

    /**
     * Modes 2, 3, 6, 8 and 11 stop in two calls. The first call only sets fading, and update()
     * keeps advancing because it runs while active or fading. The second call sets stopped. Mode 3
     * leaves emitting untouched when it stops. Every other mode stops at once, and mode 7 also
     * clears GameBoard.flagActive, which start() sets.
     */
    public final void stop() {
        // Cleared on every call, so afterwards update() keeps running only in the modes that set
        // fading.
        this.active = false;
        switch(this.mode) {
            case 2:
            case 3:
            case 6:
            case 8:
            case 11:
                // these modes first fade out and stop on the second call
                if(!this.fading) {
                    this.fading = true;
                    break;
                }

                this.stopped = true;
                this.fading = false;
                if(this.mode != 3) {
                    this.emitting = false;
                }
                break;
            default:
                this.stopped = true;
                this.emitting = false;
                if(this.mode == 7) {
                    GameBoard.flagActive = false;
                }
                break;
        }
    }

    /**
     * Makes the effect run from its current particles without re-initialising them, so setup()
     * must come first; setup() itself never sets active.
     */
    public final void start() {
        this.active = true;
        this.stopped = false;
        this.fading = false;
        if(this.mode == 7) {
            GameBoard.flagActive = true;
        }
    }

    /**
     * Chooses one of six consecutive images by level.colorIndex 1 to 6 and keeps the current image
     * for any other value. It then derives the mode 2 frame limits: for 8 frames, frameThreshold
     * becomes 5 and maxFrame 6.
     */
    public final void selectLevelImage() {
        switch(this.level.colorIndex) {
            case 1:
                this.imageIndex = 24576;
                break;
            case 2:
                this.imageIndex = 24577;
                break;
            case 3:
                this.imageIndex = 24578;
                break;
            case 4:
                this.imageIndex = 24579;
                break;
            case 5:
                this.imageIndex = 24580;
                break;
            case 6:
                this.imageIndex = 24581;
                break;
            default:
                break;
        }

        this.frameCount = SpriteAnimation.frameCount(this.imageIndex);
        this.frameThreshold = this.frameCount - 3;
        this.maxFrame = this.frameThreshold + 1;
    }

}
