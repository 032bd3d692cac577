/*
 * Runs a device-pairing loop on a background thread. It asks the server for a user code, shows
 * that code with a QR image, then polls until the code is approved, denied or expires, and
 * requests a fresh code after expiry or other final statuses. UI changes go through tasks posted
 * with MainThread.post, which write the StateCell fields or call the exit and approval handlers.
 * The shared running flag is checked before each request and between 250 ms sleep slices, so
 * clearing it stops the loop within about a quarter second.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class DeviceAuthPoller implements Runnable {
    /**
     * Shared stop flag, also handed to the exit and token tasks.
     */
    public final AtomicBoolean running;
    public final String host;
    public final Measurable2 exitHandler;
    public final StateCell status;
    public final StateCell codeState;
    public final StateCell qrState;
    public final StateCell urlState;
    public final StateCell expiryState;
    public final StateCell remainingState;
    public final Mapper onApproved;
    public final StateCell deniedState;

    public DeviceAuthPoller(AtomicBoolean running, String host, Measurable2 exitHandler, StateCell status, StateCell codeState, StateCell qrState, StateCell urlState, StateCell expiryState, StateCell remainingState, Mapper onApproved, StateCell deniedState) {
        this.running = running;
        this.host = host;
        this.exitHandler = exitHandler;
        this.status = status;
        this.codeState = codeState;
        this.qrState = qrState;
        this.urlState = urlState;
        this.expiryState = expiryState;
        this.remainingState = remainingState;
        this.onApproved = onApproved;
        this.deniedState = deniedState;
    }

    @Override
    public final void run() {
        try {
            while (this.running.get()) {
                ApiResult startResult = Defaults.postJson(this.host, "/horeca/device/start", Defaults.newRequestBody(), false);
                // A fatal start result posts an exit task and ends the thread.
                if (startResult instanceof FatalResult) {
                    MainThread.post(new ExitTask(this.running, this.exitHandler, 0));
                    return;
                }
                boolean isResponse = startResult instanceof ApiResponse;
                if (isResponse) {
                    ApiResponse response = (ApiResponse) startResult;
                    JSONObject body = response.body;
                    // Only an "ok" status enters the pairing branch; any other status or result
                    // type falls through to the retry message below.
                    if (response.status.equals("ok")) {
                        String userCode = body.optString("user_code");
                        String deviceCode = body.optString("device_code");
                        // When absent, the interval defaults to 5 s and the expiry to 600 s; for
                        // example, expires_in 600 gives expiresAt = now + 600000 ms.
                        int interval = body.optInt("interval", 5);
                        long now = System.currentTimeMillis();
                        long expiresAt = body.optInt("expires_in", 600) * 1000L + now;
                        // Hyphens are removed from the user code, so ABCD-EFGH becomes ABCDEFGH in
                        // the activation link.
                        String activationUrl = "https://" + this.host + "/horeca/activar?code=" + StringsKt.replace(userCode, "-", "", false);

                        // Fetch the QR image for the activation link; a failed fetch leaves it null.
                        Bitmap bitmap = null;
                        HttpsURLConnection connection = null;
                        try {
                            String qrUrl = "https://" + this.host + "/report/barcode/?barcode_type=QR&value="
                                    + URLEncoder.encode(activationUrl, "UTF-8") + "&width=480&height=480";
                            connection = (HttpsURLConnection) new URL(qrUrl).openConnection();
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(15000);
                            // Redirects are not followed, so anything but a direct 200 leaves the
                            // bitmap null; the timeouts cap the wait at 10 s to connect and 15 s
                            // to read.
                            connection.setInstanceFollowRedirects(false);
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream inputStream = connection.getInputStream();
                                try {
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                } catch (Throwable t) {
                                    // closeFinally closes the stream and attaches any close error
                                    // to t, so a decode failure still releases the stream before
                                    // it is rethrown.
                                    CloseableKt.closeFinally(inputStream, t);
                                    throw t;
                                }
                                CloseableKt.closeFinally(inputStream, null);
                            }
                        } catch (Exception e) {
                            // Only the exception's class name is logged, and pairing goes on
                            // without a QR.
                            Log.d("KIOSK_DEVICE", "No se pudo obtener el QR: ".concat(e.getClass().getSimpleName()));
                            bitmap = null;
                        } finally {
                            if (connection != null) {
                                // Disconnect runs after both success and failure.
                                connection.disconnect();
                            }
                        }

                        MainThread.post(new ShowCodeTask(userCode, bitmap, activationUrl, expiresAt, this.codeState, this.qrState, this.urlState, this.expiryState, this.status));
                        // The first poll waits one full interval after the code is shown.
                        long nextPoll = interval * 1000L + System.currentTimeMillis();
                        String pollStatus = "pending";
                        while (this.running.get() && pollStatus.equals("pending")) {
                            long current = System.currentTimeMillis();
                            // Posted on every pass, so the countdown refreshes about once a
                            // second, in step with the 1000 ms sleep below.
                            MainThread.post(new CountdownTask(expiresAt, current, this.remainingState));
                            // Expiry ends the inner loop; since "expired" is not "denied", the
                            // outer loop then requests a new code.
                            if (current >= expiresAt) {
                                pollStatus = "expired";
                                break;
                            }
                            if (current >= nextPoll) {
                                JSONObject pollBody = new JSONObject().put("device_code", deviceCode);
                                ApiResult pollResult = Defaults.postJson(this.host, "/horeca/device/poll", pollBody, false);
                                if (pollResult instanceof ApiResponse) {
                                    ApiResponse pollResponse = (ApiResponse) pollResult;
                                    String result = pollResponse.status;
                                    switch (result) {
                                        case "pending":
                                            MainThread.post(new StateTask(this.status, 6));
                                            break;
                                        case "slow_down":
                                            // With the default 5 s interval, the next poll comes
                                            // 10 s later, and each further slow_down adds another
                                            // 5 s.
                                            interval += 5;
                                            break;
                                        case "approved":
                                            // On approval the token goes to onApproved through a
                                            // TokenTask, and the thread ends.
                                            String deviceToken = pollResponse.body.optString("device_token");
                                            MainThread.post(new TokenTask(this.running, this.onApproved, deviceToken, 5));
                                            return;
                                        default:
                                            // Any other status stops polling: "denied" is handled
                                            // below, and the rest lead to a new code.
                                            pollStatus = result;
                                            break;
                                    }
                                } else {
                                    // A retryable failure posts a status update and keeps polling;
                                    // a fatal one posts an exit task and ends the thread.
                                    if (!(pollResult instanceof RetryableFailure)) {
                                        if (pollResult.equals(FatalResult.INSTANCE)) {
                                            MainThread.post(new ExitTask(this.running, this.exitHandler, 1));
                                            return;
                                        }
                                        Unreachable.fail();
                                        return;
                                    }
                                    MainThread.post(new StateTask(this.status, 7));
                                }
                                // Rescheduled after every poll attempt, using the interval as
                                // slow_down may have raised it.
                                nextPoll = interval * 1000L + System.currentTimeMillis();
                            }
                            // Sleeps 1000 ms in 250 ms slices and checks running between slices.
                            for (long j = 1000; this.running.get() && j > 0; j -= 250) {
                                Thread.sleep(Math.min(250L, j));
                            }
                        }
                        if (pollStatus.equals("denied")) {
                            MainThread.post(new PairStateTask(this.deniedState, this.status, 9));
                            return;
                        }
                        // Reached after expiry, a non-denied final status or a cleared flag; the
                        // outer while rechecks running before asking for a new code.
                        continue;
                    }
                }
                // A rate_limited response gets its own message; anything else that reaches here is
                // shown as a lost connection.
                String message = isResponse && ((ApiResponse) startResult).status.equals("rate_limited")
                        ? "Se han pedido demasiados codigos. Espera un rato."
                        : "Sin conexion con el servidor. Reintentando...";
                MainThread.post(new MessageTask(message, 10, this.status));
                // Ten-second back-off, again in 250 ms slices so a stop request is noticed
                // quickly.
                for (long j = 10000; this.running.get() && j > 0; j -= 250) {
                    Thread.sleep(Math.min(250L, j));
                }
            }
        } catch (Throwable thrown) {
            // Anything thrown, including InterruptedException from the sleeps, ends the thread
            // with the original throwable.
            throw rethrowUnchecked(thrown);
        }
    }

    // Lets checked exceptions escape run() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
