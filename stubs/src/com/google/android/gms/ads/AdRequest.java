// Stand-in for AdMob's AdRequest: no ads are served here, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
