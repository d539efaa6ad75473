/*
 * SourceParser reads X12 text and prints it to System.out with the given terminator and element
 * separator put in place of the input's. run swaps System.out for a buffer during parse() and
 * returns what was printed. By default only transactions, ST through SE, are printed;
 * setTransactionMode(0) also prints the ISA/GS/GE/IEA envelopes.
 */
package com.melvador.edireader.parser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class SourceParserTest {

    static final String X12_837 =
            "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*P*:~\n" +
            "GS*HC*SUBMITTER*RECEIVER*20240101*1200*1*X*005010X222A1~\n" +
            "ST*837*0001*005010X222A1~\n" +
            "NM1*41*2*SUBMITTER CLINIC*****46*12345~\n" +
            "HI*ABK:J020^ABF:E119~\n" +
            "SE*4*0001~\n" +
            "GE*1*1~\n" +
            "IEA*1*000000001~\n";

    static String run(SourceParser parser) {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            parser.parse();
        } finally {
            System.setOut(standardOut);
        }
        return captured.toString();
    }

    @Test
    void transactionsOf837WithNewDelimiters() {
        // Only the element separator and terminator are replaced. The ':' component separator and
        // the '^' repetitions in HI pass through unchanged.
        String out = run(new SourceParser(new StringReader(X12_837), "\n", "|"));

        assertEquals("ST|837|0001|005010X222A1\n" +
                "NM1|41|2|SUBMITTER CLINIC|||||46|12345\n" +
                "HI|ABK:J020^ABF:E119\n" +
                "SE|4|0001\n", out);
    }

    @Test
    void otherModeWritesTheEnvelopesToo() {
        SourceParser parser = new SourceParser(new StringReader(X12_837 + X12_837), "~", "+");
        parser.setTransactionMode(0);
        String out = run(parser);

        assertTrue(out.startsWith("ISA+00+          +00+"), out);
        assertTrue(out.endsWith("GE+1+1~IEA+1+000000001~"), out);
        // Each interchange has 8 segments (ISA, GS, ST, NM1, HI, SE, GE, IEA), so two give 16.
        // Output ends with '~', and split drops the trailing empty piece.
        assertEquals(16, out.split("~").length, out);
    }
}
