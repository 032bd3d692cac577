/*
 * Frame callback that does one of two jobs, chosen by the constructor that built it. Kind 0 stores
 * a Context and, on the next frame, schedules a ContextTask on the main looper. Kind 1 stores a
 * Runnable and runs it directly inside doFrame. The target field is cast according to kind, so
 * kind and target must stay paired.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;

public final class DelayedFrameTask implements Choreographer.FrameCallback {
    public final int kind;
    public final Object target;

    public DelayedFrameTask(ProfileInstallerInitializer initializer, Context context) {
        this.kind = 0;
        this.target = context;
    }

    public DelayedFrameTask(Runnable runnable) {
        this.kind = 1;
        this.target = runnable;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                Context context = (Context) target;
                // From API 28 an asynchronous handler is used, which sync barriers don't hold
                // back; older releases get a plain main-looper handler.
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                int delay = new Random().nextInt(Math.max(1000, 1));
                // The random part is 0–999 ms, so the task runs between 5000 and 5999 ms after the
                // frame.
                handler.postDelayed(new ContextTask(context, 0), delay + 5000);
                break;
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
