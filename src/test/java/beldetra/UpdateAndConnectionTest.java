/*
 * Checks the update flow and the connection bar against UpdateServerStub on port 18080, which
 * serves VERSION_FILE. Each test starts with that file deleted and writes the JSON it needs with
 * publishVersion. Since the program reports version 1.3, 1.4 counts as newer and 1.3 as up to
 * date. Some tests restart the app within the test to see what config.txt carries across starts,
 * such as a skipped version.
 */
package beldetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetra.stubs.UpdateServerStub;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.ComboBox;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/** Start past the credentials stand-in, with the update server stand-in on the test update address. */
class UpdateAndConnectionTest extends AppTestBase {
    /**
     * The path is relative to the working directory, under target.
     */
    static final Path VERSION_FILE = Paths.get("target", "update-stub", "printer-version.json");
    static final String BANNER = "✨ Nueva versión 1.4 disponible. Haz clic aquí para más información.";
    private ServerSocket updateServer;

    @BeforeEach
    void startUpdateServer() throws Exception {
        Files.createDirectories(VERSION_FILE.getParent());
        // Until publishVersion writes it, a check finds no version file, which is also how the 404
        // case is made.
        Files.deleteIfExists(VERSION_FILE);
        // The surefire settings point the update address and the internet probe's proxy here.
        updateServer = UpdateServerStub.start(18080, VERSION_FILE);
    }

    @AfterEach
    void stopUpdateServer() throws Exception {
        updateServer.close();
    }

    static void publishVersion(String version, boolean mandatory) throws Exception {
        // mandatory goes in unquoted, as a JSON boolean.
        Files.write(VERSION_FILE, ("{\"latestVersion\":\"" + version + "\",\"downloadUrl\":\"http://127.0.0.1:18080/d\","
                + "\"releaseNotes\":\"Notas\",\"mandatory\":" + mandatory + "}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void startListsInstalledPrinters() throws Exception {
        startApp();
        List<String> installed = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .map(PrintService::getName).collect(Collectors.toList());
        ComboBox<String> rowOne = this.<ComboBox<String>>all(openConfiguration(), ".combo-box").get(0);
        assertEquals(installed, rowOne.getItems());
        // With no printers installed, row one has nothing to default to, so printer_1 is checked
        // only when the list isn't empty.
        if (!installed.isEmpty()) {
            assertEquals("SYSTEM::" + installed.get(0), config().getProperty("printer_1"));
        }
    }

    @Test
    void automaticCheckShowsBannerUnlessSkipped() throws Exception {
        publishVersion("1.4", false);
        startApp();
        assertShowing(BANNER);
        clickOn(BANNER);
        clickOn("Omitir Esta Versión");
        assertEquals("1.4", config().getProperty("skipped_version"));
        assertFalse(showing(BANNER));

        closeApp();
        startApp();
        // The banner's absence can't be waited for, so a fixed pause gives the automatic check
        // time to run before asserting.
        WaitForAsyncUtils.sleep(3, TimeUnit.SECONDS);
        assertFalse(showing(BANNER));

        // A mandatory 1.4 is expected to open the update dialog even though 1.4 was skipped.
        publishVersion("1.4", true);
        closeApp();
        startApp();
        assertTrue(shownWindow("Actualización Disponible").isShowing());
        clickOn("Recordar Más Tarde");
        assertTrue(showing(BANNER));
    }

    @Test
    void manualCheckReportsUpToDateOrError() throws Exception {
        publishVersion("1.3", false);
        startApp();
        openConfiguration();
        clickOn("Comprobar Actualizaciones");
        assertTrue(shownWindow("Sin Actualizaciones").isShowing());
        clickOn("OK");

        Files.delete(VERSION_FILE);
        clickOn("Comprobar Actualizaciones");
        assertShowing("Código de respuesta: 404");
    }

    @Test
    void connectionBarFollowsTheProbe() throws Exception {
        startApp();
        // Waits for the first probe to settle into a state that is neither checking nor offline.
        waitUntil(() -> !showing("Comprobando conexión...") && !showing("Sin conexión, revisa tu conexión a internet"));
        // With the update server closed the probe can no longer connect, so the bar must turn to
        // the offline message.
        updateServer.close();
        assertShowing("Sin conexión, revisa tu conexión a internet");
    }
}
