/*
 * A BillingCallback that performs no billing: it reports billing as supported and ready, treats
 * every product as owned with quantity 1, returns ids unchanged and ignores all state and
 * lifecycle calls. Because nothing is consumed, callers keep seeing every product as owned.
 */
package com.nordanix.android;

import android.content.Intent;

public class BokuIapStub implements BillingCallback
{
	@Override
	public boolean isSupported()
	{
		return true;
	}
	
	@Override
    public void initBilling()
    {
        GameLog.log("init (BOKU IAP)");
    }
	
    @Override
    public String getPriceText(int priceCents, String currencyCode)
    {
        // No price lookup happens; every amount and currency yields "?".
        return "?";
    }

	@Override
	public boolean isReady()
	{
		return true;
	}
	
	@Override
	public String encodeProductId(String id)
	{
		return id;
	}
	
	@Override
	public boolean isProductOwned(String id)
	{
		return true;
	}

	@Override
	public int getProductQuantity(String id)
	{
		return 1;
	}
	
    @Override
    public void consumeProduct(String id)
    {
    }
    
    @Override
    public String getLocale()
    {
        // The locale is fixed to en/US whatever the device settings are.
        return IapBridge.formatLocale("en", "US");
    }
    
	@Override
	public void setMode(int mode)
	{
	}

    @Override
    public void setStatus(int status)
    {
    }
    
    @Override
    public void setResultCode(int code)
    {
    }
    
    @Override
    public void setPendingProduct(String id)
    {
    }
    
    @Override
    public void onDestroy()
    {
    }
    
    @Override
    public void onPause()
    {
    }
    
    @Override
    public void onResume()
    {
    }
    
    @Override
    public void onStart()
    {
    }
    
    /**
     * Not an override; every activity result is reported as not handled.
     */
    public boolean onActivityResult(int resultCode, int status, Intent data)
    {
    	return false;
    }
}
