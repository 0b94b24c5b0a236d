/*
 * Loads 251 text entries from a resource holding two UTF strings. The first is all entries joined
 * together, and the second has one char per entry giving that entry's length.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
    public static String[] strings = new String[251];
    private static final StringTable instance = new StringTable();

    public static void load(String url) throws IOException {
        InputStream inputstream;
        if ((inputstream = instance.getClass().getResourceAsStream(url)) == null) {
            throw new IOException(new StringBuffer().append(url).append(": File not found").toString());
        }
        DataInputStream datainputstream = new DataInputStream(inputstream);
        String datastream = "";
        String indexstream = "";
        try {
            datastream = datainputstream.readUTF();
            indexstream = datainputstream.readUTF();
        } finally {
            datainputstream.close();
        }
        int length;
        // Exactly one length char per entry is required.
        if ((length = indexstream.length()) != 251) {
            throw new IOException(new StringBuffer().append("Wrong string count: ").append(length).toString());
        }
        int index = 0;
        for (int i = 0; i < 251; i++) {
            // For example, lengths 3 and 5 take data characters 0 to 2 and then 3 to 7.
            int str_len = indexstream.charAt(i) & 0xFFFF;
            // Throws StringIndexOutOfBoundsException if the lengths add up to more than the data
            // holds.
            strings[i] = datastream.substring(index, index + str_len);
            index += str_len;
        }
    }
}
