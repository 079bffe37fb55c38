package app.net;

/**
 * The audio pump. Its thread calls Network.writeBuffer() over and over; the blocking AudioTrack
 * write in there paces the loop.
 */
public final class AudioThread implements Runnable {
    private final Object lock = new Object();
    private Thread thread;
    private volatile boolean running;
    private boolean paused;

    /**
     * Starts the pump on a thread of its own.
     */
    public void start() {
        running = true;
        thread = new Thread(this, "audio");
        thread.start();
    }

    public void run() {
        while (running) {
            synchronized (lock) {
                while (paused && running) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (running) {
                Network.writeBuffer();
            }
        }
    }

    /**
     * Ends the loop and waits up to a second for it, so the mixer can be destroyed afterwards.
     */
    public void requestStop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Holds the pump after its current buffer until resume().
     */
    public void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }
}
