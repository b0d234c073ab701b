// Stand-in for an Outbrain response: a list of recommendations.
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;

public class OBRecommendationsResponse {
    private final ArrayList<OBRecommendation> all;

    public OBRecommendationsResponse(ArrayList<OBRecommendation> all) { this.all = all; }

    public ArrayList<OBRecommendation> getAll() { return all; }
    public OBRecommendation get(int index) { return all.get(index); }
}
