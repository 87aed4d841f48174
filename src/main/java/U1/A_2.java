/*
 * Launches a stored intent from a lifecycle fragment, so the result comes back to that fragment
 * with request code 2.
 */
package U1;

import T1.LifecycleFragment;

import android.content.Intent;

final class A_2 extends DialogRedirect {

    final Intent d;

    final LifecycleFragment e;

    A_2(Intent intent, LifecycleFragment fragment, int requestCode) {
        this.d = intent;
        this.e = fragment;
    }

    @Override
    public final void redirect() {
        Intent intent = this.d;
        // A null intent makes the redirect do nothing.
        if (intent != null) {
            e.startActivityForResult(intent, 2);
        }
    }
}
