/*
 * Presents a pooled Kryo reader as a java.io.ObjectInput. The constructor points the KryoState's
 * shared Input at the given stream, and every read then goes through that Input and its Kryo
 * instance. Because the state is reused, an instance may be used only while its KryoState is
 * borrowed, and by one thread at a time. Object reads, primitive reads and plain byte reads are
 * delegated, while readFully, skipBytes and readLine throw UnsupportedOperationException.
 */
package com.mivaro.rsf.serialization.kryo;

import com.mivaro.rsf.serialization.ObjectInput;

import java.io.IOException;
import java.io.InputStream;

public class KryoObjectInput implements ObjectInput{
    
    private KryoPool.KryoState kryoState;
    
    public KryoObjectInput(KryoPool.KryoState kryoState, InputStream is){
        // A null stream is rejected here, before the pooled state is touched.
        if (is == null) {
            throw new NullPointerException("inputStream mustn't be null.");
        }
        this.kryoState = kryoState;
        // Rebinds the reused Input to this stream, replacing whatever stream the previous borrower
        // left in it.
        this.kryoState.setInput(is);
       
    }

    @Override
    public Object readObject(Class<?> clazz) throws ClassNotFoundException, IOException {
        // Kryo reads the class tag that writeClassAndObject stored, so the result's type comes
        // from the data, the same as in readObject().
        return kryoState.kryo.readClassAndObject(kryoState.input);
    }
    
    @Override
    public Object readObject() throws ClassNotFoundException, IOException {
        return kryoState.kryo.readClassAndObject(kryoState.input);
    }

    @Override
    public int read() throws IOException {
        return kryoState.input.read();
    }
    
    @Override
    public int read(byte[] b) throws IOException {
        return kryoState.input.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return kryoState.input.read(b,off,len);
    }

    @Override
    public long skip(long n) throws IOException {
        return kryoState.input.skip(n);
    }

    @Override
    public int available() throws IOException {
        return kryoState.input.available();
    }

    @Override
    public void close() throws IOException {
        // Closing the Kryo Input also closes the stream it wraps.
        kryoState.input.close();
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int skipBytes(int n) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean readBoolean() throws IOException {
        return kryoState.input.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return kryoState.input.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return kryoState.input.readByteUnsigned();
    }

    @Override
    public short readShort() throws IOException {
        return kryoState.input.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return kryoState.input.readShortUnsigned();
    }

    @Override
    public char readChar() throws IOException {
        return kryoState.input.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return kryoState.input.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return kryoState.input.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return kryoState.input.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return kryoState.input.readDouble();
    }

    @Override
    public String readLine() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() throws IOException {
        // Reads Kryo's own string encoding, which matches KryoObjectOutput.writeUTF, not the
        // modified UTF-8 of DataInput.
        return kryoState.input.readString();
    }



}
