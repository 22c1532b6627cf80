// Stand-in for outside, obfuscated code that MainActivity calls once as s.g(activity). Nothing in
// that call tells what it does, so the stand-in does nothing.
package io.avm.r7;

import android.app.Activity;

public class s {
    public static void g(Activity activity) {
    }
}
