/*
 * Gives the UI tests a shared harness: before each test config.txt is deleted and the static
 * Main.suscriptionId is emptied, and startApp then starts Main through TestFX on the registered
 * primary stage. Tests find windows by title prefix and nodes by style class or by the exact text
 * of a Labeled. waitUntil gives every asynchronous check up to 20 seconds. link and enterCode
 * chain the configuration window, its link button and the code dialog, so a test can link with one
 * call.
 */
package beldetra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as Main.start builds it, on a clean config.txt under the test APPDATA, and
 * closes it after each test.
 */
abstract class AppTestBase extends FxRobot {
    /**
     * APPDATA is read from the environment; if it is unset, getenv gives null and File resolves
     * the path against the working directory.
     */
    static final File CONFIG = new File(System.getenv("APPDATA"), "BeldeTra/config.txt");
    Stage stage;
    private Main app;

    @BeforeAll
    static void registerStage() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    @BeforeEach
    void cleanConfig() {
        CONFIG.delete();
        // The field is static, so without this reset a link made by one test would carry into the
        // next test in the same JVM.
        Main.suscriptionId = "";
    }

    @AfterEach
    void closeApp() throws Exception {
        // app stays null when a test never called startApp, but cleanupStages still closes any
        // windows left open.
        if (app != null) {
            FxToolkit.cleanupApplication(app);
        }
        FxToolkit.cleanupStages();
    }

    void startApp() throws Exception {
        // The primary stage is registered again on each start, so tests that close and restart the
        // app within one test get a valid stage.
        stage = FxToolkit.registerPrimaryStage();
        app = (Main) FxToolkit.setupApplication(Main::new);
        // Lets the FX work queued by start finish before the test looks up nodes.
        WaitForAsyncUtils.waitForFxEvents();
    }

    void writeConfig(String... lines) throws IOException {
        CONFIG.getParentFile().mkdirs();
        // Lines are joined with \n and no trailing newline; ISO-8859-1 is the encoding
        // Properties.load uses when reading a stream.
        Files.write(CONFIG.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
    }

    Properties config() throws IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG)) {
            props.load(in);
        }
        return props;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
    }

    Window shownWindow(String titlePrefix) throws Exception {
        // title() turns non-Stage windows and null titles into "", so startsWith never sees null.
        waitUntil(() -> listWindows().stream().anyMatch(w -> w instanceof Stage && title(w).startsWith(titlePrefix)));
        return listWindows().stream().filter(w -> title(w).startsWith(titlePrefix)).findFirst().get();
    }

    private static String title(Window window) {
        String title = window instanceof Stage ? ((Stage) window).getTitle() : null;
        return title == null ? "" : title;
    }

    Window openConfiguration() throws Exception {
        clickOn("Configuración");
        return shownWindow("Configuración - v");
    }

    /** The nodes of one style class in a window, in scene order. */
    <T extends Node> List<T> all(Window window, String styleClass) {
        // lookup takes a CSS selector, so callers pass the class with its leading dot, as
        // ".text-field"; the copy makes the result indexable.
        return new ArrayList<>(from(window.getScene().getRoot()).lookup(styleClass).<T>queryAll());
    }

    /** True when a shown node carries exactly this text. */
    boolean showing(String text) {
        // Matches the whole text with equals, not a substring, and counts only nodes that shown()
        // accepts.
        return lookup(node -> node instanceof Labeled && text.equals(((Labeled) node).getText()) && shown(node)).tryQuery().isPresent();
    }

    static boolean shown(Node node) {
        // A node whose own visible flag is true is still hidden when any ancestor is invisible,
        // hence the walk up the parents.
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        // A node detached from any scene, or in a window that isn't showing, counts as not shown.
        return node.getScene() != null && node.getScene().getWindow() != null && node.getScene().getWindow().isShowing();
    }

    void assertShowing(String text) throws Exception {
        waitUntil(() -> showing(text));
        // waitFor throws after 20 seconds without success, so this assert only repeats the check
        // once it has passed.
        assertTrue(showing(text));
    }

    /** Links through the configuration window's link button with the given code. */
    void link(String code) throws Exception {
        openConfiguration();
        // The button reads "VINCULAR AL COMERCIO" before the first link and "Revincular" after it.
        clickOn(showing("VINCULAR AL COMERCIO") ? "VINCULAR AL COMERCIO" : "Revincular");
        enterCode(code);
    }

    /** Confirms the code in the open link dialog. */
    void enterCode(String code) throws Exception {
        // The code goes into the dialog's first text field, set on the FX thread through interact.
        TextField input = this.<TextField>all(shownWindow("Vincular con APP"), ".text-field").get(0);
        interact(() -> input.setText(code));
        clickOn("Confirmar vinculación");
    }
}
