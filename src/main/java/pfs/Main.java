package pfs;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the program: shows an InputPane in the primary window.
 */
public class Main extends Application {

    @Override
    public void start(final Stage stage) {
        stage.setScene(new Scene(new InputPane()));
        stage.show();
    }

    public static void main(final String[] args) {
        launch(args);
    }
}
