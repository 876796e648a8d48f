/*
 * Checks that CsvWriter writes a fixed two-column header, quotes every non-null field, doubles
 * quotes inside a field, writes a null field as nothing and skips a null row entirely.
 */
package unnamed;

import org.junit.Test;

import java.io.StringWriter;

import static org.junit.Assert.assertEquals;

public class CsvWriterTest {

    @Test
    public void quotesEveryFieldDoublesQuotesAndLeavesNullsEmpty() throws Exception {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out);
        writer.writeHeader();
        writer.writeNext(new String[]{"Ravi \"Boss\" Kumar", "98, 765"});
        writer.writeNext(new String[]{null, "9876543210"});
        // A null row adds no line, so the expected output ends after the second record.
        writer.writeNext(null);
        writer.close();
        assertEquals("\"Contact Name\",\"Phone Number\"\n"
                + "\"Ravi \"\"Boss\"\" Kumar\",\"98, 765\"\n"
                + ",\"9876543210\"\n", out.toString());
    }

}
