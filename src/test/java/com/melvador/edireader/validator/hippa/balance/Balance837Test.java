/*
 * Feeds Balance837 an 837 claim and checks the balancing report it prints to System.out, which run
 * captures and returns. claim takes CLM02 as its parameter while everything else stays fixed. The
 * two service lines charge 60 and 40, so a total of 100 balances. The secondary payer pays 40 and
 * 30 with CO adjustments of 20 and 10, so each line (60 = 40 + 20, 40 = 30 + 10) and AMT*D*70 also
 * balance.
 */
package com.melvador.edireader.validator.hippa.balance;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Balance837Test {

    static String claim(String totalCharge) {
        // SE*17 counts ST through SE; the count does not depend on totalCharge.
        return "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*T*:~\n" +
                "GS*HC*SENDER*RECEIVER*20240101*1200*1*X*005010X222A1~\n" +
                "ST*837*0001*005010X222A1~\n" +
                "BHT*0019*00*REF1*20240101*1200*CH~\n" +
                "HL*1**20*1~\n" +
                "HL*2*1*22*0~\n" +
                "SBR*P*18*******CI~\n" +
                "CLM*A1*" + totalCharge + "***11:B:1*Y~\n" +
                "SBR*S*18*******MB~\n" +
                "AMT*D*70~\n" +
                "LX*1~\n" +
                "SV1*HC:99213*60*UN*1***1~\n" +
                "SVD*PAYER2*40*HC:99213**1~\n" +
                "CAS*CO*45*20~\n" +
                "LX*2~\n" +
                "SV1*HC:85025*40*UN*1***1~\n" +
                "SVD*PAYER2*30*HC:85025**1~\n" +
                "CAS*CO*45*10~\n" +
                "SE*17*0001~\n" +
                "GE*1*1~\n" +
                "IEA*1*000000001~\n";
    }

    static String run(String edi) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The second writer's contents are thrown away; only the printed output is checked.
            new Balance837(new StringReader(edi), new StringWriter()).run();
        } finally {
            System.setOut(out);
        }
        // System.out is restored in finally before returning, so a failing run does not leave
        // later tests writing into this buffer.
        return printed.toString();
    }

    @Test
    void claimTotalMatchingItsLinesIsVerified() {
        String report = run(claim("100"));

        assertTrue(report.contains("837 version 005010X222A1 (837P Professional) with ST control number 0001"), report);
        assertTrue(report.contains("Payer responsibility: Primary (P)"), report);
        // The 20 comes from the first line's CAS*CO*45*20.
        assertTrue(report.contains("$20  Contractual Obligations (CO)"), report);
        assertTrue(report.contains("Balance total claim amount (CLM02) with line item charges (SV102, SV202)\n  verified"), report);
        assertTrue(report.contains("Balance coordination of benefits\n  verified"), report);
        assertFalse(report.contains("ERROR"), report);
    }

    @Test
    void claimTotalNotMatchingItsLinesIsAnError() {
        String report = run(claim("120"));

        // The line charges add up to 60 + 40 = 100, which does not match the CLM02 of 120.
        assertTrue(report.contains("ERROR: The sum of the charge amounts for the line items is $100"), report);
        assertTrue(report.contains("This does not match the total claim amount $120"), report);
    }
}
