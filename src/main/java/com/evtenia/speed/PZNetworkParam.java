package com.evtenia.speed;

/**
 * The network parameters of PZNetworkConfig, by ordinal (stored keys use it); PARAMS_COUNT, last,
 * is their number.
 */
enum PZNetworkParam {
    READ_TIMEOUT,
    CONCURRENCY,
    CONNECT_TIMEOUT,
    LOCAL_CACHE_SIZE,
    PARAMS_COUNT
}
