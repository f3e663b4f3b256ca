/*
 * Connects the game's native code to an in-app billing service for two products, whose string ids
 * are indexed by product number. initBilling must run first: it builds the handler, observer and
 * service, registers the observer and asks whether billing is supported. When billing is
 * supported, the observer restores past transactions. PurchaseProduct sends a purchase already
 * recorded in preferences straight back to native code, and otherwise posts a purchase request.
 * The observer saves PURCHASED items in private preferences, notifies native code and shows a
 * toast. Toasts are throttled to at most one per five seconds.
 */
package com.norlania.DoodleFit.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;

import com.norlania.DoodleFit.DoodleFitActivity;
import com.norlania.DoodleFit.FlurryWrapper;
import com.norlania.DoodleFit.FlurryWrapper.FlurryEvents;
import com.norlania.DoodleFit.iab.BillingService.RequestPurchase;
import com.norlania.DoodleFit.iab.BillingService.RestoreTransactions;
import com.norlania.DoodleFit.iab.Consts.PurchaseState;
import com.norlania.DoodleFit.iab.Consts.ResponseCode;
import com.norlania.DoodleFit.iab.ToastNotifier.ToastNotifications;

public class InAppBillingWrapper
{
	/**
	 * The order must match IABProducts and the product numbers from native code, since both index
	 * this array by position.
	 */
	private static final String[] IAB_PRODUCT_ID = new String[]
    {
        "unlock.all.levels",
        "unlimited.hints",
    };

	enum IABActions
	{
		IAB_ACTION_PURCHASE_PRODUCT,
		IAB_ACTION_RESTORE_TRANSACTIONS,
	}
	
	enum IABProducts
	{
		IAB_PRODUCT_UNLOCK_ALL_PUZZLES,
		IAB_PRODUCT_UNLIMITED_HINTS,
	}

	//	singleton
	private static InAppBillingWrapper s_iab = null;
	
	/**
	 * -1 means no toast has been shown yet.
	 */
	private long   lastToastNotificationTime = -1;
	
    private BillingService mBillingService;
    private DoodleFitPurchaseObserver mDFPurchaseObserver;
    private Handler mHandler;
    private SharedPreferences prefs;
    /**
     * Preference key that is set after a successful restore or a recorded purchase;
     * PurchaseProduct refuses to act until it is true.
     */
    private static final String DB_INITIALIZED = "df_db_initialized";
	/**
	 * Lets the observer tell a user purchase from a restore, so restored items are saved without
	 * logging, native notification or a toast.
	 */
	private IABActions currentAction;
	private boolean presentRestoreTransactionsNotification = false;
	private boolean forceRestoreTransactions               = false;

	public static final String TAG = "DFIAB";
	
	public boolean isInAppBillingSupported;

	
	
	private boolean adBannerHidden = false; 
	
    
    /**
     * The static entry points read s_iab directly, so this and initBilling must have been called
     * before them.
     */
    public static InAppBillingWrapper instance()
    {
    	if (s_iab == null)
    		s_iab = new InAppBillingWrapper();
    	
    	return s_iab;
    }
    
    
    
    
    
    public void initBilling()
    {
		// The Handler binds to the calling thread's looper, so the delayed purchase request later
		// runs on that thread.
		mHandler          = new Handler();
		mDFPurchaseObserver = new DoodleFitPurchaseObserver(mHandler);
		mBillingService   = new BillingService();

		mBillingService.setContext(DoodleFitActivity.instance());
		// Activity-private preferences hold the initialized flag and one boolean per purchased
		// product id.
		prefs = DoodleFitActivity.instance().getPreferences(Context.MODE_PRIVATE);
        
		ResponseHandler.register(mDFPurchaseObserver);
		// The answer comes back through onBillingSupported, which sets isInAppBillingSupported and
		// starts a restore.
		mBillingService.checkBillingSupported();
    }
    
    public void closeBilling()
    {
    	mBillingService.unbind();
    }
    

	public void registerObserver()
	{
		ResponseHandler.register(mDFPurchaseObserver);
	}
	
	public void unregisterObserver()
	{
		ResponseHandler.unregister(mDFPurchaseObserver);
	}
    
    
    
	public static boolean IsAvailable() 
	{
		// Stays false until onBillingSupported reports support.
		return s_iab.isInAppBillingSupported;
	}
	
    
	private static native void nativeOnBuyProductSuccessful(int productId);
	
	
    public static void PurchaseProduct(final int productId)
    {
        // Both billing support and the initialized flag are required; if either is missing, the
        // user is told billing is unsupported.
        if (s_iab.isInAppBillingSupported && s_iab.arePreferencesInitialized())
        {
            boolean status = s_iab.preferencesIsItemPurchased(productId);                                    
            if (status == true)
            {
                // An item already stored as bought is granted again without contacting the
                // service; for example, product 1 with unlimited.hints stored true.
                nativeOnBuyProductSuccessful(productId);
                s_iab.presentToastNotification(ToastNotifications.TN_ITEM_RESTORED);
            }
            else
            {
                s_iab.currentAction = IABActions.IAB_ACTION_PURCHASE_PRODUCT;
                
                        // The observer resets this to false when the purchase response or state
                        // change arrives.
                        DoodleFitActivity.instance().setGlClear(true);
                        s_iab.hideAdBanner();                                         
                    
                        // The request runs 100 ms later on the handler's thread; if
                        // requestPurchase returns false, a failure toast is shown.
                        s_iab.mHandler.postDelayed( 
                        new Runnable()
                        {
                            public void run() 
                            {
                                if (!s_iab.mBillingService.requestPurchase(IAB_PRODUCT_ID[productId], ""))
                                {
                                    s_iab.presentToastNotification(ToastNotifications.TN_PURCHASE_FAILED);
                                }
                            }
                        }, 100);                                    
            }
        }
        else
        {
            s_iab.presentToastNotification(ToastNotifications.TN_BILLING_NOT_SUPPORTED);
        }
    }
	
	
	
	private void presentToastNotification(final ToastNotifications notification)
	{
		// The first toast is never throttled. Later ones within 5000 ms of the last shown toast
		// are dropped without resetting the timer: a call 3 s after a shown toast is ignored,
		// while one at 6 s is shown.
		if (lastToastNotificationTime == -1)
		{
			lastToastNotificationTime = System.currentTimeMillis();
		}
		else
		{
			if (System.currentTimeMillis() - lastToastNotificationTime < 5000)
				return;			
		}
		
		lastToastNotificationTime = System.currentTimeMillis();

		// The toast is built and shown on the UI thread, whichever thread calls this.
		DoodleFitActivity.instance().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				ToastNotifier tn = new ToastNotifier();
				tn.create(notification);
				tn.show();
			}			
		});
	}
	
	
	
	
	
	void restoreTransactions()
	{        
		// Set before the call so that restored PURCHASED states are not treated as new purchases.
		currentAction = IABActions.IAB_ACTION_RESTORE_TRANSACTIONS;
	
		mBillingService.restoreTransactions();
	}
	
	
	
	
	
	void preferencesInitialize()
	{
		if (arePreferencesInitialized() == false)
		{
			Editor ed = prefs.edit();
			ed.putBoolean(DB_INITIALIZED, true);
			// commit writes synchronously, so the flag can be read as soon as this returns.
			ed.commit();
		}		
	}
	
	
	
	
	boolean arePreferencesInitialized()
	{
		return prefs.getBoolean(DB_INITIALIZED, false);
	}
	
	
	
	
	void preferencesSetPurchased(String i_uID)
	{
		// Recording any purchase also sets the initialized flag, which enables PurchaseProduct
		// even if no restore has succeeded.
		preferencesInitialize();
		Editor ed = prefs.edit();
		ed.putBoolean(i_uID, true);
		ed.commit();
	}
	
	
	
	
	boolean preferencesIsItemPurchased(int i_eIABItem)
	{
		// i_eIABItem must be 0 or 1, the range of IAB_PRODUCT_ID.
		return prefs.getBoolean(IAB_PRODUCT_ID[i_eIABItem], false);
	}
	
	
	

    private class DoodleFitPurchaseObserver extends PurchaseObserver
    {
        public DoodleFitPurchaseObserver(Handler handler)
        {
            super(DoodleFitActivity.instance(), handler);
        }


        @Override
        public void onBillingSupported(boolean supported)
        {
        	InAppBillingWrapper.instance().isInAppBillingSupported = supported;
        	
        	// Restoring at startup refills preferences with items bought earlier.
        	if (supported)
        		InAppBillingWrapper.instance().restoreTransactions();
        }

        
        
        
        
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
        {
        	if (purchaseState == Consts.PurchaseState.PURCHASED)
            {
            	for (IABProducts iabp : IABProducts.values()) 
            	{
            		// Matches the item by its position in IAB_PRODUCT_ID; an unknown id saves
            		// nothing.
            		if (itemId.equals(IAB_PRODUCT_ID[iabp.ordinal()]))
            		{
            			//	save in preferences item has succesfuly been purchased
            			InAppBillingWrapper.instance().preferencesSetPurchased(itemId);
            			
                    	if (InAppBillingWrapper.instance().currentAction == IABActions.IAB_ACTION_PURCHASE_PRODUCT)
                    	{
	                    	if (iabp == IABProducts.IAB_PRODUCT_UNLOCK_ALL_PUZZLES)
	                    		FlurryWrapper.logEvent(FlurryEvents.EVENT_UNLOCK_ALL_LEVELS_PURCHASED.ordinal());
	                    	
	                    	else if (iabp == IABProducts.IAB_PRODUCT_UNLIMITED_HINTS)
	                    		FlurryWrapper.logEvent(FlurryEvents.EVENT_UNLIMITED_HINTS_PURCHASED.ordinal());	
	
	                    	// Native code receives the enum ordinal, the same number
	                    	// PurchaseProduct was given.
	                    	nativeOnBuyProductSuccessful(iabp.ordinal());
	                    	
	                        	presentToastNotification(ToastNotifications.TN_PURCHASE_SUCCESSFUL);
                    	}
		                        
	                    // This runs for restored items too, and clears any flag left by
	                    // hideAdBanner.
	                    InAppBillingWrapper.instance().showAdBanner();
	                    break;
            		}
            	}
            }
            
            // Runs after every state change, including states other than PURCHASED.
            DoodleFitActivity.instance().setGlClear(false);
        }

        
        

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode)
        {        	
        	// RESULT_OK does nothing here; the item itself is recorded only in
        	// onPurchaseStateChange.
        	if (responseCode != Consts.ResponseCode.RESULT_OK) 
        	{
        		if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
        		{
        			presentToastNotification(ToastNotifications.TN_PURCHASE_CANCELLED);
        			InAppBillingWrapper.instance().showAdBanner();
        		}
        		else
        		{
        			presentToastNotification(ToastNotifications.TN_PURCHASE_FAILED);
        			InAppBillingWrapper.instance().showAdBanner();
        		}
            }
        	
        	DoodleFitActivity.instance().setGlClear(false);
        }

        
        
        
        
        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) 
        {
            // Only a successful restore sets the initialized flag that PurchaseProduct requires.
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            	InAppBillingWrapper.instance().preferencesInitialize();
        }
    }
    
    
    
    
    
    private void hideAdBanner()
    {
    	s_iab.adBannerHidden = true;
    }
    
    private void showAdBanner()
    {
    	if (s_iab.adBannerHidden == true)
    		s_iab.adBannerHidden = false;
    }
}
