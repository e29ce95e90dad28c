/*
 * Stand-in for the support library's AppCompatActivity (android.support.v7.app), which no
 * registry reachable here serves: MainActivity extends it, and here it is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
