// Stand-in for the maker's ad SDK (not rebuilt here): the ad listener, every callback a no-op.
package com.velderio.ssp.ad.listener

import com.velderio.ssp.ad.bean.SSPAd

open class AdLoadAdapter {
    open fun onAdLoad(ad: SSPAd) {}
    open fun onAdShow(ad: SSPAd) {}
    open fun onAdClick(ad: SSPAd) {}
    open fun onAdDismiss(ad: SSPAd) {}
    open fun onReward(ad: SSPAd) {}
    open fun onError(code: Int, msg: String?) {}
}
