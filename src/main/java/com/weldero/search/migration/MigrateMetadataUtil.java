/*
 * Reads a stream of numbered, length-prefixed metadata records and hands each parsed record to a
 * Processor callback. MetadataImportReader pulls one record at a time into a reusable buffer; the
 * static process loop parses that buffer into a single reused MetadataFieldValueList and forwards
 * it with a zero-based id. ProcessViaFVL adapts the FVLProcessor interface: it checks that ids
 * arrive in sequence and calls pacify at a fixed interval. Per-record failures are logged, and
 * processing goes on or stops depending on continueOnException.
 */
package com.weldero.search.migration;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.util.Log;
import com.weldero.util.Reference;
import com.weldero.util.VarLengthInt;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shared utility methods for reading migrated metadata records from a stream
 * and handing them to a processor.
 */
public class MigrateMetadataUtil {
    protected static final boolean bDebug = false;

    /**
     * Objects that implement this interface can receive the processed metadata
     * from the <code>process</code> method
     */
    public interface Processor {
        /**
         * Receives the record id minus one, so stream ids starting at 1 arrive here starting at 0;
         * the list object is reused for every record and is cleared before the next one.
         */
        public void process(int id, MetadataFieldValueList metadata);

        public void newFragment(); // called when a record with ID zero marks a new fragment.

        /**
         * Consulted after a per-record exception; returning false makes the failure end the whole
         * run.
         */
        public boolean continueOnException();
    }

    /**
     * Holds the state of the current record: fID and fLength describe the bytes in buffer[0,
     * fLength), and they stay valid until the next getNextValue call.
     */
    protected static class MetadataImportReader {
        private InputStream in;

        /**
         * Always equals buffer.length; the growth step uses it as the copy length and the starting
         * size for doubling.
         */
        private int bufferSize = 1024;
        public byte[] buffer = new byte[1024];

        public int fID;
        public int fLength;

        private Processor processor;

        public MetadataImportReader(InputStream in, Processor proc) {
            this.in = in;
            this.processor = proc;
        }

        /**
         * read the next metadata entry, it places the data in this objects
         * public variable.
         */

        public boolean getNextValue() {
            Reference.Int idr = new Reference.Int();
            Reference.Int lengthr = new Reference.Int();

            if (!getVLI(in, idr))
                return false;

            fID = idr.value;

            if (fID == 0) {

                if (processor != null) {
                    processor.newFragment();
                }

                return getNextValue();
            }

            if (!getVLI(in, lengthr))
                throw new SearchRuntimeException(
                        "Error end of input not expected.");

            fLength = lengthr.value;

            // The buffer doubles until it is strictly larger than the record, e.g. fLength 3000
            // with 1024 grows to 2048 and then 4096; a record of exactly 1024 bytes also triggers
            // growth.
            if (fLength >= bufferSize) {

                int newSize = bufferSize;

                while (fLength >= newSize) {
                    newSize <<= 1;
                }

                byte[] newBuffer = new byte[newSize];

                System.arraycopy(buffer, 0, newBuffer, 0, bufferSize);

                bufferSize = newSize;
                buffer = newBuffer;

            }

            int readLength;
            int length = 0;

            try {

                // A read may return fewer bytes than requested, so the loop keeps reading until
                // fLength bytes are in place; a -1 in the middle of a record is an error.
                while (length < fLength) {

                    readLength = in.read(buffer, length, (fLength - length));

                    if (readLength < 0)
                        throw new SearchRuntimeException(
                                "Error end of input not expected.");

                    length += readLength;
                }

            } catch (IOException e) {
                throw new SearchRuntimeException(e);
            }

            return true;

        }
    }

    /**
     * The purpose of this function is to process length prefixed metadata
     * records into a MetadataFieldValueList object, and deliver this object
     * to the processor object
     */

    public static void process(InputStream in, Processor processor) {

        MetadataImportReader reader = new MetadataImportReader(in, processor);

        MetadataFieldValueList fvl = new MetadataFieldValueList();

        while (true) {

            try {

                if (!reader.getNextValue()) {
                    break;
                }

                fvl.clear();
                fvl.parse(reader.buffer, 0, reader.fLength);

                // Stream ids are one-based because 0 marks a fragment; subtracting one gives the
                // zero-based internal id.
                processor.process(reader.fID - 1, fvl);

            } catch (SearchRuntimeException e) {

                Log.log.write("Exception in processing of object #"
                        + reader.fID, e);
                Log.log.write("Migration is continuing", 4);

                if (!processor.continueOnException()) {
                    throw e;
                }

            } catch (Exception e) {

                Log.log.write("Exception in processing of object #"
                        + reader.fID, e);
                Log.log.write("Migration is continuing", 4);

                if (!processor.continueOnException()) {
                    throw new SearchRuntimeException(e);
                }

            } catch (StackOverflowError e) {

                Log.log.write("StackOverflowError in processing of object #"
                        + reader.fID, e);
                Log.log.write("Migration is continuing", 4);

                if (!processor.continueOnException()) {
                    throw e;
                }

            } catch (Error e) {

                Log.log.write("Exception in processing of object #"
                        + reader.fID, e);

                throw e;
            }
        }

    }

    public interface FVLProcessor {
        public void process(int id, MetadataFieldValueList metadata);

        public void pacify(int currentID);
    }

    protected static class ProcessViaFVL implements Processor {
        FVLProcessor pfvl;
        int pacifyFrequency;
        boolean bContinueOnException;

        /**
         * Next id this adapter expects; it starts at 0 and is advanced in the finally block
         * whether or not the record succeeds.
         */
        int internalObjectID = 0;

        MetadataFieldValueList fvl = new MetadataFieldValueList();

        ProcessViaFVL(FVLProcessor pfvl, int pacifyFrequency,
                boolean bContinueOnException) {
            this.pfvl = pfvl;
            this.pacifyFrequency = pacifyFrequency;
            this.bContinueOnException = bContinueOnException;
        }

        public boolean continueOnException() {
            return bContinueOnException;
        }

        public void newFragment() {
        }

        public void process(int id, MetadataFieldValueList metadata) {
            // A record that fails while being read or parsed never reaches this method, so its id
            // is skipped. When continuing on errors, the counter jumps forward to realign; smaller
            // ids still fail the check below.
            if (bContinueOnException && id > internalObjectID) {
                // Records that failed before reaching this processor still use up their IDs.
                internalObjectID = id;
            }
            // This throw is outside the try, so the counter is not advanced. The caller's handler
            // decides whether to continue.
            if (internalObjectID != id) {
                throw new SearchRuntimeException(
                        "Internal object id not as expected, expected:"
                                + internalObjectID + " got:" + id + ".");
            }
            try {

                pfvl.process(internalObjectID, metadata);
                // Pacifies on each nonzero multiple of the frequency, e.g. with 1000 after ids
                // 1000 and 2000; Integer.MAX_VALUE means only an id equal to that value would
                // trigger it.
                if ((internalObjectID % pacifyFrequency) == 0
                        && internalObjectID != 0) {
                    pfvl.pacify(internalObjectID);
                }
            } catch (SearchRuntimeException e) {

                Log.log.write("Exception processing object #" + id, e);
                Log.log.write("Migration is continuing", 4);

                if (!bContinueOnException) {
                    throw e;
                }
            } catch (Exception e) {

                Log.log.write("Exception processing object #" + id, e);
                Log.log.write("Migration is continuing", 4);

                if (!bContinueOnException) {
                    throw new SearchRuntimeException(e);
                }
            } catch (StackOverflowError e) {

                Log.log.write("StackOverflowError parsing object #" + id, e);
                Log.log.write("Migration is continuing", 4);

                if (!bContinueOnException) {
                    throw e;
                }
            } catch (Error e) {

                Log.log.write("Error parsing object #" + id, e);
                Log.log.write("Migration is continuing", 4);

                throw e;

            } finally {
                internalObjectID++;
            }
        }

    }

    /**
     * Uses Integer.MAX_VALUE as the interval, so no realistic id reaches a pacify call.
     */
    public static void process(InputStream in, FVLProcessor pfvl,
            boolean bContinueOnException) {

        process(in, pfvl, Integer.MAX_VALUE, bContinueOnException);
    }

    public static void process(InputStream in, FVLProcessor pfvl,
            int pacifyFrequency, boolean bContinueOnException) {

        process(in, new ProcessViaFVL(pfvl, pacifyFrequency,
                bContinueOnException));
    }

    /**
     * This is an internal function used by the metadata import code.
     */

    protected static boolean getVLI(InputStream in, Reference.Int result) {
        try {
            boolean bReturn = VarLengthInt.read(result, in);
            return bReturn;
        } catch (IOException e) {
            throw new SearchRuntimeException(e);
        }
    }

}
