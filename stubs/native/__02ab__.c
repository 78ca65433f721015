/* Stand-in for the native library "__02ab__" that util001.framework.load loads: the real one is
 * not in the sources, so this empty library only lets System.loadLibrary succeed. */
