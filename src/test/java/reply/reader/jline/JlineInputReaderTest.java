/*
 * Checks that JlineInputReader presents a ConsoleReader as a java.io.Reader. Each test feeds fixed
 * UTF-8 bytes to a ConsoleReader, wraps it through an options map, then reads lines or Clojure
 * forms, closes it, or probes mark support.
 */
package reply.reader.jline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import clojure.lang.Keyword;
import clojure.lang.RT;
import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

public class JlineInputReaderTest
{
    private static ConsoleReader console(String typed) throws IOException
    {
        // UnsupportedTerminal keeps the console off any real terminal, and the console's output
        // goes to a discarded byte buffer.
        return new ConsoleReader(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)),
                                 new ByteArrayOutputStream(), new UnsupportedTerminal());
    }

    private static JlineInputReader reader(ConsoleReader console)
    {
        // The reader takes its console from the :console-reader key of a Clojure map.
        return new JlineInputReader(RT.map(Keyword.intern("console-reader"), console));
    }

    @Test
    public void handsOutEachTypedLineWithItsNewlineThenEnd() throws IOException
    {
        Reader reader = reader(console("first\nsecond\n"));
        char[] buffer = new char[64];
        // The buffer holds 64 chars, yet one call yields only the first line, so the count is 6
        // for "first\n".
        assertEquals(6, reader.read(buffer));
        assertEquals("first\n", new String(buffer, 0, 6));
        // What a short read leaves of a line comes out before the next line is read.
        assertEquals('s', reader.read());
        CharBuffer rest = CharBuffer.allocate(64);
        // After 's' was taken, this read gets the rest of "second\n", which is 6 chars.
        assertEquals(6, reader.read(rest));
        assertEquals("econd\n", rest.flip().toString());
        // Both lines are used up, so each read form reports -1.
        assertEquals(-1, reader.read(buffer, 0, buffer.length));
        assertEquals(-1, reader.read());
    }

    @Test
    public void clojureReadTakesFormsThatSpanLines() throws IOException
    {
        // clojure.core/read needs a PushbackReader, and "(+ 1" and "2)" arrive as separate lines
        // but make one list.
        PushbackReader reader = new PushbackReader(reader(console("(+ 1\n2)\n[:a \"b\"]\n")));
        // With eof-error? false, read returns this sentinel once input ends, which the third call
        // checks.
        Object eof = new Object();
        assertEquals(RT.readString("(+ 1 2)"), RT.var("clojure.core", "read").invoke(reader, false, eof));
        assertEquals(RT.readString("[:a \"b\"]"), RT.var("clojure.core", "read").invoke(reader, false, eof));
        assertEquals(eof, RT.var("clojure.core", "read").invoke(reader, false, eof));
    }

    @Test
    public void closeClosesTheConsoleReader() throws IOException
    {
        // A one-element array lets the anonymous subclass record that close was called.
        boolean[] closed = {false};
        ConsoleReader console = new ConsoleReader(new ByteArrayInputStream(new byte[0]),
                                                  new ByteArrayOutputStream(), new UnsupportedTerminal())
        {
            @Override
            public void close()
            {
                closed[0] = true;
            }
        };
        reader(console).close();
        assertTrue(closed[0]);
    }

    @Test
    public void markKeepsReadersOwnBehaviour() throws IOException
    {
        Reader reader = reader(console(""));
        assertFalse(reader.markSupported());
        // java.io.Reader's default mark throws IOException, so the wrapper must leave it as it is.
        assertThrows(IOException.class, () -> reader.mark(1));
    }
}
