// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

import com.mivaro.framework.zookeeper.exception.DataException;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common part of ZkNode, ZkChildren and ZkMap: a cached value kept current by one-shot watches that every
 * read re-arms (the client re-reads all of them after each (re)connect). Each listener is told
 * (last value it saw, current value) whenever they differ; listeners run on the client's event thread.
 */
abstract class ZkData<T> implements Watcher {
    private static Logger logger = LoggerFactory.getLogger(ZkData.class);

    protected final ZkClient client;

    protected final String path;

    private volatile T data;

    private boolean known;

    private boolean watched;

    private final List<Subscriber<T>> subscribers = new ArrayList<Subscriber<T>>();

    ZkData(ZkClient client, String path) {
        this.client = client;
        this.path = path;
    }

    /** Reads the current value, with this object as the watcher. Called under the object's lock. */
    abstract T read(ZooKeeper zk) throws KeeperException, InterruptedException;

    public void sync(boolean b) throws DataException {
        try {
            client.retry(ZkClient.SYNC_TIMEOUT, new ZkClient.ZkCall<Object>() {
                @Override
                public Object call(ZooKeeper zk) throws Exception {
                    refresh(zk);
                    return null;
                }
            });
        } catch (Exception e) {
            throw new DataException("Sync " + path + " fail.", e);
        }
    }

    public T getData() {
        return data;
    }

    public void monitor(T expect, DataListener<T> listener) {
        synchronized (this) {
            subscribers.add(new Subscriber<T>(listener, expect));
            ensureWatched();
            if (known) {
                notifySubscribers();
                return;
            }
        }
        client.refreshLater(this);
    }

    public void monitor(T expect, DataListener<T> listener, boolean b) {
        monitor(expect, listener);
    }

    synchronized void refresh(ZooKeeper zk) throws KeeperException, InterruptedException {
        data = read(zk);
        known = true;
        ensureWatched();
        notifySubscribers();
    }

    /** Registers this object with the client, which re-reads it after each (re)connect. */
    private void ensureWatched() {
        if (!watched) {
            watched = true;
            client.watch(this);
        }
    }

    private void notifySubscribers() {
        final T current = data;
        for (final Subscriber<T> s : subscribers) {
            if (!equal(s.seen, current)) {
                final T old = s.seen;
                s.seen = current;
                client.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            s.listener.dataChanged(old, current);
                        } catch (Throwable t) {
                            logger.error("Listener of " + path + " failed.", t);
                        }
                    }
                });
            }
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void process(WatchedEvent event) {
        if (event.getType() != Event.EventType.None) {
            client.refreshLater(this);
        }
    }

    private static class Subscriber<T> {
        final DataListener<T> listener;
        T seen;

        Subscriber(DataListener<T> listener, T seen) {
            this.listener = listener;
            this.seen = seen;
        }
    }
}
