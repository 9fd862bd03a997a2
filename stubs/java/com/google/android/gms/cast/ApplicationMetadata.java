// Stand-in for Play services' cast ApplicationMetadata, describing the receiver application that was launched.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
	private final String mApplicationId;
	private final String mName;

	public ApplicationMetadata(String applicationId, String name) {
		mApplicationId = applicationId;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	// no sender application is registered for the pretend receiver application
	public String getSenderAppIdentifier() {
		return null;
	}
}
