/*
 * Game object that AppCtrl starts. The first start loads translations and creates the GameScreen,
 * the GameEngine and a game thread. Every start resumes the engine, and pauseApp pauses it. The
 * game thread runs a loop that updates the engine and refreshes the screen about every 50 ms until
 * running becomes false or an error escapes. It then tears down the engine, opens restartArg if
 * set and asks AppCtrl to close the activity.
 */
package com.jalrorel.game.yumsters;

import java.io.InputStream;

public final class Main extends AppMidlet implements Runnable {
    public static Main instance;
    public static GameEngine engine;
    public static GameScreen scene;
    public static Thread gameThread;
    /**
     * Set true by run; the loop ends once it becomes false.
     */
    public static boolean running = false;
    public static long lastFrameTime;
    private long frameDelay;
    public int frameSkip = 1;
    private static boolean firstStart = true;
    /**
     * When non-null at loop exit, passed to GameEngine.tryOpenUrl before the activity closes.
     */
    public static String restartArg = null;

    public Main() {
        instance = this;
    }

    public static void setDisplayable(Screen screen) {
        // null selects the game scene, so setDisplayable(null) returns to the game from another
        // screen.
        if(screen == null) {
            DeviceController.getInstance().setCurrentDisplayable(scene);
        } else {
            DeviceController.getInstance().setCurrentDisplayable(screen);
        }

    }

    public static final InputStream openResource(String path) {
        return ResourceLoader.openResource(path);
    }

    private static final void shutdownEngine() {
        // dispose runs only if an engine was created.
        if(engine != null) {
            GameEngine.dispose();
        }

        System.gc();
    }

    private static void initGame() {
        try {
            engine.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected final void start() {
        // firstStart is static, so this setup runs once per process. Creation errors are
        // swallowed, and GameEngine.resume still runs.
        if(firstStart) {
            firstStart = false;
            ResourceLoader.loadTranslations();

            try {
                scene = new GameScreen();
                engine = new GameEngine();
                gameThread = new Thread(this);
                gameThread.start();
                DeviceController.getInstance().setCurrentDisplayable(scene);
            } catch (Exception e) {
                ;
            }
        }

        GameEngine.resume();
    }

    @Override
    protected final void stopApp() {
        GameEngine.setFatalError(null);
    }

    @Override
    protected final void pauseApp() {
        GameEngine.pause();
    }

    // Main loop, paced at roughly 50 ms per frame
    @Override
    public final void run() {
        // Errors from engine start are printed and the loop still begins.
        initGame();
        lastFrameTime = System.currentTimeMillis();
        running = true;

        try {
            while(running) {
                GameEngine.update();
                Thread.yield();
                scene.refresh();
                // Example: if update and refresh took 20 ms, the thread sleeps 30 ms; if they took
                // 60 ms, the delay would be -10 and is raised to 3 ms. lastFrameTime is taken
                // after the sleep, so only the work time is counted.
                this.frameDelay = 50L - (System.currentTimeMillis() - lastFrameTime);
                if(this.frameDelay < 3L) {
                    this.frameDelay = 3L;
                }

                try {
                    Thread.sleep(this.frameDelay);
                } catch (InterruptedException e) {
                    ;
                }

                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Throwable e) {
            ;
        }

        // Reached both when running is cleared and when any Throwable ends the loop.
        DeviceController.getInstance().setCurrentDisplayable(null);
        shutdownEngine();
        gameThread = null;
        System.gc();
        if(restartArg != null) {
            GameEngine.tryOpenUrl(restartArg);
        }

        // The final step closes the activity through AppCtrl.
        AppMidlet.destroyApp();
    }
}
