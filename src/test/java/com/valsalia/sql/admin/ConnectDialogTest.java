/*
 * Drives ConnectDialog through its private fields by reflection, pressing Ok on the Swing event
 * thread with three URLs: an empty one, one for a missing file, and one for a real shop database.
 * The empty URL only fills errorLabel. The missing file shows the driver's exception in a modal
 * ExceptionDialog and keeps the dialog open. The good URL hides the dialog and leaves an open
 * connection, which the test then closes.
 */
package com.valsalia.sql.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

import com.healthmarketscience.jackcess.Database;
import com.valsalia.sql.access.TestDatabases;

/** The admin's URL dialog; it needs a display (README, "Build and test": under xvfb-run). */
public class ConnectDialogTest {

    /**
     * Reads a field declared on the owner's exact class. Because of the unchecked cast, a wrong T
     * fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Sets the URL and presses Ok; a modal ExceptionDialog it shows is closed, its message returned. */
    private static String ok(ConnectDialog dialog, String url) throws Exception {
        ((JTextField) field(dialog, "urlField")).setText(url);
        // The click uses invokeLater rather than invokeAndWait: a modal dialog opened by doClick
        // blocks inside the event thread, and waiting on the click itself would hang.
        EventQueue.invokeLater(((JButton) field(dialog, "okButton"))::doClick);
        EventQueue.invokeAndWait(() -> { }); // runs after the click, or within the modal dialog it shows
        for (Window w : Window.getWindows()) {
            if (w instanceof ExceptionDialog && w.isShowing()) {
                EventQueue.invokeAndWait(w::dispose);
                // A second flush lets the modal loop return after the dispose, before the message
                // is read.
                EventQueue.invokeAndWait(() -> { });
                return ((JLabel) field(w, "messageLabel")).getText();
            }
        }
        return null;
    }

    @Test
    public void okChecksTheUrlShowsTheDriversErrorAndOpensTheConnection() throws Exception {
        ConnectDialog dialog = new ConnectDialog(null, false);
        dialog.setVisible(true);
        JLabel error = field(dialog, "errorLabel");
        // A null result means no exception dialog appeared.
        assertNull(ok(dialog, ""));
        assertEquals("not input the url", error.getText());
        assertTrue(error.getHeight() > 0);

        File dir = Files.createTempDirectory("connect").toFile();
        String message = ok(dialog, "jdbc:access:" + new File(dir, "missing.mdb"));
        assertTrue(message, message.startsWith("java.sql.SQLException") && message.contains("missing.mdb doesn't exist"));
        assertEquals("", error.getText());
        assertTrue(dialog.isShowing());
        assertNull(dialog.getConnection());

        File db = TestDatabases.shop(dir, Database.FileFormat.V2000);
        assertNull(ok(dialog, "jdbc:access:" + db));
        assertFalse(dialog.isShowing());
        assertFalse(dialog.getConnection().isClosed());
        dialog.getConnection().close();
        // The file is deleted before the directory, because File.delete removes only empty
        // directories.
        db.delete();
        dir.delete();
    }
}
