/*
 * Opens a raw Android resource as an input stream for certificate data when the object is
 * constructed.
 */
package com.milatro.network.tcpclient;

import android.content.Context;

import androidx.annotation.RawRes;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MilatroCertificate {
    public final InputStream resourceStream;


    public MilatroCertificate(Context context, @RawRes int rawRes) {

        InputStream stream = null;
        // If opening throws a runtime exception, it is logged at SEVERE and resourceStream stays
        // null, so readers must check for null.
        try {
            stream = context.getResources().openRawResource(rawRes);
        } catch (RuntimeException ex) {
            Logger.getLogger(MilatroCertificate.class.getName()).log(Level.SEVERE, null, ex);
        }

        resourceStream = stream;
    }
}
