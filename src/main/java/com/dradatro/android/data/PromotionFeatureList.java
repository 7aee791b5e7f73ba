/*
 * Keeps promotion features by string key. Enabling a key stores an enabled entry with its expiry,
 * and a later enable for the same key replaces it.
 */
package com.dradatro.android.data;

import java.util.HashMap;

public class PromotionFeatureList {
	public static final String KEY_VOICEFEEDBACK = "voiceFeedback";
	public static final String KEY_GEOTAGGING = "geoTagging";
	public static final String KEY_NOADS = "noAds";
	public static final String KEY_HEARTRATE = "heartRate";
	public static final String[] KEY_LIST = {KEY_VOICEFEEDBACK, KEY_GEOTAGGING, KEY_NOADS, KEY_HEARTRATE};
	
	
	private HashMap<String, PromotionFeature> mPromotionFeatures = new HashMap<String, PromotionFeature>();
	
	
	public void enablePromotionFeature(String key, Long expiryDate) {
		PromotionFeature promotionFeature = new PromotionFeature(true, expiryDate);
		mPromotionFeatures.put(key, promotionFeature);
	}
	
	public boolean isPromotionFeatureValid(String key) {
		PromotionFeature promotionFeature = mPromotionFeatures.get(key);
		
		if (promotionFeature != null && promotionFeature.enabled) {
			// A null expiry never lapses. Otherwise the feature is valid only while its expiry, in
			// epoch milliseconds, is strictly later than now.
			if (promotionFeature.validTo == null || promotionFeature.validTo > System.currentTimeMillis()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public HashMap<String, PromotionFeature> getPromotionFeatures() {
		// Returns the live map, so changes made through it affect later validity checks.
		return mPromotionFeatures;
	}
}
