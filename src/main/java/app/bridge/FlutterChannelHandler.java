/*
 * One handler class whose meaning depends on the kind and payload given at construction. execute
 * runs database work on an event store for kinds 12 to 14 and reschedules pending transport
 * contexts otherwise; reply unpacks a key-event JSON reply; sendRequest posts a gzip-compressed
 * JSON batch over HTTP and maps the status into an upload response. The replyWith methods wrap
 * billing outcomes for a pending reply, handleMethodCall answers the systemProxies call with the
 * device's proxies, and sendUserSelectedAlternativeBilling forwards a user-choice billing event
 * over a message channel. Each method casts payload to the type it expects, so it only works for
 * the matching construction.
 */
package app.bridge;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.internal.play_billing.t0_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import connectivity.ConnectivityHolder;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public final class FlutterChannelHandler implements channels.CallHandler, sync.GuardedWork, channels.ReplyReceiver {
    /**
     * Only execute reads kind; the other methods depend solely on payload having the right type.
     */
    public final int kind;
    /**
     * The object each method works on: an event store, upload task, rescheduler, another handler,
     * upload backend, pending reply, connectivity holder or callback API, depending on the caller.
     */
    public final Object payload;

    public FlutterChannelHandler(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object execute() {
        Object payload = this.payload;
        switch (kind) {
            case 12: {
                // Reads all dropped-event counts in one transaction and builds health metrics
                // through the store callback, which receives map and metricsBuilder.
                persistence.EventDatabase store = (persistence.EventDatabase) (persistence.MetricsSource) payload;
                store.getClass();
                int metricsTag = metrics.HealthMetrics.classTag;
                // The builder starts with an empty log source list, no window, no global metrics
                // and an empty namespace before the cursor is read.
                shared.TaggedObject metricsBuilder = new shared.TaggedObject(12, false);
                metricsBuilder.window = null;
                metricsBuilder.logSourceMetrics = new ArrayList<>();
                metricsBuilder.globalMetrics = null;
                metricsBuilder.appNamespace = "";
                HashMap map = new HashMap<>();
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                metrics.HealthMetrics healthMetrics;
                try {
                    healthMetrics = (metrics.HealthMetrics) persistence.EventDatabase.readCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            new String[0]), new callbacks.StoreCallback(store, map, metricsBuilder, 3));
                    // Marked successful only when the read did not throw; endTransaction in
                    // finally then commits, or rolls back if it was never marked.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return healthMetrics;
            }
            case 13: {
                // Removes events older than the configured retention time
                persistence.EventDatabase store = (persistence.EventDatabase) (persistence.EventQueue) payload;
                // Cutoff is the clock time minus the retention period, for example 100,000,000 −
                // 86,400,000 = 13,600,000 ms.
                long cutoff = store.clock.now() - store.config.retentionMillis;
                Integer removed = (Integer) store.runInTransaction(new persistence.ExpiredEventCleanup(store, cutoff));
                // getClass throws if the cleanup returned null, so a null count never reaches the
                // caller.
                removed.getClass();
                return removed;
            }
            // Clears the dropped-event table and stamps the upload time in one transaction, so
            // both change together or not at all.
            case 14: {
                persistence.EventDatabase healthStore = (persistence.EventDatabase) ((scheduling.UploadTask) payload).healthStore;
                SQLiteDatabase database = healthStore.getDatabase();
                database.beginTransaction();
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The timestamp comes from the store's clock, the same source case 13 uses for
                    // its cutoff.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + healthStore.clock.now())
                            .execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            default: {
                // Reschedules every transport context that still has pending events
                scheduling.StartupRescheduler rescheduler = (scheduling.StartupRescheduler) payload;
                SQLiteDatabase database = ((persistence.EventDatabase) rescheduler.eventStore).getDatabase();
                database.beginTransaction();
                ArrayList<transport.TransportTarget> targets;
                try {
                    // The join on events keeps only contexts with at least one event, and distinct
                    // collapses a context with many events into one row.
                    Cursor cursor = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            new String[0]);
                    try {
                        targets = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            holders.ValueHolder builder = transport.TransportTarget.builder();
                            builder.setBackendName(cursor.getString(1));
                            // Column 2 holds the stored priority integer, mapped back to its
                            // priority through PriorityMapping.
                            builder.extra = priority.PriorityMapping.fromValue(cursor.getInt(2));
                            String extras = cursor.getString(3);
                            // Extras are stored as Base64 text; a null column gives null content
                            // instead of an empty array.
                            builder.content = extras == null ? null : Base64.decode(extras, 0);
                            targets.add(builder.build());
                        }
                    } finally {
                        // The cursor is closed even when building a target throws, before the
                        // transaction ends.
                        cursor.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Scheduling happens after the transaction has ended, so the database is not held
                // while each target is scheduled with arguments 1 and false.
                for (transport.TransportTarget target : targets) {
                    rescheduler.scheduler.schedule(target, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public final void reply(Object obj) {
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((holders.HandledCallback) ((FlutterChannelHandler) this.payload).payload).complete(handled);
    }

    /**
     * Connection failures inside the write block become status 500 and encoding or other write
     * errors 400; errors outside it, such as opening the connection or reading the response,
     * propagate as IOException.
     */
    public final backend.UploadResponse sendRequest(holders.ValueHolder request) throws IOException {
        backend.UploadResponse response;
        backend.HttpUploadBackend uploadBackend = (backend.HttpUploadBackend) this.payload;
        String tag = t0_2.E("CctTransportBackend");
        boolean loggable = Log.isLoggable(tag, 4);
        URL url = (URL) request.content;
        if (loggable) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // Connect timeout is fixed at 30 seconds while the read timeout comes from the backend.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(uploadBackend.readTimeoutMillis);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed automatically; a 301, 302 or 307 is returned with its
        // Location URL instead.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        // These headers match the body written below, gzip-compressed JSON, and announce that a
        // gzip response is accepted.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.apiKey;
        // The key header is sent only when the request carries one.
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        try (OutputStream outputStream = httpURLConnection.getOutputStream();
             OutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
            holders.EncoderHolder encoderHolder = uploadBackend.encoderHolder;
            requests.BatchedRequest batchedRequest = (requests.BatchedRequest) request.extra;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
            encoding.EncoderConfig config = (encoding.EncoderConfig) encoderHolder.config;
            // The encoder writes the batch as JSON through the writer using the backend's encoder
            // tables and null-value setting.
            encoding.JsonEncoderContext encoderContext = new encoding.JsonEncoderContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
            encoderContext.add(batchedRequest);
            encoderContext.finish();
            // Flushing pushes buffered JSON into the gzip stream; the resources then close in
            // reverse order, gzip first to write its trailer, then the connection stream.
            encoderContext.writer.flush();
        } catch (ConnectException | UnknownHostException e) {
            t0_2.u("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new backend.UploadResponse(500, null, 0L);
        } catch (codec.EncodeFailure | IOException e) {
            t0_2.u("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new backend.UploadResponse(400, null, 0L);
        }
        int responseCode = httpURLConnection.getResponseCode();
        String statusTag = t0_2.E("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        t0_2.d("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        t0_2.d("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // A missing Location header makes new URL throw, and that exception propagates to the
        // caller.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            response = new backend.UploadResponse(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
        } else if (responseCode != 200) {
            response = new backend.UploadResponse(responseCode, null, 0L);
        } else {
            try (InputStream inputStream = httpURLConnection.getInputStream();
                 InputStream gzipInputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream) {
                requests.LogResponse logResponse = requests.LogResponse.fromJson(new BufferedReader(new InputStreamReader(gzipInputStream)));
                // A 200 response carries the nextRequestWaitMillis value from the parsed body.
                response = new backend.UploadResponse(responseCode, null, logResponse.nextRequestWaitMillis);
            }
        }
        return response;
    }

    /**
     * The four reply methods differ only in the message wrapped around the converted billing
     * result; each delivers to the pending reply held in payload.
     */
    public final void replyWithResult(purchases.BillingOutcome billingResult) {
        Outcome.deliver(convert.MessageConverters.convertResult(billingResult), (PendingReply) this.payload);
    }

    public final void replyWithTextResult(purchases.BillingOutcome billingResult) {
        checks.NullChecks.checkParameterNotNull(billingResult, "result");
        // The text slot is filled with an empty string, so the converted result is the only
        // content sent.
        Outcome.deliver(new ResultWithText(convert.MessageConverters.convertResult(billingResult), ""), (PendingReply) this.payload);
    }

    public final void replyWithTokenResult(purchases.BillingOutcome billingResult) {
        checks.NullChecks.checkParameterNotNull(billingResult, "result");
        Outcome.deliver(new ResultWithToken(convert.MessageConverters.convertResult(billingResult), ""), (PendingReply) this.payload);
    }

    /**
     * Sends the converted result together with the converted purchase list in one update message.
     */
    public final void replyWithProducts(purchases.BillingOutcome billingResult, List list) {
        Outcome.deliver(new PurchasesUpdate(convert.MessageConverters.convertResult(billingResult), convert.MessageConverters.convertPurchases(list)), (PendingReply) this.payload);
    }

    @Override
    public final void handleMethodCall(invocations.ChannelCall call, calls.MethodResult result) {
        checks.NullChecks.checkParameterNotNull(call, "call");
        if (!checks.NullChecks.areEqual((String) call.method, "systemProxies")) {
            result.notImplemented();
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) ((ConnectivityHolder) this.payload).connectivityManager;
        ArrayList<ProxyInfo> proxyInfos = new ArrayList<>();
        try {
            // Collects the HTTP proxy of each network and then the default proxy; a
            // SecurityException stops collection early and keeps any proxies already found.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // Networks without capabilities are skipped, and transport 4, VPN, is excluded so
                // a proxy on the tunnel is not reported as a system proxy.
                if (networkCapabilities != null && !networkCapabilities.hasTransport(4)) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    ProxyInfo httpProxy = linkProperties != null ? linkProperties.getHttpProxy() : null;
                    if (httpProxy != null) {
                        proxyInfos.add(httpProxy);
                    }
                }
            }
            ProxyInfo defaultProxy = connectivityManager.getDefaultProxy();
            if (defaultProxy != null) {
                proxyInfos.add(defaultProxy);
            }
        } catch (SecurityException ignored) {
        }
        ArrayList proxies = new ArrayList();
        // Keys seen so far deduplicate entries, so the same PAC URL or host:port reported by
        // several networks and the default proxy appears once, in first-seen order.
        Set<String> seen = new LinkedHashSet<>();
        for (ProxyInfo proxyInfo : proxyInfos) {
            Uri pacFileUrl = proxyInfo.getPacFileUrl();
            // A proxy with a non-blank PAC URL is reported only as PAC and skips the host check;
            // an empty or blank PAC URL falls through to it.
            if (pacFileUrl != null && !pacFileUrl.equals(Uri.EMPTY)) {
                String pacUrl = pacFileUrl.toString();
                checks.NullChecks.checkValueNotNull(pacUrl, "toString(...)");
                if (!text.TextChecks.isBlank(pacUrl)) {
                    if (seen.add("pac:" + pacFileUrl)) {
                        proxies.add(collections.MapFactory.ofPairs(new Pair[]{new Pair("pacUrl", pacFileUrl.toString()), new Pair("source", "pac")}));
                    }
                    continue;
                }
            }
            String host = proxyInfo.getHost();
            // Host entries need a non-blank host and a port in 1 to 65535; host h with port 8080
            // gives key h:8080, while port 0 or -1 is dropped.
            if (host != null && !text.TextChecks.isBlank(host) && proxyInfo.getPort() > 0 && proxyInfo.getPort() <= 65535 && seen.add(host + ":" + proxyInfo.getPort())) {
                proxies.add(collections.MapFactory.ofPairs(new Pair[]{new Pair("scheme", "http"), new Pair("host", host), new Pair("port", Integer.valueOf(proxyInfo.getPort())), new Pair("source", "android")}));
            }
        }
        result.success(proxies);
    }

    /**
     * Turns a user-choice billing event into a channel message: the JSON supplies the transaction
     * id and token, details supplies the products.
     */
    public final void sendUserSelectedAlternativeBilling(holders.JsonBackedDetails details) {
        JSONObject jSONObject = (JSONObject) details.json;
        String originalTransactionId = jSONObject.optString("originalExternalTransactionId");
        // optString returns an empty string for a missing key, so a missing and an empty id both
        // become null.
        if (originalTransactionId.isEmpty()) {
            originalTransactionId = null;
        }
        String transactionToken = jSONObject.optString("externalTransactionToken");
        checks.NullChecks.checkValueNotNull(transactionToken, "getExternalTransactionToken(...)");
        ArrayList products = (ArrayList) details.products;
        checks.NullChecks.checkValueNotNull(products, "getProducts(...)");
        int capacity = collections.ListSizing.capacityFor(products);
        ArrayList productMessages = new ArrayList(capacity);
        Iterator it = products.iterator();
        while (it.hasNext()) {
            purchases.ChoiceProduct product = (purchases.ChoiceProduct) it.next();
            checks.NullChecks.checkParameterNotNull(product, "product");
            String id = product.id;
            checks.NullChecks.checkValueNotNull(id, "getId(...)");
            String type = product.type;
            checks.NullChecks.checkValueNotNull(type, "getType(...)");
            // Any type other than subs, including an unknown one, maps to INAPP.
            boolean isInApp = type.equals("inapp");
            ProductKind productKind = ProductKind.INAPP;
            if (!isInApp && type.equals("subs")) {
                productKind = ProductKind.SUBS;
            }
            productMessages.add(new ChoiceProductMessage(id, product.offerToken, productKind));
        }
        UserChoiceMessage message = new UserChoiceMessage(originalTransactionId, transactionToken, productMessages);
        // Kind 0 makes the function only log errors from the reply, under the alternative billing
        // tag.
        BridgeFunction errorLogger = new BridgeFunction(0);
        ResultForwarder forwarder = new ResultForwarder(0, errorLogger);
        CallbackApi callbackApi = (CallbackApi) this.payload;
        callbackApi.getClass();
        String channelName = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling" + "";
        channels.Codec messageCodec = (channels.Codec) CallbackApi.codecHolder.value();
        channels.Messenger messenger = callbackApi.messenger;
        // Sends the message wrapped in a list and routes the reply through ChannelReply with the
        // forwarder and channel name.
        new shared.TaggedObject(messenger, channelName, messageCodec, null, 15, false).send(convert.MessageConverters.wrapInList(message), new ChannelReply(forwarder, channelName, 2));
    }
}
