/*
 * Turns billing callbacks into GluGoogleIAP's static state. State changes update purchaseOutcome
 * under stateLock and hand purchases and refunds to GluGoogleIAP.instance, while purchase
 * responses set cancel or failure outcomes. A successful restore stores a db_initialized flag in
 * the activity's private preferences. The observer binds to GameLet.instance, so that activity
 * must exist before construction.
 */
package com.nordanix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.PurchaseState;
import com.nordanix.googleiap.ResponseCode;

class GoogleIapListener extends PurchaseObserver
{
	public GoogleIapListener(Handler handler)
	{
		super(GameLet.instance, handler);
	}

	
	/**
	 * Called when the purchase state of a product changes.
	 */
	@Override
	public void onPurchaseStateChanged(PurchaseState purchaseState, String productId, int quantity, long orderId)
	{
		GameLog.log("onPurchaseStateChange() itemId: " + productId + " state=" + purchaseState + " quantity=" + quantity);

		// Outcome changes and purchase handling run under stateLock so they don't interleave with
		// other code holding the same lock.
		synchronized (GluGoogleIAP.stateLock)
		{
			if (purchaseState == PurchaseState.PURCHASED)
			{

				// This value is only logged; the check below calls hasPendingPurchase again.
				final boolean transactionInProgress = GluGoogleIAP.instance.hasPendingPurchase();

				GameLog.log("transactionInProgress()=" + transactionInProgress + "    itemId=" + productId + "    m_savedProductId=" + GluGoogleIAP.pendingProductId);

				// Only update the outcome when this product was the one requested.
				if (GluGoogleIAP.instance.hasPendingPurchase() && productId.equals(GluGoogleIAP.pendingProductId))
					GluGoogleIAP.purchaseOutcome = GluGoogleIAP.PURCHASE_OUTCOME_SUCCESS;

				// Runs for every PURCHASED notice, including ones for products other than the
				// pending one.
				GluGoogleIAP.instance.handlePurchased(productId, orderId);
			}
			else if (purchaseState == PurchaseState.REFUNDED)
			{
				GluGoogleIAP.instance.handleRefunded(productId, orderId);
			}
			else if (purchaseState == PurchaseState.CANCELED)
			{
				GameLog.log("CANCELED received...should it have same behavior as refunded?");
				
				// A cancel sets failure only while a purchase is pending, and unlike REFUNDED it
				// never calls handleRefunded.
				if (GluGoogleIAP.instance.hasPendingPurchase())
				{
					GluGoogleIAP.purchaseOutcome = GluGoogleIAP.PURCHASE_OUTCOME_FAILURE;
				}
			}
		}
	}

	/**
	 * Called with whether billing is supported.
	 */
	@Override
	public void onBillingSupported(boolean supported)
	{
		GameLog.log("supported: " + supported);

		GluGoogleIAP.billingSupported = supported;
		// Restore is enabled whether or not billing is supported.
		GluGoogleIAP.restoreAllowed = true;
	}

	/**
	 * Called when a restore request has finished.
	 */
	@Override
	public void onRestoreResponse(RestoreRequest request, ResponseCode responseCode)
	{
		GameLog.log("completed RestoreTransactions request = " + responseCode);

		if (responseCode == ResponseCode.RESULT_OK)
		{
			// Mark the purchase database as initialized.
			final SharedPreferences preferences = GameLet.instance.getPreferences(Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean("db_initialized", true);
			// commit writes to storage synchronously on the calling thread.
			edit.commit();
		}
	}

	/**
	 * Called with the server's response to a purchase request.
	 */
	@Override
	public void onPurchaseResponse(PurchaseRequest request, ResponseCode responseCode)
	{
		GameLog.log(request.productId + ": " + responseCode);

		// The outcome stays unchanged on RESULT_OK; success is set only when
		// onPurchaseStateChanged later reports PURCHASED.
		if (responseCode == ResponseCode.RESULT_OK)
		{
			// purchase was successfully sent to server
			GameLog.log("Purchase successfully sent to server.");
		}
		else if (responseCode == ResponseCode.RESULT_USER_CANCELED)
		{
			// user canceled purchase
			GameLog.log("User cancelled.");
			GluGoogleIAP.purchaseOutcome = GluGoogleIAP.PURCHASE_OUTCOME_CANCEL;
		}
		else
		{
			// purchase failed
			GameLog.log("Purchase failed.");
			GluGoogleIAP.purchaseOutcome = GluGoogleIAP.PURCHASE_OUTCOME_FAILURE;
		}
	}
}
