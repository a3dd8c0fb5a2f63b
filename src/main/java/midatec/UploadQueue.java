/*
 * Runs photo uploads one at a time on a single background thread, and lets other requests wait
 * until the queue is idle. Photo hashes are queued in pending. Under the class lock, the worker
 * takes the first one when no request is active and the main screen is ready, starts its upload
 * and keeps the returned id in currentId. currentId is -1 while idle. releaseId clears it for the
 * finished request, and requestKey, requestToken and requestStartup poll until idle before
 * claiming it. init must be called before any static method that uses instance.
 */
package midatec;

import java.util.Vector;

import midatec.api.ApiClient;

public final class UploadQueue implements Runnable {
    private Vector pending;
    private static ApiClient loader;
    private static volatile int currentId;
    private static UploadQueue instance;
    private volatile boolean stopped = false;
    private static Object lock;

    static {
        lock = new Object();
    }

    private UploadQueue() {
        pending = new Vector();
        currentId = -1;
        loader = new ApiClient();
        stopped = false;
        new Thread(this).start();
    }

    public static void init() {
        if (instance == null) {
            instance = new UploadQueue();
        }
    }

    public final void run() {
        synchronized (lock) {
            // wait releases the lock, so the other static methods can run while the worker sleeps.
            // It wakes after 500 ms or on notifyAll.
            while (!stopped) {
                // Uploads restored at start wait for the main screen: an alert of theirs over the
                // splash screen would keep it from ever going on.
                if (currentId == -1 && pending.size() > 0 && MainCanvas.isReady()) {
                    Object firstVal = pending.firstElement();
                    pending.removeElement(firstVal);
                    int hash = ((Integer) firstVal).intValue();
                    int idx = ThumbnailList.indexOfHash(hash);
                    PhotoEntry entry = ThumbnailList.getEntry(idx);
                    // A hash whose entry is no longer in ThumbnailList is dropped without an
                    // upload.
                    if (entry != null) {
                        currentId = ApiClient.uploadPhoto(entry);
                    }
                }
                try {
                    lock.wait(500L);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    public static void releaseId(int id) {
        synchronized (lock) {
            // Only the matching id is cleared, so a late release for an older request cannot free
            // a newer one.
            if (currentId == id) {
                currentId = -1;
            }
        }
    }

    public static boolean hasWork() {
        synchronized (lock) {
            return instance.pending.size() != 0 || currentId != -1;
        }
    }

    public static void destroy() {
        if (instance != null) {
            instance.stopped = true;
            synchronized (lock) {
                // Wakes the worker so it sees stopped without waiting out the 500 ms.
                lock.notifyAll();
            }
        }
    }

    public static void enqueueId(int hash) {
        if (hash == -1) return;
        synchronized (lock) {
            // Duplicates are not checked, so the same hash can be queued twice.
            instance.pending.addElement(new Integer(hash));
            lock.notifyAll();
        }
    }

    /**
     * Returns the ApiClient.finishRequest result when the id is the active request, and true
     * otherwise. Only the first queued match is removed.
     */
    public static boolean cancelId(int hash) {
        if (hash == -1) return true;
        synchronized (lock) {
            if (currentId == hash) {
                return ApiClient.finishRequest(hash);
            }
            for (int i = 0; i < instance.pending.size(); i++) {
                if (((Integer) instance.pending.elementAt(i)).intValue() == hash) {
                    instance.pending.removeElementAt(i);
                    if (currentId == hash) {
                        return ApiClient.finishRequest(hash);
                    }
                    return true;
                }
            }
            return true;
        }
    }

    public static int getCurrentId() {
        synchronized (lock) {
            return currentId;
        }
    }

    public static boolean isQueued(int hash) {
        synchronized (lock) {
            for (int i = 0; i < instance.pending.size(); i++) {
                if (((Integer) instance.pending.elementAt(i)).intValue() == hash) {
                    return true;
                }
            }
            return false;
        }
    }

    public static int requestKey() {
        // Polls every 50 ms until nothing is queued or active.
        while (hasWork()) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                // ignore
            }
        }
        synchronized (lock) {
            currentId = ApiClient.requestKey();
            return currentId;
        }
    }

    public static int requestToken() {
        while (hasWork()) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                // ignore
            }
        }
        synchronized (lock) {
            currentId = ApiClient.requestToken();
            return currentId;
        }
    }

    public static void requestStartup() {
        while (hasWork()) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                // ignore
            }
        }
        synchronized (lock) {
            currentId = ApiClient.requestStartup();
        }
    }
}
