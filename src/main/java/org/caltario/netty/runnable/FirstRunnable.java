/*
 * Forces the given connection object to shut its socket down when run. It is held weakly so a
 * pending task does not keep it alive, and nothing happens once it is gone.
 */
package org.caltario.netty.runnable;

import java.lang.ref.WeakReference;

import org.caltario.netty.main.SlimInter;

/*
 * 常规线程
 */
public class FirstRunnable implements Runnable {

    private final WeakReference<SlimInter> netty;

    public FirstRunnable(SlimInter netty) {
        this.netty = new WeakReference<SlimInter>(netty);
    }

    @Override
    public void run() {
        // 强制主动断开连接
        if (netty.get() != null)
            netty.get().shutDownSocketFromUser();
    }
}
