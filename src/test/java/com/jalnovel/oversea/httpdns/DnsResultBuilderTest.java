package com.jalnovel.oversea.httpdns;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsResultBuilderTest {

    @Test
    public void localDnsFillsInWhenHttpDnsHasNoAnswer() {
        DnsResult local = new DnsResult(new String[]{"192.0.2.1", "2001:db8::1", "192.0.2.2"});
        assertEquals("192.0.2.1,192.0.2.2;2001:db8::1",
                DnsResultBuilder.buildFallbackResult(3, local, null, DnsResponse.empty()).toString());
        assertEquals("192.0.2.1;2001:db8::1", DnsResultBuilder.buildDirectResult(3, local, null, null).toString());
        assertEquals("0;0", DnsResultBuilder.buildDirectResult(0, local, null, null).toString());
    }

    @Test
    public void httpDnsAnswerKeepsOnlyTheFamilyOfItsFirstIp() {
        DnsResponse answer = new DnsResponse(new String[]{"198.51.100.1", "2001:db8::9", "198.51.100.2"}, 60, null);
        assertEquals("198.51.100.1,198.51.100.2", answer.getJoinedIps());
        assertEquals("198.51.100.1;0", DnsResultBuilder.buildDirectResult(1, DnsResult.getEmpty(), answer, null).toString());
        assertEquals("0", answer.getClientIp());
    }
}
