// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

import com.mivaro.framework.zookeeper.exception.ZkNodeExistsException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One ZooKeeper session (replaced by a new one after expiry) plus three daemon threads: "event" runs
 * listeners and watch refreshes, "job" runs background jobs and handleNewSession, "session" replaces
 * expired sessions. The constructor does not wait for the connection.
 */
public class ZkClient {
    private static Logger logger = LoggerFactory.getLogger(ZkClient.class);

    static final int SESSION_TIMEOUT = 30000;

    /** Bound of a blocking sync while ZooKeeper is unreachable. */
    static final long SYNC_TIMEOUT = 5000L;

    private final String servers;

    private final byte[] credentials;

    private ZooKeeper zk;

    private int generation;

    private boolean connected;

    private boolean expired;

    private volatile boolean closed;

    private final List<IZkStateListener> stateListeners = new CopyOnWriteArrayList<IZkStateListener>();

    private final Set<ZkData<?>> watched = new CopyOnWriteArraySet<ZkData<?>>();

    private final ExecutorService events = Executors.newSingleThreadExecutor(threads("event"));

    private final ExecutorService jobs = Executors.newSingleThreadExecutor(threads("job"));

    private final ScheduledExecutorService sessions = Executors.newSingleThreadScheduledExecutor(threads("session"));

    public ZkClient(String servers, byte[] credentials) {
        this.servers = servers;
        this.credentials = credentials;
        try {
            connect();
        } catch (Exception e) {
            close();
            throw new IllegalStateException("Can not create ZooKeeper client for " + servers, e);
        }
    }

    /** The result of readData: existed is false when the node is missing. */
    public static class ReadResult {
        public boolean existed;
        public byte[] data;
    }

    interface ZkCall<R> {
        R call(ZooKeeper zk) throws Exception;
    }

    private synchronized void connect() throws Exception {
        generation++;
        connected = false;
        zk = new ZooKeeper(servers, SESSION_TIMEOUT, new StateWatcher(generation));
        if (credentials != null) {
            zk.addAuthInfo("digest", credentials);
        }
    }

    public void subscribeStateChanges(IZkStateListener listener) {
        stateListeners.add(listener);
    }

    public void createEphemeral(String path, List<ACL> acl, long timeoutMs) {
        createEphemeral(path, null, acl, timeoutMs);
    }

    /** Creates missing parents as persistent nodes; throws ZkNodeExistsException if the node exists. */
    public void createEphemeral(final String path, final byte[] data, final List<ACL> acl, long timeoutMs) {
        call(timeoutMs, new ZkCall<Object>() {
            @Override
            public Object call(ZooKeeper zk) throws Exception {
                try {
                    return zk.create(path, data, acl, CreateMode.EPHEMERAL);
                } catch (KeeperException.NoNodeException e) {
                    createParents(zk, path, acl);
                    return zk.create(path, data, acl, CreateMode.EPHEMERAL);
                }
            }
        });
    }

    private static void createParents(ZooKeeper zk, String path, List<ACL> acl) throws Exception {
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (parent.isEmpty() || zk.exists(parent, false) != null) {
            return;
        }
        createParents(zk, parent, acl);
        try {
            zk.create(parent, null, acl, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // created meanwhile
        }
    }

    /** Fills stat as getData does. */
    public ReadResult readData(final String path, final Stat stat, long timeoutMs) {
        return call(timeoutMs, new ZkCall<ReadResult>() {
            @Override
            public ReadResult call(ZooKeeper zk) throws Exception {
                ReadResult result = new ReadResult();
                try {
                    result.data = zk.getData(path, false, stat);
                    result.existed = true;
                } catch (KeeperException.NoNodeException e) {
                    result.existed = false;
                }
                return result;
            }
        });
    }

    /** A missing node is fine. */
    public void delete(final String path, long timeoutMs) {
        call(timeoutMs, new ZkCall<Object>() {
            @Override
            public Object call(ZooKeeper zk) throws Exception {
                try {
                    zk.delete(path, -1);
                } catch (KeeperException.NoNodeException e) {
                    // already gone
                }
                return null;
            }
        });
    }

    public synchronized long getSessionId() {
        return zk.getSessionId();
    }

    public void addBackgroundJob(final String name, final Runnable job) {
        execute(jobs, new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    logger.error("Background job " + name + " failed.", t);
                }
            }
        });
    }

    public void close() {
        ZooKeeper handle;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
            handle = zk;
        }
        events.shutdownNow();
        jobs.shutdownNow();
        sessions.shutdownNow();
        if (handle != null) {
            try {
                handle.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- used by ZkData

    void watch(ZkData<?> data) {
        watched.add(data);
    }

    void dispatch(Runnable task) {
        execute(events, task);
    }

    /** Re-reads on the event thread, without waiting for a connection (each (re)connect re-reads all). */
    void refreshLater(final ZkData<?> data) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    retry(0L, new ZkCall<Object>() {
                        @Override
                        public Object call(ZooKeeper zk) throws Exception {
                            data.refresh(zk);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    if (!closed) {
                        logger.warn("Refresh " + data.path + " failed: " + e);
                    }
                }
            }
        });
    }

    /** Runs the call, waiting for a connection and retrying on connection loss until the timeout. */
    <R> R retry(long timeoutMs, ZkCall<R> call) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ZooKeeper handle = waitConnected(deadline);
            try {
                return call.call(handle);
            } catch (KeeperException.ConnectionLossException | KeeperException.SessionExpiredException e) {
                if (closed || System.currentTimeMillis() >= deadline) {
                    throw e;
                }
                Thread.sleep(100L);
            }
        }
    }

    private <R> R call(long timeoutMs, ZkCall<R> call) {
        try {
            return retry(timeoutMs, call);
        } catch (KeeperException.NodeExistsException e) {
            throw new ZkNodeExistsException("Node " + e.getPath() + " exists.", e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("ZooKeeper call failed.", e);
        }
    }

    private synchronized ZooKeeper waitConnected(long deadline) throws Exception {
        while (!connected && !closed) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new KeeperException.ConnectionLossException();
            }
            wait(left);
        }
        if (closed) {
            throw new IllegalStateException("ZkClient closed.");
        }
        return zk;
    }

    private void execute(ExecutorService executor, Runnable task) {
        try {
            executor.execute(task);
        } catch (Exception e) {
            if (!closed) {
                logger.warn("Task rejected: " + e);
            }
        }
    }

    private void replaceExpiredSession() {
        if (closed) {
            return;
        }
        ZooKeeper old;
        synchronized (this) {
            old = zk;
        }
        try {
            old.close();
        } catch (Exception e) {
            logger.warn("Close expired session: " + e);
        }
        try {
            connect();
        } catch (final Exception e) {
            logger.error("Can not establish a new ZooKeeper session, retry in 1 s.", e);
            for (final IZkStateListener l : stateListeners) {
                dispatch(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.handleSessionEstablishmentError(e);
                        } catch (Throwable t) {
                            logger.error("handleSessionEstablishmentError failed.", t);
                        }
                    }
                });
            }
            sessions.schedule(new Runnable() {
                @Override
                public void run() {
                    replaceExpiredSession();
                }
            }, 1, TimeUnit.SECONDS);
        }
    }

    private void onState(final Watcher.Event.KeeperState state) {
        boolean newSession = false;
        boolean connectEvent = state == Watcher.Event.KeeperState.SyncConnected
                || state == Watcher.Event.KeeperState.ConnectedReadOnly;
        synchronized (this) {
            if (closed) {
                return;
            }
            if (connectEvent) {
                connected = true;
                newSession = expired;
                expired = false;
                notifyAll();
            } else if (state == Watcher.Event.KeeperState.Disconnected) {
                connected = false;
            } else if (state == Watcher.Event.KeeperState.Expired) {
                connected = false;
                expired = true;
            }
        }
        logger.info("ZooKeeper " + servers + " state " + state);
        if (state == Watcher.Event.KeeperState.Expired) {
            sessions.execute(new Runnable() {
                @Override
                public void run() {
                    replaceExpiredSession();
                }
            });
        }
        if (connectEvent) {
            // re-arm every watch (a new session has none; after a disconnection events may be missed)
            for (ZkData<?> data : watched) {
                refreshLater(data);
            }
        }
        for (final IZkStateListener l : stateListeners) {
            dispatch(new Runnable() {
                @Override
                public void run() {
                    try {
                        l.handleStateChanged(state);
                    } catch (Throwable t) {
                        logger.error("handleStateChanged failed.", t);
                    }
                }
            });
            if (newSession) {
                addBackgroundJob("handleNewSession", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.handleNewSession();
                        } catch (Throwable t) {
                            logger.error("handleNewSession failed.", t);
                        }
                    }
                });
            }
        }
    }

    private class StateWatcher implements Watcher {
        private final int gen;

        StateWatcher(int gen) {
            this.gen = gen;
        }

        @Override
        public void process(WatchedEvent event) {
            if (event.getType() != Event.EventType.None) {
                return;
            }
            synchronized (ZkClient.this) {
                if (gen != generation) {
                    return; // an event of a replaced session
                }
            }
            onState(event.getState());
        }
    }

    private static ThreadFactory threads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ZkClient-" + name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
