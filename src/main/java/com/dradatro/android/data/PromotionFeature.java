/*
 * Pairs an enabled flag with an optional expiry time for one promotion feature.
 */
package com.dradatro.android.data;

public class PromotionFeature {
	public boolean enabled;
	public Long validTo;
	
	public PromotionFeature(boolean enabled, Long validTo) {
		this.enabled = enabled;
		this.validTo = validTo;
	}
}
