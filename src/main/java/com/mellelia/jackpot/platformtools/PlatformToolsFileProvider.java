package com.mellelia.jackpot.platformtools;

import androidx.core.content.FileProvider;

/**
 * The FileProvider that shares the game's files: authority &lt;package&gt;.platformtools.fileprovider,
 * paths in res/xml/paths.xml (R.xml.paths) named by the manifest's meta-data.
 */
public class PlatformToolsFileProvider extends FileProvider {
}
