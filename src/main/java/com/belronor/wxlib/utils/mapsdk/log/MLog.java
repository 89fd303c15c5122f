/*
 * Logging levels as enum constants, each carrying an Android log priority. A constant's tagMsg
 * methods drop output when its priority is below the shared minLevel, add the calling thread to
 * the tag and hand off to println. println strips key-style parameters unless
 * MapConfigInfo.isDebug is set, then writes through the constant's MLogOut printer with a TWCSDK_
 * prefix. minLevel is public and writable, so callers can lower it at runtime to let more levels
 * through.
 */
package com.belronor.wxlib.utils.mapsdk.log;

import android.os.Looper;
import android.util.Log;

/**
 *  intended for debug logging purpose.
 */
public enum MLog {
    // index needs to match android.util.Log.levels
    none(1), v(2), d(3), i(4), w(5), e(6), a(7);

    static {
        // Runs after the constants exist; with minLevel at a's ordinal (6), only e and a pass
        // the mLevel check.
        minLevel = a.ordinal();
    }

    final private int mLevel;

    MLog(final int level) {
        mLevel = level;
    }

    final private MLogOut mOut = new MLogOut();

    /**
     * Compared with mLevel using >=; for example, setting it to 4 enables i, w, e and a.
     */
    public static int minLevel;
    private static final ThreadLocal THREAD_TAG = new ThreadLocal();
    private static final String NAME = MLog.class.getCanonicalName();

    public void tagMsg(Object oTag, final String msg) {
        if (mLevel>=minLevel) {
            println(tagStr(oTag), msg);
        }
    }

    public void tagMsg(Object oTag, final Object ...objs) {
        if (mLevel>=minLevel) {
            // Joined with no delimiter and only after the level check, so disabled levels never
            // build the string; ("n=", 5) becomes "n=5".
            final String msg = join("", objs);
            println(tagStr(oTag), msg);
        }
    }

    public void tagMsg(String tag, final String levelTag, final Throwable ex) {
        if (mLevel>=minLevel) {
            println(tagStr(tag), levelTag + "\n" + Log.getStackTraceString(ex));
        }
    }

    /**
     * Produces the tag id plus a thread mark, such as "NetworkUtils#Tmain" on the main thread or
     * "NetworkUtils#T42" on the thread whose id is 42.
     */
    public static String tagStr(Object oTag) {
        final String tag= tagId(oTag);
        final Thread mainThread = Looper.getMainLooper().getThread();
        final String mark;
        if (mainThread == Thread.currentThread()) {
            mark= "#Tmain";
        } else {
            mark= "#T" + Thread.currentThread().getId();
        }
        return tag+mark;
    }

    /**
     * Strings are used as they are; other objects become their simple class name, '@' and their
     * hex identity hash, so two instances of one class get distinct tags.
     */
    public static String tagId(Object oTag) {
        final String tag;
        if (oTag==null) {
            tag= "(null)";
        } else if (oTag instanceof String) {
            tag= oTag.toString();
        } else {
            final Class<?> cls= oTag.getClass();
            final String hiCode= Integer.toHexString(System.identityHashCode(oTag));
            tag= cls.getSimpleName() + "@" + hiCode;
        }
        return tag;
    }

    /**
     * The delimiter goes only between elements; a Throwable is rendered as its message and its
     * cause without a stack trace, and a null element appends "null".
     */
    public static String join(CharSequence delimiter, Object[] objs) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Object oElement: objs) {
            if (firstTime) {
                firstTime= false;
            } else {
                sb.append(delimiter);
            }

            if (oElement instanceof Throwable) {
                final Throwable ex= (Throwable) oElement;
                sb.append("Exception Msg=");
                sb.append(ex.getLocalizedMessage());
                if (ex.getCause()!=null) {
                    sb.append(" Cause=");
                    sb.append(ex.getCause());
                }
            } else {
                sb.append(oElement);
            }
        }

        return sb.toString();
    }

    public static void throwIt(Object oTag, Error err) {

        // This log call applies the same e threshold, so when e is disabled nothing is logged and
        // the error is not thrown either.
        e.tagMsg(oTag, getMsgStack(err));

        if (e.mLevel>= minLevel) {
            throw err;
        }
    }

    public static String getMsgStack(Throwable ex) {
        if (ex == null) {
            // A null input is replaced by a fresh exception, so the output still carries the stack
            // trace of this call.
            ex = new Exception("");
        }

        String msgStr = ex.getLocalizedMessage() + "\n" + Log.getStackTraceString(ex);
        return msgStr;
    }

    protected void println(String tag, String msg) {
        // Outside debug mode, a lowercase word ending in key= or Key= is removed together with its
        // value up to the next ? or &; for example, "u?apiKey=abc&x=1" becomes "u?&x=1".
        if (!MapConfigInfo.isDebug) {
            // Mask onKey= or Key=
            msg = msg.replaceAll("[a-z]*[Kk]ey=[^?&]*", "");
        }

        try {
            // If maxTagLen() were 23, a 16-character tag would fit beside the 7-character prefix,
            // while a 17-character one would move into the message as "tag: msg" under the bare
            // prefix.
            if (tag.length()+7<=mOut.outPrn.maxTagLen()) {
                // TWCSDK_ =7
                mOut.outPrn.println(mLevel, "TWCSDK_"+tag, msg);
            } else {
                mOut.outPrn.println(mLevel, "TWCSDK_", tag+": "+msg);
            }
        } catch (IllegalArgumentException er) {
            // When the printer rejects the call, the exception message is logged in place of the
            // original text.
            mOut.outPrn.println(mLevel, "TWCSDK_", er.getMessage());
        }
    }
}
