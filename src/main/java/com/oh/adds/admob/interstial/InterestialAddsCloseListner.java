package com.oh.adds.admob.interstial;

/**
 * Told when a shown interstitial is closed.
 */
public interface InterestialAddsCloseListner {
	void close();
}
