package pfs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Holds CurvePane and provides control buttons and labels.
 */
public class InputPane extends BorderPane {

    private static final String                 INSTR       = 
        "Input Discrete Parametric Equation:";
    
    private final CurvePane                     dataPane    = new CurvePane();
    private final Text                          title       = new Text(INSTR);
    private final CheckBox                      exitCb      = new CheckBox();
    
    /**
     * Step for interpolating between saved points; also the spacing CurvePane enforces between
     * consecutive points.
     */
    private static final double                 MIN_DIST    = .5d;
    
    private final EventHandler<ActionEvent>     undoHandler = e -> {
        dataPane.removeLast(); //notify panel to remove last point drawn
    };
    
    private final EventHandler<ActionEvent>     clearHandler = e -> {
        dataPane.clear(); //Notify panel to clear current data.
    };
    
    private final EventHandler<ActionEvent>     saveHandler = e -> {
        Point2D[] data = dataPane.getDataset();
        if (data.length == 0) { //If no data, show error.
            final Alert alert = new Alert(AlertType.ERROR,
                "Equation is undefined.");
            alert.showAndWait();
        } else {
            final FileChooser fc = new FileChooser();
            fc.getExtensionFilters()
                    .add(new ExtensionFilter("Comma-Separated Values", "*.csv"));

            final File selected = fc.showSaveDialog(getScene()
                    .getWindow());
            
            //Do not save if no location is selected.
            if (selected == null)
                return;
            
            //Write equation to file.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(
                        selected.getPath()))) {
                
                writer.write("x(t),y(t)");
                writer.newLine();
                // Each segment writes its start but not its end, since the end is the next
                // segment's start.
                for (int i = 0; i < data.length - 1; i++) {
                    final Point2D start = data[i];
                    final Point2D end = data[i + 1];

                    //Get the number of data points to fit in between the two
                    //points.
                    final int seg_no = (int) Math.ceil(start.distance(end)
                            / MIN_DIST);
                    for (int cnt = 0; cnt < seg_no; cnt++) {
                        //Write out data point.
                        //Zero-pad each value to a width of 10, with 5 digits
                        //after the decimal point.
                        writer.write(String.format(Locale.ROOT, "%010.5f,%010.5f",
                            start.getX() + (end.getX() - start.getX()) * cnt
                                    / seg_no,
                            start.getY() + (end.getY() - start.getY()) * cnt
                                    / seg_no));
                        writer.newLine();
                    }
                }
                // The final point closes the last segment; with a single data point the loop is
                // skipped and only this row follows the header.
                writer.write(String.format(Locale.ROOT, "%010.5f,%010.5f",
                    data[data.length - 1].getX(),
                    data[data.length - 1].getY()));
                writer.newLine();
                writer.flush();
            } catch (IOException ex) {
                // Show error in the case of failing to write to file.
                final Alert alert = new Alert(AlertType.ERROR,
                    "Failed to save current equation.");

                alert.showAndWait();
            }
        }
    };

    private final EventHandler<ActionEvent>     loadHandler = e -> {
        final FileChooser fc = new FileChooser();
        
        fc.setTitle("Select image to trace");
        fc.getExtensionFilters().addAll(
                new ExtensionFilter("Images", "*.jpg", "*.jpeg", "*.png"));
        
        // Null means the dialog was cancelled.
        final File selected = fc.showOpenDialog(this.getScene()
                .getWindow());
        if (selected == null)
            return;
        
        //Attempt to load image.
        try {
            // The Image constructor takes a URL string, so the file path is converted to one.
            final Image image = new Image((selected.toURI().toURL())
                    .toExternalForm());
            
            //Load image.
            //If the image is successfully loaded, then select the "show image 
            //in background" checkbox.
            if (image.isError()) {
                final Alert alert = new Alert(AlertType.WARNING,
                        "Unable to load image.");
                alert.showAndWait();
            } else if (dataPane.setImage(image)) {
                // Selecting may fire exitListener with true, which only keeps the box selected;
                // enabling lets the user uncheck it to remove the image.
                exitCb.selectedProperty().set(true);
                exitCb.setDisable(false);
            }
        } catch (MalformedURLException ex) {
            final Alert alert = new Alert(AlertType.WARNING,
                    "Unable to load image.");
            alert.showAndWait();
        } catch (OutOfMemoryError ex) {
            final Alert alert = new Alert(AlertType.WARNING,
                    "Insufficient memory to load image");
            alert.showAndWait();
        }
    };
    
    //Listener to react to user check or uncheck the checkbox that indicates
    //whether a background image is shown.
    private final ChangeListener<? super Boolean> exitListener = (ob, o, n) -> {
        // Unchecking asks to remove the image; if the dialog is cancelled, the box is re-selected,
        // which fires this listener again with true and changes nothing further.
        if (!n && dataPane.setImage(null)) {
            //If image successfully removed, then disable checkbox
            exitCb.setDisable(true);
        } else {
            //Otherwise, select the checkbox.
            exitCb.selectedProperty().set(true);
        }
        
    };

    //Listener to react to the user checking or unchecking the checkbox
    //indicating the colors of the plotted points are inverted.
    private final ChangeListener<? super Boolean> invertListener = (ob, o, n) -> {
        // Ignores the new value and toggles, which matches the box because both start unchecked
        // and uninverted.
        dataPane.invertColors();
    };
        
    /**
     * Construct InputPane.
     */
    public InputPane() {
        //Initialize node to hold title and various control buttons.
        final HBox header = new HBox();
        header.setPadding(new Insets(10, 10, 10, 10));
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(5);

        final Button traceBtn = new Button("Trace...");
        final Button saveBtn = new Button("Save as...");
        header.getChildren().addAll(title, hSpacer(), traceBtn, exitCb, saveBtn);

        //Initialize node to hold buttons not related to the title.
        final HBox footer = new HBox();
        footer.setPadding(new Insets(10, 10, 10, 10));
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setSpacing(5);

        final CheckBox invertCb = new CheckBox("Invert Colors");

        final Button undoBtn = new Button("Undo");
        final Button clearBtn = new Button("Clear");
        footer.getChildren().addAll(invertCb, hSpacer(), undoBtn, clearBtn);

        //Set event-listeners for buttons.
        undoBtn.setOnAction(undoHandler);
        clearBtn.setOnAction(clearHandler);
        traceBtn.setOnAction(loadHandler);
        exitCb.selectedProperty().addListener(exitListener);
        // Disabled until an image is loaded, as there is no background to remove before that.
        exitCb.setDisable(true);
        saveBtn.setOnAction(saveHandler);
        invertCb.selectedProperty().addListener(invertListener);

        //Set nodes.
        this.setTop(header);
        this.setBottom(footer);
        this.setCenter(dataPane);
        this.setPadding(new Insets(10, 10, 10, 10));
    }
    
    //Utility function to spread the control buttons as far as possible within
    //the given width available.
    private Region hSpacer() {
        // A new Region on each call, since a JavaFX node can have only one parent.
        final Region hSpacer = new Region();
        HBox.setHgrow(hSpacer, Priority.ALWAYS);
        return hSpacer;
    }
}
