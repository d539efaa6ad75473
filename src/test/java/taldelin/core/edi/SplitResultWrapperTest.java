/*
 * Checks that SplitResultWrapper presents a finished SplitEdi run as a SplitResult: the number of
 * parts it produced and the paths it wrote them to.
 */
package taldelin.core.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvador.edireader.splitter.SplitEdi;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import taldelin.SplitResult;

class SplitResultWrapperTest {

  @Test
  void countAndInterchangesOfASplit(@TempDir Path dir) throws Exception {
    // One interchange holding two 850 transaction sets, which is expected to split into two parts.
    String edi = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240115*1230*U*00401*000000001*0*T*>~"
        + "GS*PO*SENDER*RECEIVER*20240115*1230*1*X*004010~ST*850*0001~BEG*00*SA*PO-1**20240115~SE*3*0001~"
        + "ST*850*0002~BEG*00*SA*PO-2**20240115~SE*3*0002~GE*2*1~IEA*1*000000001~";
    SplitEdi splitEdi = new SplitEdi();
    // The expected paths show the digits of the pattern replaced by a counter that starts at 1,
    // giving part-001 and part-002.
    splitEdi.setNamingPattern(dir.resolve("part-000.xml").toString());
    splitEdi.run(new StringReader(edi));

    SplitResult result = new SplitResultWrapper(splitEdi);
    assertEquals(2, result.getCount());
    List interchanges = result.getInterchanges();
    assertEquals(List.of(dir.resolve("part-001.xml").toString(), dir.resolve("part-002.xml").toString()), interchanges);
  }
}
