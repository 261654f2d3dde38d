package com.weldero.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileChannelWithChunking
{
    /**
     * Read into the buffer directly if it is at most 8k, otherwise read at
     * most one chunk through chunkBuffer and append it to the buffer.
     */
    public static int readBufferInChunks(FileChannel fc, ByteBuffer bufferToReadInto, ByteBuffer chunkBuffer, long position)
        throws IOException
    {
        int length = 0;
        // Small buffers are filled in one read at position, and that count is returned (-1 at
        // end).
        if (bufferToReadInto.capacity() <= 8192)
        {
            return fc.read(bufferToReadInto,position);
        } else {
            chunkBuffer.clear();
            // At most one chunk is read, capped by the room left in the target. chunkBuffer should
            // hold no more than 8192 bytes, or put can overflow the target. The caller advances
            // position by the result.
            int remainingCapacity = (bufferToReadInto.limit()-bufferToReadInto.position());  
            if ( remainingCapacity < 8192 )
                chunkBuffer.limit(remainingCapacity);
                length = fc.read( chunkBuffer, position );
            chunkBuffer.flip();
               bufferToReadInto.put(chunkBuffer);
        }
        return length;
    }
}
