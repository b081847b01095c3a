/*
 * Keeps idle KryoState objects in a bounded queue so serializers can reuse them instead of
 * building a new Kryo for each call. Each state bundles a Kryo instance with reusable 512-byte
 * Input and Output buffers.
 */
package com.mivaro.rsf.serialization.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.mivaro.rsf.RSFException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class KryoPool {

    private ArrayBlockingQueue<KryoState> pool;

    public KryoPool(int size){
        pool = new ArrayBlockingQueue<>(size);
    }

    public KryoState borrow(){
        try{
            // poll never blocks. When no idle state is queued, a new one is built, so the capacity
            // limits how many states sit idle, not how many exist at once.
            KryoState res = pool.poll();
            if (null != res){
                return res;
            }
            return new KryoState();
        }
        catch (Throwable x){
            throw new RSFException(x);
        }
    }

    public void release(KryoState item){
        try{
            // offer returns false when the queue is full, and the extra state is then dropped.
            pool.offer(item);
        }
        catch (Throwable x){
            throw new RSFException(x);
        }
    }
    
    
    public class KryoState{
        /**
         * Kryo is not thread safe
         */
        protected final Kryo kryo;
        protected final Input input;
        protected final Output output;

        public KryoState(){
            kryo = new Kryo();
            Kryo.DefaultInstantiatorStrategy strategy = new Kryo.DefaultInstantiatorStrategy();
            // Kryo first tries a no-arg constructor, and classes without one are created through
            // Objenesis without running any constructor.
            strategy.setFallbackInstantiatorStrategy(new StdInstantiatorStrategy());
            kryo.setInstantiatorStrategy(strategy);
            
            input = new Input(512);
            output = new Output(512);
        }

        public void setInput(InputStream in){
            input.setInputStream(in);
        }

        public void setOutput(OutputStream out){
            output.setOutputStream(out);
        }
    }
    
}
