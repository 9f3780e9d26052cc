/*
 * Chooses the NetworkProvider for a network type: 1 gets EthWifiNetworkPolicy, while 0 and every
 * other value get PermissiveNetworkChecker.
 */
package com.jalnovel.oversea.httpdns;

/**
 * 工厂, 创建NetworkProvider
 */

public class ResolverFactory {

    public static NetworkProvider createResolver(int Tag) {
        if (Tag == 0) {
           return new PermissiveNetworkChecker();
        } else if(Tag == 1){
            return new EthWifiNetworkPolicy();
        }else {
            return  new PermissiveNetworkChecker();
        }

    }

}
