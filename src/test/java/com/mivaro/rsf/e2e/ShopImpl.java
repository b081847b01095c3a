/*
 * Shop provider under implCode "v1". echo returns its argument and fail always throws OutOfStock.
 * sleep blocks for the given time under its own 300 ms timeout. sleepOnce counts calls on one
 * counter shared by all callers and sleeps only on the first.
 */
package com.mivaro.rsf.e2e;

import com.mivaro.rsf.provider.annotation.Implement;
import com.mivaro.rsf.provider.annotation.Implements;
import com.mivaro.rsf.provider.annotation.Method;

import java.util.concurrent.atomic.AtomicInteger;

@Implements({@Implement(contract = Shop.class, implCode = "v1")})
public class ShopImpl implements Shop {

    private final AtomicInteger calls = new AtomicInteger();

    @Override
    public Item echo(Item item) {
        return item;
    }

    @Override
    public void fail(String message) throws OutOfStock {
        throw new OutOfStock(message);
    }

    /** The implementation's own metadata, overriding the contract's: a short timeout. */
    @Override
    @Method(idempotent = true, timeout = 300L)
    public String sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the thread's owner.
            Thread.currentThread().interrupt();
        }
        return "slept";
    }

    @Override
    public int sleepOnce(long millis) {
        int call = calls.incrementAndGet();
        if (call == 1) {
            // A plain local call into sleep above.
            sleep(millis);
        }
        return call;
    }
}
