package com.mellelia.jackpot.platformtools;

import androidx.core.content.FileProvider;

/**
 * The FileProvider that shares the game's files (authority &lt;package&gt;.platformtools.fileprovider),
 * with the paths of R.xml.paths.
 */
public class PlatformToolsFileProvider extends FileProvider {
    public PlatformToolsFileProvider() {
        super(R.xml.paths);
    }
}
