package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stand-in for Cronet's Java fallback provider (cronet-fallback, not served here). Its builder keeps
 * the settings given, and its engine serves {@link #openConnection} through the platform's
 * HttpURLConnection; Cronet's own request and stream APIs are not available.
 */
public class JavaCronetProvider extends org.chromium.net.CronetProvider {
    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new ExperimentalCronetEngine.Builder(new Settings());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return "java-stand-in";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /** The builder's settings, kept as given. */
    private static final class Settings extends ICronetEngineBuilder {
        final Map<String, Object> values = new HashMap<>();

        private Settings set(String key, Object value) {
            values.put(key, value);
            return this;
        }

        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Date expiration) { return set("pins:" + host, pins); }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { return set("quicHint:" + host, port + ":" + alternatePort); }
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return set("http2", value); }
        @Override public ICronetEngineBuilder enableHttpCache(int mode, long maxSize) { return set("httpCache", mode + ":" + maxSize); }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { return set("pinBypass", value); }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { return set("quic", value); }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { return set("sdch", value); }
        @Override public ICronetEngineBuilder setExperimentalOptions(String options) { return set("experimental", options); }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return set("loader", loader); }
        @Override public ICronetEngineBuilder setStoragePath(String path) { return set("storage", path); }
        @Override public ICronetEngineBuilder setUserAgent(String userAgent) { return set("userAgent", userAgent); }
        @Override public String getDefaultUserAgent() { return "Cronet/java-stand-in"; }
        @Override public ExperimentalCronetEngine build() { return new JavaEngine(); }
    }

    private static final class JavaEngine extends ExperimentalCronetEngine {
        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            throw new UnsupportedOperationException("Cronet requests need the native engine");
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException("Cronet streams need the native engine");
        }

        @Override
        public String getVersionString() {
            return "Cronet/java-stand-in";
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void startNetLogToFile(String fileName, boolean logAll) {
        }

        @Override
        public void stopNetLog() {
        }

        @Override
        public byte[] getGlobalMetricsDeltas() {
            return new byte[0];
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }

        @Override
        public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            return protocol -> null;
        }
    }
}
