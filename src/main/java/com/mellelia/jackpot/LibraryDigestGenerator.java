/*
 * Computes a lowercase hex digest of a file in the app's data-directory "lib" folder, reading it
 * through a stream opened once at construction. Callers use open, check available, call get with
 * an algorithm name, then close. get reads the stream to its end, so a second get on the same
 * instance digests empty input.
 */
package com.mellelia.jackpot;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LibraryDigestGenerator implements Closeable {
    public static LibraryDigestGenerator open(final String path) {
        return new LibraryDigestGenerator(path);
    }

    public boolean available() {
        return (mStream != null);
    }

    /**
     * Returns null if the stream never opened, the algorithm name is unknown, or a read throws.
     */
    public String get(final String algo) {
        String s = null;

        if (available()) {
            MessageDigest digest;

            try {
                digest = MessageDigest.getInstance(algo);
            } catch (final NoSuchAlgorithmException e) {
                return s;
            }

            final byte[] buffer = new byte[8 * 1024];
            int numRead = 0;

            // read returns -1 only at end of file, which ends the loop after the last chunk is
            // added to the digest.
            while (numRead != -1) {
                try {
                    numRead = mStream.read(buffer);
                } catch (final IOException e) {
                    return s;
                }
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }

            final byte[] bytes = digest.digest();
            final BigInteger bi = new BigInteger(1, bytes);
            // The width is two hex digits per digest byte, so a 16-byte MD5 pads to 32 characters
            // and keeps the leading zeros that BigInteger drops.
            final String hash = String.format("%0" + (bytes.length << 1) + "X", bi);
            s = hash.toLowerCase();
        }

        return s;
    }

    @Override
    public void close() {
        if (mStream != null) {
            try {
                mStream.close();
            } catch (final IOException e) {
            }
            // Clearing the field makes repeated close calls harmless and makes available return
            // false afterwards.
            mStream = null;
        }
    }

    private LibraryDigestGenerator(final String path) {
        try {
            // If the file is missing, mStream stays null instead of the constructor throwing, and
            // available reports false.
            final File baseDir = new File(UnityPlayer.currentActivity.getApplicationContext().getApplicationInfo().dataDir, "lib");
            mStream = new FileInputStream(new File(baseDir, path));
        } catch (final IOException e) {
        }
    }

    private InputStream mStream;
}
