package beldetra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevincularDialog {

    private static final Logger logger = LoggerFactory.getLogger(RevincularDialog.class);

    /**
     * Muestra un diálogo en el que el usuario ingresa un código de 9 caracteres.
     * Al confirmar se genera el nuevo Subscription ID ("receipt_sub_" + código),
     * se guarda en config.txt y se muestra una alerta con la vinculación realizada.
     * 
     * @param owner Ventana propietaria.
     * @return El nuevo Subscription ID generado, o null si se cancela el proceso.
     */
    public static String showDialog(Stage owner) {
        // Usamos un array para almacenar el valor final (para lambdas)
        String[] newSubscriptionId = {null};

        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(owner);
        dialog.setTitle("Vincular con APP");

        // Ajustar el tamaño del diálogo
        dialog.setMinWidth(300);

        // Etiqueta que muestra la vinculación actual (suscriptionId)
        Label currentLabel = new Label("Vinculación actual: " +
                (Main.suscriptionId != null ? Main.suscriptionId : "Sin vinculación"));
        currentLabel.setStyle("-fx-font-style: italic;");
        System.out.println("Vinculación actual: " + Main.suscriptionId);

        Label promptLabel = new Label("Ingrese el código de 9 caracteres (letras y números):");

        TextField inputField = new TextField();
        inputField.setPromptText("Ej: A1B2C3D4E");

        Button confirmarButton = new Button("Confirmar vinculación");
        confirmarButton.setOnAction(e -> {
            String input = inputField.getText().trim();
            logger.info("Código ingresado: {}", input);
            // Validar que se ingrese un código alfanumérico de 9 caracteres
            if (!input.matches("[A-Za-z0-9]{9}")) {
                logger.warn("Código inválido, debe ser un código alfanumérico de 9 caracteres.");
                showAlert("Error", "Debe ingresar un código alfanumérico de 9 caracteres.");
                return;
            }
            // For example, "A1B2C3D4E" becomes "receipt_sub_A1B2C3D4E".
            newSubscriptionId[0] = "receipt_sub_" + input;
            logger.info("Nuevo Subscription ID generado: {}", newSubscriptionId[0]);
            // The ID is returned and reported as linked only once config.txt holds it; otherwise
            // the dialog stays open.
            if (!saveSubscriptionId(newSubscriptionId[0])) {
                newSubscriptionId[0] = null;
                showAlert("Error", "No se pudo guardar la vinculación en config.txt.");
                return;
            }
            showAlert("Nueva Vinculación", "Vinculación realizada: " + newSubscriptionId[0]);
            dialog.close();
        });

        VBox dialogVBox = new VBox(10, currentLabel, promptLabel, inputField, confirmarButton);
        dialogVBox.setPadding(new Insets(10));
        Scene dialogScene = new Scene(dialogVBox);
        dialog.setScene(dialogScene);

        logger.info("Mostrando diálogo de vinculación.");
        dialog.showAndWait();
        // showAndWait blocks until the dialog closes, so this is null unless a valid code was
        // confirmed and saved; closing the window any other way returns null.
        return newSubscriptionId[0];
    }

    // Método auxiliar para mostrar alertas en la interfaz de usuario
    private static void showAlert(String title, String message) {
        // The alert is deferred to a later pulse, so on success the dialog closes first and the
        // alert appears afterwards; on an invalid code it appears while the dialog stays open.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.showAndWait();
        });
    }

    // Método para guardar/actualizar el subscriptionId en el archivo config.txt
    private static boolean saveSubscriptionId(String subscriptionId) {
        // The same config.txt that Main reads, under APPDATA/BeldeTra.
        File file = Main.getConfigFile();
        Properties properties = new Properties();
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                properties.load(fis);
                logger.info("Propiedades cargadas desde config.txt");
            } catch (Exception e) {
                logger.error("Error al cargar config.txt", e);
                return false;
            }
        } else {
            logger.warn("config.txt no existe, se creará uno nuevo.");
        }
        // Only this key is replaced; a file that could not be read is left as it is.
        properties.setProperty("subscription_id", subscriptionId);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            properties.store(fos, "Configuración de Kiero+ Printer");
            logger.info("Subscription ID {} guardado en config.txt", subscriptionId);
            return true;
        } catch (Exception e) {
            logger.error("Error al guardar config.txt", e);
            return false;
        }
    }
}
