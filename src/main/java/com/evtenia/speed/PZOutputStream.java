package com.evtenia.speed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Intercepts write calls to the request output stream. Writes that fit in the
 * buffer are stored there. If an overflow occurs, the kill switch is triggered,
 * the buffered bytes are written to the real output stream and further write
 * calls are forwarded on directly to it.
 */
public class PZOutputStream extends OutputStream {
    private static final String TAG = "libpz";

    private int offset;
    private final ByteBuffer pz_stream;

    private final StreamFetcher fetcher;
    OutputStream impl;
    
    private boolean flushed;
    
    PZOutputStream(StreamFetcher f, int buffer_size) {
    	fetcher = f;
        pz_stream = ByteBuffer.allocateDirect(buffer_size);
        PZLog.d(TAG, "PZOutputStream instance: pz_buffer capacity:" +pz_stream.capacity() );
    }

    @Override 
    public void flush() throws IOException {
    	PZLog.d(TAG, "PZOutputStream flush");
    	if (null != impl) {
    		impl.flush();
    	}
    	
    }
    
    @Override 
    public void close() throws IOException {
    	PZLog.d(TAG, "PZOutputStream close");
    	if (null != impl) {
    		impl.close();
    	}
    }

    @Override 
    public void write(byte[] buffer) throws IOException {
    	PZLog.d(TAG, "PZOutputStream write: "+buffer.length+" bytes");
    	if (null == impl) {
	        // The check uses >, so a write that exactly fills the buffer is still buffered.
	        if ((offset + buffer.length) > pz_stream.capacity()) {
	            fallbackToHttp();
	        } else {
	        	pz_stream.put(buffer);
	        	offset+= buffer.length;
	        }
    	}
    	
        // After a fallback this write goes to impl too, after the buffered bytes, so the order is
        // kept: with capacity 1024, 1000 buffered and a 100-byte write, 1000 go out first, then
        // the 100.
        if(null != impl) {
        	impl.write(buffer);
        }

    }
    
    @Override 
    public void write(byte[] buffer, int off, int len) throws IOException {
    	PZLog.d(TAG, "write byte off = "+ off + " len ="+len);
    	if (null == impl) {
    		if ((offset + len) > pz_stream.capacity()) {
	            fallbackToHttp();
	        } else {
	        	pz_stream.put(buffer, off, len);
	        	offset += len;
	        }
    	}
    	
    	if(null != impl) {
    		impl.write(buffer, off, len);
    	}
    }

    @Override 
    public void write(int oneByte) throws IOException {
    	PZLog.d(TAG, "write byte");
    	if(null == impl) {
    		if (offset + 1 > pz_stream.capacity()) {
	            fallbackToHttp();
        	}else{
	        	pz_stream.put((byte)oneByte);
	        	offset++;
	        }
    	}
        
    	if (null !=  impl) {
    		impl.write(oneByte);
    	}

    }

    public ByteBuffer getBuffer() {
        return pz_stream;
    }

    public boolean isFlushed(){
    	return flushed;
    }

    
    /**
     * Switches to the real output stream and flushes what has been buffered thus far.
     */
    void fallbackToHttp() throws IOException {
    	PZLog.d(TAG, "PZOutputStream fallback triggered");
    	
        fetcher.killSwitch();

        // flip() makes the buffered bytes readable from position 0; with nothing buffered there is
        // nothing to read.
        if (pz_stream.position() > 0) {
            pz_stream.flip();
        }
        
        impl = fetcher.getOutputStream();
        if (offset > 0) {
        	byte[] buffer = new byte[offset];
        	pz_stream.get(buffer, 0, offset);
        	impl.write(buffer, 0, offset);
        	this.flush();
        	
        	// flushed becomes true only when buffered bytes were written, not when the fallback
        	// happens on an empty buffer.
        	flushed = true;
        }
    }
}
