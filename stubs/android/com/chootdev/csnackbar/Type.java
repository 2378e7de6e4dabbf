// Stand-in for the com.chootdev.csnackbar library (not served by any registry): the kinds of message
// the app asks for, each with its background colour.
package com.chootdev.csnackbar;

import android.graphics.Color;

public enum Type {
    UPDATE(Color.rgb(0x15, 0x65, 0xC0));

    final int color;

    Type(int color) {
        this.color = color;
    }
}
