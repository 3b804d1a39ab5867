package app.io;

import org.apache.commons.io.output.StringBuilderWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class IOUtils {

    // Prints a line break into a small buffer; the results are not kept
    static {
        char dirSeparator = File.separatorChar;
        try (StringBuilderWriter sw = new StringBuilderWriter(4);
             PrintWriter pw = new PrintWriter(sw)) {
            pw.println();
            sw.toString();
        }
    }

    public static int copyCount(Reader input, Writer output) {
        long count = copyLarge(input, output);
        // Counts above Integer.MAX_VALUE (2147483647) come back as -1. A 3,000,000,000-char copy
        // still completes but reports -1.
        return count > 2147483647L ? -1 : (int)count;
    }

    public static long copyWithBuffer(Reader input, Writer output, char[] buffer) {
        try {
            long count;
            int n;
            // read returns -1 only at end of stream. A zero-length read writes nothing and adds
            // nothing to the count.
            for(count = 0L; -1 != (n = input.read(buffer)); count += (long)n) {
                output.write(buffer, 0, n);
            }

            return count;
        } catch (IOException e) {
            // The IOException leaves as is and unchecked, so callers get no throws clause.
            throw sneakyThrow(e);
        }
    }

    public static String toString(InputStream input, Charset encoding) {
        try (StringBuilderWriter sw = new StringBuilderWriter()) {
            copy(input, (Writer)sw, encoding);
            return sw.toString();
        }
    }

    public static void copy(InputStream input, Writer output, Charset inputEncoding) {
        // The wrapping reader is not closed, so closing the stream stays with the caller. A null
        // encoding means the platform default.
        copyCount(new InputStreamReader(input, Charsets.toCharset(inputEncoding)), output);
    }

    public static long copyLarge(Reader input, Writer output) {
        // Each call allocates its own 4096-char buffer, so concurrent calls share no state.
        return copyWithBuffer(input, output, new char[4096]);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged. The return type only
        // allows `throw sneakyThrow(e)`.
        throw (T) thrown;
    }
}
