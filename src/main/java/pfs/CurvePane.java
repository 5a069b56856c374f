/*
 * Records a curve that the user draws by clicking or dragging, storing each point in a coordinate
 * system centred on the pane and drawing it as a circle joined to the previous point by a line.
 * Shapes are placed by their fraction of the pane's size, multiplied by the width and height
 * properties, so the drawing scales when the pane is resized. The data, points and edges lists and
 * the lastX/lastY fields must change together; clear, removeLast and the click handler each update
 * all of them. The overlay, which holds the background image, the axes and the coordinate text, is
 * kept as the first child so shapes drawn later paint over it.
 */
package pfs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.DoubleBinding;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * Panel for drawing the parametric curves.
 */
public class CurvePane extends Pane {

    private static final double                 CIRC_RAD    = 2.5;

    private static final double                 EDGE_WIDTH  = 3.730641276137879;
    private static final double                 AXIS_WIDTH  = 2d;
    private static final double                 PIXEL_GAP   = 2d;
    /**
     * Measured in cartesian units: a new point closer than this to the last recorded point is
     * dropped, which keeps a slow drag from adding many near-identical points.
     */
    private static final double                 MIN_DIST    = .5d;
    private static final double                 DEF_WIDTH   = 100d;
    private static final double                 DEF_HEIGHT  = 80d;

    /**
     * Span of the cartesian axes: x runs from -Xwidth/2 to Xwidth/2 and y from -Yheight/2 to
     * Yheight/2, 100 by 80 by default.
     */
    private double                        Xwidth;
    private double                        Yheight;

    /**
     * Fractions (0 to 1) of the pane's width and height for the most recent point; null when there
     * are no points, so the first point gets no edge.
     */
    private DoubleBinding                       lastX       = null;
    private DoubleBinding                       lastY       = null;

    private final StackPane                     overlay     = new StackPane();
    private final Text                          mouseLoc    = new Text("");
    private final ImageView                     background  = new ImageView();
    /**
     * points and data grow by one for each accepted click; edges holds one fewer entry than points
     * whenever points is non-empty.
     */
    private final List<Circle>                  points      = new ArrayList<>();
    private final List<Line>                    edges       = new ArrayList<>();
    private final List<Point2D>                 data        = new ArrayList<>();

    private boolean                             invColors;
    private static final Color                  REG_COLOR   = Color.BLACK;
    private static final Color                  INV_COLOR   = Color.LIGHTGREY;

    /**
     * Get x-width.
     * @return x-width.
     */
    public final double getXwidth() {
        return Xwidth;
    }

    /**
     * Get y-height.
     * @return y-height.
     */
    public final double getYheight() {
        return Yheight;
    }

    /**
     * Set x-width.
     * @param width x-width.
     */
    public final void setXwidth(final double width) {
        // Changing the span does not move or rescale points already recorded; it only affects
        // later conversions.
        this.Xwidth = width;
    }

    /**
     * Set y-height.
     * @param height y-height.
     */
    public final void setYheight(final double height) {
        this.Yheight = height;
    }

    //Event-handler to handle adding data-points.
    private final EventHandler<? super MouseEvent> clickHandler = e -> {
        // For example, with a 200x160 pane and the default 100x80 span, a click at (150, 40)
        // becomes (25, 20).
        final Point2D loc = screenToCartesian(new Point2D(e.getX(), e.getY()));

        this.mouseLoc.setText(
                String.format("(%5.2f, %5.2f)", loc.getX(), loc.getY()));

        // Only the last recorded point is compared, so returning to an earlier spot is still
        // recorded.
        if (this.data.size() > 0 && loc
                .distance(this.data.get(this.data.size() - 1)) < MIN_DIST) {
            return;
        }

        this.data.add(loc);

        // Storing the fraction instead of the pixel value keeps the point in place on resize:
        // x=150 on a 200-wide pane gives 0.75, which becomes x=300 if the pane widens to 400.
        final DoubleBinding xpos = new ConstantBinding(e.getX() / getWidth());
        final DoubleBinding ypos = new ConstantBinding(
                e.getY() / getHeight());

        // The colour is fixed when the shape is made; invertColors recolours existing shapes
        // afterwards.
        final Color col = invColors ? INV_COLOR : REG_COLOR;

        final Circle circ = new Circle();
        circ.centerXProperty().bind(xpos.multiply(this.widthProperty()));
        circ.centerYProperty().bind(ypos.multiply(this.heightProperty()));
        circ.setRadius(CIRC_RAD);
        circ.setStroke(col);
        circ.setFill(col);

        this.getChildren().add(circ);
        this.points.add(circ);

        // The edge starts at the previous point's fractions, so lastX and lastY must be updated
        // only after this block.
        if (this.lastX != null) {
            final Line line = new Line();
            line.startXProperty()
                    .bind(this.lastX.multiply(this.widthProperty()));
            line.startYProperty()
                    .bind(this.lastY.multiply(this.heightProperty()));
            line.endXProperty().bind(xpos.multiply(this.widthProperty()));
            line.endYProperty().bind(ypos.multiply(this.heightProperty()));
            line.setStrokeWidth(EDGE_WIDTH);
            line.setStroke(col);
            line.setFill(col);

            this.getChildren().add(line);
            this.edges.add(line);
        }
        this.lastX = xpos;
        this.lastY = ypos;
    };

    //Event-handler to handle moving mouse over the CurvePane.
    private final EventHandler<? super MouseEvent> moveHandler = e -> {
        final Point2D local = screenToCartesian(
                new Point2D(e.getX(), e.getY()));

        this.mouseLoc.setText(
                String.format("(%5.2f, %5.2f)", local.getX(), local.getY()));
    };
    
    //Event-handler to handle removing the text indicate the point where the
    //mouse is located when the mouse leaves the bounds of this CurvePane.
    private final EventHandler<? super MouseEvent> exitHandler = e -> {
       this.mouseLoc.setText(""); 
    };

    /**
     * Construct the CurvePane.
     */
    public CurvePane() {
        super();

        this.setStyle(
                "-fx-background-color: white;-fx-border-color: black;");

        this.setMinWidth(150);
        this.setMinHeight(100);

        this.initOverlay();
        this.initClip();

        Xwidth = DEF_WIDTH;
        Yheight = DEF_HEIGHT;
        invColors = false;

        // Press and drag share one handler, so dragging keeps adding points, thinned by MIN_DIST.
        this.setOnMousePressed(clickHandler); // Make panel interactive.
        this.setOnMouseDragged(clickHandler);
        this.setOnMouseMoved(moveHandler);
        this.setOnMouseExited(exitHandler);
    }

    //Initialize all the elements of the this.overlay pane, and the Text which
    //displays the last known point of the mouse.
    private void initOverlay() {
        // Binding the overlay to the pane's size makes the axes, image and text follow resizes.
        this.overlay.prefWidthProperty().bind(this.widthProperty());
        this.overlay.prefHeightProperty().bind(this.heightProperty());

        final AnchorPane wrapper = new AnchorPane();
        wrapper.prefWidthProperty().bind(this.overlay.widthProperty());
        wrapper.prefHeightProperty().bind(this.overlay.heightProperty());

        AnchorPane.setLeftAnchor(mouseLoc, 10d);
        AnchorPane.setBottomAnchor(mouseLoc, 10d);
        wrapper.getChildren().add(mouseLoc);

        // The x axis lies at half the height, which screenToCartesian maps to y=0, and is inset by
        // PIXEL_GAP at both ends.
        final Line x_axis = new Line();
        x_axis.setStartX(PIXEL_GAP);
        x_axis.startYProperty().bind(this.overlay.heightProperty().divide(2));
        x_axis.endXProperty().bind(this.overlay.widthProperty()
                .subtract(PIXEL_GAP));
        x_axis.endYProperty().bind(this.overlay.heightProperty().divide(2));
        x_axis.setStrokeWidth(AXIS_WIDTH);
        x_axis.setStroke(Color.GREY);

        final Line y_axis = new Line();
        y_axis.setStartY(PIXEL_GAP);
        y_axis.startXProperty().bind(this.overlay.widthProperty().divide(2));
        y_axis.endYProperty().bind(this.overlay
                .heightProperty().subtract(PIXEL_GAP));
        y_axis.endXProperty().bind(this.overlay.widthProperty().divide(2));
        y_axis.setStrokeWidth(AXIS_WIDTH);
        y_axis.setStroke(Color.GREY);

        this.background.fitWidthProperty().bind(this.overlay.widthProperty());
        this.background.fitHeightProperty().bind(this.overlay.heightProperty());

        // The background is added first so the text and axes paint over the image.
        this.overlay.getChildren().addAll(this.background,
                wrapper, x_axis, y_axis);
        this.getChildren().add(this.overlay);
    }
    
    //Constrict this CurvePane so that it does not draw outside of its allocated
    //bounds.
    private void initClip() {
        // The clip follows the pane's size, so circles and lines near the border are not painted
        // outside it.
        final Rectangle clip = new Rectangle();
        clip.setX(0);
        clip.setY(0);
        clip.widthProperty().bind(this.widthProperty());
        clip.heightProperty().bind(this.heightProperty());
        this.setClip(clip);
    }

    //Converts the given coordinate point to a cartesian point.
    private Point2D screenToCartesian(final Point2D p) {
        // Scales the pixel position to the span and subtracts half the span to centre the origin;
        // y is taken from 1 - y/height because screen y grows downward.
        return new Point2D(p.getX() / getWidth() * Xwidth - Xwidth / 2,
                (1 - p.getY() / getHeight()) * Yheight - Yheight / 2);
    }
    
    //Clear data points and stored data; the background image is kept.
    public void clear() {
        // Clearing all children removes every circle and line; the overlay is then re-added so it
        // stays at the bottom.
        this.getChildren().clear(); //Remove all children.
        this.getChildren().add(this.overlay);

        lastX = null;
        lastY = null;

        points.clear(); //Remove all saved info.
        edges.clear();
        data.clear();
    }
    
    //Remove last point drawn.
    public void removeLast() {
        // Does nothing when no points exist.
        if (this.points.size() > 0) {
            final Circle lastCirc = this.points.get(this.points.size() - 1);
            this.points.remove(lastCirc);
            this.getChildren().remove(lastCirc);
            this.data.remove(this.data.size() - 1);

            if (this.points.size() > 0) {
                // The newest edge is the one ending at the removed point; lastX and lastY are
                // rebuilt from the remaining last circle's pixel centre divided by the current
                // size, giving its fraction again.
                final Line lastLine = this.edges.get(this.edges.size() - 1);
                this.edges.remove(lastLine);
                this.getChildren().remove(lastLine);
                lastX = new ConstantBinding(this.points
                        .get(this.points.size() - 1).getCenterX() / getWidth());
                lastY = new ConstantBinding(this.points
                        .get(this.points.size() - 1).getCenterY() / getHeight());
            } else {
                lastX = null;
                lastY = null;
            }
        }
    }
    
    /**
     * Returns the cartesian points in the order they were added, as a new array.
     */
    public Point2D[] getDataset() {
        return this.data.toArray(new Point2D[data.size()]);
    }
    
    /**
     * Asks for confirmation first; if the user cancels or closes the dialog, nothing changes and
     * false is returned. On OK the data is cleared; a null image restores the default span,
     * otherwise the span equals the image's pixel size, so coordinates are image pixels measured
     * from the image centre.
     */
    public boolean setImage(final Image image) {
        final Alert alert = new Alert(AlertType.CONFIRMATION,
                "This action will delete any current data. Continue?");

        final Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            this.clear();
            if (image == null) {
                this.background.imageProperty().set(null);
                Xwidth = DEF_WIDTH;
                Yheight = DEF_HEIGHT;
            } else {
                this.background.imageProperty().set(image);
                Xwidth = image.getWidth();
                Yheight = image.getHeight();
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Toggles the colour mode and recolours the coordinate text and every existing circle and
     * line; the grey axes are left unchanged.
     */
    public void invertColors() {
        invColors = !invColors;
        final Color col = invColors ? INV_COLOR : REG_COLOR;

        mouseLoc.setFill(col);
        
        for (Circle c :points) {
            c.setFill(col);
            c.setStroke(col);
        }
        for (Line l : edges) {
            l.setFill(col);
            l.setStroke(col);
        }
    }
}
