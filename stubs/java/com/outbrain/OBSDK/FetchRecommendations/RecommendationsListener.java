// Stand-in for the Outbrain SDK's request listener.
package com.outbrain.OBSDK.FetchRecommendations;

import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {
    void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response);
    void onOutbrainRecommendationsFailure(Exception e);
}
