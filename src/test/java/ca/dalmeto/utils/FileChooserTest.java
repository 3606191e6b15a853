/*
 * Drives FileChooser's open and save dialogs on the JavaFX thread and answers them through
 * xdotool, so the tests need an X display and xdotool. startJavaFX starts the JavaFX runtime
 * before any Platform.runLater call. answer shows a dialog, searches until a window with exactly
 * that title appears, focuses it, types text and presses a key, then waits up to 20 seconds for
 * the returned file.
 */
package ca.dalmeto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GTK open and save dialogs, found by their title and answered with xdotool.
 */
class FileChooserTest
{
    @TempDir
    File dir;

    @BeforeAll
    static void startJavaFX() throws Exception
    {
        Platform.setImplicitExit(false);
        // Creating a JFXPanel on the Swing thread starts the JavaFX toolkit that the dialogs need.
        SwingUtilities.invokeAndWait(JFXPanel::new);
    }

    /** Shows the dialog on the JavaFX thread, then types text and presses key in the window titled title. */
    private static File answer(Supplier<File> dialog, String title, String text, String key) throws Exception
    {
        CompletableFuture<File> chosen = new CompletableFuture<>();
        Platform.runLater(() -> chosen.complete(dialog.get()));
        String window = "";
        for (long end = System.currentTimeMillis() + 20000; window.isEmpty(); Thread.sleep(200))
        {
            assertTrue(System.currentTimeMillis() < end, "no window titled " + title);
            // The ^ and $ anchors make only the exact title match; the output stays empty until
            // the window exists.
            Process search = new ProcessBuilder("xdotool", "search", "--name", "^" + title + "$").start();
            window = new String(search.getInputStream().readAllBytes()).trim();
        }
        // If several windows match, only the first id is focused.
        new ProcessBuilder("xdotool", "windowfocus", "--sync", window.split("\n")[0]).start().waitFor();
        Thread.sleep(300);
        new ProcessBuilder("xdotool", "type", "--delay", "20", text).start().waitFor();
        Thread.sleep(300);
        new ProcessBuilder("xdotool", "key", key).start().waitFor();
        return chosen.get(20, TimeUnit.SECONDS);
    }

    @Test
    void openDialogReturnsTheFileTypedOrNullWhenCancelled() throws Exception
    {
        File file = new File(dir, "chosen.txt");
        Files.writeString(file.toPath(), "text");
        FileChooser.Extensions text = new FileChooser.Extensions("Text", "*.txt");
        // Typing the full path and pressing Return must return that existing file.
        assertEquals(file, answer(() -> FileChooser.ShowOpenFileDialog("Open a text", dir, text),
            "Open a text", file.getPath(), "Return"));
        // Pressing Escape cancels the dialog, so null is expected.
        assertNull(answer(() -> FileChooser.ShowOpenFileDialog("Open or cancel", dir, text),
            "Open or cancel", "", "Escape"));
    }

    @Test
    void saveDialogReturnsTheNameTypedInTheInitialFolder() throws Exception
    {
        // A bare name typed in the save dialog is expected to come back resolved against the
        // initial folder dir.
        assertEquals(new File(dir, "new.txt"),
            answer(() -> FileChooser.ShowSaveFileDialog("Save a text", dir, new FileChooser.Extensions("Text", "*.txt")),
                "Save a text", "new.txt", "Return"));
    }
}
