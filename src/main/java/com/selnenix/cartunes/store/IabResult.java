package com.selnenix.cartunes.store;

/**
 * Outcome of a billing call: the service's response code (0 is success), a message used as a
 * dialog title and a description used as its body.
 */
public class IabResult
{
	int mResponse;
	String mMessage;
	String mDescription;

	IabResult(int response, String message, String description)
	{
		mResponse = response;
		mMessage = message;
		mDescription = description;
	}

	public boolean isFailure() { return mResponse != BillingManager.RESULT_OK; }
	public String getMessage() { return mMessage; }
	public String getDescription() { return mDescription; }

	@Override
	public String toString()
	{
		return "IabResult: " + mDescription + " (response " + mResponse + ")";
	}
}
