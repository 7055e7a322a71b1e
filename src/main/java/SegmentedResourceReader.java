/*
 * Reads bytes at arbitrary positions from a jar resource that may be split into segmentCount
 * numbered parts. Each part is segmentSize bytes except the last, which is lastSegmentSize.
 * position is the logical offset across all parts, and readAt maps it to a segment and an offset
 * within that segment. It reopens a stream when the segment changes or the reader moves backward,
 * skips forward, and copies across segment boundaries. reset closes the stream, so the next read
 * reopens from the start.
 */
import java.io.IOException;
import java.io.InputStream;

/** 
* Reads data from the Jar file. Handles splitted files in multiple segments
*/
public final class SegmentedResourceReader {

    /**
     * Opens currentSegment and returns true when it differs from the loaded segment or a backward
     * seek forces a reopen, and returns false when the open stream can be reused; an out-of-range
     * segment throws IOException after the old stream has been closed.
     */
    private final boolean openSegment()
        throws IOException
    {
        if(currentSegment != loadedSegment || seekingBack) {
        
            loadedSegment = currentSegment;
            
            if(stream != null) {
                stream.close();
                stream = null;
                System.gc();
            }
            
            if(currentSegment >= 0 && currentSegment < segmentCount) {
                // A single-part resource has no numeric suffix, while segment 0 of several is the
                // name plus ".1".
                if(segmentCount == 1)
                    stream = getClass().getResourceAsStream(resourceName);
                else
                    stream = getClass().getResourceAsStream(resourceName + "." + (currentSegment + 1));
            } else {
                throw new IOException();
            }
            
            return true;
        } else {
            return false;
        }
    }

    public SegmentedResourceReader(String name, long segmentSize, long lastSegmentSize, int segmentCount)
    {
        stream = null;
        currentSegment = 0;
        loadedSegment = -1;
        seekingBack = false;

        this.segmentSize = segmentSize;
        this.lastSegmentSize = lastSegmentSize;
        resourceName = name;
        this.segmentCount = segmentCount;
        try {
            openSegment();
        } catch(IOException _ex) { }
        
        position = 0L;
        segmentOffset = 0L;
    }

    public final int readByte()
        throws java.io.IOException
    {
        byte array[] = new byte[1];
        readAt(-1, array);
        
        return array[0] & 0xff;
    }

    /**
     * Fills the buffer, first moving to seekPosition unless it is -1,
     * and returns the number of bytes read.
     */
    public final int readAt(long seekPosition, byte buffer[])
        throws java.io.IOException
    {
        if(segmentCount == 1) {
            openSegment(); // reopens the stream after a reset
        
            if(seekPosition != -1L) {
                // A backward seek reopens the resource and skips from its start; a forward seek
                // skips only the distance from the current position, which position briefly holds.
                if(seekPosition < position) {
                    stream.close();
                    stream = null;
                    System.gc();
                    stream = getClass().getResourceAsStream(resourceName);
                    position = seekPosition;
                } else {
                    position = seekPosition - position;
                }
                
                skip(position);
                position = seekPosition;
            }
            
            int count = read(buffer);
            position += count;
            
            return count;
        } else {
            long oldSegmentOffset;
            
            // This is the offset inside the loaded segment before the move, so a forward seek
            // within that segment skips just the difference.
            oldSegmentOffset = position - currentSegment * segmentSize;
            if(seekPosition != -1L) {
                seekingBack = seekPosition < position;
                position = seekPosition;
            } else {
                seekingBack = false;
                seekPosition = position;
            }
            
            // With segmentSize 1000, seeking to 2500 selects segment 2 at offset 500.
            currentSegment = (int)(seekPosition / segmentSize);
            boolean isLoaded = loadedSegment == currentSegment;
            // A backward move forces a reopen only while it stays in the loaded segment, because a
            // different segment is reopened anyway.
            seekingBack = seekingBack && isLoaded;
            segmentOffset = seekPosition - currentSegment * segmentSize;
            if(currentSegment != loadedSegment || seekingBack)
                openSegment();
            
            // A fresh or reopened stream starts at offset 0, so it skips the whole segment offset.
            if(!isLoaded)
                skip(segmentOffset);
            else
            if(seekingBack)
                skip(segmentOffset);
            else
                skip(segmentOffset - oldSegmentOffset);
            
            int bytesRead = 0;
            int remaining = buffer.length;
            // While the request runs past the end of the current segment, the rest of that segment
            // is copied and the next segment opened; with segmentSize 1000, position 900 and 300
            // bytes, 100 come from segment 0 and 200 from segment 1.
            while(position + (long)remaining > currentSegment * segmentSize + (currentSegment != segmentCount - 1 ? segmentSize : lastSegmentSize)) {
                byte tmp[] = new byte[(int)((currentSegment * segmentSize + (currentSegment != segmentCount - 1 ? segmentSize : lastSegmentSize)) - position)];
                read(tmp);
                System.arraycopy(tmp, 0, buffer, bytesRead, (int)((currentSegment * segmentSize + (currentSegment != segmentCount - 1 ? segmentSize : lastSegmentSize)) - position));
                
                remaining = (int)((long)remaining - ((currentSegment * segmentSize + (currentSegment != segmentCount - 1 ? segmentSize : lastSegmentSize)) - position));
                bytesRead += (int)((currentSegment * segmentSize + (currentSegment != segmentCount - 1 ? segmentSize : lastSegmentSize)) - position);
                
                currentSegment++;
                position = currentSegment * segmentSize;
                
                if(currentSegment != loadedSegment || seekingBack)
                    openSegment();
            }
            
            byte tmp[] = new byte[remaining];
            read(tmp);
            System.arraycopy(tmp, 0, buffer, bytesRead, remaining);            
            System.gc();
            position += remaining;
            bytesRead += remaining;
            
            return bytesRead;
        }
    }

    // the stream may skip or read fewer bytes than asked (a directory on the class path does)
    private final void skip(long count)
        throws IOException
    {
        while(count > 0) {
            long skipped = stream.skip(count);
            if(skipped <= 0) {
                // When skip makes no progress, one byte is read instead, and the end of the stream
                // stops the skipping.
                if(stream.read() < 0)
                    return;
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private final int read(byte buffer[])
        throws IOException
    {
        int done = 0;
        while(done < buffer.length) {
            int count = stream.read(buffer, done, buffer.length - done);
            // Returns the count gathered so far when the stream ends before the buffer is full.
            if(count < 0)
                return done;
            done += count;
        }
        return done;
    }

    /**
     * Closes the open stream and rewinds to the start of the first segment.
     */
    public final boolean reset()
    {
        if(stream == null)
            return false;
        try {
            stream.close();
            stream = null;
            System.gc();
            // Setting loadedSegment to -1 makes the next openSegment reopen segment 0.
            loadedSegment = -1;
            position = 0L;
            segmentOffset = 0L;
            currentSegment = 0;
            return true;
        } catch(IOException _ex) {
            return false;
        }
            
    }

    public InputStream stream;
    private long segmentSize;
    private long lastSegmentSize;
    public String resourceName;
    public int segmentCount;
    public int currentSegment;
    public int loadedSegment;
    public long position;
    public long segmentOffset;
    public boolean seekingBack;
}
