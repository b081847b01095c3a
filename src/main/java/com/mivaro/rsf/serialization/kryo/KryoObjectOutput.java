/*
 * Presents a pooled Kryo writer as a java.io.ObjectOutput. The constructor binds the KryoState's
 * reused Output to the target stream, and writes go through that Output's buffer and its Kryo
 * instance. writeChar, writeBytes and writeChars throw UnsupportedOperationException, and the
 * other methods delegate.
 */
package com.mivaro.rsf.serialization.kryo;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class KryoObjectOutput implements ObjectOutput {

    private KryoPool.KryoState kryoState;

    public KryoObjectOutput(KryoPool.KryoState kryoState, OutputStream os) {
        if (os == null) {
            throw new NullPointerException("OutputStream mustn't be null.");
        }
        this.kryoState = kryoState;
        // Binds the reused Output to this stream. Bytes reach the stream only when the 512-byte
        // buffer fills or flush is called.
        this.kryoState.setOutput(os);
    }

    @Override
    public void writeObject(Object obj) throws IOException {
        // Writes a class tag before the object, so KryoObjectInput.readObject can rebuild it
        // without being told the type.
        kryoState.kryo.writeClassAndObject(kryoState.output, obj);
    }

    @Override
    public void write(int b) throws IOException {
        kryoState.output.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        // Kryo's writeBytes writes the raw bytes with no length prefix.
        kryoState.output.writeBytes(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        kryoState.output.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        kryoState.output.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing the Output flushes it and closes the wrapped stream.
        kryoState.output.close();
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        kryoState.output.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        kryoState.output.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        kryoState.output.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeInt(int v) throws IOException {
        kryoState.output.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        kryoState.output.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        kryoState.output.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        kryoState.output.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeChars(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeUTF(String s) throws IOException {
        // Uses Kryo's string encoding, which KryoObjectInput.readUTF reads back.
        kryoState.output.writeString(s);
    }
}
