/*
 * Activity that lets the user dictate text by speech, turns spoken punctuation and command phrases
 * into edits, and stores finished text as rows in a SQL Server database tied to a paired computer.
 * All database work goes to a single-thread executor, so connecting, password lookup, inserts and
 * closing run one after another in the order they were queued. The password dialog in pcyebaglan
 * passes its input to kontrolet, which looks the password up in cihazlar and, on a match, fills
 * the static pairing fields that yaz requires. A Handler loop reads the text field every second
 * and calls yaz when a send phrase appears, while onActivityResult appends speech results to the
 * field.
 */
package com.nornelio.firi;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Firi extends AppCompatActivity {


    /**
     * Set by the first executor task in onCreate; later tasks run after it on the same thread, but
     * if connecting failed it stays null and their calls on it throw.
     */
    Connection conn;
    public static Statement statement;
    ImageButton btnbaglan, btnkonus;
    ImageButton btnhakkinda;
    private EditText editText;
    private TextView txtpcserino;
    /**
     * Request code that onActivityResult matches to recognise speech results.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Static, so it lives as long as the process; it becomes true only after a password match in
     * kontrolet and gates both the pairing button and yaz.
     */
    public static Boolean sistembagli;
    /**
     * Filled from the matched password and row, then passed to every insert.
     */
    public static String baglantisifresi;
    public static String pcserino;
    Statement stmt = null;
    String yazihafiza;
    /**
     * Recomputed from scratch on every tick of the polling loop.
     */
    Boolean yap, gonder;
    // Database work, off the UI thread, in order
    final ExecutorService veritabani = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the main thread make network and disk calls without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Reset before anything else so a re-created activity starts unpaired even though the
        // static value survives.
        sistembagli = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firi);
        editText = findViewById(R.id.yaz);
        txtpcserino = findViewById(R.id.pcserino);
        // First tick comes 100 ms after creation, then every second.
        startTime();
        veritabani.execute(() -> {
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // The URL can be overridden by the system property firi.db; otherwise the default
                // shown here is used.
                conn = DriverManager.getConnection(System.getProperty("firi.db", "jdbc:jtds:sqlserver://sqlserver.example;databaseName=firi"), "firi", "PASSWORD_PLACEHOLDER");
                statement = conn.createStatement();
                statement.close();
                // Replaces the plain statement with a scroll-insensitive, read-only one held in
                // the public static field.
                statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Toasts must be shown on the UI thread, so the executor hands them over with
                // runOnUiThread.
                runOnUiThread(() -> {
                    Toast t = Toast.makeText(this, "Server'a Bağlandı", Toast.LENGTH_LONG);
                    t.show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // The error text also goes into the dictation field, where it stays after the
                    // toast fades.
                    editText.setText(e.toString());
                    Toast t = Toast.makeText(Firi.this, e.toString(), Toast.LENGTH_LONG);
                    t.show();
                });
            }
        });

        btnbaglan = findViewById(R.id.imagebaglan);
        btnbaglan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once paired, pressing the button does nothing.
                if (sistembagli == false) {
                    pcyebaglan();
                }
            }
        });
        btnhakkinda = findViewById(R.id.imageklavuz);
        btnhakkinda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUrl("http://vendor.example/site/?p=284");
            }
        });

        btnkonus = findViewById(R.id.imageButton);
        btnkonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSpeechInput();
            }
        });


    }

    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    void pcyebaglan() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bilgisayar programındaki şifreyi giriniz.");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);
        builder.setPositiveButton("Bağlan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The lookup runs on the executor, so the dialog closes before the result is
                // known.
                kontrolet(input.getText().toString());
            }
        });
        builder.setNegativeButton("Çık", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void kontrolet(String şif) {
        veritabani.execute(() -> {
            Boolean bulundu = false;
            try {

                PreparedStatement sorgu = conn.prepareStatement("select * from cihazlar where sifre = ?",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                sorgu.setString(1, şif);
                ResultSet rs = sorgu.executeQuery();
                // If several rows share the password, each one overwrites pcserino and the last
                // row wins; one match is enough to set bulundu.
                while (rs.next()) {
                    bulundu = true;
                    pcserino = rs.getString("pcserino");
                    // The lambda reads the static field when the UI thread runs it, not at the
                    // moment it was queued.
                    runOnUiThread(() -> txtpcserino.setText(pcserino));
                    baglantisifresi = şif;
                    sistembagli = true;
                }
                rs.close();
                sorgu.close();
                if (bulundu == true) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Bağlantı Başarılı", Toast.LENGTH_LONG).show());
                    // Announces the pairing with the text connet; yaz sees sistembagli as true
                    // because it was set earlier on this same thread.
                    yaz("connet", baglantisifresi, pcserino);

                } else {

                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Şifre Geçersiz", Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                // Any failure ends here, including a null conn left by a failed connect.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Sorgulamada Hata 2", Toast.LENGTH_LONG).show());

            }
        });
    }

    /**
     * kontrolet calls this only after pairing, so the toast branch runs only for UI-thread callers
     * such as the polling loop.
     */
    public void yaz(String yazi, String baglantisifre, String pcserino) {
        if (sistembagli) {
            veritabani.execute(() -> {
                try {
                    // Single quotes are sent as the "$tırnak$" marker
                    String islem = "insert into yazilar (sifre,yazi,pcserino)" + "values(?,?,?)";
                    PreparedStatement ekle = conn.prepareStatement(islem);
                    ekle.setString(1, baglantisifre);
                    // Only the text column is rewritten; the password and serial number go in
                    // unchanged.
                    ekle.setString(2, yazi.replace("'", "$tırnak$"));
                    ekle.setString(3, pcserino);
                    ekle.execute();
                    ekle.close();

                } catch (Exception hata) {
                    runOnUiThread(() -> {
                        Toast t = Toast.makeText(this, hata.toString(), Toast.LENGTH_LONG);
                        t.show();
                    });

                }
            });
        } else {
            Toast t = Toast.makeText(this, "Pc'ye Bağlanmadan Gönderim Yapamazsın..", Toast.LENGTH_LONG);
            t.show();
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop so no tick runs against a destroyed activity.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Closing is queued behind any pending inserts, so they finish first; shutdown still runs
        // queued tasks but accepts no new ones.
        veritabani.execute(() -> {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
            }
        });
        veritabani.shutdown();
        super.onDestroy();
    }

    private void startTime() {
        // Removing first means a second call cannot start a second loop.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    private Handler mHandler = new Handler();
    // Checks the text every second for spoken punctuation, send and clear commands
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            yap = false;
            gonder = false;
            yazihafiza = editText.getText().toString();

            // Plain substring match, so free inside a longer word also triggers: freedom becomes
            // firidom.
            if (yazihafiza.indexOf("free") >= 0) {
                yap = true;
            }
            if (yazihafiza.indexOf(" yap virgül") >= 0) {
                yap = true;
            }
            if (yazihafiza.indexOf(" yap nokta") >= 0) {
                yap = true;
            }
            if (yazihafiza.indexOf(" yap soru") >= 0) {
                yap = true;
            }
            if (yazihafiza.indexOf(" yap ünlem") >= 0) {
                yap = true;
            }
            if (yazihafiza.indexOf(" Yazıyı gönder") >= 0) {
                gonder = true;
            }
            if (yazihafiza.indexOf(" yazıyı gönder") >= 0) {
                gonder = true;
            }

            // Clearing happens before the later steps reread the field; if a send phrase was also
            // present, gonder is still true and yaz receives just a single space.
            if (yazihafiza.indexOf(" Yazıyı temizle") >= 0) {
                editText.setText("");
            }
            if (yazihafiza.indexOf(" yazıyı temizle") >= 0) {
                editText.setText("");
            }


            // Each spoken mark also removes the space before it, so "merhaba yap virgül dünya"
            // becomes "merhaba, dünya".
            if (yap) {

                editText.setText(editText.getText().toString().replace("free", "firi"));

                editText.setText(editText.getText().toString().replace(" yap virgül", ","));
                editText.setText(editText.getText().toString().replace(" yap nokta", "."));
                editText.setText(editText.getText().toString().replace(" yap soru", "?"));
                editText.setText(editText.getText().toString().replace(" yap ünlem", "!"));
                // Moves the cursor to the end so the next typing continues after the edited text.
                editText.setSelection(editText.getText().length());

            }

            // "selam yazıyı gönder" is sent as "selam " with a trailing space, and the field is
            // cleared whether or not yaz accepted the text.
            if (gonder) {
                editText.setText(editText.getText().toString().replace(" Yazıyı gönder", ""));
                editText.setText(editText.getText().toString().replace(" yazıyı gönder", ""));


                yaz(editText.getText().toString() + " ", baglantisifresi, pcserino);
                editText.setText("");
            }
            // Reschedules itself, so the loop runs once a second until onDestroy removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition uses the device's current locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Appends only the first result with a leading space, which is what the " yap
                    // ..." and send phrases in the polling loop expect.
                    editText.setText(editText.getText().toString() + " " + result.get(0));
                    editText.setSelection(editText.getText().length());
                }
                break;
            }

        }
    }
}
