package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.RequestFinishedInfo;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for Cronet's Java fallback provider (cronet-fallback, not served here). Its engine keeps
 * the builder's settings and serves {@link #openConnection} through the platform's
 * HttpURLConnection; Cronet's own request and stream APIs are not available.
 */
public class JavaCronetProvider extends org.chromium.net.CronetProvider {
    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new ExperimentalCronetEngine.Builder(new CronetEngineBuilderImpl(mContext) {
            @Override
            public ExperimentalCronetEngine build() {
                return new JavaEngine();
            }
        });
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

    private static final class JavaEngine extends CronetEngineBase {
        @Override
        protected ExperimentalUrlRequest createRequest(String url, UrlRequest.Callback callback, Executor executor, int priority,
                Collection<Object> annotations, boolean disableCache, boolean disableConnectionMigration, boolean allowDirectExecutor,
                boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet, int trafficStatsUid,
                RequestFinishedInfo.Listener listener, int idempotency, long networkHandle, String method,
                ArrayList<Map.Entry<String, String>> headers, UploadDataProvider upload, Executor uploadExecutor,
                byte[] body, ByteBuffer bodyBuffer, String contentType) {
            throw new UnsupportedOperationException("Cronet requests need the native engine");
        }

        @Override
        protected ExperimentalBidirectionalStream createBidirectionalStream(String url, BidirectionalStream.Callback callback, Executor executor,
                String method, List<Map.Entry<String, String>> headers, int priority, boolean delay, Collection<Object> annotations,
                boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet, int trafficStatsUid, long networkHandle) {
            throw new UnsupportedOperationException("Cronet streams need the native engine");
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
