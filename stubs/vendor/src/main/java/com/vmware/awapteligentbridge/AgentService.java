// Stand-in for the device agent's service that the SDK binds with the action
// "com.vmware.awApteligent": it issues a refresh token built from AgentSettings and hands it to the
// SDK's IApteligentService, which it binds with the action CLIENT_ACTION in the same package.
package com.vmware.awapteligentbridge;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public class AgentService extends Service {

    /** Action of the SDK service that receives the tokens. */
    public static final String CLIENT_ACTION = "com.vmware.awapteligentbridge.CLIENT";

    private final IAWApteligentService agent = new IAWApteligentService() {
        @Override
        public boolean isSDKReady() {
            return AgentSettings.isEnrolled(AgentService.this);
        }

        @Override
        public void fetchAirwatchCredentialsToken() {
            deliverToken(AgentService.this);
        }
    };

    private final LocalBinder binder = new LocalBinder();

    /** In-process binder; the SDK casts it to IAWApteligentBinder. */
    public class LocalBinder extends Binder implements IAWApteligentBinder {
        @Override
        public IAWApteligentService getService() {
            return agent;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Binds the SDK's service, sends it a fresh refresh token (SDK_NOT_READY when not enrolled),
     * then unbinds.
     */
    static void deliverToken(final Context context) {
        Intent intent = new Intent(CLIENT_ACTION).setPackage(context.getPackageName());
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof IApteligentBinder) {
                    IApteligentService client = ((IApteligentBinder) service).getService();
                    String token = AgentSettings.buildRefreshToken(context);
                    if (token != null) {
                        client.setAirwatchCredentialsToken(token, IApteligentService.StatusCode.SUCCESS);
                    } else {
                        client.setAirwatchCredentialsToken(null, IApteligentService.StatusCode.SDK_NOT_READY);
                    }
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
