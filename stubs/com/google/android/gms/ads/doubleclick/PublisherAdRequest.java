/*
 * Stand-in for the ad service's PublisherAdRequest (com.google.android.gms.ads.doubleclick): the ad library
 * is not served; a request carries nothing.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
