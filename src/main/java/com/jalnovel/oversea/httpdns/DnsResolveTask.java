/*
 * Resolves one domain for one network type by combining IPv4 and IPv6 HTTP DNS answers, cached or
 * fresh, with a local DNS answer, and keeps the merged result along with a report of how it was
 * obtained. run() picks the address families from the network stack and serves them from DnsCache
 * when it can. Otherwise it starts the local lookup and up to two HTTP lookups on
 * TaskExecutors.workExecutor and waits on latches within timeoutMs. The answers land in fields
 * that getIpArray, getIpString and buildReportMap read afterwards; those readers return
 * placeholders or an empty map until run() has set finished.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.core.config.ConfigManager;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlConfigs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class DnsResolveTask implements Runnable {
    private Context context;
    //域名
    private String domain ="0";
    //网络类型
    private String netType;
    //HttpDns使用模式，为1或2时发起HttpDns请求
    private final int useHttpDns;
    //从网络获得的网络栈
    private int netStack=3;
    //从本地DNS获得的结果
    private DnsResult localAnswer=DnsResult.getEmpty();
    //从Httpdns获得的Ipv4结果
    private DnsResponse httpAnswer=DnsResponse.empty();
    //从Httpdns获得的Ipv6结果
    private DnsResponse http6Answer=DnsResponse.empty();
    //最终解析结果
    private DnsResult2 result=DnsResult2.getEmpty();
    //是否完成
    private boolean finished=false;
    //从缓存获取:v4hit ,v6hit
    private boolean cacheHit=false;
    /**
     * Like cacheHit, this is set only when tryInet6Cache finds a cached IPv6 answer; it is
     * reported as hdns_4a_cache_hit, while cacheHit goes out as isCache.
     */
    private boolean cache6Hit=false;

    /**
     * Timing wrapper around the local lookup, set once run() has to do fresh lookups; its dnsDelay
     * feeds ldns_time and the total time.
     */
    private DnsStatWrapper<DnsResult> localResult;
    /**
     * Wrapper for the IPv4 HTTP lookup; it stays null when that lookup is not started, and the
     * report's time and retry fields for it then read 0.
     */
    private DnsStatWrapper<DnsResponse> httpResult;
    /**
     * Wrapper for the IPv6 HTTP lookup; it stays null when that lookup is not started, and the
     * report's time and retry fields for it then read 0.
     */
    private DnsStatWrapper<DnsResponse> http6Result;
    /**
     * Budget in milliseconds for the HTTP wait and, after it, for the remaining local DNS wait;
     * the constructor always overwrites the -1 default.
     */
    private int timeoutMs = -1;
    /**
     * When true, the result is built with DnsResultBuilder.buildFallbackResult (all IPs) instead
     * of buildDirectResult (first IP only).
     */
    private boolean useAltBuild = false;
    /**
     * Server configurations for the HTTP lookups; when null, IPv6 is not limited by the first
     * configuration and no hdk_ fields are reported.
     */
    private HttpUrlConfigs httpUrlConfigs = null;
    /**
     * An empty or null domain keeps the "0" default, so run() finishes at once with the empty
     * result; run() compares netType against "cellular" and "wifi".
     */
    public DnsResolveTask(Context context, int useHttpDns, String domain,String netType,int timeoutMs,boolean useAltBuild,HttpUrlConfigs httpUrlConfigs) {
        this.context = context;
        this.useHttpDns = useHttpDns;
        this.netType=netType;
        if(!TextUtils.isEmpty(domain)) {
            this.domain = domain;
        }
        this.timeoutMs = timeoutMs;
        this.useAltBuild = useAltBuild;
        this.httpUrlConfigs = httpUrlConfigs;
    }

    /**
     * Same check as getHijackA, applied to the local answer's IPv6 addresses and the HTTP IPv6
     * answer; the code is reported as dns_4a_hijack.
     */
    private String getHijack4a(){
        String[] ipAddresses = localAnswer.getIpArray();
        List<String> list = new ArrayList<>();
        for(String ip: ipAddresses) {
            if(CodecUtils.isIpv6(ip)) {
                list.add(ip);
            }
        }
        String httpDnsResultOf6a = http6Answer.getJoinedIps();

        return checkHijackResult((String[])list.toArray(new String[0]), httpDnsResultOf6a);
    }

    /**
     * Keeps only the IPv4 addresses of the local answer and compares them with the comma-joined
     * list of the IPv4 HTTP answer; the resulting code is reported as dns_hijack.
     */
    private String getHijackA() {
        String[] ipAddresses = localAnswer.getIpArray();
        List<String> list = new ArrayList<>();
        for(String ip: ipAddresses) {
            if(CodecUtils.isIpv4(ip)) {
                list.add(ip);
            }
        }
        String httpDnsResultOfA = httpAnswer.getJoinedIps();

        return checkHijackResult((String[])list.toArray(new String[0]), httpDnsResultOfA);
    }

    /**
     * Empty when neither family has a local first address; otherwise both are joined even if one
     * is "0", so an IPv4 answer with no IPv6 gives "<v4>,0".
     */
    private String getLdnsIp() {
        return "0".equals(this.localAnswer.getFirstIpv4()) && "0".equals(this.localAnswer.getFirstIpv6())? "" : this.localAnswer.getFirstIpv4() + "," + this.localAnswer.getFirstIpv6();
    }

    /**
     * Returns "v4;v6" from the current result, which is the shared empty result ("0;0") until
     * run() builds a new one.
     */
    public String getIpString() {
        return result == null?"0;0":result.toString();
    }

    /**
     * Reports the longest of the lookup delays rather than their sum, because the lookups run in
     * parallel; a lookup that was never created adds nothing, and with none the result is 0.
     */
    public int getTotalTimeMs() {
        int delay=0;
        if(localResult!=null && localResult.dnsDelay>delay){
            delay=localResult.dnsDelay;
        }
        if(httpResult!=null && httpResult.dnsDelay>delay){
            delay=httpResult.dnsDelay;
        }
        if(http6Result!=null && http6Result.dnsDelay>delay){
            delay=http6Result.dnsDelay;
        }
        return delay;
    }

    /**
     * Returns {"0","0"} until run() sets finished, then the IPv4 and IPv6 entries of the result.
     */
    public String[] getIpArray(){
        if (!finished){
            return new String[]{"0","0"};
        }
        else {
            return result.getIpPair();
        }
    }

    /**
     * Returns an empty map before run() finishes; afterwards it fills in the total, local, IPv4
     * HTTP and IPv6 HTTP fields plus details of the server configuration.
     */
    public Map<String, String> buildReportMap() {
        Map<String, String> reportMap = new HashMap<>(24);

        if (!this.finished) {
            return reportMap;
        }

        String ipString = result.toString();
        reportMap.put("dns_total_result", ipString);
        // -1 marks a result with neither an IPv4 nor an IPv6 address; anything else is 0.
        if ("0;0".equals(ipString)) {
            reportMap.put("dns_total_result_code", String.valueOf(-1));
        } else {
            reportMap.put("dns_total_result_code", String.valueOf(0));
        }

        reportMap.put("dns_total_time_ms", String.valueOf(this.getTotalTimeMs()));
        reportMap.put("dns_ips", this.result.ipv4Entry.ip);
        reportMap.put("dns_4a_ips", this.result.ipv6Entry.ip);
        reportMap.put("channel", "http");
        reportMap.put("domain", this.domain);
        reportMap.put("net_stack", String.valueOf(this.netStack));
        reportMap.put("ldns_ip", this.getLdnsIp());
        reportMap.put("ldns_time", String.valueOf(this.localResult != null ? this.localResult.dnsDelay : 0));
        reportMap.put("isCache", String.valueOf(this.cacheHit ? 1 : 0));
        // Error codes read 0 for a valid answer and the response's own status code otherwise;
        // after a timeout in run() the IPv4 answer carries "301".
        reportMap.put("hdns_a_err_code", String.valueOf(DnsResponse.isValid(this.httpAnswer) ? 0 : this.httpAnswer.statusCode));
        reportMap.put("hdns_a_err_msg", this.httpAnswer.statusMessage);
        reportMap.put("hdns_ip", this.httpAnswer.getJoinedIps());
        reportMap.put("ttl", String.valueOf(this.httpAnswer.getTtl()));
        reportMap.put("clientIP", this.httpAnswer.getClientIp());
        reportMap.put("hdns_time", String.valueOf(this.httpResult != null ? this.httpResult.dnsDelay : 0));
        reportMap.put("hdns_a_retry", String.valueOf(this.httpResult != null ? this.httpResult.getRetryCount() : 0));
        reportMap.put("dns_hijack", this.getHijackA());

        reportMap.put("hdns_4a_cache_hit", String.valueOf(this.cache6Hit));
        reportMap.put("hdns_4a_err_code", String.valueOf(DnsResponse.isValid(this.http6Answer)? 0 : this.http6Answer.statusCode));
        reportMap.put("hdns_4a_err_msg", this.http6Answer.statusMessage);
        reportMap.put("hdns_4a_ips", this.http6Answer.getJoinedIps());
        reportMap.put("hdns_4a_ttl", String.valueOf(this.http6Answer.getTtl()));
        reportMap.put("hdns_4a_client_ip", this.http6Answer.getClientIp());
        reportMap.put("hdns_4a_time_ms", String.valueOf(this.http6Result != null ? this.http6Result.dnsDelay : 0));
        reportMap.put("hdns_4a_retry", String.valueOf(this.http6Result != null ? this.http6Result.getRetryCount() : 0));
        reportMap.put("dns_4a_hijack", getHijack4a());

        if (httpUrlConfigs != null) {
            reportMap.put("hdk_from", String.valueOf(httpUrlConfigs.mFrom));
            reportMap.put("hdk_hash", String.valueOf(httpUrlConfigs.mHash));
            // Only the first configuration is reported; an empty list reports "0" for id, scheme
            // and ip.
            if (!httpUrlConfigs.mConfigs.isEmpty()) {
                reportMap.put("id", String.valueOf(httpUrlConfigs.mConfigs.get(0).id));
                reportMap.put("hdk_scheme", String.valueOf(httpUrlConfigs.mConfigs.get(0).protocol));
                reportMap.put("hdk_ip", String.valueOf(httpUrlConfigs.mConfigs.get(0).ip));
            } else {
                reportMap.put("id", "0");
                reportMap.put("hdk_scheme", "0");
                reportMap.put("hdk_ip", "0");
            }
            // Certificate, encryption and HTTPS time cost are added only when the first
            // configuration is secure.
            if (!httpUrlConfigs.mConfigs.isEmpty() && httpUrlConfigs.mConfigs.get(0).isSecure()) {
                reportMap.put("hdk_ttlpass", httpUrlConfigs.mConfigs.get(0).cert);
                reportMap.put("hdk_encrypt", httpUrlConfigs.mConfigs.get(0).encryption);
                reportMap.put("hdk_consume", String.valueOf(httpUrlConfigs.mHttpsCloudTimeCost));
            }

        }
        reportMap.put("useHttpDns",String.valueOf(this.useHttpDns));
        // The configured retry limits are reported beside the actual retry counts in hdns_a_retry
        // and hdns_4a_retry.
        reportMap.put("hdns_retry_ctl", String.valueOf(ConfigManager.getHttpInetRetryCount()));
        reportMap.put("hdns_4a_retry_ctl", String.valueOf(ConfigManager.getHttpInet6RetryCount()));

        return reportMap;
    }

    @Override
    public void run() {
        // A domain of "0" ends the run with the shared empty result, so callers see "0;0".
        if ("0".equals(this.domain)) {
            this.finished = true;
        } else {
            // tag is 0 for cellular, 1 for wifi and -1 otherwise; DnsManagerCache counts -1 as
            // ready, so the stack is then taken from normalizeNetType(-1).
            int tag=-1;
            if (Objects.equals(this.netType,"cellular")){
                tag=0;
            } else if (Objects.equals(this.netType,"wifi")) {
                tag=1;
            }
            // While the provider for this network has no Network yet, netStack keeps its default 3
            // and both families are tried.
            if (DnsManagerCache.isResolverReady(tag)){
                this.netStack=NetworkTypes.normalizeNetType(tag);
            }

            // 0 means normalizeNetType found no usable stack, so nothing is looked up and the
            // empty result stays.
            if (this.netStack == 0) {
                this.finished = true;
            } else {
                // Bit 1 of netStack selects IPv4 and bit 2 selects IPv6: 1 is IPv4 only, 2 is IPv6
                // only, 3 is both.
                boolean useInet = (1 & this.netStack) == 1;
                boolean useInet6 = (2 & this.netStack) == 2;
                // 如果当前下发的ip不支持ipv6，则强制关闭ipv6解析
                if (useInet6 && httpUrlConfigs != null && !httpUrlConfigs.mConfigs.isEmpty() && !httpUrlConfigs.mConfigs.get(0).ipv6) {
                    useInet6 = false;
                }

                // The cache helpers return true when a family needs no lookup, either because it
                // is unused or because DnsCache served it, so noInet and noInet6 mark the families
                // still missing.
                boolean noInet = !this.tryInetCache(useInet);
                boolean noInet6 = !this.tryInet6Cache(useInet6);
                DnsLog.d("HttpDns(domain:%s), useCache:%b", new Object[]{this.domain, !noInet && !noInet6});
                // Both families are covered by cache or not needed, so the result is built without
                // local DNS and localAnswer is still empty.
                if (!noInet && !noInet6) {
                    if (useAltBuild) {
                        result = DnsResultBuilder.buildFallbackResult(this.netStack, this.localAnswer, this.httpAnswer, this.http6Answer);
                    } else {
                        result = DnsResultBuilder.buildDirectResult(this.netStack, this.localAnswer, this.httpAnswer, this.http6Answer);
                    }
                    this.finished = true;
                } else {
                    try {
                        // Local DNS is always set up on this path; HTTP lookups are set up only in
                        // modes 1 and 2 and only for missing families. A DnsException from a
                        // constructor leaves the wrappers not yet assigned as null.
                        this.localResult = new DnsStatWrapper(new LocalDnsResolver(this.context, tag));
                        if (1 == this.useHttpDns || 2 == this.useHttpDns) {
                            if (useInet && noInet) {
                                this.httpResult = new DnsStatWrapper(new HttpDnsResolver(this.context, tag, ConfigManager.getHttpInetRetryCount(), this.timeoutMs, false, httpUrlConfigs));
                            }

                            // The IPv6 HTTP lookup is skipped when netStack is 2, so an IPv6-only
                            // stack takes its IPv6 address from local DNS.
                            if (useInet6 && noInet6 && 2 != this.netStack) {
                                this.http6Result = new DnsStatWrapper(new HttpDnsResolver(this.context, tag, ConfigManager.getHttpInet6RetryCount(), this.timeoutMs, true, httpUrlConfigs));
                            }
                        }
                    } catch (DnsException e) {
                        ;
                    }

                    // The local lookup gets its own latch, so the HTTP wait below does not depend
                    // on it.
                    CountDownLatch localRunnableWaiter = new CountDownLatch(1);
                    DnsResolveTask2 localRunnable = new DnsResolveTask2(localRunnableWaiter, this.localResult, this.domain, netType,3);
                    Executor executor = TaskExecutors.workExecutor;
                    executor.execute(localRunnable);
                    CountDownLatch httpRunnableWaiter;
                    // The HTTP latch counts exactly the HTTP lookups started (0, 1 or 2); with 0,
                    // the await below returns true at once.
                    if (this.httpResult != null && this.http6Result != null) {
                        httpRunnableWaiter = new CountDownLatch(2);
                    } else if (this.httpResult == null && this.http6Result == null) {
                        httpRunnableWaiter = new CountDownLatch(0);
                    } else {
                        httpRunnableWaiter = new CountDownLatch(1);
                    }

                    DnsResolveTask2 httpRunnable = null;
                    DnsResolveTask2 http6Runnable = null;
                    if (this.httpResult != null) {
                        httpRunnable = new DnsResolveTask2(httpRunnableWaiter, this.httpResult, this.domain, netType,1);
                        executor.execute(httpRunnable);
                    }

                    if (this.http6Result != null) {
                        http6Runnable = new DnsResolveTask2(httpRunnableWaiter, this.http6Result, this.domain, netType,2);
                        executor.execute(http6Runnable);
                    }

                    // Start of the timeout budget, taken after all tasks are queued; the local DNS
                    // wait later uses whatever remains of timeoutMs from this point.
                    long dnsStartTs = System.currentTimeMillis();

                    boolean localDnsTimeout;
                    try {
                        // await returns false when the HTTP lookups have not all finished within
                        // timeoutMs; an interrupt counts as no timeout.
                        localDnsTimeout = !httpRunnableWaiter.await((long)this.timeoutMs, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        localDnsTimeout = false;
                    }

                    DnsResponse resp;
                    // Results are read even after a timeout; an answer replaces the default only
                    // when it is valid and of the matching family, so a partial or wrong-family
                    // reply keeps the empty one.
                    if (httpRunnable != null) {
                        resp = (DnsResponse)httpRunnable.getResult();
                        if (DnsResponse.isValid(resp) && resp.isIpv4Result()) {
                            this.httpAnswer = resp;
                        }
                    }

                    if (http6Runnable != null) {
                        resp = (DnsResponse)http6Runnable.getResult();
                        if (DnsResponse.isValid(resp) && resp.isIpv6Result()) {
                            this.http6Answer = resp;
                        }
                    }

                    //HttpDns请求等待超时时标记为超时
                    if (localDnsTimeout) {
                        // After an HTTP timeout, local DNS is not waited for; its result is taken
                        // as it stands below.
                        DnsLog.d("HttpDns(domain:%s), timeout", new Object[]{this.domain});
                        this.localResult.updateDelay();
                        if (this.httpResult != null) {
                            this.httpResult.updateDelay();
                        }

                        if (this.http6Result != null) {
                            this.http6Result.updateDelay();
                        }

                        // The timeout is recorded on a copy of httpAnswer, so the shared empty
                        // response and cached answers keep their own status.
                        this.httpAnswer = new DnsResponse(this.httpAnswer.ips, this.httpAnswer.getTtl(), this.httpAnswer.getClientIp());
                        // This status and message go out as hdns_a_err_code and hdns_a_err_msg
                        // unless the answer still counts as valid.
                        this.httpAnswer.statusCode = String.valueOf(301);
                        this.httpAnswer.statusMessage = "http request timeout";
                    } else {
                        DnsLog.d("HttpDns(domain:%s), not timeout", new Object[]{this.domain});
                        // Local DNS is awaited when the IPv4 HTTP lookup ran without a valid
                        // answer, or when no HTTP lookup ran at all; if IPv4 succeeded, or only
                        // the IPv6 lookup ran, the local lookup is marked failed instead.
                        boolean ifWaitLocalDns = false;
                        if (httpRunnable != null && !DnsResponse.isValid(this.httpAnswer)) {
                            ifWaitLocalDns = true;
                        }

                        if (httpRunnable == null && http6Runnable == null) {
                            ifWaitLocalDns = true;
                        }

                        if (ifWaitLocalDns) {
                            DnsLog.d("LocalDns(domain:%s), wait for local dns", new Object[]{this.domain});
                            boolean localTimeout = false;

                            try {
                                // This is the remaining budget: with timeoutMs 2000 and 600 ms
                                // spent on HTTP, local DNS gets up to 1400 ms; at 0 or below there
                                // is no wait and localTimeout stays false.
                                int timeoutLeft = (int)(this.timeoutMs - (int)(System.currentTimeMillis() - (long)dnsStartTs));
                                if (timeoutLeft > 0) {
                                    localTimeout = !localRunnableWaiter.await((long)timeoutLeft, TimeUnit.MILLISECONDS);
                                }
                            } catch (InterruptedException e) {
                                ;
                            }

                            if (localTimeout) {
                                this.localResult.updateDelay();
                            }
                        } else {
                            this.localResult.markFailed();
                        }
                    }

                    DnsLog.d("LocalDns(domain:%s), get rsp", new Object[]{this.domain});
                    // Whatever the local task holds now is used, even when it was not waited for;
                    // a null keeps the empty local answer.
                    DnsResult dnsResult = (DnsResult)localRunnable.getResult();
                    if (dnsResult != null) {
                        this.localAnswer = dnsResult;
                    }

                    if (useAltBuild) {
                        this.result = DnsResultBuilder.buildFallbackResult(this.netStack, this.localAnswer, this.httpAnswer, this.http6Answer);
                    } else {
                        this.result = DnsResultBuilder.buildDirectResult(this.netStack, this.localAnswer, this.httpAnswer, this.http6Answer);
                    }

                    // The getters check this flag before they use result and the answers.
                    this.finished = true;
                }
            }
        }
    }

    /**
     * Returns true when IPv4 needs no lookup: either it is not requested, or DnsCache holds an
     * answer for this domain and network, which then becomes httpAnswer and sets cacheHit.
     */
    private boolean tryInetCache(boolean useInet) {
        boolean noInetCache = !useInet;
        if (useInet) {
            DnsResponse resp = DnsCache.getIpv4Result(this.domain, this.netType);
            if (resp != null) {
                DnsLog.d("HttpDns cache for Inet hit.", new Object[0]);
                this.httpAnswer = resp;
                noInetCache = true;
                this.cacheHit = true;
            }
        }

        return noInetCache;
    }

    /**
     * IPv6 counterpart of tryInetCache; a hit fills http6Answer and sets cache6Hit.
     */
    private boolean tryInet6Cache(boolean useInet6) {
        boolean noInet6Cache = !useInet6;
        if (useInet6) {
            DnsResponse resp = DnsCache.getIpv6Result(this.domain, this.netType);
            if (resp != null) {
                DnsLog.d("HttpDns cache for Inet6 hit.", new Object[0]);
                this.http6Answer = resp;
                noInet6Cache = true;
                this.cache6Hit = true;
            }
        }

        return noInet6Cache;
    }

    /**
     * Compares local addresses with the HTTP list by exact string. It returns 300 when only local
     * has addresses, 201 when only HTTP has them, and 500 when neither has. It returns 400 when
     * local has more entries or one missing from HTTP, and 200 otherwise. Local {"a"} against HTTP
     * "a,b" gives 200; {"a","c"} gives 400.
     */
    private String checkHijackResult(String[] backupIps, String hdnsvalues) {
        if (hdnsvalues.isEmpty() && backupIps.length > 0) {
            return String.valueOf(300);
        } else if (backupIps.length == 0 && !hdnsvalues.isEmpty()) {
            return String.valueOf(201);
        } else if (backupIps.length == 0 && hdnsvalues.isEmpty()) {
            return String.valueOf(500);
        } else {
            ArrayList hdnsvaluesList = new ArrayList(Arrays.asList(hdnsvalues.split(",")));
            // This counts entries, so duplicate local addresses can yield 400 even when each one
            // appears in the HTTP list.
            if (backupIps.length > hdnsvaluesList.size()) {
                return String.valueOf(400);
            } else {
                String[] ips = backupIps;
                int count = backupIps.length;

                for(int index = 0; index < count; ++index) {
                    String ip = ips[index];
                    if (!hdnsvaluesList.contains(ip)) {
                        return String.valueOf(400);
                    }
                }

                return String.valueOf(200);
            }
        }
    }
}
