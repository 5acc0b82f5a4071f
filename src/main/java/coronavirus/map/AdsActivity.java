/*
 * Base activity: onCreate runs Version.init after the framework's own setup, loading app-wide
 * settings and the IP location.
 */
package coronavirus.map;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Base of MapActivity; ads are not rebuilt here.
public class AdsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Version.init(this);
    }
}
