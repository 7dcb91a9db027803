// Stand-in for the Alipay client's result signature check, not the real thing: the stand-in
// client signs no result, so a result that claims payment (status 9000) never verifies.
package com.alipay.android;

public class ResultChecker {

    private final String result;

    public ResultChecker(String result) {
        this.result = result;
    }

    /** 1 when the result's signature does not verify. */
    public int Z(String rsaPublic) {
        return result.contains("resultStatus={9000}") ? 1 : 0;
    }
}
