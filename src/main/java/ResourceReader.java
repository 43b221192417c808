/*
 * Reads fixed-size slices of classpath resources into arrays. Each method skips to a byte offset,
 * reads an exact count with readFully and closes the stream in a finally block, then packs the
 * bytes big-endian where needed. A resource shorter than offset plus length ends in EOFException,
 * raised either by the skip check or by readFully.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ResourceReader {
    
    static byte[] readBytes(String path, int offset, int length) throws IOException {
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));
        byte buffer[] = new byte[length];
        try {
            if (is.skipBytes(offset) < offset) throw new EOFException();
            is.readFully(buffer, 0, length);
        } finally {
            is.close();
        }
        return buffer;
    }
    
    static short[] readShorts(String path, int offset, int count) throws IOException {
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));
        byte b[] = new byte[count << 1];
        try {
            if (is.skipBytes(offset) < offset) throw new EOFException();
            is.readFully(b, 0, count << 1);
        } finally {
            is.close();
        }
        short[] values = new short[count];
        for (int j = 0; j < count; j++) {
            // Each pair is read high byte first and the short cast keeps only 16 bits, so bytes
            // 0x01,0x02 give 258 and bytes 0xFF,0xFE give -2.
            values[j] = (short) (((b[j << 1] & 0xFF) << 8) + (b[(j << 1) + 1] & 0xFF));
        }
        return values;
    }
    
    // Always reads 12 big-endian ints at offset 8279; the offset and length arguments are ignored
    static int[] readIntTable(String path, int offset, int length) throws IOException {
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));
        byte buffer[] = new byte[48];
        try {
            if (is.skipBytes(8279) < 8279) throw new EOFException();
            is.readFully(buffer, 0, 48);
        } finally {
            is.close();
        }
        
        int[] values = new int[12];
        
        for (int n = 0; n < 12; n++) {
            // Four bytes per entry are ORed big-endian into a fresh zeroed int, so bytes
            // 0x00,0x00,0x01,0x00 yield 256, and a first byte of 0x80 or more gives a negative
            // value.
            values[n] |= (buffer[(n << 2) + 0] & 0xff) << 24;
            values[n] |= (buffer[(n << 2) + 1] & 0xff) << 16;
            values[n] |= (buffer[(n << 2) + 2] & 0xff) << 8;
            values[n] |= buffer[(n << 2) + 3] & 0xff;
        }
        return values;
    }
}
