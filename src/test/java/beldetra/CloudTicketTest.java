package beldetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetra.stubs.PubSubServerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tickets from the Pub/Sub stand-in, which the surefire PUBSUB_EMULATOR_HOST points at. */
class CloudTicketTest extends AppTestBase {
    static final String SUB_A = "receipt_sub_A1B2C3D4E";
    static final String SUB_B = "receipt_sub_B2C3D4E5F";
    private PubSubServerStub pubsub;
    private TestPrinter printer;

    @BeforeEach
    void startServers() throws Exception {
        startPubSub(SUB_A, SUB_B);
        printer = new TestPrinter();
    }

    void startPubSub(String... subscriptions) throws Exception {
        String emulatorHost = System.getenv("PUBSUB_EMULATOR_HOST");
        pubsub = PubSubServerStub.start(Integer.parseInt(emulatorHost.substring(emulatorHost.indexOf(':') + 1)), 0, subscriptions);
    }

    @AfterEach
    void stopServers() throws Exception {
        printer.close();
        pubsub.close();
    }

    static String ticket(String text) {
        byte[] escPos = ("\u001B@\u001Ba\u0001" + text + "\nTotal 3.00\n\u001DVA\u0010\n").getBytes(StandardCharsets.ISO_8859_1);
        return Base64.getEncoder().encodeToString(escPos);
    }

    void publish(String subscription, String json) {
        assertTrue(pubsub.publish(subscription, json.getBytes(StandardCharsets.UTF_8)));
    }

    void publishTicket(String subscription, String named, String text) {
        publish(subscription, "{\"subscriptionName\":\"" + named + "\",\"ticketEscPos80Base64\":\"" + ticket(text) + "\",\"uidPedido\":\"42\"}");
    }

    void startLinked(String subscription) throws Exception {
        writeConfig("subscription_id=" + subscription, "printer_1=IP::" + printer.target());
        startApp();
    }

    @Test
    void ticketIsPrintedAndPreviewed() throws Exception {
        startLinked(SUB_A);
        publishTicket(SUB_A, SUB_A, "TIENDA DEMO");
        byte[] printed = printer.next(20);
        assertTrue(MainAppTest.text(printed).contains("TIENDA DEMO"));
        assertTrue(MainAppTest.endsWith(printed, MainAppTest.CUT));
        assertEquals(1, MainAppTest.cuts(printed));
        assertShowing("Volver a imprimir");
        TextArea preview = lookup(".text-area").queryAs(TextArea.class);
        assertEquals("TIENDA DEMO\nTotal 3.00", preview.getText());
        assertTrue(shown(preview));
    }

    @Test
    void ticketsArrivingTogetherEachPrintOnce() throws Exception {
        startLinked(SUB_A);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        CountDownLatch release = new CountDownLatch(1);
        // Both messages are handled while the FX thread is still busy with an earlier task.
        Platform.runLater(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            System.setOut(new PrintStream(log, true));
            publishTicket(SUB_A, SUB_A, "PRIMERO");
            publishTicket(SUB_A, SUB_A, "SEGUNDO");
            waitUntil(() -> log.toString().split("Mensaje reconocido", -1).length > 2);
        } finally {
            System.setOut(out);
            release.countDown();
        }
        String printed = MainAppTest.text(printer.next(20)) + MainAppTest.text(printer.next(20));
        assertTrue(printed.contains("PRIMERO") && printed.contains("SEGUNDO"));
    }

    @Test
    void messagesForOtherSubscriptionsOrWithoutTicketAreDropped() throws Exception {
        startLinked(SUB_A);
        publishTicket(SUB_A, "receipt_sub_OTRO12345", "AJENO");
        publish(SUB_A, "{\"subscriptionName\":\"" + SUB_A + "\",\"ticketEscPos80Base64\":\"no es base64!\"}");
        publish(SUB_A, "{\"subscriptionName\":\"" + SUB_A + "\",\"uidPedido\":\"7\"}");
        publishTicket(SUB_A, SUB_A, "VALIDO");
        assertTrue(MainAppTest.text(printer.next(20)).contains("VALIDO"));
    }

    @Test
    void linkStatusShowsErrorOrUnlinkedAndCheckerRestarts() throws Exception {
        String missing = "receipt_sub_ZZZZZZZZZ";
        startLinked(missing);
        assertShowing("Error de vinculación, compruebe la vinculación.");

        // Once the subscription exists, the checker's restart (every 15 s) receives on it.
        pubsub.close();
        startPubSub(missing);
        publishTicket(missing, missing, "REINTENTO");
        assertTrue(MainAppTest.text(printer.next(40)).contains("REINTENTO"));
        assertFalse(showing("Error de vinculación, compruebe la vinculación."));

        closeApp();
        cleanConfig();
        startApp();
        assertShowing("Aplicación sin vincular. Abre Configuración para vincular al comercio.");
    }

    @Test
    void linkAtStartWithBlankIdReceivesAtOnce() throws Exception {
        startLinked("");
        enterCode("A1B2C3D4E");
        clickOn("OK");
        publishTicket(SUB_A, SUB_A, "ENLAZADO");
        assertTrue(MainAppTest.text(printer.next(20)).contains("ENLAZADO"));
    }

    @Test
    void relinkingReceivesOnTheNewSubscription() throws Exception {
        startLinked(SUB_A);
        link("B2C3D4E5F");
        clickOn("OK");
        publishTicket(SUB_A, SUB_A, "ANTIGUO");
        publishTicket(SUB_B, SUB_B, "NUEVO");
        assertTrue(MainAppTest.text(printer.next(20)).contains("NUEVO"));
    }
}
