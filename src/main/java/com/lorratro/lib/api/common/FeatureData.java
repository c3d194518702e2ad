/*
 * Maps string keys to UnreFeature entries; the map starts empty, not null.
 */
package com.lorratro.lib.api.common;

import java.util.HashMap;
import java.util.Map;

public class FeatureData {
    
    public Map<String, UnreFeature> features = new HashMap<>();
    
}
