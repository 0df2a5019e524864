/*
 * Stand-in for the game's own Activity (the game is a host program, not part of this project):
 * the downloader starts it once every archive is unzipped, and it only says what it is.
 */
package game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Game stand-in: the resources are in place.");
        setContentView(text);
    }
}
