/*
 * Loading this class, for example through the empty entry(), loads its native library.
 */
package util001.framework;

public class load {

    static{
        System.loadLibrary("__02ab__");
    }

    public static void entry(){
    }
}
