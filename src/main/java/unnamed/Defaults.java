/*
 * Holds shared layout and density constants and equality-policy instances whose behaviour depends
 * on `kind`. It also provides composable helpers for a text field: a colour set cached on the
 * theme, a decoration box, and an animated container with a border. It also draws drawables and
 * icons. Its network helpers post JSON-RPC envelopes over HTTPS: `fetchSession` builds params,
 * `request` sends them and returns an `RpcResult` variant, and `fetchSession` maps that variant to
 * a session outcome. `colorScheme` writes `theme.cachedColors`, so later calls on the same theme
 * reuse or patch that object instead of rebuilding it. Each composable method ends by handing a
 * restarter, built from its arguments, to the scope returned by `composer.s()`.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves as equality policy, icon renderer and draw parameters. `kind` changes behaviour
 * only in `equivalent` and `toString`; every other instance method ignores it.
 */
public final class Defaults implements EqualityPolicy, IconRenderer, DrawParams {
    /**
     * The nine alignments cover every pairing of -1, 0 and 1 across the two bias arguments of
     * `BiasAlignment`.
     */
    public static final BiasAlignment TOP_START = new BiasAlignment(-1.0F, -1.0F);
    public static final BiasAlignment TOP_CENTER = new BiasAlignment(0.0F, -1.0F);
    public static final BiasAlignment TOP_END = new BiasAlignment(1.0F, -1.0F);
    public static final BiasAlignment CENTER_START = new BiasAlignment(-1.0F, 0.0F);
    public static final BiasAlignment CENTER = new BiasAlignment(0.0F, 0.0F);
    public static final BiasAlignment CENTER_END = new BiasAlignment(1.0F, 0.0F);
    public static final BiasAlignment BOTTOM_START = new BiasAlignment(-1.0F, 1.0F);
    public static final BiasAlignment BOTTOM_CENTER = new BiasAlignment(0.0F, 1.0F);
    public static final BiasAlignment BOTTOM_END = new BiasAlignment(1.0F, 1.0F);
    /**
     * Single-axis biases use the same -1 and 0 end values as the paired alignments above.
     */
    public static final HorizontalBias START = new HorizontalBias(-1.0F);
    public static final HorizontalBias CENTER_HORIZONTALLY = new HorizontalBias(0.0F);
    public static final VerticalBias TOP = new VerticalBias(-1.0F);
    public static final VerticalBias CENTER_VERTICALLY = new VerticalBias(0.0F);
    public static final ZeroSize ZERO = new ZeroSize(0);
    public static final k4 VARIANT_1 = new k4(1);
    public static final k4 VARIANT_2 = new k4(2);
    /**
     * Each `Defaults` constant differs only in `kind`. Apart from 17, 21 and 26, every kind falls
     * to `Intrinsics.areEqual` in `equivalent` and to `Object.toString` in `toString`.
     */
    public static final Defaults DEFAULTS_3 = new Defaults(3);
    public static final Defaults DEFAULTS_4 = new Defaults(4);
    public static final Defaults DEFAULTS_5 = new Defaults(5);
    public static final Defaults DEFAULTS_6 = new Defaults(6);
    public static final Binding LAYOUT_DIRECTION = Binding.Ltr;
    /**
     * `getDensity` returns this one shared instance, built with 1.0 for both of its arguments.
     */
    public static final DensityImpl DENSITY = new DensityImpl(1.0F, 1.0F);
    public static final Defaults DEFAULTS_7 = new Defaults(7);
    public static final Defaults DEFAULTS_8 = new Defaults(8);
    /**
     * All four edges are NaN, so any arithmetic on this rect also yields NaN.
     */
    public static final UnspecifiedRect UNSPECIFIED_RECT = new UnspecifiedRect(Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    public static final Defaults DEFAULTS_10 = new Defaults(10);
    public static final Defaults DEFAULTS_11 = new Defaults(11);
    public static final Defaults DEFAULTS_12 = new Defaults(12);
    public static final Defaults DEFAULTS_13 = new Defaults(13);
    public static final Defaults DEFAULTS_14 = new Defaults(14);
    public static final Defaults DEFAULTS_15 = new Defaults(15);
    public static final Defaults DEFAULTS_16 = new Defaults(16);
    /**
     * Kind 17 makes `equivalent` return false even when both arguments are the same object.
     */
    public static final Defaults NEVER_EQUAL_POLICY = new Defaults(17);
    public static final Defaults DEFAULTS_18 = new Defaults(18);
    public static final Defaults DEFAULTS_19 = new Defaults(19);
    public static final Defaults DEFAULTS_20 = new Defaults(20);
    /**
     * Kind 21 makes `equivalent` compare references with `==`.
     */
    public static final Defaults REFERENTIAL_EQUALITY_POLICY = new Defaults(21);
    public static final Defaults DEFAULTS_22 = new Defaults(22);
    public static final Defaults DEFAULTS_23 = new Defaults(23);
    public static final Defaults DEFAULTS_24 = new Defaults(24);
    public static final IntrinsicKind INTRINSIC_KIND_9 = new IntrinsicKind(9);
    public static final IntrinsicKind INTRINSIC_KIND_10 = new IntrinsicKind(10);
    public static final IntrinsicKind INTRINSIC_KIND_11 = new IntrinsicKind(11);
    public static final IntrinsicKind INTRINSIC_KIND_12 = new IntrinsicKind(12);
    /**
     * Kind 26 has no case of its own in `equivalent`; it reaches the default branch and gets its
     * name only from `toString`.
     */
    public static final Defaults STRUCTURAL_EQUALITY_POLICY = new Defaults(26);
    public static final Defaults DEFAULTS_28 = new Defaults(28);
    public static final IntrinsicKind INTRINSIC_KIND_16 = new IntrinsicKind(16);
    public static final IntrinsicKind INTRINSIC_KIND_17 = new IntrinsicKind(17);
    /**
     * Fixed at construction and read only by `equivalent` and `toString`.
     */
    public final int kind;

    public Defaults(int kind) {
        this.kind = kind;
    }

    /**
     * Returns the theme's cached colour set, creating it on first use and patching it when the
     * provided `Spec` changes. A returned object is stored back into `theme.cachedColors`, so
     * every caller sharing that theme sees the same instance until the next patch.
     */
    public static TextFieldColors colorScheme(Composer composer) {
        ThemeCache theme = (ThemeCache) composer.j(ColorTokens.LOCAL_THEME);
        TextFieldColors cached = theme.cachedColors;
        // With no cache, `cached` is left null so the block below builds a fresh set.
        if (cached == null) {
            composer.W(390452338);
            composer.q(false);
            cached = null;
        } else {
            // Field `k` holds the `Spec` stored when the set was built; it is compared against the
            // currently provided `Spec`.
            Spec spec = cached.k;
            composer.W(390452339);
            Spec current = (Spec) composer.j(SpecLocals.LOCAL);
            // `Intrinsics.areEqual` is null-safe, so two null specs count as equal and skip the
            // rebuild.
            if (!Intrinsics.areEqual(spec, current)) {
                // Rebuild the cached colors with the selection colors currently provided
                Spec selection = current == null ? spec : current;
                // The copy passes every other field through in constructor order and swaps only
                // the eleventh argument. For example, a cached spec S with a provided null spec
                // rebuilds with S, so the stored spec is never replaced by null.
                cached = theme.cachedColors = new TextFieldColors(cached.a, cached.b, cached.c, cached.d, cached.e, cached.f,
                        cached.g, cached.h, cached.i, cached.j, selection, cached.l, cached.m, cached.n, cached.o,
                        cached.p, cached.q, cached.r, cached.s, cached.t, cached.u, cached.v, cached.w, cached.x,
                        cached.y, cached.z, cached.A, cached.B, cached.C, cached.D, cached.E, cached.F, cached.G,
                        cached.H, cached.I, cached.J, cached.K, cached.L, cached.M, cached.N, cached.O, cached.P,
                        cached.Q);
            }
            composer.q(false);
        }
        // Reached only when the theme had no cached set on entry.
        if (cached == null) {
            composer.W(-1788321191);
            // The fifth to eighth constructor arguments all share this single `Color.f` value.
            long transparent = Color.f;
            // Each state group takes a focused, normal, disabled and error token. Disabled entries
            // go through `Color.b` with 0.38, except the disabled outline, which uses 0.12.
            // Placeholder reuses `PLACEHOLDER_COLOR` for three states but takes its disabled entry
            // from `DISABLED_INPUT_COLOR`. Prefix and suffix each derive all four entries from one
            // token.
            TextFieldColors created = new TextFieldColors(ColorTokens.fromToken(theme, FieldTokens.FOCUS_INPUT_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.INPUT_COLOR),
                    Color.b(0.38F, ColorTokens.fromToken(theme, FieldTokens.DISABLED_INPUT_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.ERROR_INPUT_COLOR), transparent, transparent,
                    transparent, transparent, ColorTokens.fromToken(theme, FieldTokens.CARET_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.ERROR_CARET_COLOR),
                    (Spec) composer.j(SpecLocals.LOCAL),
                    ColorTokens.fromToken(theme, FieldTokens.FOCUS_OUTLINE_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.OUTLINE_COLOR),
                    Color.b(0.12F, ColorTokens.fromToken(theme, FieldTokens.DISABLED_OUTLINE_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.ERROR_OUTLINE_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.FOCUS_LEADING_ICON_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.LEADING_ICON_COLOR),
                    Color.b(0.38F, ColorTokens.fromToken(theme, FieldTokens.DISABLED_LEADING_ICON_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.ERROR_LEADING_ICON_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.FOCUS_TRAILING_ICON_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.TRAILING_ICON_COLOR),
                    Color.b(0.38F, ColorTokens.fromToken(theme, FieldTokens.DISABLED_TRAILING_ICON_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.ERROR_TRAILING_ICON_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.FOCUS_LABEL_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.LABEL_COLOR),
                    Color.b(0.38F, ColorTokens.fromToken(theme, FieldTokens.DISABLED_LABEL_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.ERROR_LABEL_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.PLACEHOLDER_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.PLACEHOLDER_COLOR),
                    Color.b(0.38F, ColorTokens.fromToken(theme, FieldTokens.DISABLED_INPUT_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.PLACEHOLDER_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.FOCUS_SUPPORTING_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.SUPPORTING_COLOR),
                    Color.b(0.38F, ColorTokens.fromToken(theme, FieldTokens.DISABLED_SUPPORTING_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.ERROR_SUPPORTING_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.PREFIX_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.PREFIX_COLOR),
                    Color.b(0.38F, ColorTokens.fromToken(theme, FieldTokens.PREFIX_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.PREFIX_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.SUFFIX_COLOR),
                    ColorTokens.fromToken(theme, FieldTokens.SUFFIX_COLOR),
                    Color.b(0.38F, ColorTokens.fromToken(theme, FieldTokens.SUFFIX_COLOR)),
                    ColorTokens.fromToken(theme, FieldTokens.SUFFIX_COLOR));
            // Stored before returning so the next call takes the reuse branch above.
            theme.cachedColors = created;
            composer.q(false);
            return created;
        }
        // Reached when a cached set existed, whether or not it was just rebuilt with a new `Spec`.
        composer.W(-1788515437);
        composer.q(false);
        return cached;
    }

    /**
     * Builds the device description sent with requests. `trim` drops the joining space when either
     * the manufacturer or the model is blank, and `app_version` is the same literal that
     * `fetchSession` sends.
     */
    public static JSONObject deviceInfo() throws JSONException {
        JSONObject object = new JSONObject()
                .put("device_model", StringsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString())
                .put("os_version", "Android " + Build.VERSION.RELEASE).put("app_version", "2.3 (57)");
        return object;
    }

    /**
     * Maps one RPC call to a session outcome. A success with status "ok" and a cookie gives
     * `SessionCookie`. A success with "ok" but no cookie gives `SessionError`. Status "revoked"
     * gives `REVOKED`. An `RpcFailure` passes its message through. `RpcNotFound`, or a success
     * with any other status, gives `INACTIVE`.
     */
    public static SessionResult fetchSession(String host, String token) {
        try {
            SessionStatus inactive = SessionStatus.INACTIVE;
            // `JSONObject.put` declares `JSONException`, which is why the body sits inside the
            // `Throwable` catch below.
            JSONObject params = new JSONObject().put("token", token).put("app_version", "2.3 (57)");
            // `readCookie` is true so that `request` extracts the `session_id` header for the "ok"
            // case.
            RpcResult result = request(host, "/horeca/device/session", params, true);
            if (result instanceof RpcSuccess) {
                RpcSuccess success = (RpcSuccess) result;
                String status = success.status;
                if (status.equals("ok")) {
                    String cookie = success.cookie;
                    // A server answer of "ok" without a matching `Set-Cookie` header is reported
                    // as an error rather than treated as inactive.
                    if (cookie != null) {
                        return new SessionCookie(cookie);
                    }
                    return new SessionError("El servidor no devolvio cookie de sesion.");
                }
                if (status.equals("revoked")) {
                    return SessionStatus.REVOKED;
                }
            } else {
                if (result instanceof RpcFailure) {
                    return new SessionError(((RpcFailure) result).message);
                }
                // Any result that is not a success, a failure or the not-found instance goes to
                // `IntrinsicKind.noWhenBranchMatched` before returning null.
                if (!result.equals(RpcNotFound.INSTANCE)) {
                    IntrinsicKind.noWhenBranchMatched();
                    return null;
                }
            }
            // Shared exit for `RpcNotFound` and for successes whose status matches neither "ok"
            // nor "revoked".
            return inactive;
        } catch (Throwable thrown) {
            // `rethrow` returns nothing and throws the original throwable unchanged. Writing
            // `throw` here only tells the compiler this path ends.
            throw rethrow(thrown);
        }
    }

    /**
     * A null array returns the same EmptyList.INSTANCE every time; otherwise a new ArrayList is
     * returned. Entries that are not objects are skipped. A missing "id" becomes 0 through optInt.
     * extra stays null only when extraKey is null.
     */
    public static List parseList(JSONArray array, String extraKey) {
        if (array == null) {
            return EmptyList.INSTANCE;
        }
        // The range is built from `array.length()`, so an empty array yields a new, empty
        // `ArrayList` rather than the shared empty instance.
        IndexRange range = Ranges.until(0, array.length());
        ArrayList list = new ArrayList<>();
        Iterator iterator = range.iterator();
        // The loop exits only through the return below, taken once `indices.f` is false.
        while (true) {
            IntProgressionIterator indices = (IntProgressionIterator) iterator;
            if (!indices.f) {
                return list;
            }
            JSONObject object = array.optJSONObject(indices.nextInt());
            NamedItem item = null;
            if (object != null) {
                int id = object.optInt("id");
                String name = object.optString("name");
                String extra = null;
                if (extraKey != null) {
                    extra = object.optString(extraKey);
                }
                item = new NamedItem(id, name, extra);
            }
            // `item` is null only when the entry was not a JSON object.
            if (item != null) {
                list.add(item);
            }
        }
    }

    public static RpcResult request(String host, String path, JSONObject params, boolean readCookie)
            throws JSONException {
        // Built before the `try` block, so a `JSONException` here propagates to the caller instead
        // of becoming an `RpcFailure`.
        JSONObject body = new JSONObject().put("jsonrpc", "2.0").put("method", "call").put("params", params);
        HttpsURLConnection connection = null;
        try {
            // Host and path are concatenated as given. A malformed URL or an I/O failure while
            // opening lands in the outer `catch`.
            connection = (HttpsURLConnection) new URL("https://" + host + path).openConnection();
            connection.setRequestMethod("POST");
            // The connect limit is 10 seconds and the read limit is 15 seconds; hitting either
            // throws, and the `catch` turns it into the generic failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 302 reaches the status check and becomes "El
            // servidor respondio 302.".
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            OutputStream outputStream = connection.getOutputStream();
            try {
                // The body is encoded as UTF-8, matching the JSON content type declared above.
                byte[] bytes = body.toString().getBytes(Charsets.UTF_8);
                outputStream.write(bytes);
            } catch (Throwable thrown) {
                // The failure goes to CloseableKt.closeFinally and is then rethrown, and the outer
                // catch turns it into a generic RpcFailure.
                CloseableKt.closeFinally(outputStream, thrown);
                throw thrown;
            }
            // The output stream must be closed after writing and before `getResponseCode`, which
            // reads the response.
            outputStream.close();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return RpcNotFound.INSTANCE;
            }
            // Only exactly 200 counts as success; for example, 201 or 204 return an `RpcFailure`.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return new RpcFailure("El servidor respondio " + responseCode + ".");
            }
            String cookie = null;
            if (readCookie) {
                // Takes the first `Set-Cookie` value starting with `session_id=` and keeps the
                // whole header string, including any attributes after the value. It stays null
                // when `readCookie` is false or no header matches.
                List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    for (String header : cookies) {
                        if (header.startsWith("session_id=")) {
                            cookie = header;
                            break;
                        }
                    }
                }
            }
            // The whole body is read into memory as one string before parsing.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), Charsets.UTF_8), 8192);
            String text;
            try {
                text = TextStreamsKt.readText(reader);
            } catch (Throwable thrown) {
                CloseableKt.closeFinally(reader, thrown);
                throw thrown;
            }
            reader.close();
            // Malformed JSON throws `JSONException`, which the outer `catch` turns into the
            // generic failure. Well-formed JSON without a "result" object is reported separately.
            JSONObject result = new JSONObject(text).optJSONObject("result");
            if (result == null) {
                return new RpcFailure("Respuesta inesperada del servidor.");
            }
            // The status string and the cookie travel with the full result object, so callers can
            // read other fields from it.
            return new RpcSuccess(result.optString("status"), result, cookie);
        } catch (Exception e) {
            // Logs only the path and the exception's simple class name, not its message.
            Log.d("ACME_DEVICE", "Fallo en " + path + ": " + e.getClass().getSimpleName());
            return new RpcFailure("No se pudo contactar con el servidor.");
        } finally {
            // Runs after every return, including the early 404 and non-200 exits.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Probes a fixed path with the connection's default method and returns one of three values.
     * 404 returns `FALSE`. Any code from 200 to 399 returns `TRUE`. Every other code, and any
     * exception, returns null.
     */
    public static Boolean checkSupport(String host) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL("https://" + host + "/horeca/activar").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Without redirect following, a 3xx answer stays visible and counts as supported; for
            // example, 301 returns `TRUE`, while 500 or 401 return null.
            connection.setInstanceFollowRedirects(false);
            Boolean supported = null;
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                supported = Boolean.FALSE;
            } else if (200 <= responseCode && responseCode < 400) {
                supported = Boolean.TRUE;
            }
            return supported;
        } catch (Exception e) {
            Log.d("ACME_DEVICE",
                    "No se pudo comprobar el soporte de dispositivos: ".concat(e.getClass().getSimpleName()));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Draws the text-field container. A border whose colour and thickness depend on enabled, error
     * and focus state is drawn around a filled shape. The `changed` and `defaults` bits decide
     * which parameters take default values. Enabled fields animate both colour and thickness,
     * while disabled ones go through `Of.rememberUpdated` instead.
     */
    public void animate(boolean enabled, boolean isError, InteractionSource interactionSource, Modifier modifier,
            TextFieldColors colors, OutlineShape shape, float focusedThickness, float unfocusedThickness, Composer composer,
            int changed, int defaults) {
        composer.X(1035477640);
        // Compose change-tracking bits for each parameter
        int dirty = (composer.g(enabled) ? 4 : 2) | changed | (composer.g(isError) ? 32 : 16)
                | (composer.f(interactionSource) ? 256 : 128);
        // `defaults` bit 8 marks the modifier as defaulted; bit 0x40 does the same for
        // `focusedThickness` and bit 0x80 for `unfocusedThickness`.
        int modifierDefaulted = defaults & 8;
        Modifier currentModifier;
        if (modifierDefaulted != 0) {
            dirty |= 0xc00;
            currentModifier = modifier;
        } else if ((changed & 0xc00) == 0) {
            currentModifier = modifier;
            dirty |= composer.f(modifier) ? 2048 : 1024;
        } else {
            currentModifier = modifier;
        }
        int flags = dirty | (composer.f(colors) ? 16384 : 8192) | (composer.f(shape) ? 131072 : 65536);
        // Bits 19 to 21 hold the `focusedThickness` group. A defaulted value always takes 524288;
        // otherwise `composer.c` chooses 1048576 or 524288.
        if ((0x180000 & changed) == 0) {
            int thicknessFlag;
            if ((defaults & 0x40) == 0 && composer.c(focusedThickness)) {
                thicknessFlag = 1048576;
            } else {
                thicknessFlag = 524288;
            }
            flags |= thicknessFlag;
        }
        if ((0xc00000 & changed) == 0) {
            int thicknessFlag;
            if ((defaults & 0x80) == 0 && composer.c(unfocusedThickness)) {
                thicknessFlag = 8388608;
            } else {
                thicknessFlag = 4194304;
            }
            flags |= thicknessFlag;
        }
        // `0x2492493` masks bit 0 plus one low flag bit per three-bit group. The second argument
        // is false only when bit 0 is clear and every masked group bit is set, that is, each group
        // holds its lower choice such as 2, 16 or 128.
        if (composer.O(flags & 1, (0x2492493 & flags) != 38347922)) {
            composer.T();
            if ((changed & 1) != 0 && !composer.y()) {
                composer.R();
                // Clearing a group drops whatever flag the group held for a defaulted thickness.
                // `0xfe3fffff` clears bits 22 to 24, the `unfocusedThickness` group.
                if ((defaults & 0x40) != 0) {
                    flags &= ~0x380000;
                }
                if ((defaults & 0x80) != 0) {
                    flags &= 0xfe3fffff;
                }
            } else {
                // Defaults are filled in only on this branch: an empty modifier, 2.0 for focused
                // thickness and 1.0 for unfocused thickness.
                if (modifierDefaulted != 0) {
                    currentModifier = EmptyModifier.INSTANCE;
                }
                if ((defaults & 0x40) != 0) {
                    flags &= ~0x380000;
                    focusedThickness = 2.0F;
                }
                if ((defaults & 0x80) != 0) {
                    flags &= 0xfe3fffff;
                    unfocusedThickness = 1.0F;
                }
            }
            composer.r();
            // Moves the `interactionSource` group from bits 6 to 8 down to bits 0 to 2; for
            // example, a flag of 256 becomes 256 >> 6 = 4, and masking with `0xe` keeps 4.
            boolean focused = (Boolean) Updater.collectFocusState(interactionSource, composer, flags >> 6 & 0xe)
                    .getValue();
            long indicatorColor;
            // Disabled takes priority over error, and error over focus. The same order picks the
            // container colour from fields g, h, e and f below.
            if (!enabled) {
                indicatorColor = colors.n;
            } else if (isError) {
                indicatorColor = colors.o;
            } else if (focused) {
                indicatorColor = colors.l;
            } else {
                indicatorColor = colors.m;
            }
            MotionKey effects = MotionKey.FastEffects;
            MotionEffects effectsSpec = MotionSchemes.specFor(effects, composer);
            Manager indicatorState;
            if (enabled) {
                composer.W(-1674507999);
                indicatorState = ColorAnimations.animate(indicatorColor, effectsSpec, composer);
                composer.q(false);
            } else {
                composer.W(-1674427244);
                indicatorState = Of.rememberUpdated(new Color(indicatorColor), composer);
                composer.q(false);
            }
            MotionEffects spatialSpec = MotionSchemes.specFor(MotionKey.FastSpatial, composer);
            Manager thicknessState;
            if (enabled) {
                composer.W(-1674245832);
                // The target thickness switches between the two thickness parameters as focus
                // changes, using the `FastSpatial` spec rather than the effects spec.
                thicknessState = FloatAnimations.animate(focused ? focusedThickness : unfocusedThickness,
                        spatialSpec, composer);
                composer.q(false);
            } else {
                composer.W(-1674063769);
                // A disabled field always uses `unfocusedThickness`, even while focused.
                thicknessState = Of.rememberUpdated(new DpValue(unfocusedThickness), composer);
                composer.q(false);
            }
            float thickness = ((DpValue) thicknessState.getValue()).value;
            long strokeColor = ((Color) indicatorState.getValue()).a;
            // The current thickness and colour are packed into one `PinController`, whose `radius`
            // and `color` then feed `BorderElement`.
            Manager strokeState = Of.rememberUpdated(new PinController(thickness, new SolidFill(strokeColor)),
                    composer);
            Manager containerState = ColorAnimations.animate(
                    !enabled ? colors.g : isError ? colors.h : focused ? colors.e : colors.f,
                    MotionSchemes.specFor(effects, composer), composer);
            PinController stroke = (PinController) strokeState.getValue();
            float radius = stroke.radius;
            SolidFill color = stroke.color;
            Modifier bordered = currentModifier.c(new BorderElement(radius, color, shape));
            // The container state object itself is wrapped in a property reference rather than its
            // current colour, so `ShapeDrawer` reads the value through `ValueProvider`.
            PropertyRef containerColor = new PropertyRef(0, 1, Manager.class, containerState, "value",
                    "getValue()Ljava/lang/Object;");
            ValueProvider provider = new ValueProvider(containerColor);
            VisualStyles.box(DrawModifiers.drawShape(bordered, new ShapeDrawer(shape, 16, provider)), composer, 0);
        } else {
            composer.R();
        }
        // The restarter receives `currentModifier` and both thickness values after any defaults
        // were applied, together with the original `changed` and `defaults`.
        RestartScope scope = composer.s();
        if (scope != null) {
            scope.block = new ContainerRestarter(this, enabled, isError, interactionSource, currentModifier, colors,
                    shape, focusedThickness, unfocusedThickness, changed, defaults);
        }
    }

    @Override
    public DensityInfo getDensity() {
        return DENSITY;
    }

    /**
     * Returns the same fixed packed long on every call.
     */
    @Override
    public long getSize() {
        return 9205357640488583168L;
    }

    /**
     * Lays out a text-field decoration. It first computes per-parameter flag bits, then filters
     * `value` through `transform`, and finally calls `AnnotatedText.decorationLayout` with the
     * filtered text, an optional label slot and repacked flag words.
     */
    public void decorationBox(String value, Function2 innerTextField, boolean enabled, boolean singleLine,
            TextTransform transform, InteractionSource interactionSource, boolean isError, Function2 label,
            Function2 placeholder, TextFieldColors colors, Padding contentPadding, ComposableSlot container, Composer composer,
            int changed) {
        composer.X(-1732281618);
        int dirty;
        // Each group is computed only when the caller left its bits in `changed` clear; otherwise
        // the caller's bits are kept as given.
        if ((changed & 6) == 0) {
            dirty = (composer.f(value) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.h(innerTextField) ? 32 : 16;
        }
        if ((changed & 0x180) == 0) {
            dirty |= composer.g(enabled) ? 256 : 128;
        }
        if ((changed & 0xc00) == 0) {
            dirty |= composer.g(singleLine) ? 2048 : 1024;
        }
        if ((changed & 0x6000) == 0) {
            dirty |= composer.f(transform) ? 16384 : 8192;
        }
        if ((0x30000 & changed) == 0) {
            dirty |= composer.f(interactionSource) ? 131072 : 65536;
        }
        if ((changed & 0x180000) == 0) {
            dirty |= composer.g(isError) ? 1048576 : 524288;
        }
        if ((changed & 0xc00000) == 0) {
            dirty |= composer.h(label) ? 8388608 : 4194304;
        }
        if ((changed & 0x6000000) == 0) {
            dirty |= composer.h(placeholder) ? 67108864 : 33554432;
        }
        if ((changed & 0x30000000) == 0) {
            dirty |= composer.h(null) ? 536870912 : 268435456;
        }
        int extraDirty = 0xd80000 | (composer.h(null) ? 4 : 2) | (composer.h(null) ? 32 : 16)
                | (composer.h(null) ? 256 : 128) | (composer.h(null) ? 2048 : 1024)
                | (composer.f(colors) ? 16384 : 8192) | 0x10000;
        Padding padding;
        // `0x12492493` against 306783378 (`0x12492492`) and `0x492493` against 4793490
        // (`0x492492`) test the same lower-choice pattern across both flag words.
        if (composer.O(dirty & 1, (dirty & 0x12492493) != 306783378 || (0x492493 & extraDirty) != 4793490)) {
            composer.T();
            int extraFlags;
            if ((changed & 1) != 0 && !composer.y()) {
                composer.R();
                // Both branches clear bits 16 to 18 of the extra flags before they are shifted
                // into the layout call.
                extraFlags = extraDirty & ~0x70000;
                padding = contentPadding;
            } else {
                padding = new Padding(16.0F, 16.0F, 16.0F, 16.0F);
                extraFlags = extraDirty & ~0x70000;
            }
            composer.r();
            // True when the `value` group holds 4 or the `transform` group holds 16384, the values
            // set when `composer.f` returned true for those parameters.
            int invalid = ((dirty & 0xe) == 4 ? 1 : 0) | ((dirty & 0xe000) == 16384 ? 1 : 0);
            Object remembered = composer.L();
            if (invalid != 0 || remembered == Slots.EMPTY) {
                // The filtered result is stored so later passes reuse it until `value` or
                // `transform` trigger a refresh or the slot is empty.
                remembered = transform.filter(new StyledText(value));
                composer.f0(remembered);
            }
            // The layout receives the transformed text, not the raw `value`.
            String text = ((TransformResult) remembered).text.text;
            // A fresh `LayoutState` is created on every pass and is not stored with `composer.f0`.
            LayoutState state = new LayoutState();
            ComposableSlot labelContent;
            // A null label passes null to the layout; otherwise it is wrapped in a `LabelSlot`
            // through `Invalidator.remember` with a fixed key.
            if (label == null) {
                composer.W(1927058812);
                composer.q(false);
                labelContent = null;
            } else {
                composer.W(1927058813);
                labelContent = Invalidator.remember(-1459717586, new LabelSlot(1, label), composer);
                composer.q(false);
            }
            // The flag groups are moved to the positions `decorationLayout` expects for its own
            // parameter order; for example, `dirty << 3 & 0x380` moves the `innerTextField` group
            // from bits 4 to 6 up to bits 7 to 9.
            int shifted = dirty >> 9;
            int shiftedExtra = extraFlags << 21;
            AnnotatedText.decorationLayout(text, innerTextField, state, labelContent, placeholder, singleLine, enabled,
                    isError, interactionSource, padding, colors, container, composer,
                    dirty << 3 & 0x380 | 6 | shifted & 0x70000 | shifted & 0x380000 | shiftedExtra & 0x1c00000
                    | shiftedExtra & 0xe000000 | shiftedExtra & 0x70000000,
                    shifted & 0x1c00 | (dirty & 0x380 | (extraFlags >> 9 & 0xe | dirty >> 6 & 0x70))
                    | dirty >> 3 & 0xe000 | extraFlags << 6 & 0x380000 | 0xc00000);
        } else {
            composer.R();
            padding = contentPadding;
        }
        // The restarter gets the `padding` chosen above instead of the `contentPadding` argument.
        RestartScope scope = composer.s();
        if (scope != null) {
            scope.block = new DecorationRestarter(this, value, innerTextField, enabled, singleLine, transform,
                    interactionSource, isError, label, placeholder, colors, padding, container, changed);
        }
    }

    /**
     * Draws `drawable` behind a box sized to `IconSizes.DEFAULT`, reusing the stored
     * `DrawableDrawer` until `composer.h(drawable)` reports true or the slot is empty.
     */
    public void renderDrawable(Drawable drawable, Composer composer, int changed) {
        composer.X(257732500);
        int dirty = (composer.h(drawable) ? 4 : 2) | changed;
        // The second argument is false only when bits 0 and 1 of `dirty` equal the value 2.
        if (composer.O(dirty & 1, (dirty & 3) != 2)) {
            Modifier sized = Sizing.size(EmptyModifier.INSTANCE, IconSizes.DEFAULT);
            boolean drawableChanged = composer.h(drawable);
            Object remembered = composer.L();
            if (drawableChanged || remembered == Slots.EMPTY) {
                remembered = new DrawableDrawer(21, drawable);
                composer.f0(remembered);
            }
            VisualStyles.box(DrawModifiers.drawBehind(sized, (DrawBlock) remembered), composer, 0);
        } else {
            composer.R();
        }
        RestartScope scope = composer.s();
        if (scope != null) {
            // The restarter carries the original `changed` and the fixed value 5.
            scope.block = new DrawableRestarter(changed, 5, this, drawable);
        }
    }

    /**
     * Loads `icon` through `Icon.loadDrawable` with the provided context and renders the result
     * through `renderDrawable`. The loaded drawable is stored and reloaded when `composer.f`
     * reports true for the icon or the context.
     */
    public void renderIcon(Icon icon, Composer composer, int changed) {
        composer.X(2116504409);
        int dirty = (composer.h(icon) ? 4 : 2) | changed;
        RestartScope scope;
        IconRestarter restarter;
        // `0x13` against 18 requires bits 1 and 4 set and bit 0 clear for the second argument to
        // be false.
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            Context context = (Context) composer.j(AndroidLocals.LOCAL_CONTEXT);
            boolean invalid = composer.f(icon) | composer.f(context);
            Object remembered = composer.L();
            if (invalid || remembered == Slots.EMPTY) {
                // `Icon.loadDrawable` can return null, and that null is stored like any other
                // result.
                remembered = icon.loadDrawable(context);
                composer.f0(remembered);
            }
            Drawable drawable = (Drawable) remembered;
            // A null drawable registers an `IconRestarter` with last argument 0 and returns
            // without drawing anything.
            if (drawable == null) {
                scope = composer.s();
                if (scope != null) {
                    restarter = new IconRestarter(this, icon, changed, 0);
                    scope.block = restarter;
                    return;
                }
                return;
            }
            // Passes the constant 48 as `renderDrawable`'s `changed` instead of forwarding this
            // method's own `changed`.
            renderDrawable(drawable, composer, 48);
        } else {
            composer.R();
        }
        scope = composer.s();
        if (scope == null) {
            return;
        }
        // The drawn or skipped path registers its restarter with last argument 1, unlike the
        // null-drawable path above.
        restarter = new IconRestarter(this, icon, changed, 1);
        scope.block = restarter;
    }

    @Override
    public Binding getLayoutDirection() {
        return LAYOUT_DIRECTION;
    }

    /**
     * Kind 17 is never equal, even for the same object. Kind 21 compares identity. Every other
     * kind, including 26, uses Intrinsics.areEqual.
     */
    public boolean equivalent(Object first, Object second) {
        switch (kind) {
            case 17:
                return false;
            case 21:
                return first == second;
            default:
                return Intrinsics.areEqual(first, second);
        }
    }

    @Override
    public String toString() {
        // Only kinds 17, 21 and 26 have names here; every other kind prints the default object
        // string.
        switch (kind) {
            case 17:
                return "NeverEqualPolicy";
            case 21:
                return "ReferentialEqualityPolicy";
            case 26:
                return "StructuralEqualityPolicy";
            default:
                return super.toString();
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased, so this cast performs no check and the original throwable
        // escapes as it is. The `RuntimeException` return type exists only so callers can write
        // `throw rethrow(t)`.
        throw (T) thrown;
    }
}
