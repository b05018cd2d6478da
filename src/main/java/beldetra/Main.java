/*
 * Runs a desktop tray application that takes print jobs from a Pub/Sub subscription and sends
 * ESC/POS receipt bytes, through PrinterService, to up to four configured printers. start builds
 * the window and loads the properties config: subscription id, printer targets, copies, paper
 * width and auto-cut. It then starts the subscriber, a ten-second internet checker, a
 * fifteen-second checker that restarts a failed subscriber, and a background update check. Each
 * accepted message is decoded, printed on the JavaFX thread, shown as a text preview with control
 * sequences removed, and kept for reprinting. Most settings changes call saveConfig, which merges
 * into and rewrites the config file, and main holds a file lock so a second copy exits.
 */
package beldetra;

import com.google.api.core.ApiService;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.pubsub.v1.MessageReceiver;
import com.google.cloud.pubsub.v1.Subscriber;
import com.google.cloud.pubsub.v1.stub.SubscriberStubSettings;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.pubsub.v1.ProjectSubscriptionName;
import io.grpc.ManagedChannelBuilder;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * The instance holds all shared state: UI controls, the last ticket, the subscriber and both
 * schedulers. That state is read and written from the JavaFX thread, from Pub/Sub receiver threads
 * and from plain background threads; UI work from those threads goes through Platform.runLater.
 */
public class Main extends Application {
    /**
     * Every PrinterService call in this class passes this mode, including the image fallback in
     * printStoredTicket, and saveConfig logs it as fixed.
     */
    private static final String PRINT_MODE_ESC_POS = "ESC/POS";
    private static final String PRINTER_TARGET_SYSTEM_PREFIX = "SYSTEM::";
    private static final String PRINTER_TARGET_IP_PREFIX = "IP::";
    
    /**
     * This is the same object as printerComboBoxes.get(0), so writing through either one changes
     * both; saveConfig reads it to fill the single "printer" key.
     */
    private ComboBox<String> printerComboBox;  // Keep for backward compatibility
    /**
     * These four combos are never placed in a scene by this class; they hold the prefixed target
     * of each row and the list of installed printer names, which the configuration dialog copies
     * into its own controls.
     */
    private List<ComboBox<String>> printerComboBoxes;  // Support multiple printers
    /**
     * Only the values 1 to 5 are offered, and loadStoredSubscriptionId ignores stored values
     * outside that range.
     */
    private ComboBox<Integer> copiesComboBox;
    /**
     * Every assignment in this class maps the value to 58 or 80, with anything other than 58
     * becoming 80; each change is also pushed to PrinterService.
     */
    private int preferredPaperWidthMm = 80;
    /**
     * Defaults to true and is mirrored into PrinterService whenever it is loaded or toggled.
     */
    private boolean autoCutEnabled = true;
    
    private javafx.scene.image.ImageView ticketImage;
    /**
     * Takes the place of ticketImage once the first cloud ticket arrives; showEscPosPreview shows
     * it and hides the image.
     */
    private javafx.scene.control.TextArea posCodePreview;
    private javafx.scene.control.Button reprintButton; // Botón para reimprimir
	/**
	 * Radius 190, drawn behind the ticket image; its fill is replaced on each animation tick by
	 * updateGradient.
	 */
	Circle backgroundCircle = new Circle(190);
	/**
	 * The animation walks this list in a cycle, and the two indices below always point at
	 * neighbours modulo its size: with three colours they go (0,1), (1,2), (2,0), then (0,1)
	 * again.
	 */
	private List<Color> gradientColors = Arrays.asList(
	    Color.LIGHTBLUE, Color.LIGHTSLATEGRAY, Color.LIGHTCYAN
	);
	/**
	 * Advanced only by the end key frame of the colour timeline, every two seconds.
	 */
	private int currentColorIndex = 0;
	private int nextColorIndex = 1;
	private javafx.animation.Timeline colorTransition;
	/**
	 * Holds the latest gradient built by updateGradient; it is null until setupGradientAnimation
	 * first runs.
	 */
	RadialGradient gradient;
	// Etiqueta y barras de estado
	private Label vinculacionLabel;
	private HBox statusBarConexion;  // Barra inferior para estado de conexión
	private Label statusLabelConexion;
	private HBox statusBarSuscripcion;  // Barra inferior para estado de suscripción
	private Label statusLabelSuscripcion;
	private HBox statusBarUpdate; // Barra inferior para actualizaciones
	private Label statusLabelUpdate;
	/**
	 * Filled by either update check when a newer remote version is found; showUpdateDialog does
	 * nothing while availableVersion is null.
	 */
	private String availableVersion = null; // Versión disponible (si existe)
	private String availableVersionUrl = null; // URL de descarga
	private String availableVersionNotes = null; // Notas de la versión
	/**
	 * printStoredTicket prefers the two ESC/POS arrays and falls back to this image only when both
	 * are empty; each new ESC/POS ticket sets it back to null.
	 */
	private BufferedImage lastPrintedImage;
	private byte[] lastTicketEscPos58;   // Último ticket ESC/POS de 58mm
	private byte[] lastTicketEscPos80;   // Último ticket ESC/POS de 80mm

	/**
	 * Null while the app is unlinked, before the first start and after a stop for relinking; a
	 * replacement is built by startSubscriber.
	 */
	private Subscriber subscriber;
	/**
	 * Runs the internet check; executorService and subscriptionChecker are each single-threaded
	 * and are shut down in stop and during uninstall.
	 */
	private ScheduledExecutorService executorService;
	private ScheduledExecutorService subscriptionChecker;
    private TrayIcon trayIcon;
    /**
     * Static because main takes the lock before launch creates the Application instance; stop, the
     * shutdown hook and uninstallApplication all release it.
     */
    private static FileLock lock;
	private static java.nio.channels.FileChannel channel;
	
    /**
     * Combined with suscriptionId to form the full subscription name given to the subscriber.
     */
    private static final String PROJECT_ID = "your-project-id";
    /**
     * Classpath path of the service account JSON; loadAndSetCredentials copies it to a temp file
     * and startSubscriber reads it again directly for its credentials.
     */
    private static final String CREDENCIALES = "/kieroplus-master-a46d825976aa.json";
    /**
     * A blank value or "receiptSub" both mean unlinked: startSubscriber then builds no subscriber,
     * and the config dialog shows the link button; the receiver also compares each message's
     * subscriptionName against this value.
     */
    public static String suscriptionId = "";
    
    /**
     * Must be dot-separated integers because compareVersions parses each part; it also appears in
     * the window title, the tray tooltip and the User-Agent header.
     */
    private static final String CURRENT_VERSION = "1.3"; // Versión actual de la app 
    // The system property beldetra.updateUrl points the update check at another server.
    private static final String UPDATE_URL = System.getProperty("beldetra.updateUrl", "https://updates.example/printer-version.json");
    
    /**
     * Order matters here: the combos must exist before loadStoredSubscriptionId writes into them,
     * credentials must load before the subscriber starts, and installed printers are listed after
     * the config so a default printer is chosen only when none was stored. When credentials fail
     * the method returns early, leaving the window up with no printers listed, no subscriber, no
     * checkers and no update check.
     */
    @Override
    public void start(Stage primaryStage) {
        System.out.println("INFO: Iniciando la aplicación...");

        // With implicit exit off, hiding the last window does not end the JavaFX runtime, so the
        // app stays alive in the tray until the Salir menu item exits it.
        Platform.setImplicitExit(false);
        primaryStage.setTitle("Kiero+ Printer " + CURRENT_VERSION);
        primaryStage.setMinWidth(600);
        primaryStage.setMinHeight(600);
        // A name without a leading slash resolves next to Main's package, unlike the "/..." images
        // below, which come from the classpath root.
        primaryStage.getIcons().add(new javafx.scene.image.Image(Main.class.getResourceAsStream("icon.png")));

        // Initialize printer combo boxes for 4 printers
        printerComboBoxes = new ArrayList<>();
        // Four rows is the fixed limit: the dialog rows, the printer_1 to printer_4 config keys
        // and getSelectedPrinters all follow the size of this list.
        for (int i = 0; i < 4; i++) {
            printerComboBoxes.add(new ComboBox<String>());
        }
        printerComboBox = printerComboBoxes.get(0);  // Keep reference to first for compatibility
        
        copiesComboBox = new ComboBox<Integer>();
        copiesComboBox.getItems().addAll(1, 2, 3, 4, 5);
        copiesComboBox.setValue(1);  // Valor por defecto
        
        for (ComboBox<String> cb : printerComboBoxes) {
            // Any change in any of the four rows triggers a full save of the config; this also
            // fires while the config is being loaded.
            cb.valueProperty().addListener((observable, oldValue, newValue) -> saveConfig(printerComboBox.getValue()));
        }
        
        // A null value, which only setValue(null) can produce, does not trigger a save.
        copiesComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) saveConfig(printerComboBox.getValue());
        });

        // Inicializar UI
        backgroundCircle.setFill(gradient);
        
        ticketImage = new javafx.scene.image.ImageView();
        ticketImage.setFitHeight(300);  // Establece un tamaño fijo en píxeles (opcional)
        ticketImage.setPreserveRatio(true);  // Mantiene la relación de aspecto original de la imagen
       
        // Imagen de fondo
        ticketImage.setImage(new javafx.scene.image.Image(Main.class.getResourceAsStream("/receipt_with_logo.png")));
        // Vista previa legible para tickets ESC/POS recibidos por nube
        posCodePreview = new javafx.scene.control.TextArea();
        // The preview stays hidden and unmanaged, so it takes no space in the StackPane, until a
        // cloud ticket arrives; the fixed 200x400 size keeps a long ticket scrolling inside the
        // box.
        posCodePreview.setEditable(false);
        posCodePreview.setWrapText(false);
        posCodePreview.setFocusTraversable(false);
        posCodePreview.setPrefSize(200, 400);
        posCodePreview.setMaxSize(200, 400);
        posCodePreview.setVisible(false);
        posCodePreview.setManaged(false);
        posCodePreview.setStyle(
            "-fx-font-family: 'Consolas'; " +
            "-fx-font-size: 11px; " +
            "-fx-control-inner-background: rgba(255,255,255,0.94);"
        );
        // Builds the first gradient and starts the timeline that keeps replacing the circle's
        // fill.
        setupGradientAnimation();
        // Crear un contenedor para centrar la imagen en el center
        StackPane imageContainer = new StackPane(backgroundCircle, ticketImage, posCodePreview);
        imageContainer.setAlignment(Pos.CENTER);  // Centrar el contenido del StackPane
        // Only the picture opens full screen; once a text preview is shown the picture is hidden,
        // so this click no longer fires.
        ticketImage.setOnMouseClicked(e -> openImageFullScreen());
        // Botón para reimprimir el ticket, inicialmente invisible
        reprintButton = new Button("Volver a imprimir", new javafx.scene.image.ImageView(new Image(Main.class.getResourceAsStream("/016-repeat.png"), 16, 16, true, true)));
        reprintButton.setOnAction(e -> {
            System.out.println("INFO: Botón 'Volver a imprimir' pulsado.");
            printStoredTicket();
        });
        // The button appears after a test print or a received ticket, the two places that store
        // something to reprint.
        reprintButton.setVisible(false); // Ocultar el botón inicialmente
        reprintButton.setManaged(false); // No ocupar espacio en el layout

        Button configButton = new Button("Configuración", new javafx.scene.image.ImageView(new Image(Main.class.getResourceAsStream("/174-settings.png"), 16, 16, true, true)));
        configButton.setOnAction(e -> showConfigurationDialog(primaryStage));

        HBox mainButtons = new HBox(10, reprintButton, configButton);
        mainButtons.setAlignment(Pos.CENTER);
        mainButtons.setPadding(new Insets(10));
        
        System.out.println("INFO: Mostrando versión en UI: " + CURRENT_VERSION);
        
        // Contenido principal
        VBox mainContent = new VBox(10, mainButtons, imageContainer);
        mainContent.setAlignment(Pos.CENTER);
        mainContent.setPadding(new Insets(10));
        
        // Barra de estado para conexión (parte inferior) convertida en HBox
        statusLabelConexion = new Label("Comprobando conexión...");
        // Starts visible with a checking message; the first run of the connection checker either
        // hides it or turns it red.
        statusBarConexion = new HBox(statusLabelConexion);
        statusBarConexion.setPadding(new Insets(5));
        statusBarConexion.setMinHeight(30);
        statusBarConexion.setStyle("-fx-background-color: lightgray;");
        HBox.setHgrow(statusBarConexion, Priority.ALWAYS);

        // Barra inferior para estado de suscripción (convertida en HBox)
        statusLabelSuscripcion = new Label("Comprobando vinculo...");
        // Starts visible; startSubscriber either hides it once the subscriber runs or shows the
        // unlinked banner, and the failure listener turns it yellow.
        statusBarSuscripcion = new HBox(statusLabelSuscripcion);
        statusBarSuscripcion.setPadding(new Insets(5));
        statusBarSuscripcion.setMinHeight(30);
        statusBarSuscripcion.setStyle("-fx-background-color: lightgray;");
        HBox.setHgrow(statusBarSuscripcion, Priority.ALWAYS);

        // Barra inferior para actualizaciones (nueva versión disponible)
        statusLabelUpdate = new Label("");
        // Hidden until an update check finds a newer version; a click opens the update dialog.
        statusBarUpdate = new HBox(statusLabelUpdate);
        statusBarUpdate.setPadding(new Insets(5));
        statusBarUpdate.setMinHeight(30);
        statusBarUpdate.setStyle("-fx-background-color: #E8F5E9; -fx-cursor: hand;");
        statusBarUpdate.setVisible(false); // Oculta por defecto
        statusBarUpdate.setManaged(false);
        statusBarUpdate.setOnMouseClicked(e -> showUpdateDialog()); // Al hacer clic, mostrar diálogo
        HBox.setHgrow(statusBarUpdate, Priority.ALWAYS);

        // Contenedor principal (VBox) con la imagen y la barra inferior
        VBox root = new VBox(10, mainContent, statusBarConexion, statusBarSuscripcion, statusBarUpdate);
        root.setAlignment(Pos.TOP_CENTER);
        VBox.setVgrow(mainContent, Priority.ALWAYS);

        Scene scene = new Scene(root, 500, 400);
        primaryStage.setScene(scene);
        primaryStage.show();
        System.out.println("INFO: Interfaz mostrada.");

        // Inicializar el tray icon y lo lanza
        setupTrayIcon(primaryStage);

        // Al cerrar la ventana, ocultarla en lugar de cerrarla
        primaryStage.setOnCloseRequest(event -> {
            event.consume();
            primaryStage.hide();
            System.out.println("INFO: Ventana oculta en la bandeja del sistema.");
        });

        // Cargar configuración de suscripción
        suscriptionId = loadStoredSubscriptionId();
        PrinterService.setPreferredPaperWidthMm(preferredPaperWidthMm);
        PrinterService.setAutoCutEnabled(autoCutEnabled);
        System.out.println("INFO: Subscription ID cargado: " + suscriptionId);
        // The label is created only once the id is known; each relink later updates its text.
        vinculacionLabel = new Label("Vinculado a: " + suscriptionId);

        // A missing credentials resource throws here and makes start return before any printing or
        // network work begins.
        try {
            loadAndSetCredentials();
            System.out.println("INFO: Credenciales cargadas y configuradas.");
        } catch (Exception e) {
            System.out.println("ERROR: Error al cargar las credenciales " + e);
            return;
        }

        // Cargar impresoras instaladas
        loadInstalledPrinters();

        // Iniciar suscriptor y comprobador de conexión
        startSubscriber();
        startConnectionChecker();
        // The first subscription check runs fifteen seconds after start.
        startSubscriptionChecker();
        
        // Comprobar actualizaciones
        checkVersion();
        
        // Mostrar diálogo de vinculación si no hay ID válido
        if (suscriptionId.trim().isEmpty()) {
            System.out.println("INFO: No hay vinculación válida. Abriendo diálogo de vinculación...");
            // Deferred so the dialog opens after start returns and the main stage is already
            // showing.
            Platform.runLater(() -> {
                String newSub = RevincularDialog.showDialog(primaryStage);
                if (newSub != null && !newSub.trim().isEmpty()) {
                    suscriptionId = newSub;
                    vinculacionLabel.setText("Vinculado a: " + suscriptionId);
                    saveConfig(printerComboBox.getValue());
                    // No subscriber runs while unlinked, so the new id is used at once.
                    startSubscriber();
                    System.out.println("INFO: Vinculación realizada automáticamente: " + suscriptionId);
                }
            });
        }
    }
    
    // Resumen:
    // Abre la ventana de configuración y la rellena con los datos almacenados.
    private void showConfigurationDialog(Stage owner) {
        // A new dialog is built on each open, with no OK or Cancel: every control writes straight
        // into the shared combos and fields and saves at once, so closing the window discards
        // nothing.
        Stage configStage = new Stage();
        configStage.initOwner(owner);
        configStage.setTitle("Configuración - v" + CURRENT_VERSION);
        configStage.getIcons().add(new javafx.scene.image.Image(this.getClass().getResourceAsStream("icon.png")));
        
        Label printerLabel = new Label("Seleccione destino de impresión:");
        Label printerHintLabel = new Label("Marca por fila: Sistema o IP (ejemplo IP: 192.168.1.120:9100).");
        VBox printersBox = new VBox(8);
        List<HBox> printerRows = new ArrayList<>();
        
        // These three lists run parallel to printerRows, one entry per row index, so the remove
        // button can clear row i's controls.
        List<ComboBox<String>> systemPrinterComboBoxesConfig = new ArrayList<>();
        List<TextField> ipFieldsConfig = new ArrayList<>();
        List<RadioButton> systemTypeRadiosConfig = new ArrayList<>();
        
        // Create rows for 4 printers
        for (int i = 0; i < printerComboBoxes.size(); i++) {
            // Captured by the lambdas below; the loop variable itself cannot be captured because
            // it changes.
            final int index = i;
            Label singlePrinterLabel = new Label("Impresora " + (i + 1) + ":");

            ComboBox<String> systemPrinterComboBoxConfig = new ComboBox<>();
            // The installed names are copied without prefixes; the stored value is decoded before
            // it is compared with them.
            systemPrinterComboBoxConfig.getItems().addAll(printerComboBoxes.get(index).getItems());
            systemPrinterComboBoxConfig.setPrefWidth(220);

            TextField ipFieldConfig = new TextField();
            ipFieldConfig.setPromptText("192.168.1.120:9100");
            ipFieldConfig.setPrefWidth(180);

            RadioButton systemTypeRadio = new RadioButton("Sistema");
            RadioButton ipTypeRadio = new RadioButton("IP");
            javafx.scene.control.ToggleGroup targetTypeGroup = new javafx.scene.control.ToggleGroup();
            systemTypeRadio.setToggleGroup(targetTypeGroup);
            ipTypeRadio.setToggleGroup(targetTypeGroup);

            String storedTarget = normalizeStoredPrinterTarget(printerComboBoxes.get(index).getValue());
            String decodedTarget = decodeStoredPrinterTarget(storedTarget);
            if (isNetworkStoredTarget(storedTarget)) {
                ipTypeRadio.setSelected(true);
                ipFieldConfig.setText(decodedTarget);
            } else {
                systemTypeRadio.setSelected(true);
                if (decodedTarget != null && !decodedTarget.trim().isEmpty()) {
                    // A stored printer that is not installed now is added to this dialog's list so
                    // the row still shows its current target.
                    if (!systemPrinterComboBoxConfig.getItems().contains(decodedTarget)) {
                        systemPrinterComboBoxConfig.getItems().add(decodedTarget);
                    }
                    systemPrinterComboBoxConfig.setValue(decodedTarget);
                }
            }

            // Each control is disabled while the other type's radio is selected, so only the
            // chosen kind of target can be edited.
            systemPrinterComboBoxConfig.disableProperty().bind(ipTypeRadio.selectedProperty());
            ipFieldConfig.disableProperty().bind(systemTypeRadio.selectedProperty());

            Runnable syncPrinterSelection = () -> {
                String selectedTarget = null;
                if (ipTypeRadio.isSelected()) {
                    String ipValue = ipFieldConfig.getText() == null ? "" : ipFieldConfig.getText().trim();
                    if (!ipValue.isEmpty()) {
                        selectedTarget = encodeIpPrinterTarget(ipValue);
                    }
                } else {
                    String printerValue = systemPrinterComboBoxConfig.getValue();
                    if (printerValue != null && !printerValue.trim().isEmpty()) {
                        selectedTarget = encodeSystemPrinterTarget(printerValue.trim());
                    }
                }
                printerComboBoxes.get(index).setValue(selectedTarget);
                saveConfig(printerComboBox.getValue());
            };

            // Switching type commits at once; switching to IP with an empty field clears the row's
            // target.
            targetTypeGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> syncPrinterSelection.run());
            // The initial setValue above ran before this listener existed, so building the dialog
            // does not resave the row.
            systemPrinterComboBoxConfig.valueProperty().addListener((obs, oldValue, newValue) -> {
                if (systemTypeRadio.isSelected()) {
                    syncPrinterSelection.run();
                }
            });
            // The IP field commits on Enter or when focus leaves it, not on each keystroke.
            ipFieldConfig.setOnAction(e -> syncPrinterSelection.run());
            ipFieldConfig.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                if (!isFocused && ipTypeRadio.isSelected()) {
                    syncPrinterSelection.run();
                }
            });

            HBox targetChoiceBox = new HBox(8, systemTypeRadio, systemPrinterComboBoxConfig, ipTypeRadio, ipFieldConfig);
            HBox printerRow = new HBox(10, singlePrinterLabel, targetChoiceBox);
            
            // Rows stay hidden until shown below
            printerRow.setVisible(false);
            printerRow.setManaged(false);
            
            printerRows.add(printerRow);
            systemPrinterComboBoxesConfig.add(systemPrinterComboBoxConfig);
            ipFieldsConfig.add(ipFieldConfig);
            systemTypeRadiosConfig.add(systemTypeRadio);
            printersBox.getChildren().add(printerRow);
        }

        // Keep first row always visible; other rows are shown up to the last configured one.
        int visiblePrinterRows = 1;
        for (int i = 1; i < printerComboBoxes.size(); i++) {
            String currentTarget = printerComboBoxes.get(i).getValue();
            if (hasConfiguredPrinterTarget(currentTarget)) {
                visiblePrinterRows = i + 1;
            }
        }
        // The bound on printerRows.size() keeps the index in range even if visiblePrinterRows
        // exceeds the number of rows built.
        for (int i = 0; i < visiblePrinterRows && i < printerRows.size(); i++) {
            printerRows.get(i).setVisible(true);
            printerRows.get(i).setManaged(true);
        }

        Button addPrinterButton = new Button("Añadir una impresora extra");
        Button removePrinterButton = new Button("Eliminar una impresora extra");

        // Counts managed rows: the add button hides once all four show, and the remove button
        // hides when only row 1 is left.
        Runnable updatePrinterButtonsState = () -> {
            int managedRows = 0;
            for (HBox row : printerRows) {
                if (row.isManaged()) {
                    managedRows++;
                }
            }

            boolean canAdd = managedRows < printerRows.size();
            addPrinterButton.setDisable(!canAdd);
            addPrinterButton.setVisible(canAdd);
            addPrinterButton.setManaged(canAdd);

            boolean canRemove = managedRows > 1;
            removePrinterButton.setDisable(!canRemove);
            removePrinterButton.setVisible(canRemove);
            removePrinterButton.setManaged(canRemove);
        };

        // Reveals the first hidden row in order, so rows always fill from the top.
        addPrinterButton.setOnAction(e -> {
            for (HBox row : printerRows) {
                if (!row.isManaged()) {
                    row.setVisible(true);
                    row.setManaged(true);
                    break;
                }
            }
            updatePrinterButtonsState.run();
        });

        // Walks from the last row down to index 1 and clears the last visible one, so row 1 can
        // never be removed. Resetting the radio to Sistema fires the toggle listener, which also
        // syncs a null target; the explicit null and save follow for the case where no sync ran.
        removePrinterButton.setOnAction(e -> {
            for (int i = printerRows.size() - 1; i >= 1; i--) {
                if (printerRows.get(i).isManaged()) {
                    systemPrinterComboBoxesConfig.get(i).setValue(null);
                    ipFieldsConfig.get(i).setText("");
                    systemTypeRadiosConfig.get(i).setSelected(true);
                    printerComboBoxes.get(i).setValue(null);
                    printerRows.get(i).setVisible(false);
                    printerRows.get(i).setManaged(false);
                    saveConfig(printerComboBox.getValue());
                    break;
                }
            }
            updatePrinterButtonsState.run();
        });

        updatePrinterButtonsState.run();
        
        Label copiesLabel = new Label("Número de copias:");
        ComboBox<Integer> copiesComboBoxConfig = new ComboBox<>();
        copiesComboBoxConfig.getItems().addAll(1, 2, 3, 4, 5);
        // This dialog combo mirrors the main copies combo; a change writes back to it and saves.
        copiesComboBoxConfig.setValue(copiesComboBox.getValue());
        
        copiesComboBoxConfig.valueProperty().addListener((obs, oldVal, newVal) -> {
            copiesComboBox.setValue(newVal);
            saveConfig(printerComboBox.getValue());
        });
        HBox copiesBox = new HBox(10, copiesLabel, copiesComboBoxConfig);

        Label paperWidthLabel = new Label("Ancho de impresión (mm):");
        ComboBox<Integer> paperWidthComboBoxConfig = new ComboBox<>();
        paperWidthComboBoxConfig.getItems().addAll(58, 80);
        // Any stored width other than 58 is shown as 80, matching how the field is normalized
        // everywhere else.
        paperWidthComboBoxConfig.setValue(preferredPaperWidthMm == 58 ? 58 : 80);
        paperWidthComboBoxConfig.valueProperty().addListener((obs, oldVal, newVal) -> {
            preferredPaperWidthMm = (newVal != null && newVal == 58) ? 58 : 80;
            PrinterService.setPreferredPaperWidthMm(preferredPaperWidthMm);
            saveConfig(printerComboBox.getValue());
        });
        HBox paperWidthBox = new HBox(10, paperWidthLabel, paperWidthComboBoxConfig);

        CheckBox autoCutCheckBoxConfig = new CheckBox("Corte automático al final");
        autoCutCheckBoxConfig.setSelected(autoCutEnabled);
        autoCutCheckBoxConfig.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // A null value counts as enabled, the same default used when loading.
            autoCutEnabled = newVal != null ? newVal : true;
            PrinterService.setAutoCutEnabled(autoCutEnabled);
            saveConfig(printerComboBox.getValue());
        });
        HBox cutBox = new HBox(10, autoCutCheckBoxConfig);

        Button revincularButtonConfig = new Button("Revincular");
        // Cancelling the link dialog, or returning a blank id, leaves the subscriber and the
        // stored id unchanged.
        revincularButtonConfig.setOnAction(e -> {
            String newSub = RevincularDialog.showDialog(configStage);
            if (newSub != null && !newSub.trim().isEmpty()) {
                // The old subscriber is stopped before the id changes so that the one built by
                // startSubscriber listens only to the new subscription.
                if (subscriber != null) {
                    subscriber.stopAsync();
                    subscriber = null;
                }
                suscriptionId = newSub;
                vinculacionLabel.setText("Vinculado a: " + suscriptionId);
                saveConfig(printerComboBox.getValue());
                Platform.runLater(() -> {
                    statusBarSuscripcion.setVisible(false);
                    statusBarSuscripcion.setManaged(false);
                    statusLabelSuscripcion.setText("");
                });
                startSubscriber();
            }
        });

        Button testPrintButtonConfig = new Button("Imprimir Test");
        testPrintButtonConfig.setOnAction(e -> {
            System.out.println("INFO: Botón 'Imprimir Test' pulsado.");
            try {
                // Both widths are built, 32 and 48 characters per line, and PrinterService
                // receives both.
                byte[] escPos58 = buildEscPosTestTicket("58mm", 32);
                byte[] escPos80 = buildEscPosTestTicket("80mm", 48);
                if (!hasData(escPos58) && !hasData(escPos80)) {
                    System.out.println("WARN: No se pudo generar el ticket de prueba ESC/POS.");
                    return;
                }
                // The test ticket becomes the reprint ticket, and clearing the image makes
                // reprints use these bytes.
                lastPrintedImage = null;
                lastTicketEscPos58 = escPos58;
                lastTicketEscPos80 = escPos80;
                PrinterService.executeEscPosPrinting(lastTicketEscPos58, lastTicketEscPos80, getSelectedPrinters(), copiesComboBox.getValue(), PRINT_MODE_ESC_POS);
                reprintButton.setVisible(true);
                reprintButton.setManaged(true);
            } catch (Exception ex) {
                System.out.println("ERROR: Error al generar/imprimir ticket de prueba ESC/POS " + ex);
            }
        });

        Button viewLogsButtonConfig = new Button("Ver Logs");
        viewLogsButtonConfig.setOnAction(e -> {
            // Reads the whole log file as UTF-8 into a new read-only window on each click.
            File logFile = new File(getLogDirectory(), "application.log");
            String content;
            if (logFile.exists()) {
                try {
                    content = new String(java.nio.file.Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    content = "Error al cargar los logs: " + ex.getMessage();
                    System.out.println("ERROR: " + ex);
                }
            } else {
                content = "El archivo de logs no existe.";
            }
            TextArea logArea = new TextArea(content);
            logArea.setEditable(false);
            logArea.setWrapText(true);
            VBox logBox = new VBox(logArea);
            logBox.setPadding(new Insets(10));
            Scene logScene = new Scene(logBox, 600, 400);
            Stage logStage = new Stage();
            logStage.setTitle("Logs");
            logStage.setScene(logScene);
            logStage.show();
        });

        Button checkUpdatesButton = new Button("Comprobar Actualizaciones");
        checkUpdatesButton.setOnAction(e -> {
            // The button stays disabled until a result or an error comes back, which prevents
            // overlapping requests.
            checkUpdatesButton.setDisable(true);
            checkUpdatesButton.setText("Comprobando...");
            
            // Runs the HTTP request off the JavaFX thread; each outcome re-enables the button
            // inside Platform.runLater. Unlike checkVersion, this manual check ignores the skipped
            // and mandatory flags and opens the dialog whenever a newer version is found.
            new Thread(() -> {
                try {
                    System.out.println("INFO: Comprobación manual de actualizaciones solicitada");
                    URL url = new URL(UPDATE_URL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "KieroPlusPrinter/" + CURRENT_VERSION);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setUseCaches(false);
                    connection.connect();
                    
                    int responseCode = connection.getResponseCode();
                    
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        StringBuilder response = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                        }
                        
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
                        Map<String, Object> versionInfo = gson.fromJson(response.toString(), type);
                        
                        // A non-string value throws ClassCastException, and an empty body makes
                        // versionInfo null; both land in the catch below and show the error alert.
                        String remoteVersion = (String) versionInfo.get("latestVersion");
                        String remoteVersionUrl = (String) versionInfo.get("downloadUrl");
                        String releaseNotes = (String) versionInfo.get("releaseNotes");
                        
                        Platform.runLater(() -> {
                            checkUpdatesButton.setDisable(false);
                            checkUpdatesButton.setText("Comprobar Actualizaciones");
                            
                            // Parts are compared as numbers, so "1.3" against "1.10" gives 3 < 10,
                            // which reports an update.
                            if (remoteVersion != null && compareVersions(CURRENT_VERSION, remoteVersion) < 0) {
                                availableVersion = remoteVersion;
                                availableVersionUrl = remoteVersionUrl;
                                availableVersionNotes = releaseNotes;
                                statusBarUpdate.setVisible(true);
                                statusBarUpdate.setManaged(true);
                                statusLabelUpdate.setText("✨ Nueva versión " + availableVersion + " disponible. Haz clic aquí para más información.");
                                showUpdateDialog();
                            } else {
                                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                                alert.setTitle("Sin Actualizaciones");
                                alert.setHeaderText("Aplicación actualizada");
                                alert.setContentText("Estás usando la versión más reciente (v" + CURRENT_VERSION + ")");
                                alert.showAndWait();
                            }
                        });
                    } else {
                        Platform.runLater(() -> {
                            checkUpdatesButton.setDisable(false);
                            checkUpdatesButton.setText("Comprobar Actualizaciones");
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Error");
                            alert.setHeaderText("No se pudo comprobar actualizaciones");
                            alert.setContentText("Código de respuesta: " + responseCode);
                            alert.showAndWait();
                        });
                    }
                    
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        checkUpdatesButton.setDisable(false);
                        checkUpdatesButton.setText("Comprobar Actualizaciones");
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Error");
                        alert.setHeaderText("No se pudo comprobar actualizaciones");
                        alert.setContentText("Error: " + ex.getMessage());
                        alert.showAndWait();
                    });
                    System.out.println("ERROR: Error en comprobación manual: " + ex.getMessage());
                }
            }).start();
        });

        Button uninstallButton = new Button("Desinstalar");
        uninstallButton.setStyle("-fx-text-fill: red;");
        // Uninstall runs only after the explicit confirm button; Cancel or closing the alert does
        // nothing.
        uninstallButton.setOnAction(e -> {
            Alert confirmAlert = new Alert(Alert.AlertType.WARNING);
            confirmAlert.setTitle("Confirmar desinstalación");
            confirmAlert.setHeaderText("¿Estás seguro de que deseas desinstalar Kiero+ Printer?");
            confirmAlert.setContentText("Se eliminarán los archivos de configuración y logs. La aplicación se cerrará y deberás eliminar manualmente el archivo ejecutable.");
            ButtonType confirmButton = new ButtonType("Desinstalar");
            ButtonType cancelButton = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
            confirmAlert.getButtonTypes().setAll(confirmButton, cancelButton);
            confirmAlert.showAndWait().ifPresent(response -> {
                if (response == confirmButton) {
                    uninstallApplication();
                }
            });
        });

        // Botón prominente para vincular al comercio (solo se muestra si no hay vinculación válida)
        Button vincularComercioButton = new Button("VINCULAR AL COMERCIO");
        vincularComercioButton.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-background-color: #4CAF50; -fx-text-fill: white; -fx-padding: 15px 30px;");
        // Same relink steps as the Revincular button, after which the dialog closes and reopens so
        // the linking banner disappears once the id is valid.
        vincularComercioButton.setOnAction(e -> {
            String newSub = RevincularDialog.showDialog(configStage);
            if (newSub != null && !newSub.trim().isEmpty()) {
                if (subscriber != null) {
                    subscriber.stopAsync();
                    subscriber = null;
                }
                suscriptionId = newSub;
                vinculacionLabel.setText("Vinculado a: " + suscriptionId);
                saveConfig(printerComboBox.getValue());
                Platform.runLater(() -> {
                    statusBarSuscripcion.setVisible(false);
                    statusBarSuscripcion.setManaged(false);
                    statusLabelSuscripcion.setText("");
                });
                startSubscriber();
                // The owner is read after close; a null owner is passed when it is not a Stage.
                configStage.close();
                // Reabrir la ventana de configuración para reflejar los cambios
                showConfigurationDialog(configStage.getOwner() instanceof Stage ? (Stage) configStage.getOwner() : null);
            }
        });

        // Determinar si necesitamos mostrar el botón de vinculación
        boolean needsLinking = (suscriptionId == null || suscriptionId.trim().isEmpty() || suscriptionId.equals("receiptSub"));
        VBox vincularBox = new VBox(15);
        if (needsLinking) {
            vincularBox.getChildren().add(vincularComercioButton);
            vincularBox.setAlignment(Pos.CENTER);
            vincularBox.setStyle("-fx-background-color: #FFF9C4; -fx-padding: 20px; -fx-border-color: #FBC02D; -fx-border-width: 2px;");
        }
        
        HBox extraButtons = new HBox(10, revincularButtonConfig, testPrintButtonConfig, viewLogsButtonConfig, checkUpdatesButton, uninstallButton);
        extraButtons.setAlignment(Pos.CENTER);
        
        HBox printerActionsBox = new HBox(10, addPrinterButton, removePrinterButton);

        VBox configLayout = new VBox(10);
        
        // Si necesita vincularse, agregar el botón prominente al inicio
        if (needsLinking) {
            configLayout.getChildren().add(vincularBox);
        }
        
        configLayout.getChildren().addAll(printerLabel, printerHintLabel, printersBox, printerActionsBox, copiesBox, paperWidthBox, cutBox, extraButtons);
        configLayout.setPadding(new Insets(10));
        Scene configScene = new Scene(configLayout, 780, 420);
        configStage.setScene(configScene);
        configStage.show();
    }
    
    // Resumen:
    // Crea el icono en la bandeja del sistema con opciones "Abrir" y "Salir", además de listeners para mostrar la ventana con doble clic.
    private void setupTrayIcon(Stage stage) {
        // Without tray support the window still hides on close, and nothing in this class shows it
        // again.
        if (!SystemTray.isSupported()) {
            System.out.println("WARN: SystemTray no es soportado en este sistema.");
            return;
        }
        java.awt.Image image = null;
        try {
        	// Any exception while loading the image skips the tray icon completely.
        	URL imageUrl = Main.class.getResource("icon.png");
        	image = Toolkit.getDefaultToolkit().getImage(imageUrl);
       	} catch(Exception e) {
        	System.out.println("ERROR: No se pudo cargar el icono para la bandeja: " + e);
        	return;
       	}

        PopupMenu popup = new PopupMenu();
        MenuItem openItem = new MenuItem("Abrir");
        // Tray menu actions run on the AWT event thread, so showing the JavaFX stage is handed to
        // Platform.runLater.
        openItem.addActionListener(e -> Platform.runLater(() -> {
            stage.show();
            stage.toFront();
        }));
        popup.add(openItem);
        MenuItem exitItem = new MenuItem("Salir");
        // Removes the icon, exits JavaFX, which calls stop, then exits the JVM, which runs the
        // shutdown hook from main.
        exitItem.addActionListener(e -> {
            SystemTray.getSystemTray().remove(trayIcon);
            Platform.exit();
            System.exit(0);
        });
        popup.add(exitItem);
        trayIcon = new TrayIcon(image, "Kiero+ Printer " + CURRENT_VERSION, popup);
        trayIcon.setImageAutoSize(true);
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // Only a double click reopens the window; single clicks are ignored.
                if (e.getClickCount() >= 2) {
                    Platform.runLater(() -> {
                        stage.show();
                        stage.toFront();
                    });
                }
            }
        });
        try {
            SystemTray.getSystemTray().add(trayIcon);
            System.out.println("INFO: Tray icon añadido correctamente.");
        } catch (AWTException e) {
            System.out.println("ERROR: No se pudo añadir el tray icon: " + e);
        }
    }
    
    // Resumen:
    // Carga el archivo de credenciales desde los recursos y establece la variable GOOGLE_APPLICATION_CREDENTIALS.
    private void loadAndSetCredentials() throws Exception {
        // Copies the credentials resource to a temp file and records its path as a JVM system
        // property; a missing resource throws, which makes start return early.
        InputStream resourceStream = getClass().getResourceAsStream(CREDENCIALES);
        if (resourceStream == null) {
            System.out.println("ERROR: Archivo de credenciales no encontrado en resources. " + CREDENCIALES);
            throw new Exception("No se encontró el archivo de credenciales.");
        }
        File tempCredentialsFile = File.createTempFile("credentials", ".json");
        // The temp copy is removed when the JVM exits normally.
        tempCredentialsFile.deleteOnExit();
        Files.copy(resourceStream, tempCredentialsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("GOOGLE_APPLICATION_CREDENTIALS", tempCredentialsFile.getAbsolutePath());
        System.out.println("INFO: Credenciales copiadas a " + tempCredentialsFile.getAbsolutePath());
    }
    
    // Resumen:
    // Carga las impresoras instaladas en el sistema y, en caso de no haber impresora seleccionada, asigna la primera por defecto.
    private void loadInstalledPrinters() {
        // Null flavor and attributes list every print service the platform knows.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        if (services.length == 0) {
            System.out.println("WARN: No se encontraron impresoras instaladas.");
        }
        // Clear items from all printer combo boxes
        for (ComboBox<String> cb : printerComboBoxes) {
            // Clearing the items leaves each combo's value as it was, so prefixed stored targets
            // survive even though the items hold plain names.
            cb.getItems().clear();
        }
        for (PrintService service : services) {
            System.out.println("DEBUG: Impresora encontrada: " + service.getName());
            // Add printer to all combo boxes
            for (ComboBox<String> cb : printerComboBoxes) {
                cb.getItems().add(service.getName());
            }
        }
        // Check if any printer is configured
        String normalizedPrimaryTarget = normalizeStoredPrinterTarget(printerComboBox.getValue());
        // Row 1 gets the first installed printer, encoded as a system target, only when it has no
        // configured target; the combo's listener saves that choice.
        if (!hasConfiguredPrinterTarget(normalizedPrimaryTarget) && !printerComboBox.getItems().isEmpty()) {
            String defaultPrinter = printerComboBox.getItems().get(0);
            printerComboBox.setValue(encodeSystemPrinterTarget(defaultPrinter));
            System.out.println("INFO: Impresora seleccionada por defecto: " + defaultPrinter);
        }
    }
    
    // Resumen:
    // Configura la suscripción a un Pub/Sub y procesa los mensajes para imprimir tickets en la impresora seleccionada.
    private void startSubscriber() {
        // Credentials are read fresh on each call; a missing or unreadable resource throws a
        // RuntimeException out to the caller, either start or the subscription checker.
        GoogleCredentials credentials;
        try (InputStream is = getClass().getResourceAsStream(CREDENCIALES)) {
            if (is == null) {
                System.out.println("ERROR: Archivo de credenciales no encontrado en resources para el subscriber.");
                throw new RuntimeException("No se encontró el archivo de credenciales.");
            }
            credentials = GoogleCredentials.fromStream(is);
        } catch (Exception e) {
            System.out.println("ERROR: Error al cargar las credenciales para el subscriber. " + e);
            throw new RuntimeException("Error al cargar las credenciales", e);
        }
        
        System.out.println("INFO: Subscription ID: " + Main.suscriptionId + " Project ID: " + Main.PROJECT_ID);
        // Check if suscriptionId is valid before creating subscriber
        if (suscriptionId == null || suscriptionId.trim().isEmpty()) {
            statusBarSuscripcion.setVisible(true);
            statusBarSuscripcion.setManaged(true);
            statusBarSuscripcion.setStyle("-fx-background-color: #E3F2FD;");
            statusLabelSuscripcion.setText("Aplicación sin vincular. Abre Configuración para vincular al comercio.");
            System.out.println("INFO: Subscription ID no configurado. El usuario debe vincular desde la configuración.");
            return;
        }
        
        // Special handling for default placeholder value
        if ("receiptSub".equals(suscriptionId)) {
            // The same banner as for a blank id; "receiptSub" is also what
            // loadStoredSubscriptionId returns when nothing is stored.
            statusBarSuscripcion.setVisible(true);
            statusBarSuscripcion.setManaged(true);
            statusBarSuscripcion.setStyle("-fx-background-color: #E3F2FD;");
            statusLabelSuscripcion.setText("Aplicación sin vincular. Abre Configuración para vincular al comercio.");
            System.out.println("INFO: Subscription ID es el valor por defecto (receiptSub). El usuario debe vincular desde la configuración.");
            return;
        }
        
        // Full name built from the project and the current id; relinking builds a new subscriber
        // instead of changing this one.
        ProjectSubscriptionName subscriptionName = ProjectSubscriptionName.of(PROJECT_ID, Main.suscriptionId);
        System.out.println("INFO: Creando subscriber con Subscription ID: " + Main.suscriptionId);
        // The receiver runs on the subscriber's threads. Parsing, field checks and storing the
        // ticket happen there, while printing and UI work are queued to the JavaFX thread.
        Subscriber.Builder subscriberBuilder = Subscriber.newBuilder(subscriptionName, (MessageReceiver) (message, consumer) -> {
            System.out.println("INFO: Mensaje recibido: " + message.getMessageId());
            // The message body is expected to be a JSON object; Gson maps JSON numbers to Double,
            // which readStringField treats as absent.
            String json = message.getData().toStringUtf8();
            try {
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
                Map<String, Object> data = gson.fromJson(json, type);

                // Messages naming another subscription are dropped but still acked in the finally
                // block, so they are not redelivered.
                String messageSubscriptionId = (String) data.get("subscriptionName");
                if (messageSubscriptionId == null || !messageSubscriptionId.equals(Main.suscriptionId)) {
                    System.out.println("INFO: Mensaje descartado. Se esperaba: " + Main.suscriptionId + ", recibido: " + messageSubscriptionId);
                    return;
                }

                // Either field may be missing or invalid and comes back null; the message is
                // printed as long as at least one decodes.
                byte[] escPos58 = decodeBase64Field(data, "ticketEscPos58Base64");
                byte[] escPos80 = decodeBase64Field(data, "ticketEscPos80Base64");

                if (!hasData(escPos58) && !hasData(escPos80)) {
                    System.out.println("WARN: Mensaje sin ticketEscPos58Base64/ticketEscPos80Base64.");
                    return;
                }
                // The preview prefers the 58mm bytes and falls back to 80mm; for example, a
                // message with only ticketEscPos80Base64 previews that field.
                byte[] previewPayload = hasData(escPos58) ? escPos58 : escPos80;
                String previewField = hasData(escPos58) ? "ticketEscPos58Base64" : "ticketEscPos80Base64";
                String uidPedido = readStringField(data, "uidPedido");

                // Stored before printing so the reprint button repeats this ticket, and the older
                // image is dropped.
                lastTicketEscPos58 = escPos58;
                lastTicketEscPos80 = escPos80;
                lastPrintedImage = null;

                // Imprimir en el hilo de JavaFX
                Platform.runLater(() -> {
                    // Queued before the preview update, and Platform.runLater runs tasks in the
                    // order they are queued, so printing starts first.
                    PrinterService.executeEscPosPrinting(escPos58, escPos80, getSelectedPrinters(), copiesComboBox.getValue(), PRINT_MODE_ESC_POS);
                });
                // Actualización de la UI en el hilo de JavaFX
                Platform.runLater(() -> {
                    showEscPosPreview(previewPayload, previewField, uidPedido);
                    reprintButton.setVisible(true);
                    reprintButton.setManaged(true);
                });
            } catch (Exception e) {
                System.out.println("ERROR: Error al procesar el mensaje de Pub/Sub " + e);
            } finally {
                // In the finally block every message is acked, including dropped, empty and
                // unparseable ones and the early returns above, so failed messages are never
                // retried.
                consumer.ack();
                System.out.println("DEBUG: Mensaje reconocido (ACK).");
            }
        });
        // PUBSUB_EMULATOR_HOST (host:port) points the subscriber at a local Pub/Sub server over
        // plaintext, without credentials; otherwise it connects to the service as usual.
        String emulatorHost = System.getenv("PUBSUB_EMULATOR_HOST");
        if (emulatorHost != null && !emulatorHost.trim().isEmpty()) {
            // The subscriber owns this channel and closes it when it shuts down.
            subscriberBuilder.setChannelProvider(SubscriberStubSettings.defaultGrpcTransportProviderBuilder()
                            .setEndpoint(emulatorHost.trim()).setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build())
                    .setCredentialsProvider(NoCredentialsProvider.create());
        } else {
            subscriberBuilder.setCredentialsProvider(FixedCredentialsProvider.create(credentials));
        }
        // Built only for a linked id; the emulator branch above replaces both the channel and the
        // credentials.
        subscriber = subscriberBuilder.build();

        // With a direct executor the callback runs on the thread that reports the failure, so UI
        // changes go through Platform.runLater. The yellow text set here is the exact string
        // startSubscriptionChecker watches for before it restarts the subscriber.
        subscriber.addListener(new ApiService.Listener() {
            @Override
            public void failed(ApiService.State from, Throwable failure) {
                System.out.println("ERROR: Error en el subscriber: " + failure);
                Platform.runLater(() -> {
                    // Check if it's the default unlinked state
                    if ("receiptSub".equals(suscriptionId)) {
                        statusBarSuscripcion.setVisible(true);
                        statusBarSuscripcion.setManaged(true);
                        statusBarSuscripcion.setStyle("-fx-background-color: #E3F2FD;");
                        statusLabelSuscripcion.setText("Aplicación sin vincular. Abre Configuración para vincular al comercio.");
                    } else {
                        statusBarSuscripcion.setVisible(true);
                        statusBarSuscripcion.setManaged(true);
                        statusBarSuscripcion.setStyle("-fx-background-color: #FFEB3B;");
                        statusLabelSuscripcion.setText("Error de vinculación, compruebe la vinculación.");
                    }
                });
            }
		}, MoreExecutors.directExecutor());

        // Blocks the caller, the JavaFX thread in start and in the relink paths, until the
        // subscriber is running.
        subscriber.startAsync().awaitRunning();
        System.out.println("INFO: Subscriber iniciado.");
        // A successful start clears any earlier failure banner, which also stops the checker's
        // restart loop.
        Platform.runLater(() -> {
            statusBarSuscripcion.setVisible(false);
            statusBarSuscripcion.setManaged(false);
            statusLabelSuscripcion.setText("");
        });
    }
    
    // Resumen:
    // Inicia un programador que verifica periódicamente la conexión a Internet y actualiza la barra de estado en consecuencia.
    private void startConnectionChecker() {
        // First check runs immediately, then every ten seconds; the network call happens on the
        // executor thread and only the UI update goes to the JavaFX thread.
        executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(() -> {
            boolean connected = isConnectedToGoogle();
            Platform.runLater(() -> {
                // No modificar si ya se mostró error de vinculación.
                if ("Error de vinculación, compruebe la vinculación.".equals(statusLabelConexion.getText())) {
                    return;
                }
                if (!connected) {
                    statusBarConexion.setVisible(true);
                    statusBarConexion.setManaged(true);
                    statusBarConexion.setStyle("-fx-background-color: red;");
                    statusLabelConexion.setText("Sin conexión, revisa tu conexión a internet");
                    System.out.println("WARN: Sin conexión a internet.");
                } else {
                    statusBarConexion.setVisible(false);
                    statusBarConexion.setManaged(false);
                    System.out.println("DEBUG: Conexión a internet establecida.");
                }
            });
        }, 0, 10, TimeUnit.SECONDS);
        System.out.println("INFO: Iniciado comprobador de conexión.");
    }
    
    // Resumen:
    // Verifica la conectividad a Google intentando conectar a una URL y validando el código de respuesta.
    private boolean isConnectedToGoogle() {
        try {
            // A plain GET with two-second connect and read timeouts; only a 200 answer counts as
            // online, and any exception counts as offline.
            URL url = new URL("http://www.google.com");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();
            int code = connection.getResponseCode();
            connection.disconnect();
            System.out.println("DEBUG: Código de respuesta: " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception ex) {
            System.out.println("ERROR: Error al comprobar conexión a internet. " + ex);
            return false;
        }
    }
    
    // Resumen:
    // Carga el ID de suscripción (y otros ajustes como impresora y copias) desde el archivo de configuración.
    private String loadStoredSubscriptionId() {
        // Reads the config into Properties and applies each known key to the fields and combos as
        // a side effect of returning the id.
        File file = getConfigFile();
        Properties props = new Properties();
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
                // A file without the key also yields "receiptSub", the unlinked value.
                String subId = props.getProperty("subscription_id", "receiptSub");
                // Read before the combos below are set, since their listeners save these two as well.
                String storedPaperWidth = props.getProperty("paper_width_mm");
                if (storedPaperWidth != null && !storedPaperWidth.trim().isEmpty()) {
                    try {
                        int parsedPaperWidth = Integer.parseInt(storedPaperWidth.trim());
                        preferredPaperWidthMm = (parsedPaperWidth == 58) ? 58 : 80;
                    } catch (NumberFormatException ex) {
                        preferredPaperWidthMm = 80;
                        System.out.println("WARN: Ancho de papel inválido en configuración: " + storedPaperWidth);
                    }
                } else {
                    preferredPaperWidthMm = 80;
                }
                PrinterService.setPreferredPaperWidthMm(preferredPaperWidthMm);
                System.out.println("INFO: Ancho de impresión cargado desde configuración: " + preferredPaperWidthMm + "mm");
                String storedAutoCut = props.getProperty("auto_cut_enabled");
                // A missing key means enabled, while any value other than "true", ignoring case,
                // means disabled; for example "yes" gives false.
                autoCutEnabled = storedAutoCut == null ? true : Boolean.parseBoolean(storedAutoCut.trim());
                PrinterService.setAutoCutEnabled(autoCutEnabled);
                System.out.println("INFO: Corte automático cargado desde configuración: " + autoCutEnabled);
                // Setting these combos fires their save listeners while suscriptionId still holds
                // its previous value, initially "". saveConfig skips a blank id and merges with
                // the existing file, so the stored subscription_id is kept.
                boolean loadedAtLeastOnePrinter = false;
                for (int i = 0; i < printerComboBoxes.size(); i++) {
                    String storedPrinter = normalizeStoredPrinterTarget(props.getProperty("printer_" + (i + 1)));
                    if (hasConfiguredPrinterTarget(storedPrinter)) {
                        printerComboBoxes.get(i).setValue(storedPrinter);
                        loadedAtLeastOnePrinter = true;
                        System.out.println("INFO: Impresora " + (i + 1) + " cargada desde configuración: " + decodeStoredPrinterTarget(storedPrinter));
                    }
                }
                // The single "printer" key is used only when no printer_N key is set, and it fills
                // row 1; saveConfig writes that key unprefixed, and normalizing re-adds the prefix
                // here.
                if (!loadedAtLeastOnePrinter) {
                    // Backward compatibility with older config using a single 'printer' key
                    String legacyPrinter = normalizeStoredPrinterTarget(props.getProperty("printer"));
                    if (hasConfiguredPrinterTarget(legacyPrinter)) {
                        printerComboBox.setValue(legacyPrinter);
                        System.out.println("INFO: Impresora cargada desde configuración: " + decodeStoredPrinterTarget(legacyPrinter));
                    }
                }
                String storedCopies = props.getProperty("copies");
                if (storedCopies != null && !storedCopies.trim().isEmpty()) {
                    try {
                        // The value is parsed without trimming, so " 3" fails and is only logged;
                        // numbers outside 1 to 5 are ignored and the combo keeps 1.
                        int copies = Integer.parseInt(storedCopies);
                        if (copies >= 1 && copies <= 5) {
                            copiesComboBox.setValue(copies);
                        }
                    } catch (NumberFormatException ex) {
                        System.out.println("WARN: Número de copias inválido en configuración: " + storedCopies);
                    }
                }
                System.out.println("INFO: Subscription ID obtenido del archivo: " + subId);
                return subId;
            } catch (Exception e) {
                System.out.println("ERROR: Error al cargar el archivo de configuración " + e);
            }
        } else {
            System.out.println("WARN: Archivo de configuración no encontrado. Se usará el valor por defecto.");
        }
        // Reached when the file is missing or reading failed; printers and copies already applied
        // before a failure stay, while width and auto-cut go back to 80 and true.
        preferredPaperWidthMm = 80;
        PrinterService.setPreferredPaperWidthMm(preferredPaperWidthMm);
        autoCutEnabled = true;
        PrinterService.setAutoCutEnabled(autoCutEnabled);
        return "receiptSub";
    }
	// Revisa periódicamente el estado de vinculación y fuerza reconexión si hay error
    // Resumen:
    // Inicia un programador que verifica periódicamente el estado de la suscripción y reintenta la vinculación en caso de error.
    private void startSubscriptionChecker() {
        // The first check runs after fifteen seconds and then every fifteen. Each check runs on
        // the JavaFX thread, so a restart there blocks the UI in awaitRunning.
        subscriptionChecker = Executors.newSingleThreadScheduledExecutor();
        subscriptionChecker.scheduleAtFixedRate(() -> {
            Platform.runLater(() -> {
                String currentMessage = statusLabelSuscripcion.getText();
                // Compares the exact failure text set by the subscriber's listener; a successful
                // restart clears the label, which stops further retries.
                if ("Error de vinculación, compruebe la vinculación.".equals(currentMessage)) {
                    System.out.println("INFO: Error persistente de suscripción. Reintentando...");
                    // Reiniciar el subscriber
                    if (subscriber != null) {
                        subscriber.stopAsync();
                        subscriber = null;
                    }
                    startSubscriber();
                }
            });
        }, 15, 15, TimeUnit.SECONDS);
    }
    
    // Resumen:
    // Detiene el suscriptor y el comprobador de conexión, liberando recursos utilizados durante la ejecución.
    @Override
    public void stop() {
        // Called when JavaFX exits, for example through the Salir tray item; stopAsync does not
        // wait for the subscriber to finish.
        System.out.println("INFO: Cerrando la aplicación...");
        if (subscriber != null) {
            subscriber.stopAsync();
            System.out.println("INFO: Subscriber detenido.");
        }
        if (executorService != null) {
            executorService.shutdownNow();
            System.out.println("INFO: Executor del comprobador de conexión detenido.");
        }
		if (subscriptionChecker != null) {
		    subscriptionChecker.shutdownNow();
		    System.out.println("INFO: Subscription checker detenido.");
		}
		try {
	        // The shutdown hook from main releases the same lock and channel again and catches any
	        // error it gets there.
	        if (lock != null) lock.release();
	        if (channel != null) channel.close();
	    } catch (Exception e) {
	        System.out.println("ERROR: Error al liberar el bloqueo: " + e);
	    }
    }
    
    // Resumen:
    // Método principal que asegura instancia única mediante un bloqueo de archivo y lanza la aplicación.
    public static void main(String[] args) {
    	// Keeps one running instance per user: the lock file lives in the home directory and is
    	// held for the life of the process.
    	try {
            // Archivo de bloqueo en el directorio del usuario
            File lockFile = new File(System.getProperty("user.home"), ".beldetra.lock");

            // Intentar bloquear con un FileLock persistente
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            // The RandomAccessFile stays open on purpose; closing it would close the channel and
            // drop the lock.
            channel = raf.getChannel();
            lock = channel.tryLock();
            // tryLock returns null when another process holds the lock, so the second copy exits
            // with status 0.
            if (lock == null) {
                System.out.println("Solo se permite una instancia de la aplicación.");
                raf.close();
                System.exit(0);
            }
            // Asegurar que se libere el lock al salir
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    lock.release();
                    channel.close();
                    raf.close();
                    System.out.println("INFO: Recursos liberados correctamente al salir.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(0);
        }
        // Publishes the log folder as the LOG_DIR system property before launch, which also
        // creates the folder.
        System.setProperty("LOG_DIR", getLogDirectory().getAbsolutePath());
        launch(args);
    }
    
    // Resumen:
    // Obtiene (o crea) el directorio de logs en un directorio de usuario (AppData en Windows o home en otros sistemas).
    private static File getLogDirectory() {
        // Same base folder rule as getConfigFile: APPDATA, or the home directory when it is unset
        // or empty.
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isEmpty()) {
            appData = System.getProperty("user.home");
        }
        // mkdirs below ignores its result, so a folder that cannot be created still yields this
        // path.
        File logDir = new File(appData, "BeldeTra/logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDir;
    }

    // Resumen:
    // Muestra la imagen del ticket en pantalla completa y permite cerrarla con la tecla Escape o un clic.
    private void openImageFullScreen() {
        // Shows whatever ticketImage currently holds, which is the bundled receipt picture unless
        // something replaced it.
        javafx.scene.image.Image image = ticketImage.getImage();
        if (image == null) {
            System.out.println("WARN: No hay imagen para mostrar en pantalla completa.");
            return;
        }

        javafx.scene.image.ImageView fullScreenImageView = new javafx.scene.image.ImageView(image);
        fullScreenImageView.setPreserveRatio(true);
        // Fitting to the primary screen with preserved ratio scales the picture up or down to fill
        // one side.
        fullScreenImageView.setFitWidth(Screen.getPrimary().getBounds().getWidth());
        fullScreenImageView.setFitHeight(Screen.getPrimary().getBounds().getHeight());

        StackPane root = new StackPane(fullScreenImageView);
        root.setStyle("-fx-background-color: black;");

        Scene scene = new Scene(root);
        Stage fullScreenStage = new Stage();
        fullScreenStage.setScene(scene);
        fullScreenStage.setFullScreen(true);

        // Escape or any click closes the full-screen stage.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                fullScreenStage.close();
            }
        });
        root.setOnMouseClicked(e -> fullScreenStage.close());
        fullScreenStage.show();
    }

    /**
     * Prefers the stored ESC/POS bytes and falls back to the stored image; printers and copies are
     * read now, so changes made after the ticket arrived apply to the reprint.
     */
    private void printStoredTicket() {
    	if (!hasData(lastTicketEscPos58) && !hasData(lastTicketEscPos80)) {
    		if (lastPrintedImage == null) {
                System.out.println("WARN: No hay ticket para reimprimir.");
                return;
            }
            PrinterService.executePrinting(lastPrintedImage, getSelectedPrinters(), PRINT_MODE_ESC_POS, copiesComboBox.getValue());
            return;
        }
        PrinterService.executeEscPosPrinting(lastTicketEscPos58, lastTicketEscPos80, getSelectedPrinters(), copiesComboBox.getValue(), PRINT_MODE_ESC_POS);
    }

    /**
     * lineWidth sets only the separator length: 32 dashes for 58mm and 48 for 80mm. The copies
     * line shows the current setting, and null comes back when a write fails.
     */
    private byte[] buildEscPosTestTicket(String paperLabel, int lineWidth) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String timestamp = LocalDateTime.now().format(formatter);
        String separator = repeatChar('-', lineWidth);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Initialize printer.
            output.write(new byte[]{0x1B, 0x40});

            // Header (centered, bold)
            output.write(new byte[]{0x1B, 0x61, 0x01});
            output.write(new byte[]{0x1B, 0x45, 0x01});
            output.write("KIERO+ PRINTER\n".getBytes(StandardCharsets.US_ASCII));
            output.write(new byte[]{0x1B, 0x45, 0x00});
            output.write(("TEST ESC/POS " + paperLabel + "\n").getBytes(StandardCharsets.US_ASCII));

            // Body (left aligned)
            output.write(new byte[]{0x1B, 0x61, 0x00});
            output.write((separator + "\n").getBytes(StandardCharsets.US_ASCII));
            output.write(("Fecha: " + timestamp + "\n").getBytes(StandardCharsets.US_ASCII));
            // All text goes out as US-ASCII; the strings written here are all ASCII, so nothing is
            // replaced.
            output.write(("Copias: " + copiesComboBox.getValue() + "\n").getBytes(StandardCharsets.US_ASCII));
            output.write("Si lees este ticket, ESC/POS funciona.\n".getBytes(StandardCharsets.US_ASCII));
            output.write((separator + "\n").getBytes(StandardCharsets.US_ASCII));
            output.write(new byte[]{0x1B, 0x61, 0x01});
            output.write("OK\n\n".getBytes(StandardCharsets.US_ASCII));
            output.flush();
            // The stream holds the bytes in memory, so this array is the whole ticket.
            return output.toByteArray();
        } catch (IOException ex) {
            System.out.println("ERROR: No se pudo construir ticket ESC/POS de prueba " + ex.getMessage());
            return null;
        }
    }

    private String repeatChar(char value, int count) {
        // Counts below 1 still give one character, so repeatChar('-', 0) returns "-".
        int safeCount = Math.max(1, count);
        StringBuilder builder = new StringBuilder(safeCount);
        for (int i = 0; i < safeCount; i++) {
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Blank input gives null so that clearing a row removes its target instead of storing a bare
     * prefix.
     */
    private String encodeSystemPrinterTarget(String printerName) {
        if (printerName == null || printerName.trim().isEmpty()) {
            return null;
        }
        return PRINTER_TARGET_SYSTEM_PREFIX + printerName.trim();
    }

    private String encodeIpPrinterTarget(String ipTarget) {
        if (ipTarget == null || ipTarget.trim().isEmpty()) {
            return null;
        }
        return PRINTER_TARGET_IP_PREFIX + ipTarget.trim();
    }

    private String normalizeStoredPrinterTarget(String rawValue) {
        if (rawValue == null) {
            return null;
        }
        String normalized = rawValue.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        if (normalized.startsWith(PRINTER_TARGET_SYSTEM_PREFIX) || normalized.startsWith(PRINTER_TARGET_IP_PREFIX)) {
            return normalized;
        }
        if (looksLikeNetworkTarget(normalized)) {
            return encodeIpPrinterTarget(normalized);
        }
        return encodeSystemPrinterTarget(normalized);
    }

    private String decodeStoredPrinterTarget(String storedValue) {
        if (storedValue == null) {
            return null;
        }
        String normalized = storedValue.trim();
        if (normalized.startsWith(PRINTER_TARGET_SYSTEM_PREFIX)) {
            return normalized.substring(PRINTER_TARGET_SYSTEM_PREFIX.length()).trim();
        }
        if (normalized.startsWith(PRINTER_TARGET_IP_PREFIX)) {
            return normalized.substring(PRINTER_TARGET_IP_PREFIX.length()).trim();
        }
        return normalized;
    }

    /**
     * Normalizes first, so a legacy unprefixed address also counts as a network target.
     */
    private boolean isNetworkStoredTarget(String storedValue) {
        String normalized = normalizeStoredPrinterTarget(storedValue);
        return normalized != null && normalized.startsWith(PRINTER_TARGET_IP_PREFIX);
    }

    /**
     * A bare prefix such as "SYSTEM::" decodes to an empty string and so counts as not configured.
     */
    private boolean hasConfiguredPrinterTarget(String storedValue) {
        String decoded = decodeStoredPrinterTarget(normalizeStoredPrinterTarget(storedValue));
        return decoded != null && !decoded.trim().isEmpty();
    }

    private boolean looksLikeNetworkTarget(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.startsWith("tcp://")) {
            return true;
        }
        // Four dot-separated groups of one to three digits, optionally followed by a colon and one
        // to five digits.
        if (normalized.matches("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?$")) {
            return true;
        }
        if (normalized.startsWith("[") && normalized.contains("]")) {
            return true;
        }
        // A colon at index 0, no colon at all, or more than one colon all fail this test.
        int firstColon = normalized.indexOf(':');
        int lastColon = normalized.lastIndexOf(':');
        if (firstColon <= 0 || firstColon != lastColon) {
            return false;
        }
        String hostPart = normalized.substring(0, firstColon).trim();
        String portPart = normalized.substring(firstColon + 1).trim();
        return hostPart.matches("^[a-zA-Z0-9.-]+$") && portPart.matches("^\\d{1,5}$");
    }

    /**
     * Treats null and zero-length arrays alike as no ticket.
     */
    private boolean hasData(byte[] value) {
        return value != null && value.length > 0;
    }

    /**
     * Missing keys and non-string values, such as numbers parsed as Double, both give "".
     */
    private String readStringField(Map<String, Object> data, String key) {
        Object rawValue = data.get(key);
        if (!(rawValue instanceof String)) {
            return "";
        }
        return ((String) rawValue).trim();
    }

    /**
     * Non-string, blank or badly formed values give null; the basic decoder also rejects line
     * breaks inside the text.
     */
    private byte[] decodeBase64Field(Map<String, Object> data, String key) {
        Object rawValue = data.get(key);
        if (!(rawValue instanceof String)) {
            return null;
        }
        String base64Value = ((String) rawValue).trim();
        if (base64Value.isEmpty()) {
            return null;
        }
        try {
            // A bad value is logged and treated like a missing field instead of failing the whole
            // message.
            return java.util.Base64.getDecoder().decode(base64Value);
        } catch (IllegalArgumentException ex) {
            System.out.println("WARN: Campo " + key + " no contiene Base64 válido.");
            return null;
        }
    }

    /**
     * Does nothing for an empty payload; otherwise it swaps the picture for the text preview.
     */
    private void showEscPosPreview(byte[] escPosPayload, String sourceField, String uidPedido) {
        if (!hasData(escPosPayload) || posCodePreview == null) {
            return;
        }
        posCodePreview.setText(buildEscPosPreviewText(escPosPayload, sourceField, uidPedido));
        // Caret and scroll go back to the top so each new ticket starts from its first line.
        posCodePreview.positionCaret(0);
        posCodePreview.setScrollTop(0.0);
        posCodePreview.setVisible(true);
        posCodePreview.setManaged(true);
        ticketImage.setVisible(false);
        ticketImage.setManaged(false);
    }

    /**
     * Falls back to a fixed message, naming the order when uidPedido is present, if no printable
     * text is left after stripping commands.
     */
    private String buildEscPosPreviewText(byte[] escPosPayload, String sourceField, String uidPedido) {
        String cleanedTicket = extractReadableEscPosTicket(escPosPayload);
        if (!cleanedTicket.isEmpty()) {
            return cleanedTicket;
        }
        if (uidPedido != null && !uidPedido.trim().isEmpty()) {
            return "No se pudo generar una vista previa legible del ticket.\nPedido: " + uidPedido.trim();
        }
        return "No se pudo generar una vista previa legible del ticket.";
    }

    /**
     * Walks the bytes once: a line feed becomes a newline, a carriage return is dropped, and each
     * ESC, GS, FS or DLE sequence is skipped by a helper that returns the next index. Printable
     * bytes are kept and all other control bytes are dropped; for example 1B 45 01 'H' 'i' 0A
     * gives "Hi\n".
     */
    private String extractReadableEscPosTicket(byte[] payload) {
        StringBuilder rawText = new StringBuilder(payload.length);
        int index = 0;
        while (index < payload.length) {
            // Masking with 0xFF turns Java's signed byte into 0 to 255, so bytes above 0x7F
            // compare correctly.
            int value = payload[index] & 0xFF;
            if (value == 0x0A) {
                rawText.append('\n');
                index++;
                continue;
            }
            if (value == 0x0D) {
                index++;
                continue;
            }
            if (value == 0x1B) {
                index = skipEscCommand(payload, index);
                continue;
            }
            if (value == 0x1D) {
                index = skipGsCommand(payload, index);
                continue;
            }
            if (value == 0x1C) {
                index = skipFsCommand(payload, index);
                continue;
            }
            if (value == 0x10) {
                index = skipDleCommand(payload, index);
                continue;
            }
            // The index still advances when a byte is not printable, so the loop always moves
            // forward.
            if (isPrintableTicketChar(value)) {
                rawText.append(decodeSingleByteChar(value));
            }
            index++;
        }
        return normalizeTicketLines(rawText.toString());
    }

    /**
     * Returns the index just past the command, never beyond the array end; an ESC as the last byte
     * returns the length, which ends the scan.
     */
    private int skipEscCommand(byte[] payload, int index) {
        int length = payload.length;
        if (index + 1 >= length) {
            return length;
        }
        int command = payload[index + 1] & 0xFF;
        switch (command) {
            case 0x61: // a
            case 0x45: // E
            case 0x21: // !
            case 0x74: // t
            case 0x33: // 3
            case 0x4D: // M
            case 0x4A: // J
            case 0x64: // d
            case 0x6A: // j
                // These commands take one parameter byte, so ESC, command and parameter make three
                // bytes.
                return Math.min(length, index + 3);
            case 0x2A: // *
                if (index + 4 >= length) {
                    return length;
                }
                // The data length is little-endian over two bytes: nL 0x10 and nH 0x01 give 16 +
                // 256 = 272, so scanning resumes at index + 5 + 272.
                int nL = payload[index + 3] & 0xFF;
                int nH = payload[index + 4] & 0xFF;
                int dataLength = nL + (nH << 8);
                return Math.min(length, index + 5 + dataLength);
            case 0x24: // $
            case 0x5C: // \
                // These take two parameter bytes, four bytes in all; unknown commands get the
                // two-byte default below.
                return Math.min(length, index + 4);
            case 0x40: // @
            case 0x32: // 2
                return Math.min(length, index + 2);
            default:
                return Math.min(length, index + 2);
        }
    }

    /**
     * Same contract as skipEscCommand: the returned index points past the GS sequence and is
     * clamped to the array length.
     */
    private int skipGsCommand(byte[] payload, int index) {
        int length = payload.length;
        if (index + 1 >= length) {
            return length;
        }
        int command = payload[index + 1] & 0xFF;
        switch (command) {
            case 0x21: // !
            case 0x77: // w
            case 0x68: // h
            case 0x48: // H
            case 0x66: // f
                return Math.min(length, index + 3);
            // When the byte after V is 0x41 or 0x42 one more parameter follows, giving four bytes;
            // otherwise the command is three bytes.
            case 0x56: // V
                if (index + 2 < length) {
                    int mode = payload[index + 2] & 0xFF;
                    if (mode == 0x41 || mode == 0x42) {
                        return Math.min(length, index + 4);
                    }
                }
                return Math.min(length, index + 3);
            case 0x28: // (
                if (index + 4 >= length) {
                    return length;
                }
                // Two-byte little-endian length after the function byte: pL 3 and pH 0 skip index
                // + 5 + 3, that is 8 bytes.
                int pL = payload[index + 3] & 0xFF;
                int pH = payload[index + 4] & 0xFF;
                int dataLength = pL + (pH << 8);
                return Math.min(length, index + 5 + dataLength);
            case 0x6B: // k
                return skipGsBarcodeCommand(payload, index);
            default:
                return Math.min(length, index + 2);
        }
    }

    /**
     * Two barcode layouts are handled by mode value: the low modes end their data with a 0x00
     * byte, and the others give the data length in the byte after the mode.
     */
    private int skipGsBarcodeCommand(byte[] payload, int index) {
        int length = payload.length;
        if (index + 2 >= length) {
            return length;
        }
        int mode = payload[index + 2] & 0xFF;
        // Data runs up to and including the 0x00 terminator: 1D 6B 04 '1' '2' 00 resumes at index
        // + 6; without a terminator the rest of the payload is skipped.
        if (mode <= 0x06) {
            int cursor = index + 3;
            while (cursor < length && (payload[cursor] & 0xFF) != 0x00) {
                cursor++;
            }
            return cursor < length ? cursor + 1 : length;
        }
        if (index + 3 >= length) {
            return length;
        }
        // A single length byte follows the mode, so a length of 5 resumes at index + 9.
        int contentLength = payload[index + 3] & 0xFF;
        return Math.min(length, index + 4 + contentLength);
    }

    /**
     * FS C and FS W take one parameter byte; every other FS command is skipped as two bytes.
     */
    private int skipFsCommand(byte[] payload, int index) {
        int length = payload.length;
        if (index + 1 >= length) {
            return length;
        }
        int command = payload[index + 1] & 0xFF;
        switch (command) {
            case 0x43: // C
            case 0x57: // W
                return Math.min(length, index + 3);
            default:
                return Math.min(length, index + 2);
        }
    }

    /**
     * DLE is always treated as a two-byte sequence; a trailing DLE ends the scan.
     */
    private int skipDleCommand(byte[] payload, int index) {
        int length = payload.length;
        if (index + 1 >= length) {
            return length;
        }
        return Math.min(length, index + 2);
    }

    /**
     * Keeps ASCII 0x20 to 0x7E and 0xA0 to 0xFF; the range 0x7F to 0x9F is dropped along with the
     * low control bytes.
     */
    private boolean isPrintableTicketChar(int value) {
        return (value >= 0x20 && value <= 0x7E) || (value >= 0xA0 && value <= 0xFF);
    }

    /**
     * ISO-8859-1 maps each byte to the code point of the same value, so 0xF1 becomes 'ñ'.
     */
    private char decodeSingleByteChar(int value) {
        return new String(new byte[]{(byte) value}, StandardCharsets.ISO_8859_1).charAt(0);
    }

    /**
     * Turns no-break spaces into spaces, trims each line on the right, collapses runs of blank
     * lines to one, then trims the whole text. For example "A  \n\n\n B" gives "A\n\n B".
     */
    private String normalizeTicketLines(String rawText) {
        String[] lines = rawText.replace('\u00A0', ' ').split("\\n");
        StringBuilder builder = new StringBuilder(rawText.length());
        boolean previousBlank = false;
        for (String rawLine : lines) {
            String line = trimRight(rawLine);
            boolean blank = line.trim().isEmpty();
            if (blank) {
                // Only the first blank line of a run is kept, so ticket spacing shows without long
                // gaps.
                if (!previousBlank) {
                    builder.append('\n');
                    previousBlank = true;
                }
                continue;
            }
            builder.append(line).append('\n');
            previousBlank = false;
        }
        // The final trim also removes leading whitespace of the first line and the trailing
        // newline.
        return builder.toString().trim();
    }

    /**
     * Removes only trailing whitespace, so the left indentation that centres text on the ticket is
     * kept.
     */
    private String trimRight(String value) {
        int end = value.length();
        while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(0, end);
    }

    private List<String> getSelectedPrinters() {
        List<String> selectedPrinters = new ArrayList<>();
        for (ComboBox<String> cb : printerComboBoxes) {
            String printer = decodeStoredPrinterTarget(normalizeStoredPrinterTarget(cb.getValue()));
            // List.contains keeps the first occurrence, so copies are not sent twice to the same
            // printer.
            if (printer != null && !printer.trim().isEmpty() && !selectedPrinters.contains(printer)) {
                selectedPrinters.add(printer);
            }
        }
        return selectedPrinters;
    }

    /**
     * Loads the existing file first so keys this method does not manage, such as skipped_version,
     * survive the rewrite.
     */
    private void saveConfig(String printerName) {
        Properties props = new Properties();
        File file = getConfigFile();
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            } catch (IOException e) {
                // Writing now would drop the keys that could not be read, so nothing is saved.
                System.out.println("WARN: No se pudo cargar la configuración existente, no se guarda: " + e.getMessage());
                return;
            }
        }
        
        // A blank id is never written, so saves made while the id is still empty keep the stored
        // one.
        if (suscriptionId != null && !suscriptionId.trim().isEmpty()) {
            props.setProperty("subscription_id", suscriptionId);
        }
        // Empty rows have their printer_N key removed, so a removed printer does not come back on
        // the next start.
        for (int i = 0; i < printerComboBoxes.size(); i++) {
            String selectedPrinter = normalizeStoredPrinterTarget(printerComboBoxes.get(i).getValue());
            String key = "printer_" + (i + 1);
            if (hasConfiguredPrinterTarget(selectedPrinter)) {
                props.setProperty(key, selectedPrinter);
            } else {
                props.remove(key);
            }
        }
        // Keep writing first printer to the legacy key for backward compatibility.
        String legacyPrinterValue = decodeStoredPrinterTarget(normalizeStoredPrinterTarget(printerComboBox.getValue()));
        if (legacyPrinterValue != null && !legacyPrinterValue.trim().isEmpty()) {
            props.setProperty("printer", legacyPrinterValue);
        }
        // Copies, width and auto-cut are written on every save whatever triggered it.
        props.setProperty("copies", String.valueOf(copiesComboBox.getValue()));
        props.setProperty("paper_width_mm", String.valueOf(preferredPaperWidthMm));
        props.setProperty("auto_cut_enabled", String.valueOf(autoCutEnabled));
        
        // Opening the output stream truncates the file, so the merged Properties are the whole new
        // content.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            props.store(fos, "Configuración de Kiero+ Printer");
            System.out.println("INFO: Configuración guardada - SubID: " + suscriptionId + 
                             ", Impresoras: " + getSelectedPrinters() + 
                             ", Modo: " + PRINT_MODE_ESC_POS + " (fijo)" +
                             ", Copias: " + copiesComboBox.getValue() +
                             ", Ancho: " + preferredPaperWidthMm + "mm" +
                             ", Corte automático: " + autoCutEnabled);
        } catch (IOException e) {
            System.out.println("ERROR: Error al guardar la configuración: " + e.getMessage());
        }
    }

    /**
     * The config file is config.txt in a BeldeTra folder under APPDATA, or under the
     * home directory when APPDATA is unset or empty. The folder is created on demand.
     */
    static File getConfigFile() {
        // getLogDirectory uses the same base folder, so config and logs sit side by side.
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isEmpty()) {
            appData = System.getProperty("user.home");
        }
        File configDir = new File(appData, "BeldeTra");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        return new File(configDir, "config.txt");
    }

    // Resumen:
    // Comprueba si hay una nueva versión disponible en segundo plano (sin bloquear la UI).
    // Si encuentra una versión nueva, muestra un banner en la barra inferior y permite descargarla.
    private void checkVersion() {
        // Ejecutar en un hilo aparte para no bloquear la UI
        new Thread(() -> {
            // Runs once at start on its own thread. A non-200 answer returns quietly, a version
            // the user skipped is ignored unless marked mandatory, and a mandatory update also
            // opens the dialog at once.
            try {
                System.out.println("INFO: Comprobando actualizaciones desde " + UPDATE_URL);
                System.out.println("INFO: Versión actual: " + CURRENT_VERSION);
                URL url = new URL(UPDATE_URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "KieroPlusPrinter/" + CURRENT_VERSION);
                connection.setRequestProperty("Accept", "application/json");
                connection.setUseCaches(false);
                connection.connect();
                
                int responseCode = connection.getResponseCode();
                System.out.println("INFO: Respuesta del servidor: " + responseCode);
                // Unlike the manual check, failures here only log and show nothing to the user.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    System.out.println("WARN: Código de respuesta HTTP no exitoso: " + responseCode);
                    return;
                }
                
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }
                
                System.out.println("INFO: JSON recibido: " + response.toString());
                
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
                Map<String, Object> versionInfo = gson.fromJson(response.toString(), type);
                
                String remoteVersion = (String) versionInfo.get("latestVersion");
                String remoteVersionUrl = (String) versionInfo.get("downloadUrl");
                String releaseNotes = (String) versionInfo.get("releaseNotes");
                // A JSON true becomes Boolean.TRUE; a missing key gives null, which counts as not
                // mandatory.
                Boolean mandatory = (Boolean) versionInfo.get("mandatory");
                
                System.out.println("INFO: Versión remota: " + remoteVersion);
                System.out.println("INFO: Comparación: " + CURRENT_VERSION + " vs " + remoteVersion + " = " + compareVersions(CURRENT_VERSION, remoteVersion));
                
                if (remoteVersion != null && compareVersions(CURRENT_VERSION, remoteVersion) < 0) {
                    // Verificar si la versión fue omitida anteriormente
                    String skippedVersion = getSkippedVersion();
                    System.out.println("INFO: Versión omitida guardada: " + skippedVersion);
                    
                    // Si la actualización es obligatoria, siempre mostrar
                    // Si no es obligatoria y el usuario omitió esta versión, no mostrar
                    if (!Boolean.TRUE.equals(mandatory) && remoteVersion.equals(skippedVersion)) {
                        System.out.println("INFO: Versión " + remoteVersion + " omitida por el usuario.");
                        return;
                    }
                    
                    System.out.println("INFO: Nueva versión disponible: " + remoteVersion);
                    
                    // Guardar información de la versión disponible
                    availableVersion = remoteVersion;
                    availableVersionUrl = remoteVersionUrl;
                    availableVersionNotes = releaseNotes;
                    
                    // Mostrar banner en la UI
                    Platform.runLater(() -> {
                        // The banner stays visible until the user skips this version.
                        statusBarUpdate.setVisible(true);
                        statusBarUpdate.setManaged(true);
                        statusLabelUpdate.setText("✨ Nueva versión " + availableVersion + " disponible. Haz clic aquí para más información.");
                        System.out.println("INFO: Barra de actualización mostrada");
                        
                        // Si es obligatoria, mostrar diálogo automáticamente
                        if (Boolean.TRUE.equals(mandatory)) {
                            showUpdateDialog();
                        }
                    });
                } else {
                    System.out.println("INFO: La aplicación está actualizada (v" + CURRENT_VERSION + ")");
                }
            } catch (Exception e) {
                System.out.println("ERROR: No se pudo comprobar actualizaciones: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    // Resumen:
    // Muestra un diálogo con información sobre la actualización disponible y opciones para descargar, posponer u omitir.
    private void showUpdateDialog() {
        // Returns at once when no newer version has been recorded.
        if (availableVersion == null) {
            return;
        }
        
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Actualización Disponible");
        alert.setHeaderText("Nueva versión " + availableVersion + " disponible");
        
        String content = "Versión actual: " + CURRENT_VERSION + "\n";
        content += "Nueva versión: " + availableVersion + "\n\n";
        
        if (availableVersionNotes != null && !availableVersionNotes.trim().isEmpty()) {
            content += "Novedades:\n" + availableVersionNotes;
        }
        
        alert.setContentText(content);
        alert.setResizable(true);
        alert.getDialogPane().setPrefWidth(500);
        
        // Three choices: open the download link, keep the banner for later, or record this version
        // as skipped.
        ButtonType downloadButton = new ButtonType("Descargar Ahora");
        ButtonType laterButton = new ButtonType("Recordar Más Tarde");
        ButtonType skipButton = new ButtonType("Omitir Esta Versión");
        
        alert.getButtonTypes().setAll(downloadButton, laterButton, skipButton);
        
        // Closing the alert without a button yields an empty result, and nothing happens.
        alert.showAndWait().ifPresent(response -> {
            if (response == downloadButton) {
                try {
                    // Any failure to open the browser, including a bad link, falls to the error
                    // alert, which shows the link for manual download.
                    Desktop.getDesktop().browse(new URI(availableVersionUrl));
                    System.out.println("INFO: Abriendo navegador para descargar v" + availableVersion);
                } catch (Exception ex) {
                    System.out.println("ERROR: Error al abrir el navegador: " + ex);
                    Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                    errorAlert.setTitle("Error");
                    errorAlert.setHeaderText("No se pudo abrir el navegador");
                    errorAlert.setContentText("Por favor, descarga manualmente desde:\n" + availableVersionUrl);
                    errorAlert.showAndWait();
                }
            } else if (response == skipButton) {
                // Guardar versión omitida en configuración
                saveSkippedVersion(availableVersion);
                // The banner is hidden only for a skip; postponing keeps it.
                statusBarUpdate.setVisible(false);
                statusBarUpdate.setManaged(false);
                System.out.println("INFO: Usuario omitió la versión " + availableVersion);
            } else {
                System.out.println("INFO: Usuario pospuso la actualización a v" + availableVersion);
            }
        });
    }

    // Resumen:
    // Obtiene la versión que el usuario eligió omitir.
    private String getSkippedVersion() {
        // Returns "" for a missing file, a missing key or a read error, and "" never equals a real
        // version string.
        try {
            File configFile = getConfigFile();
            if (!configFile.exists()) {
                return "";
            }
            Properties properties = new Properties();
            try (FileInputStream fis = new FileInputStream(configFile)) {
                properties.load(fis);
                return properties.getProperty("skipped_version", "");
            }
        } catch (Exception e) {
            System.out.println("WARN: Error al leer versión omitida: " + e.getMessage());
            return "";
        }
    }

    // Resumen:
    // Guarda la versión que el usuario eligió omitir.
    private void saveSkippedVersion(String version) {
        // A failed read jumps to the catch before the write, so the file is not overwritten with
        // only this key.
        try {
            File configFile = getConfigFile();
            Properties properties = new Properties();
            if (configFile.exists()) {
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    properties.load(fis);
                }
            }
            properties.setProperty("skipped_version", version);
            // Rewrites the whole file with the merged keys, as saveConfig does.
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                properties.store(fos, "Configuración de Kiero+ Printer");
                System.out.println("INFO: Versión omitida guardada: " + version);
            }
        } catch (Exception e) {
            System.out.println("ERROR: Error al guardar versión omitida: " + e.getMessage());
        }
    }

    // Resumen:
    // Compara dos versiones en formato X.Y.Z
    // Retorna: -1 si v1 < v2, 0 si v1 == v2, 1 si v1 > v2
    private int compareVersions(String v1, String v2) {
        // Missing parts count as 0, so "1.3" equals "1.3.0", and "1.10" is newer than "1.9"
        // because parts are compared as numbers. A part that is not an integer throws
        // NumberFormatException.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // The index check lets versions with different part counts be compared without going
            // past either array.
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            
            if (p1 < p2) return -1;
            if (p1 > p2) return 1;
        }
        return 0;
    }

    // Resumen:
    // Desinstala la aplicación ejecutando el desinstalador.
    // Asume que el desinstalador se llama uninstall.exe y está en el mismo directorio que el ejecutable.
    private void uninstallApplication() {
        // Finds the folder that holds the running code. If an uninstall.exe sits there, it stops
        // the services, releases the lock, starts the uninstaller and exits; otherwise it deletes
        // the config file, the logs and the lock file, then exits.
        try {
            // Intenta encontrar el desinstalador en el mismo directorio que la aplicación
            String jarPath = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File jarFile = new File(jarPath);
            File installDir = jarFile.getParentFile();
            // The uninstaller is looked for only next to the running code, under this exact name.
            File uninstaller = new File(installDir, "uninstall.exe");
            
            if (uninstaller.exists()) {
                System.out.println("INFO: Ejecutando desinstalador de Windows: " + uninstaller.getAbsolutePath());
                
                // Detener todos los servicios antes de desinstalar
                if (subscriber != null) {
                    subscriber.stopAsync();
                    subscriber = null;
                }
                if (executorService != null) {
                    executorService.shutdownNow();
                }
                if (subscriptionChecker != null) {
                    subscriptionChecker.shutdownNow();
                }
                
                // Liberar lock
                if (lock != null) lock.release();
                // Released before the uninstaller starts so it can remove the lock file.
                if (channel != null) channel.close();
                
                // Remover tray icon
                if (trayIcon != null && SystemTray.isSupported()) {
                    SystemTray.getSystemTray().remove(trayIcon);
                }
                
                // Ejecutar el desinstalador
                ProcessBuilder pb = new ProcessBuilder(uninstaller.getAbsolutePath());
                // start does not wait for the uninstaller, which keeps running after this JVM
                // exits below.
                pb.start();
                
                // Cerrar la aplicación
                Platform.exit();
                System.exit(0);
            } else {
                // Si el desinstalador no existe, realizar limpieza manual
                System.out.println("INFO: No se encontró desinstalador de Windows. Realizando limpieza manual.");
                
                // Detener todos los servicios
                if (subscriber != null) {
                    subscriber.stopAsync();
                    subscriber = null;
                }
                if (executorService != null) {
                    executorService.shutdownNow();
                }
                if (subscriptionChecker != null) {
                    subscriptionChecker.shutdownNow();
                }
                
                // Eliminar archivo de configuración
                File configFile = getConfigFile();
                if (configFile.exists()) {
                    configFile.delete();
                    System.out.println("INFO: Archivo de configuración eliminado: " + configFile.getAbsolutePath());
                }
                
                // Eliminar directorio de logs
                File logDir = getLogDirectory();
                // Deletes the logs folder and everything in it; results of the individual deletes
                // are ignored.
                deleteDirectory(logDir);
                System.out.println("INFO: Directorio de logs eliminado: " + logDir.getAbsolutePath());
                
                // Eliminar archivo de bloqueo
                File lockFile = new File(System.getProperty("user.home"), ".beldetra.lock");
                // The lock is released and the channel closed first because the file is still
                // locked by this process.
                if (lockFile.exists()) {
                    try {
                        if (lock != null) lock.release();
                        if (channel != null) channel.close();
                        lockFile.delete();
                        System.out.println("INFO: Archivo de bloqueo eliminado: " + lockFile.getAbsolutePath());
                    } catch (Exception e) {
                        System.out.println("ERROR: Error al eliminar archivo de bloqueo: " + e);
                    }
                }
                
                // Mostrar mensaje de confirmación
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Desinstalación completada");
                alert.setHeaderText("Kiero+ Printer ha sido desinstalado");
                alert.setContentText("Los archivos de configuración y logs han sido eliminados. La aplicación se cerrará ahora. Para completar la desinstalación, elimine manualmente el archivo ejecutable de Kiero+ Printer.");
                alert.showAndWait();
                
                // Remover tray icon y cerrar
                if (trayIcon != null && SystemTray.isSupported()) {
                    SystemTray.getSystemTray().remove(trayIcon);
                }
                Platform.exit();
                System.exit(0);
            }
        } catch (Exception e) {
            System.out.println("ERROR: Error durante la desinstalación: " + e);
            
            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.setTitle("Error en la desinstalación");
            errorAlert.setHeaderText("Ha ocurrido un error al desinstalar");
            errorAlert.setContentText("Detalles: " + e.getMessage());
            errorAlert.showAndWait();
        }
    }

    // Resumen:
    // Elimina recursivamente un directorio y todo su contenido.
    private void deleteDirectory(File directory) {
        // Deletes depth-first: children first, then the folder itself, since a non-empty folder
        // cannot be deleted; a null listing skips straight to the folder delete.
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            directory.delete();
        }
    }

    /**
     * Builds a two-second timeline that repeats forever. The key values target throwaway
     * properties, so the timeline serves as a clock: its current-time listener rebuilds the
     * gradient, and its end frame moves to the next colour pair.
     */
    private void setupGradientAnimation() {
        // Crear gradiente inicial
        updateGradient(0.0);
        
        // Crear animación para transición de color
        javafx.animation.KeyValue start = new javafx.animation.KeyValue(
            new SimpleDoubleProperty(0), 0, javafx.animation.Interpolator.LINEAR);
        // Both key values use linear interpolation over the two-second cycle.
        javafx.animation.KeyValue end = new javafx.animation.KeyValue(
            new SimpleDoubleProperty(1), 1, javafx.animation.Interpolator.LINEAR);
        
        javafx.animation.KeyFrame startFrame = new javafx.animation.KeyFrame(Duration.ZERO, e -> {}, start);
        // Runs once per cycle, shifting both indices one step so the next cycle blends from the
        // colour just reached.
        javafx.animation.KeyFrame endFrame = new javafx.animation.KeyFrame(Duration.seconds(2), e -> {
            currentColorIndex = (currentColorIndex + 1) % gradientColors.size();
            nextColorIndex = (currentColorIndex + 1) % gradientColors.size();
        }, end);
        
        // The start and end frames give one cycle of exactly two seconds.
        colorTransition = new javafx.animation.Timeline(startFrame, endFrame);
        colorTransition.setCycleCount(javafx.animation.Animation.INDEFINITE);
        
        // Actualizar el gradiente durante la animación
        colorTransition.currentTimeProperty().addListener((obs, oldTime, newTime) -> {
            // Progress runs from 0 to 1 within each cycle; at 1.0 seconds it is 0.5, halfway
            // between the two colours.
            double progress = newTime.toSeconds() / 2.0; // 2 segundos por ciclo
            updateGradient(progress);
        });
        
        // Iniciar la animación
        colorTransition.play();
    }

    /**
     * Builds a radial gradient centred on the shape with proportional radius 0.5, fading from the
     * blended colour in the middle to transparent at the edge.
     */
    private void updateGradient(double progress) {
        Color currentColor = gradientColors.get(currentColorIndex);
        Color nextColor = gradientColors.get(nextColorIndex);
        
        // Interpolar entre los colores actual y siguiente
        Color interpolatedColor = interpolateColor(currentColor, nextColor, progress);
        
        // Crear nuevo gradiente
        gradient = new RadialGradient(
            0, 0, 0.5, 0.5, 0.5, true,
            CycleMethod.NO_CYCLE,
            new Stop(0, interpolatedColor),
            new Stop(1, Color.TRANSPARENT)
        );
        
        // Aplicar el nuevo gradiente al círculo de fondo
        if (backgroundCircle != null) {
            // The null check covers any call made before the circle exists; the field initializer
            // normally creates it first.
            backgroundCircle.setFill(gradient);
        }
    }

	/**
	 * Blends each channel, opacity included, in a straight line: progress 0 gives start, 1 gives
	 * end, and red 0.2 to 0.8 at 0.5 gives 0.5. Progress must stay between 0 and 1 so every
	 * component stays in the range Color accepts.
	 */
	private Color interpolateColor(Color start, Color end, double progress) {
	    double r = start.getRed() + (end.getRed() - start.getRed()) * progress;
	    double g = start.getGreen() + (end.getGreen() - start.getGreen()) * progress;
	    double b = start.getBlue() + (end.getBlue() - start.getBlue()) * progress;
	    double a = start.getOpacity() + (end.getOpacity() - start.getOpacity()) * progress;
	    
	    return new Color(r, g, b, a);
	}
}
