package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mellelia.testsupport.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibraryDigestGeneratorTest {
    @Test
    public void digestsALibraryOfTheApp() throws Exception {
        JackpotActivity activity = Game.start();
        File lib = new File(activity.getApplicationInfo().dataDir, "lib");
        lib.mkdirs();
        Files.write(new File(lib, "libgame.so").toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        try (LibraryDigestGenerator md5 = LibraryDigestGenerator.open("libgame.so")) {
            assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.get("MD5"));
        }
        try (LibraryDigestGenerator sha = LibraryDigestGenerator.open("libgame.so")) {
            assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha.get("SHA-256"));
        }
        LibraryDigestGenerator missing = LibraryDigestGenerator.open("libnone.so");
        assertFalse(missing.available());
        assertNull(missing.get("MD5"));
    }
}
