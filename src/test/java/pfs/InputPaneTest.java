/*
 * End-to-end tests that start the JavaFX program once on a background thread, find its showing
 * stage, and give each test a fresh InputPane by calling Main.start on that stage again. Tests act
 * as a person would: they fire synthetic mouse events on the CurvePane at fractions of its size,
 * fire buttons found by their text, and answer alerts found among the showing windows, while
 * native file dialogs are driven by xdotool keystrokes. All scene-graph access goes through fx,
 * which runs a task on the FX thread and waits for it. Uncaught FX-thread exceptions are collected
 * in errors, which must be empty after every test.
 */
package pfs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the program as a person would: needs a display, a window manager for the native file
 * dialogs, and xdotool to type into them.
 */
class InputPaneTest {

    /**
     * Written by the FX thread's handler and read by the test thread, so a thread-safe list is
     * used; it is static because the handler is installed once for all tests.
     */
    private static final List<Throwable> errors = new CopyOnWriteArrayList<>();
    /**
     * The primary stage, found once in launch; each test replaces its scene rather than opening a
     * new window.
     */
    private static Stage stage;
    private InputPane root;
    private CurvePane curve;

    /**
     * A fresh directory per test that holds the traced PNG and the saved CSV files.
     */
    @TempDir
    Path dir;

    /**
     * Application.launch blocks until the program exits, so it runs on its own thread while this
     * loop polls every 100 ms for the first showing window. Until the toolkit is up,
     * Platform.runLater inside fx throws IllegalStateException, which is ignored.
     */
    @BeforeAll
    static void launch() throws Exception {
        new Thread(() -> Application.launch(Main.class)).start();
        while (stage == null) {
            Thread.sleep(100);
            try {
                stage = fx(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing)
                        .findFirst().orElse(null));
            } catch (IllegalStateException notStarted) {
            }
        }
        // The handler must be set from the FX thread itself, so it is installed by running this
        // task there.
        fx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
            return null;
        });
    }

    @BeforeEach
    void start() throws Exception {
        // Each test gets the window that the program's start shows, with a new InputPane.
        root = fx(() -> {
            new Main().start(stage);
            return (InputPane) stage.getScene().getRoot();
        });
        // The loop waits for layout, because mouse scales fractions by the curve's size; at width
        // zero every event would land at the same spot.
        curve = (CurvePane) root.getCenter();
        while (fx(() -> curve.getWidth()) == 0) {
            Thread.sleep(50);
        }
    }

    @AfterEach
    void noErrors() {
        assertEquals(List.of(), errors);
    }

    @Test
    void startShowsInputPaneWithItsControls() throws Exception {
        assertTrue(fx(() -> stage.isShowing()));
        for (String text : List.of("Trace...", "Save as...", "Undo", "Clear", "Invert Colors")) {
            assertNotNull(control(text), text);
        }
        assertTrue(traceBox().isDisabled());
    }

    /**
     * With the default 100 x 80 extents and the origin at the centre, (.25, .25) maps to x = (.25
     * - .5) * 100 = -25 and y = (.5 - .25) * 80 = 20. The short drag to .252 adds no point, so
     * only two circles and one edge joining their centres appear.
     */
    @Test
    void drawAddsPointsAndEdgesInCartesianCoordinates() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, .25, .25);
        mouse(MouseEvent.MOUSE_DRAGGED, .252, .25);
        mouse(MouseEvent.MOUSE_DRAGGED, .75, .75);
        assertData(new Point2D(-25, 20), new Point2D(25, -20));
        assertEquals(2, shapes(Circle.class).size());
        final Line edge = shapes(Line.class).get(0);
        assertEquals(1, shapes(Line.class).size());
        assertEquals(shapes(Circle.class).get(0).getCenterX(), edge.getStartX(), 1e-9);
        assertEquals(shapes(Circle.class).get(1).getCenterY(), edge.getEndY(), 1e-9);
    }

    /**
     * The readout shows two decimals padded to width six. The second press, 0.1 units from the
     * first, moves the readout but adds no point.
     */
    @Test
    void readoutFollowsTheMouse() throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, .25, .25);
        assertEquals("(-25.00, 20.00)", readout().getText());
        mouse(MouseEvent.MOUSE_EXITED, .25, .25);
        assertEquals("", readout().getText());
        mouse(MouseEvent.MOUSE_PRESSED, .5, .5);
        mouse(MouseEvent.MOUSE_PRESSED, .501, .5);
        assertEquals("( 0.10,  0.00)", readout().getText());
        assertEquals(1, curve.getDataset().length);
    }

    /**
     * Undo on an empty curve is a no-op. After an undo, the next point's edge must start at the
     * new last point, here the second circle; undos past empty leave nothing, and the next point
     * has no edge.
     */
    @Test
    void undoRemovesTheLastPointAndItsEdge() throws Exception {
        fire("Undo");
        assertData();
        mouse(MouseEvent.MOUSE_PRESSED, .25, .25);
        mouse(MouseEvent.MOUSE_PRESSED, .5, .5);
        mouse(MouseEvent.MOUSE_PRESSED, .75, .75);
        fire("Undo");
        assertData(new Point2D(-25, 20), new Point2D(0, 0));
        assertEquals(1, shapes(Line.class).size());
        mouse(MouseEvent.MOUSE_PRESSED, .75, .25);
        final Line edge = shapes(Line.class).get(1);
        assertEquals(shapes(Circle.class).get(1).getCenterX(), edge.getStartX(), 1e-9);
        assertEquals(shapes(Circle.class).get(1).getCenterY(), edge.getStartY(), 1e-9);
        fire("Undo");
        fire("Undo");
        fire("Undo");
        assertTrue(shapes(Circle.class).isEmpty());
        mouse(MouseEvent.MOUSE_PRESSED, .5, .5);
        assertEquals(1, shapes(Circle.class).size());
        assertTrue(shapes(Line.class).isEmpty());
    }

    /**
     * The axes are not direct children of the curve, so lookupAll finds them while shapes, which
     * sees only direct children, reports no circles.
     */
    @Test
    void clearRemovesAllPointsButKeepsAxesAndImage() throws Exception {
        trace(ButtonType.OK);
        mouse(MouseEvent.MOUSE_PRESSED, .25, .25);
        mouse(MouseEvent.MOUSE_PRESSED, .5, .5);
        fire("Clear");
        assertData();
        assertTrue(shapes(Circle.class).isEmpty());
        assertEquals(2, fx(() -> curve.lookupAll("Line").size())); // the axes
        assertNotNull(image());
    }

    @Test
    void saveWritesInterpolatedPoints() throws Exception {
        Platform.runLater(() -> control("Save as...").fire());
        assertEquals("Equation is undefined.", answer(ButtonType.OK));
        fx(() -> null); // a file dialog would block this

        // One point at the origin gives a header and a single row, each number written with four
        // integer digits and five decimals.
        mouse(MouseEvent.MOUSE_PRESSED, .5, .5);
        choose("Save as...", dir.resolve("one.csv").toString());
        assertEquals(List.of("x(t),y(t)", "0000.00000,0000.00000"),
                Files.readAllLines(dir.resolve("one.csv")));

        // The points (1.25, 0) and (1.25, 0.8) follow the origin. The rows fill the first gap in
        // thirds (1.25 / 3 = 0.41667) and the second in halves (0.8 / 2 = 0.4). The rows still use
        // dots under the German locale, so the written numbers must not follow the default locale,
        // which is restored in finally for later tests.
        mouse(MouseEvent.MOUSE_PRESSED, .5125, .5);
        mouse(MouseEvent.MOUSE_PRESSED, .5125, .49);
        Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
        try {
            choose("Save as...", dir.resolve("two.csv").toString());
        } finally {
            Locale.setDefault(Locale.ROOT);
        }
        assertEquals(List.of("x(t),y(t)", "0000.00000,0000.00000", "0000.41667,0000.00000",
                "0000.83333,0000.00000", "0001.25000,0000.00000", "0001.25000,0000.40000",
                "0001.25000,0000.80000"), Files.readAllLines(dir.resolve("two.csv")));

        // Cancelling the dialog writes nothing, so only one.csv and two.csv remain.
        choose("Save as...", null);
        assertEquals(2, dir.toFile().list().length);

        choose("Save as...", "/proc/three.csv"); // no file can be made there
        assertEquals("Failed to save current equation.", answer(ButtonType.OK));
    }

    /**
     * Cancelling the confirmation keeps the old point and leaves no image. Accepting clears the
     * data and sets the extents to the image's 40 x 30 pixels.
     */
    @Test
    void traceShowsTheImageAndSetsExtents() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, .25, .25);
        trace(ButtonType.CANCEL);
        assertNull(image());
        assertEquals(1, curve.getDataset().length);
        assertTrue(traceBox().isDisabled());

        trace(ButtonType.OK);
        assertEquals(40, image().getWidth());
        assertData();
        assertEquals(40, curve.getXwidth());
        assertEquals(30, curve.getYheight());
        assertTrue(traceBox().isSelected());
        assertFalse(traceBox().isDisabled());
    }

    /**
     * Unchecking asks for confirmation: cancel keeps the box, image and point; OK drops the image
     * and data, restores the 100 x 80 extents and disables the box.
     */
    @Test
    void uncheckingTheTraceBoxRemovesTheImage() throws Exception {
        trace(ButtonType.OK);
        mouse(MouseEvent.MOUSE_PRESSED, .25, .25);
        final CheckBox box = traceBox();
        Platform.runLater(box::fire);
        answer(ButtonType.CANCEL);
        assertTrue(traceBox().isSelected());
        assertNotNull(image());
        assertEquals(1, curve.getDataset().length);

        Platform.runLater(box::fire);
        answer(ButtonType.OK);
        assertNull(image());
        assertData();
        assertEquals(100, curve.getXwidth());
        assertEquals(80, curve.getYheight());
        assertTrue(traceBox().isDisabled());
    }

    /**
     * The first two points are drawn before inverting and the third after, so the check covers
     * recolouring of existing shapes as well as new ones.
     */
    @Test
    void invertColorsRecoloursPointsEdgesAndReadout() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, .25, .25);
        mouse(MouseEvent.MOUSE_PRESSED, .5, .5);
        fire("Invert Colors");
        mouse(MouseEvent.MOUSE_PRESSED, .75, .75);
        assertEquals(Color.LIGHTGREY, readout().getFill());
        assertColors(Color.LIGHTGREY);
        fire("Invert Colors");
        assertEquals(Color.BLACK, readout().getFill());
        assertColors(Color.BLACK);
    }

    private void assertColors(Color color) throws Exception {
        // Five direct-child shapes are the three circles and two edges; only the third circle,
        // drawn after the inversion, has its fill checked.
        assertEquals(5, shapes(Shape.class).size());
        for (Shape shape : shapes(Shape.class)) {
            assertEquals(color, shape.getStroke());
        }
        assertEquals(color, shapes(Circle.class).get(2).getFill());
    }

    private void assertData(Point2D... expected) {
        final Point2D[] data = curve.getDataset();
        assertEquals(expected.length, data.length);
        for (int i = 0; i < data.length; i++) {
            // Points are compared by distance within 1e-9, and the message shows the actual point.
            assertEquals(0, expected[i].distance(data[i]), 1e-9, data[i].toString());
        }
    }

    /** Picks a new 40 x 30 image with "Trace..." and answers the confirmation. */
    private void trace(ButtonType answer) throws Exception {
        // Every call overwrites the same blank 40 x 30 PNG in the test's directory.
        final File png = dir.resolve("image.png").toFile();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        choose("Trace...", png.getPath());
        assertEquals("This action will delete any current data. Continue?", answer(answer));
    }

    private Image image() throws Exception {
        return fx(() -> ((ImageView) curve.lookup("ImageView")).getImage());
    }

    /** Fires the button, then types the path into its file dialog, or cancels it when null. */
    private void choose(String button, String path) throws Exception {
        // A native dialog blocks the FX thread until it closes, so the button is fired with
        // runLater instead of fx, and the sleeps give the dialog time to open and take the typed
        // path. The closing fx call waits until the FX thread has handled the dialog's result.
        Platform.runLater(() -> control(button).fire());
        Thread.sleep(2000);
        if (path != null) {
            xdotool("key", "ctrl+l"); // in the open dialog, a typed "/" could drop a character
            xdotool("type", "--delay", "20", path);
            Thread.sleep(1000);
        }
        xdotool("key", path == null ? "Escape" : "Return");
        fx(() -> null);
    }

    private static void xdotool(String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // Output goes to the test's console, and a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * The trace check box is found as the node right after the Trace button in the same parent.
     */
    private CheckBox traceBox() throws Exception {
        return fx(() -> {
            final ButtonBase trace = control("Trace...");
            final List<Node> header = trace.getParent().getChildrenUnmodifiable();
            return (CheckBox) header.get(header.indexOf(trace) + 1);
        });
    }

    private Text readout() throws Exception {
        return fx(() -> (Text) curve.lookup("Text"));
    }

    /**
     * Only direct children are searched, in the order they were added, so get(i) follows drawing
     * order.
     */
    private <T extends Node> List<T> shapes(Class<T> type) throws Exception {
        return fx(() -> curve.getChildren().stream().filter(type::isInstance).map(type::cast)
                .collect(Collectors.toList()));
    }

    private void fire(String text) throws Exception {
        fx(() -> {
            control(text).fire();
            return null;
        });
    }

    /**
     * Only direct children of the top and bottom bars are searched; the first button with exactly
     * this text wins, or null when there is none.
     */
    private ButtonBase control(String text) {
        return Stream.of(root.getTop(), root.getBottom())
                .flatMap(box -> ((Parent) box).getChildrenUnmodifiable().stream())
                .filter(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()))
                .map(ButtonBase.class::cast).findFirst().orElse(null);
    }

    private void mouse(EventType<MouseEvent> type, double x, double y) throws Exception {
        fx(() -> {
            // Fractions of the curve's current size are turned into scene coordinates, and the
            // event is fired straight at the curve with the primary button down and a click count
            // of one.
            final Point2D p = curve.localToScene(x * curve.getWidth(), y * curve.getHeight());
            curve.fireEvent(new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY,
                    1, false, false, false, false, true, false, false, false, false, false,
                    null));
            return null;
        });
    }

    /** Fires a button of the open alert and returns the alert's text. */
    private static String answer(ButtonType type) throws Exception {
        // The loop polls for a showing DialogPane every 100 ms for up to 20 seconds. The button is
        // fired with runLater so that whatever its action opens cannot block this thread.
        for (int i = 0; i < 200; i++) {
            final DialogPane pane = fx(() -> Window.getWindows().stream()
                    .filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
                    .findFirst().orElse(null));
            if (pane != null) {
                Platform.runLater(() -> ((Button) pane.lookupButton(type)).fire());
                return pane.getContentText();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert");
    }

    /**
     * Exceptions from the task come back wrapped in ExecutionException, and a task still pending
     * after 20 seconds ends in TimeoutException.
     */
    private static <T> T fx(Callable<T> task) throws Exception {
        final FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }
}
