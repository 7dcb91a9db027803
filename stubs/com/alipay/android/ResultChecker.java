// Stand-in for the Alipay client's result signature check, not the real thing: the stand-in
// client's results carry no signature, so there is nothing that fails the check.
package com.alipay.android;

public class ResultChecker {

    public ResultChecker(String result) {
    }

    /** 1 when the result's signature does not verify. */
    public int Z(String rsaPublic) {
        return 0;
    }
}
