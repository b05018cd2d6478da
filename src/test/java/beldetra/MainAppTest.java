/*
 * Drives the windows Main builds through TestFX and checks what reaches config.txt, the
 * TestPrinter listener and the screen. It covers saving and reloading printer rows, copies, paper
 * width and auto-cut; the legacy single printer key; test prints and reprints; the link code
 * dialog, also when config.txt can't be read or written; the log viewer; and the full-screen
 * ticket image. Controls are reached by style class and index, so the tests depend on the order
 * the configuration window lays them out in. The static byte helpers are shared with the other
 * test classes for inspecting raw ESC/POS payloads.
 */
package beldetra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The jobs that need no outside server, driven through the windows that Main.start builds. */
class MainAppTest extends AppTestBase {
    /**
     * The ESC/POS cut command GS V with function 'A' and argument 16, which a ticket must end with
     * when auto-cut is on.
     */
    static final byte[] CUT = {0x1D, 'V', 'A', 16};
    /**
     * ESC d 5, print and feed five lines, which the tests expect at the end instead of the cut
     * when auto-cut is off.
     */
    static final byte[] BOTTOM_MARGIN = {0x1B, 'd', 5};

    static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char, so control bytes survive and contains or split
        // can work on raw payloads.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    static boolean endsWith(byte[] bytes, byte[] end) {
        // The length check keeps copyOfRange from getting a negative start when the payload is
        // shorter than the ending.
        return bytes.length >= end.length && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - end.length, bytes.length), end);
    }

    static int cuts(byte[] bytes) {
        return text(bytes).split("\u001DV", -1).length - 1;
    }

    void setIpTarget(Window config, int row, String target) {
        List<RadioButton> radios = all(config, ".radio-button");
        List<TextField> ipFields = all(config, ".text-field");
        // The tests take each row as having two radio buttons, the second choosing an IP target,
        // and one text field; for row 1 the radio index is 3 and the field index 1.
        clickOn(radios.get(row * 2 + 1));
        clickOn(ipFields.get(row)).write(target).type(KeyCode.ENTER);
    }

    @Test
    void startShowsMainWindow() throws Exception {
        startApp();
        // 1.3 is the version the update tests treat as current.
        assertTrue(stage.getTitle().endsWith(" 1.3"));
        assertTrue(showing("Configuración"));
    }

    @Test
    void configurationIsSavedAndReloaded() throws Exception {
        startApp();
        Window config = openConfiguration();
        setIpTarget(config, 0, "127.0.0.1:9199");
        clickOn("Añadir una impresora extra");
        setIpTarget(config, 1, "localhost:9198");
        List<ComboBox<Integer>> combos = all(config, ".combo-box");
        // Index 4 is the copies box and index 5 the paper width, as the saved copies and
        // paper_width_mm keys below confirm; values are set on the FX thread.
        interact(() -> combos.get(4).setValue(3));
        interact(() -> combos.get(5).setValue(58));
        // Auto-cut starts on, so this click turns it off and the file must hold "false".
        clickOn("Corte automático al final");

        Properties saved = config();
        assertEquals("IP::127.0.0.1:9199", saved.getProperty("printer_1"));
        assertEquals("IP::localhost:9198", saved.getProperty("printer_2"));
        assertEquals("3", saved.getProperty("copies"));
        assertEquals("58", saved.getProperty("paper_width_mm"));
        assertEquals("false", saved.getProperty("auto_cut_enabled"));

        // The restart checks both that starting doesn't rewrite the saved values and that the
        // window is filled from them.
        closeApp();
        startApp();
        assertEquals("58", config().getProperty("paper_width_mm"));
        assertEquals("false", config().getProperty("auto_cut_enabled"));
        config = openConfiguration();
        List<TextField> ipFields = all(config, ".text-field");
        List<ComboBox<Integer>> reloaded = all(config, ".combo-box");
        assertEquals("127.0.0.1:9199", ipFields.get(0).getText());
        assertEquals("localhost:9198", ipFields.get(1).getText());
        assertEquals(3, reloaded.get(4).getValue());
        assertEquals(58, reloaded.get(5).getValue());
        assertFalse(this.<CheckBox>all(config, ".check-box").get(0).isSelected());

        // Removing the extra row must drop printer_2 from the file while printer_1 stays.
        clickOn("Eliminar una impresora extra");
        assertNull(config().getProperty("printer_2"));
        assertEquals("IP::127.0.0.1:9199", config().getProperty("printer_1"));
    }

    @Test
    void legacyPrinterKeyFillsRowOne() throws Exception {
        // The old key carries no mode prefix; the test expects it to load as an IP target in row
        // one, radio index 1.
        writeConfig("printer=127.0.0.1:9100");
        startApp();
        Window config = openConfiguration();
        assertTrue(this.<RadioButton>all(config, ".radio-button").get(1).isSelected());
        assertEquals("127.0.0.1:9100", this.<TextField>all(config, ".text-field").get(0).getText());
    }

    @Test
    void testPrintFollowsPaperCutAndCopies() throws Exception {
        try (TestPrinter printer = new TestPrinter()) {
            writeConfig("printer_1=IP::" + printer.target());
            startApp();
            Window config = openConfiguration();
            clickOn("Imprimir Test");
            // TestPrinter keeps one delivery per connection, so each next() is one ticket.
            byte[] ticket = printer.next(10);
            assertTrue(text(ticket).contains("TEST ESC/POS 80mm"));
            assertTrue(endsWith(ticket, CUT));
            assertEquals(1, cuts(ticket));

            List<ComboBox<Integer>> combos = all(config, ".combo-box");
            interact(() -> combos.get(5).setValue(58));
            clickOn("Corte automático al final");
            clickOn("Imprimir Test");
            ticket = printer.next(10);
            assertTrue(text(ticket).contains("TEST ESC/POS 58mm"));
            // With auto-cut off the payload ends with the feed and holds no GS V at all.
            assertTrue(endsWith(ticket, BOTTOM_MARGIN));
            assertEquals(0, cuts(ticket));

            interact(() -> combos.get(4).setValue(2));
            clickOn("Imprimir Test");
            assertNotNull(printer.next(10));
            assertNotNull(printer.next(10));
            // Two copies mean exactly two deliveries; a null after 2 seconds shows no third was
            // sent.
            assertNull(printer.next(2));
        }
    }

    @Test
    void reprintSendsTheLastTicketAgain() throws Exception {
        try (TestPrinter printer = new TestPrinter()) {
            writeConfig("printer_1=IP::" + printer.target());
            startApp();
            openConfiguration();
            clickOn("Imprimir Test");
            byte[] first = printer.next(10);
            // Brings the main window in front of the configuration window so the robot can reach
            // its reprint button.
            interact(() -> stage.toFront());
            clickOn("Volver a imprimir");
            // The reprint must send the same bytes as the first print.
            assertArrayEquals(first, printer.next(10));
        }
    }

    @Test
    void linkDialogChecksTheCode() throws Exception {
        startApp();
        // "ABC-12" has six characters and a hyphen, so it fails the nine-character alphanumeric
        // rule, and the dialog stays open for another try.
        link("ABC-12");
        assertShowing("Debe ingresar un código alfanumérico de 9 caracteres.");
        assertTrue(shownWindow("Vincular con APP").isShowing());
        clickOn("OK");

        enterCode("A1B2C3D4E");
        // A valid code becomes the subscription id "receipt_sub_" plus the code, held both in
        // config.txt and in Main.suscriptionId.
        assertShowing("Vinculación realizada: receipt_sub_A1B2C3D4E");
        assertEquals("receipt_sub_A1B2C3D4E", config().getProperty("subscription_id"));
        assertEquals("receipt_sub_A1B2C3D4E", Main.suscriptionId);
    }

    @Test
    void linkIsRefusedWhileConfigCannotBeReadOrWritten() throws Exception {
        // The app starts on a clean config; the unreadable file appears only afterwards, when the
        // link tries to save.
        startApp();
        // A hand-written Windows path: "\\u" is a malformed escape, so the file can't be loaded.
        writeConfig("skipped_version=1.4", "printer=C:\\usuarios\\ticket");
        // Kept so the test can show that the refused link leaves the file byte for byte as it was.
        byte[] unreadable = Files.readAllBytes(CONFIG.toPath());
        link("A1B2C3D4E");
        assertShowing("No se pudo guardar la vinculación en config.txt.");
        assertArrayEquals(unreadable, Files.readAllBytes(CONFIG.toPath()));
        clickOn("OK");

        // config.txt now points into a folder that doesn't exist, so it can't be written.
        CONFIG.delete();
        Files.createSymbolicLink(CONFIG.toPath(), new File(CONFIG.getParentFile(), "falta/config.txt").toPath());
        enterCode("A1B2C3D4E");
        assertShowing("No se pudo guardar la vinculación en config.txt.");
        assertTrue(shownWindow("Vincular con APP").isShowing());
        // When the write fails, the in-memory id must not take the new value either.
        assertFalse("receipt_sub_A1B2C3D4E".equals(Main.suscriptionId));
    }

    @Test
    void viewLogsShowsTheLinkEntries() throws Exception {
        startApp();
        link("L0G5V1EW9");
        clickOn("OK");
        // Waits for the configuration window to show again after the link result is dismissed with
        // OK, before "Ver Logs" is clicked.
        shownWindow("Configuración - v");
        clickOn("Ver Logs");
        TextArea logs = this.<TextArea>all(shownWindow("Logs"), ".text-area").get(0);
        assertTrue(logs.getText().contains("Nuevo Subscription ID generado: receipt_sub_L0G5V1EW9"));
    }

    @Test
    void ticketImageOpensFullScreen() throws Exception {
        startApp();
        // The ticket image is picked out by its fit height of 300.
        clickOn(lookup(n -> n instanceof ImageView && ((ImageView) n).getFitHeight() == 300).queryAs(ImageView.class));
        waitUntil(() -> listWindows().stream().anyMatch(w -> w instanceof Stage && ((Stage) w).isFullScreen()));
        Stage fullScreen = (Stage) listWindows().stream().filter(w -> ((Stage) w).isFullScreen()).findFirst().get();
        type(KeyCode.ESCAPE);
        // Escape must close the full-screen stage, not only leave full-screen mode.
        waitUntil(() -> !fullScreen.isShowing());
    }
}
