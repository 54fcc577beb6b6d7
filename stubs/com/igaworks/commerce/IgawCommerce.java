/* Stand-in for the IGAWorks SDK (tracking is not rebuilt): called members only, each logging what it tracks. */
package com.igaworks.commerce;

public class IgawCommerce {

    public enum Currency {
        KR_KRW
    }

    public enum IgawPaymentMethod {
        MobilePayment
    }
}
