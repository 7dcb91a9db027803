// Stand-in for the Tencent game-centre SDK's result listener (com.tencent.webnet), not the real SDK.
package com.tencent.webnet;

public interface WebNetEvent {

	/** Result of an SMS billing point; 1040 means the SMS was sent and billed. */
	boolean onSMSBillingResult(int result, String mark);

	boolean j(int result, String mark);
}
