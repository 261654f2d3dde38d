/*
 * Reads stored metadata blocks from a checkpoint file or a metalog file, each named by its prefix
 * followed by the current meta number. notifyConfigUpdate must run first to set the prefixes and
 * meta number, or read throws. read picks the file by the location's fIsMetalog flag, opens its
 * channel lazily through ensureOpen and keeps it for later reads. Channels stay open until
 * closeFiles, or until notifyConfigUpdate closes them when the configuration changes.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.BlobLog;
import com.weldero.util.FileChannelWithChunking;
import com.weldero.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
  Used for accessing MetadataOnDisk binary data
  The checkpoint file and metalog files will maintain their open
  file handles until closeFiles is invoked.
  <b> Note that only files which have already been opened
      before notifyConfigUpdate was invoked will have
      their handle closed.  </b>
 */


public class MetadataOnDiskReader {

    public MetadataOnDiskReader() {
    }

    public byte[] read(MetadataOnDisk.DiskLocationInfo info)
        throws IOException
    {
        // -1 is the initial meta number, so it marks a reader that has not yet had a
        // configuration.
        if (fMetaNumber == -1) {
            throw new SearchRuntimeException("Internal Error: MetadataOnDiskReader not initialized");
        }
        FileChannel fc = ensureOpen(info.fIsMetalog);
        ByteBuffer bb = ByteBuffer.allocate(info.fSize);
        ByteBuffer chunkBuffer = ByteBuffer.allocate(8192);
        int size=0;
        // Each pass reads at the file offset fLocation plus the bytes gathered so far. The loop
        // ends only when the count reaches fSize, so the returned array is exactly fSize bytes.
        for (;size < info.fSize;) {
            size += FileChannelWithChunking.readBufferInChunks(fc, bb, chunkBuffer, info.fLocation+size);
        }
        byte[] result = bb.array();
        // checkpoint data is always scrambled, metalog data
        // only when the metalog file version says so
        if (!info.fIsMetalog || fUnscrambleFromMetalog) {
            BlobLog.convertToReadable(result);
        }
        return result;
    }

    /**
     * Opening a file is the only point where fUnscrambleFromMetalog is set. That value is read
     * from the metalog file's first int, so read must call this before it checks the flag.
     */
    private FileChannel ensureOpen(boolean metalog)
        throws IOException
    {
        if (metalog) {
            if (fMetalogFC == null) {
                String fileName = fMetalogFilePrefix+fMetaNumber;
                RandomAccessFile metalogRAF = new RandomAccessFile(fileName, "r");
                try {
                    metalogRAF.seek(0);
                    // A first int of 1 leaves metalog data as stored. Any other value turns on
                    // conversion for every read from this open channel.
                    fUnscrambleFromMetalog = (metalogRAF.readInt() != 1);
                } catch (IOException ex) {
                    // Closes the file when its first int can't be read, so no handle is left open.
                    // The cached channel stays null, so the next call tries the open again.
                    metalogRAF.close();
                    throw ex;
                }
                fMetalogFC = metalogRAF.getChannel();
            }
            return fMetalogFC;
        } else {
            if (fCheckpointFC == null) {
                String fileName = fCheckpointFilePrefix+fMetaNumber;
                fCheckpointFC = new RandomAccessFile(fileName, "r").getChannel();
            }
            return fCheckpointFC;
        }
    }

    public void closeFiles()
        throws IOException
    {
        if (fCheckpointFC != null) {
            fCheckpointFC.close();
            fCheckpointFC = null;
        }
        if (fMetalogFC != null) {
            fMetalogFC.close();
            fMetalogFC = null;
        }
    }

    public void notifyConfigUpdate(String metalogFilePrefix,
                                   String checkpointFilePrefix,
                                   long metaNumber)
    {
        // The metalog channel is always closed, so the next metalog read reopens it and reads the
        // header int again.
        if (fMetalogFC != null) {
            try {
                fMetalogFC.close();
            } catch (IOException ex) {
                Log.log.write("Failed to close the MOD metalog FC", ex);
            }
            fMetalogFC = null;
        }
        // The checkpoint channel is kept when the meta number is unchanged.
        if (metaNumber != fMetaNumber &&
            fCheckpointFC != null) {
            try {
                fCheckpointFC.close();
            } catch (IOException ex) {
                Log.log.write("Failed to close the MOD checkpoint FC", ex);
            }
            fCheckpointFC = null;
        }
        fMetaNumber = metaNumber;
        fMetalogFilePrefix = metalogFilePrefix;
        fCheckpointFilePrefix = checkpointFilePrefix;
    }

    private FileChannel fCheckpointFC = null;
    private FileChannel fMetalogFC = null;

    private long fMetaNumber = -1;
    private String fMetalogFilePrefix;
    private String fCheckpointFilePrefix;
    private boolean fUnscrambleFromMetalog;
}
