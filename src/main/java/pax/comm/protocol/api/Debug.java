/*
 * Gates Android Log output by one static level: DEBUG_LEVEL_NONE, the default, prints nothing,
 * DEBUG_LEVEL_ALL prints every call, and each single level passes only its own kind of call, not
 * the levels above it.
 */
package pax.comm.protocol.api;

import android.util.Log;

public class Debug {
    public enum EDebugLevel {// 调试级别
                             DEBUG_LEVEL_NONE, // 不输出调试信息
                             DEBUG_LEVEL_ALL, // 输出所有调试信息
                             DEBUG_LEVEL_D, // 只输出D级信息
                             DEBUG_LEVEL_W, // 只输出W级信息
                             DEBUG_LEVEL_I, // 只输出I级信息
                             DEBUG_LEVEL_E, // 只输出E级信息
    }

    /**
     * Static, so setDebugLevel changes the output of every CommProtocol instance at once.
     */
    private static EDebugLevel level = EDebugLevel.DEBUG_LEVEL_NONE;

    private Debug() {
    }

    public static void setDebugLevel(EDebugLevel newLevel) {// 设置调试级别
        level = newLevel;
    }

    /**
     * Package-private, so only classes in this package, such as CommProtocol, can log through it.
     */
    static void d(String tag, String msg) {// 等同于Android调试级别 : d
        if (level == EDebugLevel.DEBUG_LEVEL_D || level == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.d(tag, msg);
        }
    }

    static void w(String tag, String msg) {// 等同于Android调试级别 : w
        if (level == EDebugLevel.DEBUG_LEVEL_W || level == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.w(tag, msg);
        }
    }

    static void i(String tag, String msg) {// 等同于Android调试级别 : i
        if (level == EDebugLevel.DEBUG_LEVEL_I || level == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.i(tag, msg);
        }
    }

    static void e(String tag, String msg) {// 等同于Android调试级别 : e
        if (level == EDebugLevel.DEBUG_LEVEL_E || level == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.e(tag, msg);
        }
    }
}
