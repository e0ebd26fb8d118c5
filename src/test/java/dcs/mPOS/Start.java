/*
 * Starts a StandInServer, walks MainActivity through Run's launch with "pos02", the pairing-code
 * dialog and the activation gate, then prints the text lines of the activity window and of the
 * gate dialog and draws both into one PNG. The screen and the dialog sit in separate windows, so
 * each decor view is read and drawn on its own. NATIVE graphics mode makes View.draw paint real
 * pixels into the bitmap. The server is stopped in finally, so it is also stopped when a step
 * throws.
 */
package dcs.mPOS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The README's start command: starts the stand-in back-office server, runs the launcher as a
 * user would (server address, pair code), prints what the screen shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            MainActivity a = Run.start(server, "pos02").get();
            // The pairing code can only be answered once its dialog is showing, so this wait comes
            // before answer.
            Run.awaitDialog("pairing code");
            Run.answer("246810");
            DialogFragment gate = Run.activation(a);
            View screen = a.getWindow().getDecorView();
            View dialog = gate.getDialog().getWindow().getDecorView();
            System.out.println("== Screen:");
            for (String line : Run.lines(screen)) System.out.println(line);
            System.out.println("== Dialog:");
            for (String line : Run.lines(dialog)) System.out.println(line);
            // The bitmap takes the activity window's size; the dialog is drawn on top of it later.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            screen.draw(canvas);
            // Centres the dialog on the screen: for a 480x800 screen and a 400x300 dialog, the
            // canvas shifts by (40, 250).
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }
}
