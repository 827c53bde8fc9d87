// Stand-in for the real-person (face) verification service that startFaceVerification hands the server's token
// to. That service needs the phone's camera and a verification provider, neither of which can be had
// here; like a sign-in service it gets a plain stand-in: it takes the token that the app's server
// issued (getFaceVerifyToken) and reports the result on the main thread after start() returns. A
// token passes when it is non-empty.
package rpsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class RPSDK {

    public interface Listener {
        void onResult(boolean passed);
    }

    public static void start(final String token, Context context, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(!TextUtils.isEmpty(token));
            }
        });
    }
}
