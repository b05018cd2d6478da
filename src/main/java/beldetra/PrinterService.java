/*
 * Sends a rendered image or prebuilt ESC/POS byte payloads to up to four printers at once, either
 * as a scaled page through the Java print system or as raw ESC/POS bytes written to a print
 * service stream or a TCP socket. The public entry points clean the printer list, then return at
 * once while a background thread runs one pool task per printer, and each task prints its copies
 * in sequence. Every raw ESC/POS payload passes through one finishing step that strips trailing
 * whitespace and cut commands and then appends either a cut or a bottom feed. The paper width and
 * auto-cut settings are static and volatile, shared by all jobs and read at print time, so
 * changing them mid-job affects later copies.
 */
package beldetra;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.image.BitImageWrapper;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Proporciona servicios para imprimir imágenes (ya procesadas/compuestas)
 * en una o varias impresoras, tanto en modo Documento como en modo ESC/POS.
 */
public class PrinterService {

    /**
     * Caps the cleaned printer list, which in turn caps the size of each job's thread pool.
     */
    private static final int MAX_SIMULTANEOUS_PRINTERS = 4;
    /**
     * Mode strings are compared with equals, so callers must pass these exact values, case
     * included.
     */
    private static final String PRINT_MODE_ESC_POS = "ESC/POS";
    private static final String PRINT_MODE_DOCUMENT = "Documento";
    /**
     * Port used when a network target gives no port of its own.
     */
    private static final int DEFAULT_ESC_POS_NETWORK_PORT = 9100;
    /**
     * Applies only to opening the socket in sendEscPosToNetwork.
     */
    private static final int NETWORK_CONNECT_TIMEOUT_MS = 5000;
    /**
     * Lines fed after the payload when auto-cut is off, sent as the single parameter byte of the
     * feed command.
     */
    private static final int ESC_POS_BOTTOM_MARGIN_LINES = 5;
    private static final int PAPER_WIDTH_MM_58 = 58;
    private static final int PAPER_WIDTH_MM_80 = 80;
    /**
     * Read by printEscPos to pick the scaled image width and by resolveEscPosPayload to pick
     * between the two prebuilt payloads; volatile so a value set from another thread is seen by
     * the print threads.
     */
    private static volatile int preferredPaperWidthMm = PAPER_WIDTH_MM_80;
    /**
     * Read on every call to applyBottomMarginAndOptionalCut, so it decides per copy whether the
     * payload ends with a cut or with a plain feed.
     */
    private static volatile boolean autoCutEnabled = true;

    public static void setPreferredPaperWidthMm(int paperWidthMm) {
        // Only 58 is kept as given; any other value, such as 76 or 0, becomes 80.
        preferredPaperWidthMm = (paperWidthMm == PAPER_WIDTH_MM_58) ? PAPER_WIDTH_MM_58 : PAPER_WIDTH_MM_80;
        System.out.println("INFO: Ancho de impresión ESC/POS: " + preferredPaperWidthMm + "mm");
    }

    public static void setAutoCutEnabled(boolean enabled) {
        autoCutEnabled = enabled;
        System.out.println("INFO: Corte automático ESC/POS: " + autoCutEnabled);
    }

    /**
     * Imprime la imagen en una sola impresora.
     *
     * @param image          La imagen ya procesada.
     * @param selectedPrinter Nombre de la impresora seleccionada.
     * @param printingMode   "ESC/POS" o "Documento".
     * @param copies         Número de copias a imprimir.
     */
    public static void executePrinting(BufferedImage image, String selectedPrinter, String printingMode, int copies) {
        // A null or blank name is dropped by normalizePrinters, so this call then logs a warning
        // and prints nothing.
        List<String> printers = new ArrayList<>();
        printers.add(selectedPrinter);
        executePrinting(image, printers, printingMode, copies);
    }

    /**
     * Imprime la imagen en las impresoras seleccionadas (máx. 4) en paralelo.
     *
     * @param image           La imagen ya procesada.
     * @param selectedPrinters Lista de impresoras seleccionadas por el usuario.
     * @param printingMode    "ESC/POS" o "Documento".
     * @param copies          Número de copias a imprimir.
     */
    public static void executePrinting(BufferedImage image, List<String> selectedPrinters, String printingMode, int copies) {
        // Done before the thread starts so that an empty list returns early without creating a
        // thread or pool.
        List<String> printers = normalizePrinters(selectedPrinters);
        if (printers.isEmpty()) {
            System.out.println("WARN: No se han seleccionado impresoras. Se omite la impresión.");
            return;
        }

        // The caller gets control back at once; results and errors are reported only through
        // console output.
        new Thread(() -> {
            // One thread per printer, at most four after normalizePrinters, so all printers are
            // served in parallel while each printer's copies run one after another.
            ExecutorService executor = Executors.newFixedThreadPool(printers.size());
            try {
                System.out.println("INFO: Impresión en modo " + printingMode + " iniciada para " + printers.size() + " impresora(s).");
                for (String printer : printers) {
                    executor.submit(() -> {
                        try {
                            // Network-looking names are sent straight over TCP only in ESC/POS
                            // mode; in document mode every name is looked up as a print service.
                            boolean directIpMode = PRINT_MODE_ESC_POS.equals(printingMode) && isNetworkTarget(printer);
                            // The try wraps the whole loop, so an exception on one copy skips the
                            // remaining copies for that printer but leaves the other printers'
                            // tasks running; with copies of zero or less nothing prints yet the
                            // finished message is still logged.
                            for (int i = 0; i < copies; i++) {
                                if (PRINT_MODE_ESC_POS.equals(printingMode)) {
                                    printEscPos(image, printer, directIpMode);
                                } else if (PRINT_MODE_DOCUMENT.equals(printingMode)) {
                                    printDocument(image, printer);
                                } else {
                                    System.out.println("WARN: Modo de impresión no reconocido: " + printingMode);
                                    // Leaves the task after logging once, without printing
                                    // anything or logging the finished message.
                                    return;
                                }
                            }
                            System.out.println("INFO: Impresión finalizada en " + printer + " (" + copies + " copia(s)).");
                        } catch (Exception ex) {
                            System.out.println("ERROR: Error durante la impresión en " + printer + " " + ex);
                        }
                    });
                }
            } catch (Exception ex) {
                System.out.println("ERROR: Error durante la impresión " + ex);
            } finally {
                // Stops new submissions, then this thread waits up to five minutes for running
                // jobs before interrupting them; the wait happens off the caller's thread.
                executor.shutdown();
                try {
                    if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread's owner can still see it after the
                    // pool is forced down.
                    Thread.currentThread().interrupt();
                    executor.shutdownNow();
                }
            }
        }).start();
    }

    /**
     * Sobrecarga que usa el modo ESC/POS por defecto.
     */
    public static void executeEscPosPrinting(
            byte[] escPos58,
            byte[] escPos80,
            List<String> selectedPrinters,
            int copies
    ) {
        // Passing the ESC/POS mode lets printer names that look like network targets be reached
        // over TCP.
        executeEscPosPrinting(escPos58, escPos80, selectedPrinters, copies, PRINT_MODE_ESC_POS);
    }

    public static void executeEscPosPrinting(
            byte[] escPos58,
            byte[] escPos80,
            List<String> selectedPrinters,
            int copies,
            String printingMode
    ) {
        // Both payloads being null or empty is checked before any thread is created; a single
        // usable width is enough to go on.
        List<String> printers = normalizePrinters(selectedPrinters);
        if (printers.isEmpty()) {
            System.out.println("WARN: No se han seleccionado impresoras. Se omite la impresión ESC/POS.");
            return;
        }
        if (!hasData(escPos58) && !hasData(escPos80)) {
            System.out.println("WARN: No hay bytes ESC/POS para imprimir.");
            return;
        }

        new Thread(() -> {
            ExecutorService executor = Executors.newFixedThreadPool(printers.size());
            try {
                System.out.println("INFO: Impresión ESC/POS directa iniciada para " + printers.size() + " impresora(s).");
                for (String printer : printers) {
                    executor.submit(() -> {
                        try {
                            // With any mode string other than ESC/POS, every target is treated as
                            // a print service name, even one that looks like an address.
                            boolean directIpMode = PRINT_MODE_ESC_POS.equals(printingMode) && isNetworkTarget(printer);
                            // Chosen once per printer, so every copy for that printer uses the
                            // same byte array.
                            byte[] payload = resolveEscPosPayload(printer, escPos58, escPos80);
                            if (!hasData(payload)) {
                                System.out.println("WARN: No hay payload ESC/POS disponible para " + printer);
                                return;
                            }
                            for (int i = 0; i < copies; i++) {
                                printEscPosRaw(payload, printer, directIpMode);
                            }
                            System.out.println("INFO: Impresión ESC/POS directa finalizada en " + printer + " (" + copies + " copia(s)).");
                        } catch (Exception ex) {
                            System.out.println("ERROR: Error durante la impresión ESC/POS directa en " + printer + " " + ex);
                        }
                    });
                }
            } catch (Exception ex) {
                System.out.println("ERROR: Error durante la impresión ESC/POS directa " + ex);
            } finally {
                executor.shutdown();
                try {
                    if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    executor.shutdownNow();
                }
            }
        }).start();
    }

    /**
     * Trims each name, drops null and blank entries, removes duplicates while keeping first-seen
     * order, and keeps at most the first four. For example, [" A", "A", null, "B"] becomes ["A",
     * "B"]; a null list gives an empty list.
     */
    private static List<String> normalizePrinters(List<String> selectedPrinters) {
        Set<String> uniquePrinters = new LinkedHashSet<>();
        if (selectedPrinters != null) {
            for (String printer : selectedPrinters) {
                if (printer != null && !printer.trim().isEmpty()) {
                    uniquePrinters.add(printer.trim());
                }
            }
        }
        List<String> printers = new ArrayList<>(uniquePrinters);
        if (printers.size() > MAX_SIMULTANEOUS_PRINTERS) {
            printers = new ArrayList<>(printers.subList(0, MAX_SIMULTANEOUS_PRINTERS));
        }
        return printers;
    }

    /**
     * Treats both null and zero-length arrays as having no data.
     */
    private static boolean hasData(byte[] payload) {
        return payload != null && payload.length > 0;
    }

    /**
     * Picks a payload in three passes: the one matching the preferred width, then one matching a
     * "58" or "80" in the printer name, then whichever is present with 80 first. For example, with
     * 80 preferred, no 80 mm bytes and a printer named "Caja 58mm", the name check returns the 58
     * mm bytes. Returns null only when both arrays lack data.
     */
    private static byte[] resolveEscPosPayload(String printerName, byte[] escPos58, byte[] escPos80) {
        if (preferredPaperWidthMm == PAPER_WIDTH_MM_58 && hasData(escPos58)) {
            return escPos58;
        }
        if (preferredPaperWidthMm == PAPER_WIDTH_MM_80 && hasData(escPos80)) {
            return escPos80;
        }

        // The lowercasing has no effect on digits, so the matches below are plain substring
        // checks.
        String normalizedName = printerName == null ? "" : printerName.toLowerCase();
        boolean looks58 = normalizedName.contains("58");
        boolean looks80 = normalizedName.contains("80");

        if (looks58 && hasData(escPos58)) {
            return escPos58;
        }
        if (looks80 && hasData(escPos80)) {
            return escPos80;
        }

        // Default preferred: 80mm, then 58mm fallback.
        if (hasData(escPos80)) {
            return escPos80;
        }
        if (hasData(escPos58)) {
            return escPos58;
        }
        return null;
    }

    /**
     * Matches the exact, case-sensitive service name and returns the first match, or null when no
     * installed service has that name.
     */
    private static PrintService findPrintServiceByName(String printerName) {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService service : services) {
            if (service.getName().equals(printerName)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Looks up the service, prints one page with the image fitted to the imageable area, and
     * rethrows any failure so the calling task stops its remaining copies.
     */
    private static void printDocument(BufferedImage image, String printerName) throws Exception {
        try {
            PrintService selectedService = findPrintServiceByName(printerName);
            if (selectedService == null) {
                System.out.println("WARN: Impresora no encontrada: " + printerName);
                return;
            }

            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintable(new Printable() {
                @Override
                public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                    // Only page 0 exists, so each call to this method prints exactly one page.
                    if (pageIndex > 0) {
                        return NO_SUCH_PAGE;
                    }

                    double pageWidth = pageFormat.getImageableWidth();
                    double pageHeight = pageFormat.getImageableHeight();
                    double imageWidth = image.getWidth();
                    double imageHeight = image.getHeight();

                    double scaleX = pageWidth / imageWidth;
                    double scaleY = pageHeight / imageHeight;
                    // Takes the smaller scale so the image fits the imageable area with its aspect
                    // ratio kept, centred on the spare axis. For example, with a 500x700 area and
                    // a 1000x500 image, the scale is 0.5, the size 500x250, and the offsets from
                    // the area's corner x=0, y=225.
                    double scale = Math.min(scaleX, scaleY);

                    int printWidth = (int) (imageWidth * scale);
                    int printHeight = (int) (imageHeight * scale);

                    // Integer division is not involved here; the doubles are truncated only after
                    // the centring offset is added to the imageable origin.
                    int x = (int)(pageFormat.getImageableX() + (pageWidth - printWidth) / 2);
                    int y = (int)(pageFormat.getImageableY() + (pageHeight - printHeight) / 2);

                    graphics.drawImage(image, x, y, printWidth, printHeight, null);
                    return PAGE_EXISTS;
                }
            });

            job.setPrintService(selectedService);
            job.print();
            System.out.println("INFO: Impresión de documento realizada correctamente en " + printerName);
        } catch (Exception ex) {
            System.out.println("ERROR: Error en la impresión de documento " + ex);
            throw ex;
        }
    }

    /**
     * Scales and rasterises the image, adds the paper ending, then sends the bytes either over TCP
     * or to the named print service; the width is reread on each copy.
     */
    private static void printEscPos(BufferedImage image, String printerName, boolean directIpMode) throws Exception {
        try {
            // Escalamos la imagen al ancho deseado
            int maxWidth = (preferredPaperWidthMm == PAPER_WIDTH_MM_58) ? 384 : 512;
            // Width is 384 pixels when 58 mm is preferred and 512 otherwise, with height following
            // the image's proportions.
            BufferedImage scaledImage = scaleImageToWidth(image, maxWidth);
            byte[] escPosPayload = applyBottomMarginAndOptionalCut(buildEscPosImagePayload(scaledImage));

            // In direct IP mode the name is parsed as a host and port, and no print service lookup
            // is made.
            if (directIpMode) {
                sendEscPosToNetwork(escPosPayload, printerName);
                System.out.println("INFO: Impresión ESC/POS por IP realizada correctamente en " + printerName);
                return;
            }

            PrintService selectedService = findPrintServiceByName(printerName);
            if (selectedService == null) {
                System.out.println("WARN: Impresora no encontrada: " + printerName);
                return;
            }

            // The stream is closed by try-with-resources after the flush, so each copy is sent as
            // its own job.
            try (PrinterOutputStream printerOutputStream = new PrinterOutputStream(selectedService)) {
                printerOutputStream.write(escPosPayload);
                printerOutputStream.flush();
            }
            System.out.println("INFO: Impresión ESC/POS realizada correctamente en " + printerName);
        } catch (Exception ex) {
            System.out.println("ERROR: Error en la impresión ESC/POS " + ex);
            throw ex;
        }
    }

    /**
     * Same delivery path as printEscPos, but for bytes built elsewhere; the finishing step removes
     * any cut they already end with so only one ending is added.
     */
    private static void printEscPosRaw(byte[] escPosPayload, String printerName, boolean directIpMode) throws Exception {
        try {
            byte[] payloadWithPaperHandling = applyBottomMarginAndOptionalCut(escPosPayload);
            if (directIpMode) {
                sendEscPosToNetwork(payloadWithPaperHandling, printerName);
                System.out.println("INFO: Payload ESC/POS enviado por IP a " + printerName);
                return;
            }

            PrintService selectedService = findPrintServiceByName(printerName);
            if (selectedService == null) {
                System.out.println("WARN: Impresora no encontrada: " + printerName);
                return;
            }

            try (PrinterOutputStream printerOutputStream = new PrinterOutputStream(selectedService)) {
                printerOutputStream.write(payloadWithPaperHandling);
                printerOutputStream.flush();
            }
            System.out.println("INFO: Payload ESC/POS enviado correctamente a " + printerName);
        } catch (Exception ex) {
            System.out.println("ERROR: Error al enviar payload ESC/POS a " + printerName + " " + ex);
            throw ex;
        }
    }

    /**
     * Encodes the image as a centred bitonal raster after a one-line feed, and takes the bytes
     * before the streams are closed.
     */
    private static byte[] buildEscPosImagePayload(BufferedImage scaledImage) throws Exception {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                EscPos escpos = new EscPos(outputStream)) {
            BitImageWrapper imageWrapper = new BitImageWrapper();
            imageWrapper.setJustification(EscPosConst.Justification.Center);

            BitonalThreshold algorithm = new BitonalThreshold();
            EscPosImage escposImage = new EscPosImage(new CoffeeImageImpl(scaledImage), algorithm);

            // Feeds one line ahead of the image so printing starts below the current position.
            escpos.feed(1);
            escpos.write(imageWrapper, escposImage);
            escpos.flush();
            return outputStream.toByteArray();
        }
    }

    /**
     * Null or empty input comes back unchanged with no ending added; otherwise trailing whitespace
     * and cuts are removed first, so running this twice on its own output still leaves a single
     * cut or feed.
     */
    private static byte[] applyBottomMarginAndOptionalCut(byte[] escPosPayload) throws IOException {
        if (!hasData(escPosPayload)) {
            return escPosPayload;
        }
        // Without this trim a payload that already ends with a cut would be cut twice, or cut and
        // then fed when auto-cut is off.
        byte[] payloadWithoutTrailingCut = trimTrailingCutCommands(escPosPayload);

        // The extra 16 bytes are only initial capacity; at most four bytes are appended.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(payloadWithoutTrailingCut.length + 16)) {
            output.write(payloadWithoutTrailingCut);

            if (autoCutEnabled) {
                appendCutCommand(output);
            } else {
                appendBottomMargin(output);
            }

            return output.toByteArray();
        }
    }

    private static void appendBottomMargin(ByteArrayOutputStream output) {
        // ESC d n => feed n lines.
        int safeLines = Math.max(0, Math.min(255, ESC_POS_BOTTOM_MARGIN_LINES));
        if (safeLines == 0) {
            return;
        }
        output.write(0x1B);
        output.write('d');
        output.write(safeLines);
    }

    /**
     * Writes the bytes 1D 56 41 10, a four-byte form that trailingCutCommandLength recognises,
     * which is why repeated finishing replaces this cut instead of stacking it.
     */
    private static void appendCutCommand(ByteArrayOutputStream output) {
        // GS V A 16 => feed and partial cut.
        output.write(0x1D);
        output.write('V');
        output.write('A');
        output.write(16);
    }

    /**
     * Works backwards from the end, alternately dropping LF, CR, space and tab bytes and one
     * recognised cut command, until a pass changes nothing. For example, "... 1D 56 41 10 0A 0A"
     * loses the two 0A bytes, then the four cut bytes, then stops. Returns the same array when
     * nothing was trimmed, an empty array when everything was, and a copy otherwise.
     */
    private static byte[] trimTrailingCutCommands(byte[] payload) {
        if (!hasData(payload)) {
            return payload;
        }

        int end = payload.length;
        while (true) {
            boolean modified = false;
            while (end > 0) {
                int value = payload[end - 1] & 0xFF;
                if (value == 0x0A || value == 0x0D || value == 0x20 || value == 0x09) {
                    end--;
                    modified = true;
                    continue;
                }
                break;
            }

            int cutLength = trailingCutCommandLength(payload, end);
            if (cutLength > 0) {
                end -= cutLength;
                modified = true;
            }

            // Stopping at end <= 0 keeps trailingCutCommandLength from reading before the start of
            // the array.
            if (!modified || end <= 0) {
                break;
            }
        }

        if (end == payload.length) {
            return payload;
        }
        if (end <= 0) {
            return new byte[0];
        }
        return Arrays.copyOf(payload, end);
    }

    /**
     * Returns 3 for GS V followed by 00, 01, 30 or 31 ending at endExclusive, 4 for GS V followed
     * by 41, 42, 61 or 62 plus any final parameter byte, and 0 otherwise. The three-byte form is
     * checked first.
     */
    private static int trailingCutCommandLength(byte[] payload, int endExclusive) {
        if (endExclusive < 3) {
            return 0;
        }

        int b0 = payload[endExclusive - 3] & 0xFF;
        int b1 = payload[endExclusive - 2] & 0xFF;
        int b2 = payload[endExclusive - 1] & 0xFF;
        if (b0 == 0x1D && b1 == 0x56 && (b2 == 0x00 || b2 == 0x01 || b2 == 0x30 || b2 == 0x31)) {
            return 3;
        }

        if (endExclusive >= 4) {
            int c0 = payload[endExclusive - 4] & 0xFF;
            int c1 = payload[endExclusive - 3] & 0xFF;
            int c2 = payload[endExclusive - 2] & 0xFF;
            if (c0 == 0x1D && c1 == 0x56 && (c2 == 0x41 || c2 == 0x42 || c2 == 0x61 || c2 == 0x62)) {
                return 4;
            }
        }

        return 0;
    }

    /**
     * Parse errors come out as IllegalArgumentException before any connection is tried.
     */
    private static void sendEscPosToNetwork(byte[] escPosPayload, String networkTargetRaw) throws IOException {
        NetworkPrinterTarget target = parseNetworkTarget(networkTargetRaw);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(target.host, target.port), NETWORK_CONNECT_TIMEOUT_MS);
            // Disables Nagle's algorithm so the small final write is not held back waiting for
            // more data.
            socket.setTcpNoDelay(true);
            try (OutputStream outputStream = socket.getOutputStream()) {
                outputStream.write(escPosPayload);
                outputStream.flush();
            }
        }
    }

    private static NetworkPrinterTarget parseNetworkTarget(String networkTargetRaw) {
        if (networkTargetRaw == null) {
            throw new IllegalArgumentException("Destino IP vacío.");
        }

        String normalized = networkTargetRaw.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Destino IP vacío.");
        }

        if (normalized.startsWith("tcp://")) {
            normalized = normalized.substring("tcp://".length()).trim();
        }

        String host = normalized;
        int port = DEFAULT_ESC_POS_NETWORK_PORT;

        // Brackets let a host that contains colons carry a port; anything after the closing
        // bracket must start with a colon.
        if (normalized.startsWith("[") && normalized.contains("]")) {
            int closeBracket = normalized.indexOf(']');
            host = normalized.substring(1, closeBracket).trim();
            String remainder = normalized.substring(closeBracket + 1).trim();
            if (!remainder.isEmpty()) {
                if (!remainder.startsWith(":")) {
                    throw new IllegalArgumentException("Formato de destino inválido: " + networkTargetRaw);
                }
                port = parsePort(remainder.substring(1).trim(), networkTargetRaw);
            }
        } else {
            int firstColon = normalized.indexOf(':');
            int lastColon = normalized.lastIndexOf(':');
            // firstColon > 0 rejects a leading colon, so ":9101" keeps the whole string as the
            // host instead of an empty one.
            if (firstColon > 0 && firstColon == lastColon) {
                host = normalized.substring(0, firstColon).trim();
                port = parsePort(normalized.substring(firstColon + 1).trim(), networkTargetRaw);
            }
        }

        if (host.isEmpty()) {
            throw new IllegalArgumentException("Host IP vacío: " + networkTargetRaw);
        }

        return new NetworkPrinterTarget(host, port);
    }

    /**
     * Requires a decimal number from 1 to 65535; empty or non-numeric text and out-of-range values
     * all raise IllegalArgumentException naming the full target.
     */
    private static int parsePort(String portRaw, String networkTargetRaw) {
        if (portRaw == null || portRaw.isEmpty()) {
            throw new IllegalArgumentException("Puerto vacío en destino: " + networkTargetRaw);
        }

        int port;
        try {
            port = Integer.parseInt(portRaw);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Puerto inválido en destino: " + networkTargetRaw, ex);
        }

        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Puerto fuera de rango en destino: " + networkTargetRaw);
        }

        return port;
    }

    /**
     * Only decides how a name is sent; it accepts the same shapes as parseNetworkTarget plus a
     * dotted four-number form with an optional port, so a print service name with a single colon
     * would be sent over TCP.
     */
    private static boolean isNetworkTarget(String printerOrTarget) {
        if (printerOrTarget == null) {
            return false;
        }
        String value = printerOrTarget.trim();
        if (value.isEmpty()) {
            return false;
        }
        if (value.startsWith("tcp://")) {
            return true;
        }
        // The pattern checks digit counts only, not values, so parts above 255 still match.
        if (value.matches("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?$")) {
            return true;
        }
        if (value.startsWith("[") && value.contains("]")) {
            return true;
        }

        // host:port form with a single colon
        int firstColon = value.indexOf(':');
        int lastColon = value.lastIndexOf(':');
        return firstColon > 0 && firstColon == lastColon;
    }

    /**
     * Immutable host and port pair produced by parseNetworkTarget and read directly by
     * sendEscPosToNetwork.
     */
    private static class NetworkPrinterTarget {
        private final String host;
        private final int port;

        private NetworkPrinterTarget(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Scales to the exact target width, enlarging narrower images too, and draws into a grayscale
     * image with bicubic interpolation. Height is the proportional value truncated, then made odd.
     * For example, a 1000x750 image scaled to 512 wide gives 750 x 0.512 = 384, which is even and
     * becomes 383.
     */
    private static BufferedImage scaleImageToWidth(BufferedImage image, int targetWidth) {
        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();

        double scaleFactor = (double) targetWidth / originalWidth;
        int targetHeight = (int)(originalHeight * scaleFactor);

        // Asegurar que la altura sea impar
        if (targetHeight % 2 == 0) {
            targetHeight--;
        }

        BufferedImage scaledImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g2d = scaledImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.drawImage(image, 0, 0, targetWidth, targetHeight, null);
        g2d.dispose();

        System.out.println("DEBUG: Imagen escalada a ancho: " + targetWidth + ", alto: " + targetHeight);
        return scaledImage;
    }
}
