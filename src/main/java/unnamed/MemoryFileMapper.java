/*
 * Stores the pixel data of a set of equally sized images in files on disk and moves it in and out
 * through two fixed-size direct ByteBuffers. The constructor fixes the element width from the data
 * type code, allocates one read buffer and one write buffer of the cache size plus the matching
 * primitive chunk arrays, and then either creates a fresh .dat file or relies on a shared table of
 * files that already exist. Each public read or write method splits the request into chunks no
 * larger than a buffer. Each private chunk method turns an element position and image number into
 * a byte offset and does one positional channel transfer. All methods share the buffers, the chunk
 * arrays and the single open file handle, so one instance must not serve several threads at once,
 * and close releases the handle and deletes the file the instance created.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public class MemoryFileMapper {

    /**
     * The code chosen at construction: 0 is byte, 1 or 2 is short, 3 is int, 4 is float and 5 is
     * double; any other value is laid out like 5, with 8-byte elements.
     */
    public int getDataType() {
        return this.dataType;
    }

    public int getFileCount() {
        return this.fileCount;
    }

    /**
     * Number of elements in one image; bytesPerFile is this count times the element width.
     */
    public long getPixelsPerFile() {
        return this.pixelsPerFile;
    }

    /**
     * Set true once a new file handle was created, or at once when existing mappers are used;
     * stays false if creating the new file failed.
     */
    public boolean mapped;
    /**
     * Each read or write count is the number of elements of that type that fit in one buffer, and
     * serves as the step width of the public chunking loops; counts for types whose arrays are not
     * allocated keep their default of zero.
     */
    private int dataType, writeBufferSize, readBufferSize, byteReadCount, byteWriteCount, shortReadCount, shortWriteCount, intReadCount, intWriteCount, floatReadCount, floatWriteCount, doubleReadCount, doubleWriteCount, fileCount;
    /**
     * bytesPerFile is the byte length of one image slot and the stride between images: image n
     * starts at byte n * bytesPerFile, either in the single file or in the file named by
     * fileTable.
     */
    private long bytesPerFile, pixelsPerFile;
    /**
     * The one open file handle; in existing-mapper mode a call swaps it whenever it addresses a
     * file other than openedFileName.
     */
    private RandomAccessFile randomAccessFile;
    private File mappedFile;
    private boolean useExistingMappers;
    /**
     * Row fNo holds an Integer slot index in column 0 and the File that holds that slot in column
     * 1; it is read only when useExistingMappers is set.
     */
    private Object[][] fileTable;
    /**
     * Path of the file the handle currently has open in existing-mapper mode; it is updated only
     * after an open succeeds.
     */
    private String openedFileName;
    /**
     * The direct buffers are reused by every transfer and cleared at the start of each chunk, so
     * no position or limit carries over between calls.
     */
    private ByteBuffer writeBuffer;
    private ByteBuffer readBuffer;
    /**
     * Staging arrays between the caller's arrays and the buffers; only those the data type needs
     * are allocated, and the rest stay null.
     */
    private byte[] byteReadChunk;
    private byte[] byteWriteChunk;
    private short[] shortReadChunk;
    private short[] shortWriteChunk;
    private int[] intReadChunk;
    private int[] intWriteChunk;
    private float[] floatReadChunk;
    private float[] floatWriteChunk;
    private double[] doubleReadChunk;
    private double[] doubleWriteChunk;

    /**
     * Null when existing mappers are used, because only the new-file branch of the constructor
     * assigns it; close also sets it back to null.
     */
    public File getMappedFile() {
        return this.mappedFile;
    }

    /**
     * cache is the byte capacity of each of the two buffers, and the chunk arrays hold cache
     * divided by the element width, so cache 8192 with dataType 3 gives 2048 ints per chunk. With
     * useExistingMappers the given file table is used as is and no file is created; otherwise a
     * new file is made under the working directory.
     */
    public MemoryFileMapper(String file, int fileCount, long filePixels, int dataType, int cache, boolean useExistingMappers, Object[][] fileTable) {
        int i;
        this.useExistingMappers = useExistingMappers;
        this.fileTable = fileTable;
        this.openedFileName = "";
        this.dataType = dataType;
        this.fileCount = fileCount;
        this.pixelsPerFile = filePixels;
        // dType only feeds the log line below; an unknown code leaves it null, and null is what
        // gets printed.
        String dType = null;
        if (this.dataType == 0) {
            dType = "BYTE";
        } else if (((this.dataType == 1) | (this.dataType == 2))) {
            dType = "SHORT";
        } else if (this.dataType == 3) {
            dType = "INTEGER";
        } else if (this.dataType == 4) {
            dType = "FLOAT";
        } else if (this.dataType == 5) {
            dType = "DOUBLE";
        }
        if (this.useExistingMappers) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: using already constructed file mappers...");
        } else {
            // The size is logged in units of 1048576 pixels and rounded: 3,000,000 pixels are
            // logged as 3.
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: trying to create memory to file mapping..." + System.lineSeparator() + "MEMORY TO FILE MAPPER: file: " + file + System.lineSeparator() + "MEMORY TO FILE MAPPER: number of files: " + this.fileCount + System.lineSeparator() + "MEMORY TO FILE MAPPER: size of one file: " + (int)Math.round(((double)this.pixelsPerFile / 1048576)) + " Mega Pixels" + System.lineSeparator() + "MEMORY TO FILE MAPPER: data type: " + dType);
        }
        // Both buffers get the same capacity, so read and write chunks of one type hold the same
        // element count.
        this.writeBufferSize = cache;
        this.readBufferSize = this.writeBufferSize;

        this.writeBuffer = ByteBuffer.allocateDirect(this.writeBufferSize);  //allocate buffers
        this.readBuffer = ByteBuffer.allocateDirect(this.readBufferSize);

        // Unknown data type codes fall through to the final else and get exactly the layout of
        // code 5.
        if (this.dataType == 0) {
            // One byte per pixel. The float chunks have as many elements as the byte chunk because
            // readBytesAsFloats and writeFloatsAsBytes move one float per stored byte.
            this.bytesPerFile = this.pixelsPerFile;
            this.byteReadChunk = new byte[this.readBuffer.capacity()];
            this.byteWriteChunk = new byte[this.writeBuffer.capacity()];
            this.intReadChunk = new int[this.readBuffer.capacity()];
            this.floatReadChunk = new float[this.readBuffer.capacity()];
            this.floatWriteChunk = new float[this.writeBuffer.capacity()];
            this.byteReadCount = this.byteReadChunk.length;
            this.byteWriteCount = this.byteWriteChunk.length;
            this.intReadCount = this.intReadChunk.length;
            this.floatReadCount = this.floatReadChunk.length;
            this.floatWriteCount = this.floatWriteChunk.length;
        } else if ((this.dataType == 1) || (this.dataType == 2)) {
            // Codes 1 and 2 share the 2-byte layout; the float chunks are sized to the short count
            // so that the float conversion methods step in the same units.
            this.bytesPerFile = this.pixelsPerFile * 2;
            this.shortReadChunk = new short[this.readBuffer.capacity() / 2];
            this.shortWriteChunk = new short[this.writeBuffer.capacity() / 2];
            this.intReadChunk = new int[this.readBuffer.capacity() / 2];
            this.floatReadChunk = new float[this.readBuffer.capacity() / 2];
            this.floatWriteChunk = new float[this.writeBuffer.capacity() / 2];
            this.shortReadCount = this.shortReadChunk.length;
            this.shortWriteCount = this.shortWriteChunk.length;
            this.intReadCount = this.intReadChunk.length;
            this.floatReadCount = this.floatReadChunk.length;
            this.floatWriteCount = this.floatWriteChunk.length;
        } else if (this.dataType == 3) {
            // Four bytes per element; the float chunks match the int count, which readIntsAsFloats
            // and writeFloatsAsInts rely on.
            this.bytesPerFile = this.pixelsPerFile * 4;
            this.intReadChunk = new int[this.readBuffer.capacity() / 4];
            this.intWriteChunk = new int[this.writeBuffer.capacity() / 4];
            this.floatReadChunk = new float[this.readBuffer.capacity() / 4];
            this.floatWriteChunk = new float[this.writeBuffer.capacity() / 4];
            this.intReadCount = this.intReadChunk.length;
            this.intWriteCount = this.intWriteChunk.length;
            this.floatReadCount = this.floatReadChunk.length;
            this.floatWriteCount = this.floatWriteChunk.length;
        } else if (this.dataType == 4) {
            // Floats are also 4 bytes wide, so only float chunks are needed for this code.
            this.bytesPerFile = this.pixelsPerFile * 4;
            this.floatReadChunk = new float[this.readBuffer.capacity() / 4];
            this.floatWriteChunk = new float[this.writeBuffer.capacity() / 4];
            this.floatReadCount = this.floatReadChunk.length;
            this.floatWriteCount = this.floatWriteChunk.length;
        } else if (this.dataType == 5) {
            // Eight bytes per element; only the double chunks are allocated.
            this.bytesPerFile = this.pixelsPerFile * 8;
            this.doubleReadChunk = new double[this.readBuffer.capacity() / 8];
            this.doubleWriteChunk = new double[this.writeBuffer.capacity() / 8];
            this.doubleReadCount = this.doubleReadChunk.length;
            this.doubleWriteCount = this.doubleWriteChunk.length;
        } else {
            this.bytesPerFile = this.pixelsPerFile * 8;
            this.doubleReadChunk = new double[this.readBuffer.capacity() / 8];
            this.doubleWriteChunk = new double[this.writeBuffer.capacity() / 8];
            this.doubleReadCount = this.doubleReadChunk.length;
            this.doubleWriteCount = this.doubleWriteChunk.length;
        }

        // No file is opened here; each chunk call opens the file named in fileTable when it first
        // needs it.
        if (this.useExistingMappers) {                                    //we already have the file mapped
            this.mapped = true;
        } else {

            // Picks the first free name: file.dat, then file-1.dat, file-2.dat and so on, so no
            // file that already exists is reused.
            i = 1;
            this.mappedFile = new File(WorkerPools.workingDirectory + TalbeVik.fileSeparator + file + ".dat");
            while (this.mappedFile.exists()) {
                this.mappedFile = new File(WorkerPools.workingDirectory + TalbeVik.fileSeparator + file + "-" + i + ".dat");
                i++;
            }

            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: using file " + this.mappedFile.toString());

            try {                                   //attempt to create the file
                // Mode rw creates the file if it is missing, and positional writes past its end
                // make it longer.
                this.randomAccessFile = new RandomAccessFile(this.mappedFile, "rw");
                this.mapped = true;
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: file mapping succesfully created");
            } catch (FileNotFoundException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: file not found exception encountered");
                FileNotFoundDialog.showFileNotFoundError(ex, this.mappedFile);
                this.mapped = false;
            } catch (SecurityException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: security exception encountered");
                SecurityErrorDialog.showSecurityError(ex, this.mappedFile);
                this.mapped = false;
            }
        }
    }

    /**
     * Switches the single handle over to fil by closing the current handle first and then opening
     * fil in rw mode. Any failure is logged and the method returns early; the callers then check
     * randomAccessFile for null before they transfer.
     */
    private void openExistingFile(File fil) {
        if (this.randomAccessFile != null) {
            try {
                this.randomAccessFile.close();
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while closing " + this.openedFileName);
                return;
            }
            // Cleared before the reopen, so a failed open below leaves null for the callers'
            // check.
            this.randomAccessFile = null;
        }
        try {                                   //attempt to open the file
            this.randomAccessFile = new RandomAccessFile(fil, "rw");
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: old file mapping succesfully accessed: " + fil.toString());
        } catch (FileNotFoundException ex) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: old file mapping not found exception encountered: " + fil.toString());
            FileNotFoundDialog.showFileNotFoundError(ex, fil);
            return;
        } catch (SecurityException ex) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: old file mapping security exception encountered: " + fil.toString());
            SecurityErrorDialog.showSecurityError(ex, fil);
            return;
        }
        // Recorded only on success, so the next call compares against a file that really is open.
        this.openedFileName = fil.toString();
    }

    /**
     * pos is a byte offset within image fNo, and buff receives noBytes bytes starting at index 0.
     * With byteReadCount 4096 and noBytes 10000, the chunks at i = 0 and i = 4096 copy 4096 bytes
     * each, then i = 8192 takes the remainder branch with rest 1808.
     */
    public void readBytes(long pos, int noBytes, int fNo, byte[] buff) {
        for (int i = 0; i < noBytes; i += this.byteReadCount) {                //read in chunks, each chunk reads at the very max Buffer Capacity.
            // The last chunk is shorter whenever noBytes is not a multiple of the chunk size; only
            // rest bytes are copied, so buff is not written past noBytes.
            if ((i + this.byteReadCount) > noBytes) {
                int rest = noBytes - i;
                this.readByteChunk(pos + i, rest, fNo, this.byteReadChunk);
                System.arraycopy(this.byteReadChunk, 0, buff, i, rest);
            } else {
                this.readByteChunk(pos + i, this.byteReadCount, fNo, this.byteReadChunk);
                System.arraycopy(this.byteReadChunk, 0, buff, i, this.byteReadCount);
            }
        }
    }

    /**
     * Uses the same chunking as readBytes, but each byte comes back as an unsigned value from 0 to
     * 255 in a float. It steps by byteReadCount and copies floatReadCount elements, and both are
     * equal for data type 0.
     */
    public void readBytesAsFloats(long pos, int noBytes, int fNo, float[] buff) {
        for (int i = 0; i < noBytes; i += this.byteReadCount) {                //read in chunks, each chunk reads at the very max Buffer Capacity.
            if ((i + this.byteReadCount) > noBytes) {
                int rest = noBytes - i;
                this.readByteChunkAsFloats(pos + i, rest, fNo, this.floatReadChunk);
                System.arraycopy(this.floatReadChunk, 0, buff, i, rest);
            } else {
                this.readByteChunkAsFloats(pos + i, this.byteReadCount, fNo, this.floatReadChunk);
                System.arraycopy(this.floatReadChunk, 0, buff, i, this.floatReadCount);
            }
        }
    }

    /**
     * Fills buff with noBytes bytes of image fNo, starting at byte pos. In existing-mapper mode
     * the image lives at slot fileIndex of the file in fileTable[fNo]; otherwise image fNo sits at
     * fNo * bytesPerFile in the single file.
     */
    private void readByteChunk(long pos, int noBytes, int fNo, byte[] buff) {
        int i;
        // clear sets the position to 0 and the limit to the capacity, so the read below may fill
        // the whole buffer even when fewer bytes are asked for.
        this.readBuffer.clear();

        if (this.useExistingMappers) {
            // The casts require column 0 to hold an Integer and column 1 a File.
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            // Byte elements need no scaling: fileIndex 2, bytesPerFile 1000 and pos 50 read from
            // offset 2050.
            pos += fileIndex * this.bytesPerFile;

            // Reopens only when the requested file differs from the one already open, so
            // consecutive chunks of the same file keep their handle.
            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            // A failed open leaves the handle null; the chunk is then skipped and buff keeps
            // whatever the previous call left in it.
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                // A positional read does not move the channel's own position, so chunk calls do
                // not depend on each other's order.
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + file.toString());
                return;
            }
        } else {       //use a single file
            // fNo is an int and bytesPerFile a long, so the product is computed in long arithmetic
            // and large images do not overflow it.
            pos += fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + this.mappedFile.toString());
                return;
            }
        }

        // After flip the limit equals the number of bytes actually read, so the file must hold at
        // least noBytes bytes from pos for this loop to fill buff.
        this.readBuffer.flip();                                  //just to set the pos back to 0
        for (i = 0; i < noBytes; i++) {
            buff[i] = this.readBuffer.get();
        }
    }

    /**
     * The counterpart of readByteChunk, with the same offset and file rules, that widens each byte
     * into a float.
     */
    private void readByteChunkAsFloats(long pos, int noBytes, int fNo, float[] buff) {
        int i;
        this.readBuffer.clear();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos += fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + file.toString());
                return;
            }
        } else {       //use a single file
            pos += fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + this.mappedFile.toString());
                return;
            }
        }

        this.readBuffer.flip();                                  //just to set the pos back to 0
        for (i = 0; i < noBytes; i++) {
            // Masking with 0xff makes the byte unsigned: a stored -56 becomes 200.0f, the value
            // that writeFloatChunkAsBytes stored for 200.0f.
            buff[i] = (((int) this.readBuffer.get()) & 0xff);            //convert unsigned byte to float
        }
    }

    /**
     * Writes the whole buffer array at byte pos of image fNo, in chunks of byteWriteCount. Each
     * chunk is first copied into byteWriteChunk, which writeByteChunk then packs into the direct
     * buffer.
     */
    public void writeBytes(long pos, byte[] buffer, int fNo) {
        for (int i = 0; i < buffer.length; i += this.byteWriteCount) {
            if ((i + this.byteWriteCount) > buffer.length) {
                int rest = buffer.length - i;
                System.arraycopy(buffer, i, this.byteWriteChunk, 0, rest);
                this.writeByteChunk(pos + i, rest, this.byteWriteChunk, fNo);
            } else {
                System.arraycopy(buffer, i, this.byteWriteChunk, 0, this.byteWriteCount);
                this.writeByteChunk(pos + i, this.byteWriteCount, this.byteWriteChunk, fNo);
            }

        }
    }

    /**
     * Stores each float as one byte. The chunk width is floatWriteCount, which equals the byte
     * chunk size for data type 0.
     */
    public void writeFloatsAsBytes(long pos, float[] buffer, int fNo) {
        for (int i = 0; i < buffer.length; i += this.floatWriteCount) {
            if ((i + this.floatWriteCount) > buffer.length) {
                int rest = buffer.length - i;
                System.arraycopy(buffer, i, this.floatWriteChunk, 0, rest);
                this.writeFloatChunkAsBytes(pos + i, rest, this.floatWriteChunk, fNo);
            } else {
                System.arraycopy(buffer, i, this.floatWriteChunk, 0, this.floatWriteCount);
                this.writeFloatChunkAsBytes(pos + i, this.floatWriteCount, this.floatWriteChunk, fNo);
            }
        }
    }

    /**
     * Packs noBytes values into writeBuffer and then writes them with one positional channel write
     * at the image offset; the offset and file rules match readByteChunk.
     */
    private void writeByteChunk(long pos, int noBytes, byte[] buff, int fNo) {
        int i;
        this.writeBuffer.clear();
        for (i = 0; i < noBytes; i++) {
            this.writeBuffer.put(buff[i]);
        }
        // flip sets the limit to the number of values put, so only the filled part of the buffer
        // is written.
        this.writeBuffer.flip();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos += fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + file.toString());
                throw new UncheckedIOException(exc);
            }
        } else {    //only one file
            pos += fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + this.mappedFile.toString());
                throw new UncheckedIOException(exc);
            }
        }
    }

    /**
     * Uses the same offset and file handling as writeByteChunk, but narrows each float to a byte
     * first.
     */
    private void writeFloatChunkAsBytes(long pos, int noBytes, float[] buff, int fNo) {
        int i;
        this.writeBuffer.clear();
        for (i = 0; i < noBytes; i++) {
            // The cast goes through int, so the value is truncated and only its low 8 bits are
            // kept: 200.7f is stored as the byte -56, and 300.0f as 44.
            this.writeBuffer.put((byte) buff[i]);
        }
        this.writeBuffer.flip();
        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos += fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + file.toString());
                throw new UncheckedIOException(exc);
            }
        } else {
            pos += fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + this.mappedFile.toString());
                throw new UncheckedIOException(exc);
            }
        }
    }

    /**
     * pos and noShorts count 2-byte elements, not bytes; the chunk method scales pos by 2 before
     * it adds the image offset.
     */
    public void readShorts(long pos, int noShorts, int fNo, short[] buff) {
        for (int i = 0; i < noShorts; i += this.shortReadCount) {
            if ((i + this.shortReadCount) > noShorts) {
                int rest = noShorts - i;
                this.readShortChunk(pos + i, rest, fNo, this.shortReadChunk);
                System.arraycopy(this.shortReadChunk, 0, buff, i, rest);
            } else {
                this.readShortChunk(pos + i, this.shortReadCount, fNo, this.shortReadChunk);
                System.arraycopy(this.shortReadChunk, 0, buff, i, this.shortReadCount);
            }
        }
    }

    /**
     * Returns the shorts as unsigned values from 0 to 65535 in floats; the float and short chunk
     * counts are equal for data types 1 and 2.
     */
    public void readShortsAsFloats(long pos, int noShorts, int fNo, float[] buff) {
        for (int i = 0; i < noShorts; i += this.shortReadCount) {
            if ((i + this.shortReadCount) > noShorts) {
                int rest = noShorts - i;
                this.readShortChunkAsFloats(pos + i, rest, fNo, this.floatReadChunk);
                System.arraycopy(this.floatReadChunk, 0, buff, i, rest);
            } else {
                this.readShortChunkAsFloats(pos + i, this.shortReadCount, fNo, this.floatReadChunk);
                System.arraycopy(this.floatReadChunk, 0, buff, i, this.floatReadCount);
            }
        }
    }

    /**
     * Reads noShorts big-endian shorts of image fNo, starting at element pos, with the same file
     * selection as readByteChunk.
     */
    private void readShortChunk(long pos, int noShorts, int fNo, short[] buff) {
        int i;
        this.readBuffer.clear();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            // Element position times 2 plus the slot start: pos 10 in slot 3 with bytesPerFile
            // 2000 gives byte offset 6020.
            pos = 2 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + file.toString());
                return;
            }
        } else {       //use a single file
            pos = 2 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + this.mappedFile.toString());
                return;
            }
        }

        this.readBuffer.flip();                                  //just to set the pos back to 0
        for (i = 0; i < noShorts; i++) {
            // getShort reads big-endian, the default order of a newly allocated ByteBuffer, which
            // matches putShort in the write methods.
            buff[i] = this.readBuffer.getShort();
        }
    }

    private void readShortChunkAsFloats(long pos, int noShorts, int fNo, float[] buff) {
        int i;
        this.readBuffer.clear();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos = 2 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + file.toString());
                return;
            }
        } else {       //use a single file
            pos = 2 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + this.mappedFile.toString());
                return;
            }
        }

        this.readBuffer.flip();                                  //just to set the pos back to 0
        for (i = 0; i < noShorts; i++) {
            // Masking with 0xffff reads the short as unsigned: a stored -25536 comes back as
            // 40000.0f.
            buff[i] = (((int) this.readBuffer.getShort()) & 0xffff);
        }
    }

    /**
     * Writes raw shorts at element position pos of image fNo, in chunks of shortWriteCount.
     */
    public void writeShorts(long pos, short[] buffer, int fNo) {
        for (int i = 0; i < buffer.length; i += this.shortWriteCount) {
            if ((i + this.shortWriteCount) > buffer.length) {
                int rest = buffer.length - i;
                System.arraycopy(buffer, i, this.shortWriteChunk, 0, rest);
                this.writeShortChunk(pos + i, rest, this.shortWriteChunk, fNo);
            } else {
                System.arraycopy(buffer, i, this.shortWriteChunk, 0, this.shortWriteCount);
                this.writeShortChunk(pos + i, this.shortWriteCount, this.shortWriteChunk, fNo);
            }
        }
    }

    /**
     * Narrows each float to a short and writes it, in chunks of floatWriteCount elements.
     */
    public void writeFloatsAsShorts(long pos, float[] buffer, int fNo) {
        for (int i = 0; i < buffer.length; i += this.floatWriteCount) {
            if ((i + this.floatWriteCount) > buffer.length) {
                int rest = buffer.length - i;
                System.arraycopy(buffer, i, this.floatWriteChunk, 0, rest);
                this.writeFloatChunkAsShorts(pos + i, rest, this.floatWriteChunk, fNo);
            } else {
                System.arraycopy(buffer, i, this.floatWriteChunk, 0, this.floatWriteCount);
                this.writeFloatChunkAsShorts(pos + i, this.floatWriteCount, this.floatWriteChunk, fNo);
            }
        }
    }

    /**
     * Packs noShorts values into the write buffer, then writes 2 * noShorts bytes at byte 2 * pos
     * of the image slot.
     */
    private void writeShortChunk(long pos, int noShorts, short[] buff, int fNo) {
        int i;
        this.writeBuffer.clear();
        for (i = 0; i < noShorts; i++) {
            this.writeBuffer.putShort(buff[i]);
        }
        this.writeBuffer.flip();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos = 2 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + file.toString());
                throw new UncheckedIOException(exc);
            }
        } else {    //only one file
            pos = 2 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + this.mappedFile.toString());
                throw new UncheckedIOException(exc);
            }
        }
    }

    private void writeFloatChunkAsShorts(long pos, int noShorts, float[] buff, int fNo) {
        int i;
        this.writeBuffer.clear();
        for (i = 0; i < noShorts; i++) {
            // (short) truncates through int and keeps the low 16 bits: 40000.0f is stored as
            // -25536, which readShortChunkAsFloats turns back into 40000.
            this.writeBuffer.putShort((short) buff[i]);
        }
        this.writeBuffer.flip();
        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos = 2 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + file.toString());
                throw new UncheckedIOException(exc);
            }
        } else {
            pos = 2 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + this.mappedFile.toString());
                throw new UncheckedIOException(exc);
            }
        }
    }

    /**
     * pos counts 4-byte elements, and each stored int is read as unsigned and converted to float;
     * this depends on intReadCount and floatReadCount being equal, as they are for data type 3.
     */
    public void readIntsAsFloats(long pos, int noInts, int fNo, float[] buff) {
        for (int i = 0; i < noInts; i += this.intReadCount) {
            if ((i + this.intReadCount) > noInts) {
                int rest = noInts - i;
                this.readIntChunkAsFloats(pos + i, rest, fNo, this.floatReadChunk);
                System.arraycopy(this.floatReadChunk, 0, buff, i, rest);
            } else {
                this.readIntChunkAsFloats(pos + i, this.intReadCount, fNo, this.floatReadChunk);
                System.arraycopy(this.floatReadChunk, 0, buff, i, this.floatReadCount);
            }
        }
    }

    /**
     * Reads noInts ints at byte 4 * pos of image fNo, using the same file selection as the other
     * chunk readers.
     */
    private void readIntChunkAsFloats(long pos, int noInts, int fNo, float[] buff) {
        int i;
        this.readBuffer.clear();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos = 4 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + file.toString());
                return;
            }
        } else {       //use a single file
            pos = 4 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + this.mappedFile.toString());
                return;
            }
        }

        this.readBuffer.flip();                                  //just to set the pos back to 0
        for (i = 0; i < noInts; i++) {
            // The int is widened to long and masked, so -1 becomes 4294967295 before the float
            // conversion; a float keeps 24 bits of precision, so large values come back rounded.
            buff[i] = (((long) this.readBuffer.getInt()) & 0xffffffffL);  //treat the int as unsigned
        }
    }

    /**
     * Writes raw ints at element position pos of image fNo, in chunks of intWriteCount.
     */
    public void writeInts(long pos, int[] buffer, int fNo) {
        for (int i = 0; i < buffer.length; i += this.intWriteCount) {
            if ((i + this.intWriteCount) > buffer.length) {
                int rest = buffer.length - i;
                System.arraycopy(buffer, i, this.intWriteChunk, 0, rest);
                this.writeIntChunk(pos + i, rest, this.intWriteChunk, fNo);
            } else {
                System.arraycopy(buffer, i, this.intWriteChunk, 0, this.intWriteCount);
                this.writeIntChunk(pos + i, this.intWriteCount, this.intWriteChunk, fNo);
            }
        }
    }

    /**
     * Converts each float to an int and writes it, in chunks of floatWriteCount, which equals
     * intWriteCount for data type 3.
     */
    public void writeFloatsAsInts(long pos, float[] buffer, int fNo) {
        for (int i = 0; i < buffer.length; i += this.floatWriteCount) {
            if ((i + this.floatWriteCount) > buffer.length) {
                int rest = buffer.length - i;
                System.arraycopy(buffer, i, this.floatWriteChunk, 0, rest);
                this.writeFloatChunkAsInts(pos + i, rest, this.floatWriteChunk, fNo);
            } else {
                System.arraycopy(buffer, i, this.floatWriteChunk, 0, this.floatWriteCount);
                this.writeFloatChunkAsInts(pos + i, this.floatWriteCount, this.floatWriteChunk, fNo);
            }
        }
    }

    /**
     * Packs noInts ints, 4 bytes each, and writes them at byte 4 * pos of the slot with one
     * positional write.
     */
    private void writeIntChunk(long pos, int noInts, int[] buff, int fNo) {
        int i;
        this.writeBuffer.clear();
        for (i = 0; i < noInts; i++) {
            this.writeBuffer.putInt(buff[i]);
        }
        this.writeBuffer.flip();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos = 4 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + file.toString());
                throw new UncheckedIOException(exc);
            }
        } else {    //only one file
            pos = 4 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + this.mappedFile.toString());
                throw new UncheckedIOException(exc);
            }
        }
    }

    private void writeFloatChunkAsInts(long pos, int noInts, float[] buff, int fNo) {
        int i;
        this.writeBuffer.clear();
        for (i = 0; i < noInts; i++) {
            // (int) on a float truncates toward zero and clamps to the int range, so 3.9f is
            // stored as 3 and anything above Integer.MAX_VALUE as Integer.MAX_VALUE.
            this.writeBuffer.putInt((int) buff[i]);
        }
        this.writeBuffer.flip();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos = 4 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + file.toString());
                throw new UncheckedIOException(exc);
            }
        } else {    //only one file
            pos = 4 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + this.mappedFile.toString());
                throw new UncheckedIOException(exc);
            }
        }
    }

    /**
     * Element-based like the other readers; each chunk holds floatReadCount floats, which is a
     * quarter of the buffer capacity for data types 3 and 4.
     */
    public void readFloats(long pos, int noFloats, int fNo, float[] buff) {
        for (int i = 0; i < noFloats; i += this.floatReadCount) {
            if ((i + this.floatReadCount) > noFloats) {
                int rest = noFloats - i;
                this.readFloatChunk(pos + i, rest, fNo, this.floatReadChunk);
                System.arraycopy(this.floatReadChunk, 0, buff, i, rest);
            } else {
                this.readFloatChunk(pos + i, this.floatReadCount, fNo, this.floatReadChunk);
                System.arraycopy(this.floatReadChunk, 0, buff, i, this.floatReadCount);
            }
        }
    }

    private void readFloatChunk(long pos, int noFloats, int fNo, float[] buff) {
        int i;
        this.readBuffer.clear();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            // Floats are 4 bytes wide, so element pos maps to byte 4 * pos within the slot.
            pos = 4 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + file.toString());
                return;
            }
        } else {       //use a single file
            pos = 4 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + this.mappedFile.toString());
                return;
            }
        }

        this.readBuffer.flip();                                  //just to set the pos back to 0
        for (i = 0; i < noFloats; i++) {
            buff[i] = this.readBuffer.getFloat();
        }
    }

    /**
     * Writes raw floats at element position pos of image fNo, in chunks of floatWriteCount.
     */
    public void writeFloats(long pos, float[] buffer, int fNo) {
        for (int i = 0; i < buffer.length; i += this.floatWriteCount) {
            if ((i + this.floatWriteCount) > buffer.length) {
                int rest = buffer.length - i;
                System.arraycopy(buffer, i, this.floatWriteChunk, 0, rest);
                this.writeFloatChunk(pos + i, rest, this.floatWriteChunk, fNo);
            } else {
                System.arraycopy(buffer, i, this.floatWriteChunk, 0, this.floatWriteCount);
                this.writeFloatChunk(pos + i, this.floatWriteCount, this.floatWriteChunk, fNo);
            }

        }
    }

    /**
     * Packs noFloats big-endian floats and writes them at byte 4 * pos of the image slot.
     */
    private void writeFloatChunk(long pos, int noFloats, float[] buff, int fNo) {
        int i;
        this.writeBuffer.clear();
        for (i = 0; i < noFloats; i++) {
            this.writeBuffer.putFloat(buff[i]);
        }
        this.writeBuffer.flip();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos = 4 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + file.toString());
                throw new UncheckedIOException(exc);
            }
        } else {    //only one file
            pos = 4 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + this.mappedFile.toString());
                throw new UncheckedIOException(exc);
            }
        }
    }

    /**
     * Reads in chunks of doubleReadCount, one eighth of the buffer capacity; the double chunks are
     * allocated only for data type 5 and unknown codes.
     */
    public void readDoubles(long pos, int noDoubles, int fNo, double[] buff) {
        for (int i = 0; i < noDoubles; i += this.doubleReadCount) {
            if ((i + this.doubleReadCount) > noDoubles) {
                int rest = noDoubles - i;
                this.readDoubleChunk(pos + i, rest, fNo, this.doubleReadChunk);
                System.arraycopy(this.doubleReadChunk, 0, buff, i, rest);
            } else {
                this.readDoubleChunk(pos + i, this.doubleReadCount, fNo, this.doubleReadChunk);
                System.arraycopy(this.doubleReadChunk, 0, buff, i, this.doubleReadCount);
            }
        }
    }

    private void readDoubleChunk(long pos, int noDoubles, int fNo, double[] buff) {
        int i;
        this.readBuffer.clear();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            // Eight bytes per double: pos 100 in slot 1 with bytesPerFile 80000 reads from byte
            // 80800.
            pos = 8 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + file.toString());
                return;
            }
        } else {       //use a single file
            pos = 8 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().read(this.readBuffer, pos);
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + this.mappedFile.toString());
                return;
            }
        }

        this.readBuffer.flip();                                  //just to set the pos back to 0
        for (i = 0; i < noDoubles; i++) {
            buff[i] = this.readBuffer.getDouble();
        }
    }

    /**
     * Writes raw doubles at element position pos of image fNo, in chunks of doubleWriteCount.
     */
    public void writeDoubles(long pos, double[] buffer, int fNo) {
        for (int i = 0; i < buffer.length; i += this.doubleWriteCount) {
            if ((i + this.doubleWriteCount) > buffer.length) {
                int rest = buffer.length - i;
                System.arraycopy(buffer, i, this.doubleWriteChunk, 0, rest);
                this.writeDoubleChunk(pos + i, rest, this.doubleWriteChunk, fNo);
            } else {
                System.arraycopy(buffer, i, this.doubleWriteChunk, 0, this.doubleWriteCount);
                this.writeDoubleChunk(pos + i, this.doubleWriteCount, this.doubleWriteChunk, fNo);
            }

        }
    }

    /**
     * Follows the same pattern as the other chunk writers, with 8-byte elements at byte 8 * pos of
     * the slot.
     */
    private void writeDoubleChunk(long pos, int noDoubles, double[] buff, int fNo) {
        int i;
        this.writeBuffer.clear();
        for (i = 0; i < noDoubles; i++) {
            this.writeBuffer.putDouble(buff[i]);
        }
        this.writeBuffer.flip();

        if (this.useExistingMappers) {
            Integer fileIndex = (Integer) this.fileTable[fNo][0];
            File file = (File) this.fileTable[fNo][1];

            pos = 8 * pos + fileIndex * this.bytesPerFile;

            if (!this.openedFileName.equals(file.toString())) {
                this.openExistingFile(file);
            }
            if (this.randomAccessFile == null) {
                return;
            }
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + file.toString());
                throw new UncheckedIOException(exc);
            }
        } else {    //only one file
            pos = 8 * pos + fNo * this.bytesPerFile;
            try {
                this.randomAccessFile.getChannel().write(this.writeBuffer, pos);
            } catch (IOException exc) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + this.mappedFile.toString());
                throw new UncheckedIOException(exc);
            }
        }
    }

    /**
     * Releases everything the instance holds: it drops the buffers and chunk arrays, closes the
     * handle and then deletes mappedFile. In existing-mapper mode mappedFile is null, so the
     * shared files are closed but kept on disk; after close the instance must not be used for
     * further transfers.
     */
    public void close() {
        if (this.mappedFile != null) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: closing memory to file mapper..." + this.mappedFile.toString());
        }
        this.readBuffer = null;
        this.writeBuffer = null;
        this.byteReadChunk = null;
        this.byteWriteChunk = null;
        this.shortReadChunk = null;
        this.shortWriteChunk = null;
        this.intReadChunk = null;
        this.intWriteChunk = null;
        this.floatReadChunk = null;
        this.floatWriteChunk = null;
        this.doubleReadChunk = null;
        this.doubleWriteChunk = null;
        // Closing comes before the delete below, so the file is no longer held open when it is
        // removed.
        if (this.randomAccessFile != null) {
            try {
                this.randomAccessFile.close();
            } catch (IOException ex) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while closing " + this.mappedFile.toString());
            }
            this.randomAccessFile = null;
        }
        if (this.mappedFile != null) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: removing mapped file");
            this.mappedFile.delete();
            // Set to null after the delete, so a second close skips the removal.
            this.mappedFile = null;
        }
        ConsolePanel.writeLine("MEMORY TO FILE MAPPER: closed succesfully");
    }
}
