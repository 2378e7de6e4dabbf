// Stand-in for the com.chootdev.csnackbar library (not served by any registry): how long a snackbar
// stays; 0 ms means until Snackbar.dismiss().
package com.chootdev.csnackbar;

public enum Duration {
    INFINITE(0);

    final long millis;

    Duration(long millis) {
        this.millis = millis;
    }
}
