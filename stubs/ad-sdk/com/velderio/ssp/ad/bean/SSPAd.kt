// Stand-in for the maker's ad SDK (not rebuilt here): a loaded ad.
package com.velderio.ssp.ad.bean

class SSPAd
