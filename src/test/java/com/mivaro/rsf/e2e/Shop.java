package com.mivaro.rsf.e2e;

import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Method;

import java.io.Serializable;

/**
 * Test contract: a value round trip, a business failure and slow answers.
 */
@Contract(name = "Shop")
public interface Shop {

    @Method(idempotent = true)
    Item echo(Item item);

    @Method(idempotent = true)
    void fail(String message) throws OutOfStock;

    /** Sleeps the given time, then answers. */
    @Method(idempotent = true)
    String sleep(long millis);

    /** Sleeps the given time on its first call only; answers the number of the call. */
    @Method(idempotent = true)
    int sleepOnce(long millis);

    class Item implements Serializable {
        private String name;
        private int count;

        public Item() {
        }

        public Item(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).count == count && String.valueOf(name).equals(String.valueOf(((Item) o).name));
        }

        @Override
        public int hashCode() {
            return count;
        }
    }

    class OutOfStock extends Exception {
        public OutOfStock(String message) {
            super(message);
        }
    }
}
