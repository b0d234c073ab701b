/*
 * Adapts a native stream handle to the InputStream API: every read variant ends in nativeRead on
 * the stored handle, and close releases that handle through nativeClose with the non-error flag.
 */
package com.evtenia.speed;

import java.io.IOException;
import java.io.InputStream;

class EvteNiaInputStream extends InputStream {

    private Object handle;

    public EvteNiaInputStream(Object handle) {
        this.handle = handle;
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        // Reads through the three-argument overload with a one-byte buffer; any return other than
        // 1, including 0, becomes -1, and the byte is masked into the 0..255 range.
        return (read(buf, 0, 1) == 1) ? (buf[0] & 0xff) : -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return nativeRead(handle, buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return nativeRead(handle, buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        super.close();

        if (handle != null) {
            nativeClose(handle, false);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // Bytes are skipped by reading them into a discarded buffer. The base implementation reads
        // in bounded chunks and returns the number actually skipped.
        return super.skip(n);
    }

    @Override
    public boolean markSupported() {
        // With this false, callers cannot use mark and reset to rewind the stream.
        return false;
    }

    private native int nativeRead(Object handle, byte[] buffer, int offset, int length);

    static native void nativeClose(Object handle, boolean isError);
}
