import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ResourceReader {
    
    static byte[] readBytes(String s, int i, int j) throws IOException {
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(s));
        byte buffer[] = new byte[j];
        try {
            if (is.skipBytes(i) < i) throw new EOFException();
            is.readFully(buffer, 0, j);
        } finally {
            is.close();
        }
        return buffer;
    }
    
    /**
     * Reads big-endian 16-bit values: bytes 0x01 0x02 give 258, and 0xFF 0xFE wraps to -2.
     */
    static short[] readShorts(String s, int i, int count) throws IOException {
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(s));
        byte b[] = new byte[count << 1];
        try {
            if (is.skipBytes(i) < i) throw new EOFException();
            is.readFully(b, 0, count << 1);
        } finally {
            is.close();
        }
        short[] sat = new short[count];
        for (int j = 0; j < count; j++) {
            // The masks keep sign extension of the low byte out of the sum.
            sat[j] = (short) ((short) ((b[j << 1] & 0xFF) << 8) + (short) (b[(j << 1) + 1] & 0xFF));
        }
        return sat;
    }
    
    // Always reads 12 big-endian ints at offset 8279; the offset and length arguments are ignored
    static int[] readIntTable(String s, int i, int j) throws IOException {
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(s));
        byte buffer[] = new byte[48];
        try {
            if (is.skipBytes(8279) < 8279) throw new EOFException();
            is.readFully(buffer, 0, 48);
        } finally {
            is.close();
        }
        
        int[] rez = new int[12];
        
        // Each int takes four big-endian bytes, so entry n starts at byte n*4 of the buffer.
        for (int i2 = 0; i2 < 12; i2++) {
            rez[i2] |= (buffer[(i2 << 2) + 0] & 0xff) << 24;
            rez[i2] |= (buffer[(i2 << 2) + 1] & 0xff) << 16;
            rez[i2] |= (buffer[(i2 << 2) + 2] & 0xff) << 8;
            rez[i2] |= buffer[(i2 << 2) + 3] & 0xff;
        }
        return rez;
    }
}
