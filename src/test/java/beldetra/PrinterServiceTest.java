/*
 * Calls PrinterService's static printing methods directly, with no window: an image in ESC/POS
 * mode and an image in "Documento" mode are sent to a TestPrinter address, and raw ESC/POS bytes
 * go to an installed system queue whose device is a TestPrinter on port 19100. Settings are static
 * and shared across tests, so each test sets auto-cut itself and the paper width is put back to 80
 * afterwards.
 */
package beldetra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.Test;

class PrinterServiceTest {
    /** The raw CUPS queue that .ci/run adds, whose device is socket://127.0.0.1:19100. */
    static final String SYSTEM_PRINTER = "BeldetraTest";

    @Test
    void escPosImageReachesNetworkPrinterAsRasterWithCut() throws Exception {
        PrinterService.setAutoCutEnabled(true);
        try (TestPrinter printer = new TestPrinter()) {
            PrinterService.executePrinting(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), printer.target(), "ESC/POS", 1);
            byte[] payload = printer.next(10);
            // ESC * is the ESC/POS bit-image command, so the image arrives as raster data.
            assertTrue(MainAppTest.text(payload).contains("\u001B*"), "ESC * bit image");
            assertTrue(MainAppTest.endsWith(payload, MainAppTest.CUT));
        }
    }

    @Test
    void documentModeToPrinterNotInstalledPrintsNothing() throws Exception {
        try (TestPrinter printer = new TestPrinter()) {
            PrinterService.executePrinting(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), printer.target(), "Documento", 1);
            assertNull(printer.next(3));
        }
    }

    @Test
    void escPosRawReachesInstalledSystemPrinter() throws Exception {
        // assumeTrue skips the test instead of failing it where the queue isn't installed.
        assumeTrue(Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null)).anyMatch(s -> s.getName().equals(SYSTEM_PRINTER)),
                "needs the CUPS queue that .ci/run adds");
        PrinterService.setAutoCutEnabled(true);
        PrinterService.setPreferredPaperWidthMm(58);
        try (TestPrinter device = new TestPrinter(19100)) {
            PrinterService.executeEscPosPrinting("58\n".getBytes(), "80\n".getBytes(), List.of(SYSTEM_PRINTER), 1);
            // With the width set to 58, only the 58 mm payload "58\n" may arrive, followed by the
            // cut; the test expects it as '5', '8' and GS V A 16.
            assertArrayEquals(new byte[] {'5', '8', 0x1D, 'V', 'A', 16}, device.next(30));
        } finally {
            PrinterService.setPreferredPaperWidthMm(80);
        }
    }
}
