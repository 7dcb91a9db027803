// Stand-in for the Tencent game-centre SDK's fee description (com.tencent.webnet), not the real SDK.
package com.tencent.webnet;

public class PreSMSReturn {

	public boolean m_bSuccess;
	public String m_contents;
}
