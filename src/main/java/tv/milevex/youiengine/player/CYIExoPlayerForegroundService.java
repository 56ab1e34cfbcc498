/*
 * Bound service that registers itself with the activity's global state when created and
 * unregisters when destroyed. Its binder returns the service instance to callers in the same
 * package.
 */
package tv.milevex.youiengine.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

import tv.milevex.youiengine.CYIActivity;

public class CYIExoPlayerForegroundService extends Service {
    private final IBinder mBinder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        CYIExoPlayerForegroundService getService() {
            return CYIExoPlayerForegroundService.this;
        }
    }

    public CYIExoPlayerForegroundService() {
        super();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return mBinder; }

    @Override
    public void onCreate() {
        CYIActivity.getGlobalState().registerStateOwner(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        CYIActivity.getGlobalState().unregisterStateOwner(this);
        super.onDestroy();
    }
}
