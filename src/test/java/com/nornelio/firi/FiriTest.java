/*
 * Robolectric tests for the Firi activity, run against an in-memory H2 database that is rebuilt
 * before each test. Each test builds the activity and waits for its background database executor
 * and the main looper before asserting. The tests check three kinds of outcome: the shown text and
 * labels, the latest toast, and the rows written to the yazilar table. Helpers turn clicks on the
 * password dialog and typed speech into waits on the executor, so the assertions see settled
 * state.
 */
package com.nornelio.firi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FiriTest {
    /**
     * MODE=MSSQLServer makes H2 accept SQL Server syntax, and DB_CLOSE_DELAY=-1 keeps the
     * in-memory database alive while no connection is open.
     */
    private static final String DB = "jdbc:h2:mem:firi;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private Connection db;

    @Before
    public void database() throws Exception {
        Class.forName("org.h2.Driver");
        // Sets the firi.db property before any activity is built;
        // startWithoutTheDatabasePutsTheErrorInTheField overrides it with a jTDS URL.
        System.setProperty("firi.db", DB);
        db = DriverManager.getConnection(DB, "firi", "PASSWORD_PLACEHOLDER");
        // The database outlives each test, so every object is dropped and the schema is reloaded
        // from firi.sql to give each test an empty starting point.
        db.createStatement().execute("DROP ALL OBJECTS");
        db.createStatement().execute("RUNSCRIPT FROM 'classpath:firi.sql'");
        // the PC program shows the password 1234 and waits in cihazlar
        db.createStatement().execute("INSERT INTO cihazlar (pcserino, sifre) VALUES ('PC-7', '1234')");
    }

    private Firi start() throws Exception {
        return databaseWorkDone(Robolectric.buildActivity(Firi.class).setup().get());
    }

    // waits for the database jobs and those they queue
    private Firi databaseWorkDone(Firi firi) throws Exception {
        // An empty task only completes after jobs submitted before it, provided the executor runs
        // jobs in submission order.
        firi.veritabani.submit(() -> { }).get();
        // A second empty task covers jobs that the first wave queued while it ran.
        firi.veritabani.submit(() -> { }).get();
        // Runs the UI callbacks that the database jobs posted, such as toasts and text updates.
        shadowOf(getMainLooper()).idle();
        return firi;
    }

    /**
     * Returns each row as "sifre|yazi|pcserino", for example "1234|connet|PC-7".
     */
    private List<String> yazilar() throws Exception {
        List<String> rows = new ArrayList<>();
        ResultSet rs = db.createStatement().executeQuery("SELECT sifre, yazi, pcserino FROM yazilar");
        while (rs.next()) {
            rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        }
        return rows;
    }

    private EditText yaz(Firi firi) {
        return firi.findViewById(R.id.yaz);
    }

    private void say(Firi firi, String text) throws Exception {
        yaz(firi).setText(text);
        // Advances the main looper one second so that any delayed handling of the typed text runs
        // before the database wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        databaseWorkDone(firi);
    }

    @Test
    public void startShowsTheScreenAndConnectsToTheDatabase() throws Exception {
        ActivityController<Firi> controller = Robolectric.buildActivity(Firi.class).setup();
        Firi firi = databaseWorkDone(controller.get());
        assertEquals("Server'a Bağlandı", ShadowToast.getTextOfLatestToast());
        assertEquals("", yaz(firi).getText().toString());
        assertTrue(firi.findViewById(R.id.pcserino) instanceof TextView);

        // After destroy, the executor must stop within five seconds and the connection must be
        // closed.
        controller.destroy();
        assertTrue(firi.veritabani.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(firi.conn.isClosed());
        // Text typed after destroy stays unchanged two seconds later, so no command is applied any
        // more.
        yaz(firi).setText("merhaba yap nokta");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("merhaba yap nokta", yaz(firi).getText().toString());
    }

    @Test
    public void startWithoutTheDatabasePutsTheErrorInTheField() throws Exception {
        // Port 0 picks a free port, and the socket accepts connections but never answers, so the
        // login hangs.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("firi.db", "jdbc:jtds:sqlserver://localhost:" + silent.getLocalPort() + "/firi;loginTimeout=10");
        Firi firi = Robolectric.buildActivity(Firi.class).setup().get();
        // The field is still empty right after setup, which shows that connecting does not block
        // the main thread.
        assertEquals("", yaz(firi).getText().toString()); // up before the server answers
        // Closing the socket makes the pending login fail, and the resulting error is expected in
        // both the field and the toast.
        silent.close();
        String error = yaz(databaseWorkDone(firi)).getText().toString();
        assertTrue(error, error.contains("SQLException"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog typePassword(Firi firi, String password, int button) throws Exception {
        firi.findViewById(R.id.imagebaglan).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(password);
        dialog.getButton(button).performClick();
        databaseWorkDone(firi);
        return dialog;
    }

    @Test
    public void connectsToThePcByItsPassword() throws Exception {
        Firi firi = start();
        TextView label = firi.findViewById(R.id.pcserino);

        // The negative button dismisses the dialog and leaves the label empty.
        assertFalse(typePassword(firi, "1234", DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertEquals("", label.getText().toString());

        typePassword(firi, "9999", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Şifre Geçersiz", ShadowToast.getTextOfLatestToast());
        assertEquals("", label.getText().toString());
        // A wrong password writes no row.
        assertTrue(yazilar().isEmpty());

        AlertDialog dialog = typePassword(firi, "1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bağlantı Başarılı", ShadowToast.getTextOfLatestToast());
        assertEquals("PC-7", label.getText().toString());
        // A correct password fills the label and writes one "connet" row.
        assertEquals(Arrays.asList("1234|connet|PC-7"), yazilar());

        firi.findViewById(R.id.imagebaglan).performClick();
        // Clicking again shows the same dialog instance rather than a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void guideOpensTheGuidePage() throws Exception {
        Firi firi = start();
        firi.findViewById(R.id.imageklavuz).performClick();
        Intent intent = shadowOf(firi).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://vendor.example/site/?p=284", intent.getDataString());
    }

    @Test
    public void speechIsAddedToTheField() throws Exception {
        Firi firi = start();
        yaz(firi).setText("merhaba");
        firi.findViewById(R.id.imageButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(firi).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(firi.getString(R.string.speech_prompt), asked.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("dünya", "dunya")));
        shadowOf(firi).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        // Only the first recognition result is used, appended after a space: "merhaba" + " " +
        // "dünya".
        assertEquals("merhaba dünya", yaz(firi).getText().toString());
    }

    @Test
    public void speechWithoutARecognizerToastsNotSupported() throws Exception {
        Firi firi = start();
        // With activity checking on, the recognizer intent has no handler, so starting it fails
        // and the not-supported toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        firi.findViewById(R.id.imageButton).performClick();
        assertEquals(firi.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spokenCommandsAreAppliedAndTheTextIsSent() throws Exception {
        Firi firi = start();
        // Connects with the password directly, bypassing the dialog.
        firi.kontrolet("1234");
        databaseWorkDone(firi);

        // The expected row shows how the spoken commands are applied: the apostrophe becomes
        // $tırnak$, "yap virgül" becomes ",", "free" becomes "firi", "yap nokta" becomes "." and
        // "yap soru" becomes "?". The text ends with a space, and "yazıyı gönder" sends it and
        // clears the field.
        say(firi, "Ali'ye merhaba yap virgül free yap nokta dünya yap soru yazıyı gönder");
        assertEquals("", yaz(firi).getText().toString());
        assertEquals(Arrays.asList("1234|connet|PC-7", "1234|Ali$tırnak$ye merhaba, firi. dünya? |PC-7"), yazilar());

        say(firi, "bunu yaz yazıyı temizle");
        assertEquals("", yaz(firi).getText().toString());
        // "yazıyı temizle" clears the field and sends nothing, so the table still holds two rows.
        assertEquals(2, yazilar().size());
    }

    @Test
    public void sendingWithoutAPcWritesNothing() throws Exception {
        Firi firi = start();
        // Without a connected PC, sending only shows a toast and writes no row.
        say(firi, "merhaba yazıyı gönder");
        assertEquals("Pc'ye Bağlanmadan Gönderim Yapamazsın..", ShadowToast.getTextOfLatestToast());
        assertTrue(yazilar().isEmpty());
    }
}
