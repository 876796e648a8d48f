/*
 * Formats string arrays as delimited lines and writes them to a `PrintWriter` wrapped around the
 * caller's `Writer`. `writeHeader` and `writeNext` only append text, so output may stay buffered
 * until `flush` or `close`. Only `close` reports write errors, because `PrintWriter` swallows
 * `IOException`s.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A very simple CSV writer.
 *
 */
public class CsvWriter {

    private PrintWriter writer;

    private char separator;

    /**
     * A zero `quoteChar` turns quoting off, and a zero `escapeChar` turns escaping off.
     */
    private char quoteChar;

    private char escapeChar;

    private String lineEnd;

    /** The character used for escaping quotes. */
    public static final char DEFAULT_ESCAPE_CHARACTER = '"';

    /** The default separator to use if none is supplied to the constructor. */
    public static final char DEFAULT_SEPARATOR = ',';

    /**
     * The default quote character to use if none is supplied to the
     * constructor.
     */
    public static final char DEFAULT_QUOTE_CHARACTER = '"';

    /** Default line terminator. */
    public static final String DEFAULT_LINE_END = "\n";


    public CsvWriter(Writer writer) {

        this(writer, DEFAULT_SEPARATOR, DEFAULT_QUOTE_CHARACTER,
                DEFAULT_ESCAPE_CHARACTER, DEFAULT_LINE_END);
    }

    /**
     * Constructs CsvWriter with the given separator, quote, escape and line end.
     *
     * @param writer
     *            the writer to an underlying CSV source.
     * @param separator
     *            the delimiter to use for separating entries
     * @param quotechar
     *            the character to use for quoted elements
     * @param escapechar
     *            the character to use for escaping a separator or quote
     */
    public CsvWriter(Writer writer, char separator, char quotechar,
                     char escapechar, String lineEnd) {
        this.writer = new PrintWriter(writer);
        this.separator = separator;
        this.quoteChar = quotechar;
        this.escapeChar = escapechar;
        this.lineEnd = lineEnd;
    }

    public void writeHeader() {
        // `split` drops trailing empty strings, so the final comma yields two columns, not three.
        String header="Contact Name,Phone Number,";
        final String[] split = header.split(",");
        writeNext(split);
    }

    public void writeNext(String[] nextLine) {
        // A null row writes nothing, not even the line end.
        if (nextLine == null){
            return;}

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nextLine.length; i++) {

            // The separator goes before every element but the first, including null ones. A null
            // element therefore becomes an empty unquoted field: `{"a", null, "b"}` gives
            // `"a",,"b"`.
            if (i != 0) {
                sb.append(separator);
            }

            String nextElement = nextLine[i];
            if (nextElement == null)
            {continue;}
            if (quoteChar !=0) {
                sb.append(quoteChar);
            }

            for (int j = 0; j < nextElement.length(); j++) {
                char nextChar = nextElement.charAt(j);
                // Any quote or escape character in a value gets the escape character in front of
                // it. With the defaults both are `"`, so `say "hi"` is written as `"say ""hi"""`.
                // Separators inside a value are not escaped and rely on the surrounding quotes.
                if (escapeChar!=0 && nextChar == quoteChar) {
                    sb.append(escapeChar).append(nextChar);
                } else if (escapeChar!=0 && nextChar == escapeChar) {
                    sb.append(escapeChar).append(nextChar);
                } else {
                    sb.append(nextChar);
                }
            }

            if (quoteChar !=0) {
                sb.append(quoteChar);
            }
        }

        sb.append(lineEnd);
        // Only appends to the `PrintWriter`; callers must `flush` or `close` to push the text out.
        writer.write(sb.toString());

    }

    /**
     * Flush underlying stream to writer.
     *
     * @throws IOException if bad things happen
     */
    public void flush() throws IOException {

        writer.flush();
    }

    /**
     *
     * Close the underlying stream writer flushing any buffered content.
     * @throws IOException if bad things happen
     *
     */
    public void close() throws IOException {
        writer.flush();
        writer.close();
        // PrintWriter keeps write errors to itself; report them as the caller expects.
        if (writer.checkError()) {
            throw new IOException("CSV not written");
        }
    }
}
