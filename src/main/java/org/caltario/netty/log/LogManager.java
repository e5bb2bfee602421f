/*
 * Writes library logs to Android's log under the tag "netty", but only when the flag given at
 * construction is true.
 */
package org.caltario.netty.log;

import android.util.Log;

public final class LogManager {

    private final boolean flag;

    public LogManager(boolean flag) {
        this.flag = flag;
    }

    public void it(Object value){
        if(flag){
            Log.i("netty", String.valueOf(value));
        }
    }

    /**
     * Tag and value are joined as tag-->value.
     */
    public void it(Object tag, Object value){
        if(flag){
            Log.i("netty", String.valueOf(tag) + "-->" + String.valueOf(value));
        }
    }

    /**
     * The error variants also print the stack trace to standard error before logging the message.
     */
    public void ie(Exception e){
        if(flag) {
            e.printStackTrace();
            Log.e("netty", String.valueOf(e.getMessage()));
        }
    }

    public void ie(Object tag, Exception e){
        if(flag) {
            e.printStackTrace();
            Log.e("netty", String.valueOf(tag) + "-->" + e.getMessage());
        }
    }
}
