/* Stand-in for the IGAWorks SDK (tracking is not rebuilt): called members only, each logging what it tracks. */
package com.igaworks.liveops.livepopup;

public interface LiveOpsPopupResourceEventListener {

    void onReceiveResource(boolean isReceived);
}
