// Stand-in of the Flutter embedding's FlutterActivity (the real library is not here): only what
// the app uses. As the real one, onCreate creates the FlutterEngine and hands it to
// configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Public here (protected in the real class) so the Flutter-side stand-in reaches the messenger. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
