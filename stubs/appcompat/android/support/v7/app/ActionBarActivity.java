/*
 * Stand-in for appcompat-v7's ActionBarActivity, which Maven Central does not serve. It is only
 * the support-v4 FragmentActivity under the appcompat name, so PMActivity and its support
 * fragments compile and run; it adds nothing of its own.
 */
package android.support.v7.app;

public class ActionBarActivity extends android.support.v4.app.FragmentActivity {
}
