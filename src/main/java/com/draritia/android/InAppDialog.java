/*
 * Shows a dialog listing the app's paid features and runs the billing steps that fill and update
 * that list. queryInventoty starts helper setup; on success the setup listener asks for the
 * inventory of the six SKUs in moreSkus, and the inventory listener adds one adapter row per SKU,
 * unlocks owned features through FreeHelper and reports the outcome to the context through
 * IInAppQueryCompleted. The adapter gets this object as its IPurchaseRequest, so a purchase
 * request reaches tryPurchase, which shows a spinner and launches the purchase flow. The hosting
 * activity must pass its activity results to handleInAppActivityResult so the helper can call
 * mPurchaseFinishedListener. dispose nulls mHelper, and each listener checks for null so that
 * results arriving after disposal are dropped.
 */
package com.draritia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.draritia.android.adapters.InAppAdapter;
import com.draritia.android.entity.InAppEntity;
import com.draritia.android.inapp.IabHelper;
import com.draritia.android.inapp.IabHelper.OnIabSetupFinishedListener;
import com.draritia.android.inapp.IabHelper.QueryInventoryFinishedListener;
import com.draritia.android.inapp.IabResult;
import com.draritia.android.inapp.Inventory;
import com.draritia.android.inapp.Purchase;
import com.draritia.android.inapp.SkuDetails;
import com.draritia.android.interfaces.IInAppQueryCompleted;
import com.draritia.android.interfaces.IPurchaseRequest;
import com.draritia.android.utils.FreeHelper;
import com.draritia.android.utils.FreeHelper.FunctionEnum;
import com.draritia.android.utils.Logger;

import java.util.Arrays;

/**
 * Passed to InAppAdapter as its IPurchaseRequest, so the list's purchase action comes back into
 * tryPurchase.
 */
public class InAppDialog extends DialogFragment implements
                                                IPurchaseRequest
{
    
    /**
     * Request code given to launchPurchaseFlow; the same code comes back through
     * handleInAppActivityResult, where the helper decides whether the result belongs to it.
     */
    public static final int     REQ_IN_APP                  = 0x1234;
    
    /**
     * Set once in the constructor and cleared only by dispose; every listener treats null as
     * "disposed" and stops without touching the UI or FreeHelper.
     */
    private IabHelper           mHelper;
    
    /**
     * Product IDs. Each one maps to exactly one FunctionEnum in both the purchase listener and the
     * inventory listener, so adding a product means adding it to moreSkus and to both listeners.
     */
    private final static String INAPP_NEARBY                = "inapp_nearbyaircraft_free";
    private final static String INAPP_DETAILS               = "inapp_details_free";
    private final static String INAPP_DETAILED_ICONS        = "inapp_detailedicons_free";
    private final static String INAPP_EVENTS                = "inapp_arrivaldeparture_free";
    private final static String INAPP_SKY_VIEW              = "inapp_skyview_free";
    private final static String INAPP_SEARCH                = "inapp_search_free";
    
    // Base64 encoded public key
    private final static String BASE64_PUBLIC_KEY           = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5RIawC0uEveRIKfb8wLf9uv38QWJAhCd/Vpg5zmjIAfyKPbFpx7h/mR6tLtOIAQxUHgh4c15yxjQXJ1Nadw6XpKqRhTr2zq5ZkEY1n/u9L5+zeXed8KZapEuQ8MOa+GbtW+4rdeEh3//zuhy93bc/Mkxp0hmOzWd8SvxlG6KU0NAOKyPH5v3x+aScTXsf2ABq/tE11GS8/+JHU3/l3sHMJNuvTwIaxhcF1EmdV1o7j4y17EHYWIxE+USZRG4IaFudxQKl4d0qWg9GlqYRZd9CyKE6YLA66D83c+s8jKtQ6W+B/2MIans9z/qN7M5IX40iKsrrE+125xCuLfYjA90WQIDAQAB";
    
    /**
     * Used as the parent of alert dialogs and the spinner; it is also cast to
     * IInAppQueryCompleted, so it must implement that interface.
     */
    private Context             context;
    
    /**
     * SKUs sent to queryInventoryAsync. The order of rows in the list comes from the order of the
     * calls in mGotInventoryListener, not from this array.
     */
    private String              moreSkus[]                  =
                                                                    {
            INAPP_EVENTS, INAPP_DETAILED_ICONS, INAPP_DETAILS,
            INAPP_NEARBY, INAPP_SEARCH, INAPP_SKY_VIEW        };
    
    /**
     * Gets queryStatus(true) only after all six rows are added, and queryStatus(false) when setup
     * or the inventory query fails.
     */
    private IInAppQueryCompleted inAppQueryCompleted;
    
    /**
     * Created in the constructor, so rows can be added before onCreateView attaches it to the
     * ListView.
     */
    private InAppAdapter         adapter;
    
    /**
     * Shown by tryPurchase and hidden when the purchase listener finishes. It is cancelable, so
     * the user can dismiss it with back.
     */
    private ProgressDialog               progressBar;
    
    /**
     * Builds the helper, adapter and spinner at once, so queryInventoty can run before the dialog
     * is ever shown.
     */
    public InAppDialog(Context context)
    {
        super();
        this.context = context;
        // Throws ClassCastException if the context does not implement IInAppQueryCompleted.
        this.inAppQueryCompleted = (IInAppQueryCompleted) context;
        
        // Create the helper, passing it our context and the public key to
        // verify signatures with
        mHelper = new IabHelper(context, BASE64_PUBLIC_KEY);
        mHelper.enableDebugLogging(true);
        
        // Passes this as the purchase callback, linking adapter rows to tryPurchase.
        this.adapter = new InAppAdapter(context, this);
        
        progressBar = new ProgressDialog(context);
        progressBar.setCancelable(true);
        progressBar.setMessage("Please wait...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
    
    /**
     * Callback for when a purchase is finished
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener     =
                                                                                  new IabHelper.OnIabPurchaseFinishedListener()
                                                                                  {
                                                                                      // Called by the helper once
                                                                                      // handleInAppActivityResult has passed it the result
                                                                                      // of the flow started in tryPurchase.
                                                                                      public void onIabPurchaseFinished(
                                                                                              IabResult result,
                                                                                              Purchase purchase)
                                                                                      {
                                                                                          Logger.debug(
                                                                                                  "IAP",
                                                                                                  "Purchase finished: "
                                                                                                          + result
                                                                                                          + ", purchase: "
                                                                                                          + purchase);
                                                                                          
                                                                                          // A disposed dialog ignores the result completely,
                                                                                          // with no alert and no unlock.
                                                                                          if (mHelper == null)
                                                                                          {
                                                                                              return;
                                                                                          }
                                                                                          // On failure no row or FreeHelper state changes; the
                                                                                          // alert is shown and the spinner is hidden before
                                                                                          // returning.
                                                                                          if (result
                                                                                                  .isFailure())
                                                                                          {
                                                                                              Logger
                                                                                                      .debug(
                                                                                                              "IAP",
                                                                                                              "Error purchasing: "
                                                                                                                      + result);
                                                                                              complain("Error occupied during purchasing the item. Restart the application and try again");
                                                                                              setWaitScreen(false);
                                                                                              return;
                                                                                          }
                                                                                          
                                                                                          Logger
                                                                                                  .debug(
                                                                                                          "IAP",
                                                                                                          "Purchase successful.");
                                                                                          
                                                                                          // Marks the row as bought before the feature unlock;
                                                                                          // notifyDataSetChanged below redraws the list with
                                                                                          // that change.
                                                                                          adapter
                                                                                                  .setBought(purchase
                                                                                                          .getSku());
                                                                                          
                                                                                          {
                                                                                              Logger
                                                                                                      .debug(
                                                                                                              "IAP",
                                                                                                              "Purchase complete "
                                                                                                                      + purchase
                                                                                                                              .getSku());
                                                                                              
                                                                                              // The six checks are independent, but the SKU
                                                                                              // strings all differ, so at most one matches. For
                                                                                              // example, "inapp_search_free" unlocks
                                                                                              // FunctionEnum.SEARCH. A SKU matching none still
                                                                                              // gets the thank-you message.
                                                                                              if (purchase
                                                                                                      .getSku()
                                                                                                      .equals(
                                                                                                              INAPP_EVENTS))
                                                                                              {
                                                                                                  FreeHelper
                                                                                                          .setBought(FunctionEnum.EVENTS);
                                                                                              }
                                                                                              if (purchase
                                                                                                      .getSku()
                                                                                                      .equals(
                                                                                                              INAPP_DETAILED_ICONS))
                                                                                              {
                                                                                                  FreeHelper
                                                                                                          .setBought(FunctionEnum.DETAILED_ICONS);
                                                                                              }
                                                                                              if (purchase
                                                                                                      .getSku()
                                                                                                      .equals(
                                                                                                              INAPP_DETAILS))
                                                                                              {
                                                                                                  FreeHelper
                                                                                                          .setBought(FunctionEnum.FLIGHT_DETAILS);
                                                                                              }
                                                                                              if (purchase
                                                                                                      .getSku()
                                                                                                      .equals(
                                                                                                              INAPP_NEARBY))
                                                                                              {
                                                                                                  FreeHelper
                                                                                                          .setBought(FunctionEnum.NEARBY_AIRCRAFT);
                                                                                              }
                                                                                              if (purchase
                                                                                                      .getSku()
                                                                                                      .equals(
                                                                                                              INAPP_SEARCH))
                                                                                              {
                                                                                                  FreeHelper
                                                                                                          .setBought(FunctionEnum.SEARCH);
                                                                                              }
                                                                                              
                                                                                              if (purchase
                                                                                                      .getSku()
                                                                                                      .equals(
                                                                                                              INAPP_SKY_VIEW))
                                                                                              {
                                                                                                  FreeHelper
                                                                                                          .setBought(FunctionEnum.SKY_VIEW);
                                                                                              }
                                                                                              
                                                                                              // Reuses the alert helper for the success message.
                                                                                              complain("Thank you for your purchase!");
                                                                                              adapter
                                                                                                      .notifyDataSetChanged();
                                                                                              setWaitScreen(false);
                                                                                          }
                                                                                      }
                                                                                  };
                                                                          
    /**
     * Assigned in an instance initializer block below, which runs before the constructor body, so
     * it is set before queryInventoty can pass anything on.
     */
    private QueryInventoryFinishedListener mGotInventoryListener;
    
    /**
     * Assigned in an instance initializer block below; queryInventoty hands it to startSetup.
     */
    private OnIabSetupFinishedListener mSetupFinishedListener;
    
    /**
     * Entry point of the query chain: setup, then inventory query, then queryStatus on the
     * context. Only the setup is started here; all later steps run in the listeners.
     */
    public void queryInventoty()
    {
        Logger.debug("IAP", "Starting setup.");
        mHelper.startSetup(mSetupFinishedListener);
    }
    
    /**
     * Uses a frameless dialog with the app's LogonDialog style.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_FRAME;
        setStyle(style, R.style.LogonDialog);
    }
    
    /**
     * Makes the window resize when the soft keyboard opens, instead of the keyboard covering the
     * content.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.getWindow().setSoftInputMode(
                                       WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return d;
    }
    
    /**
     * Attaches the adapter built in the constructor, so rows the inventory query has already added
     * appear as soon as the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
                                 
        View v = inflater.inflate(R.layout.fragment_inapp, container, false);
        
        ListView list = (ListView) v.findViewById(R.id.inAppListId);
        list.setAdapter(adapter);
        
        return v;
    }
    
    /**
     * Shows a one-button alert with a fixed title. The OK button has no listener, so it only
     * closes the alert. It uses the stored context rather than getActivity, so it works even when
     * the fragment is not attached.
     */
    private void complain(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(context).setTitle("RadarBox24 Free");
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Logger.debug("IAP", "InApp message: " + message);
        bld.create().show();
    }
    
    /**
     * Can be called more than once; after the first call the null check makes it do nothing, and
     * every listener and handleInAppActivityResult return early.
     */
    public void dispose() {
        Logger.debug("IAP", "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
    
    /**
     * The host activity must forward onActivityResult here. Results the helper does not claim
     * (handleActivityResult returns false) go to the fragment's default handler.
     */
    public void handleInAppActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mHelper == null)
        {
            return;
        }
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Logger.debug("IAP", "onActivityResult handled by IABUtil.");
        }
    }
    
    /**
     * Called by the adapter. It shows the spinner first; the purchase listener hides it again on
     * both success and failure. The flow uses the activity this fragment is attached to.
     */
    @Override
    public void tryPurchase(String sku)
    {
        setWaitScreen(true);
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        Logger.debug("IAP", "Launching purchase flow for " + sku);
        
        Activity ac = this.getActivity();
        mHelper.launchPurchaseFlow(ac, sku, REQ_IN_APP, mPurchaseFinishedListener);
    }
    
    /**
     * Builds one row from the product's title, description and price, sets its purchased flag from
     * inventory.hasPurchase, adds it to the adapter and returns that flag. Example: if the
     * inventory holds a purchase for INAPP_SEARCH, the row is marked purchased and true is
     * returned.
     */
    private boolean checkInventoryItem(Inventory inventory, String itemSKU, int icon)
    {
        SkuDetails details = inventory.getSkuDetails(itemSKU);
        
        InAppEntity entity = new InAppEntity(icon, itemSKU, details.getTitle(),
                                             details.getDescription(), details.getPrice());
        entity.setPurchased(inventory.hasPurchase(itemSKU));
        adapter.addInventory(entity);
        
        return entity.isPurchased();
    }
    
    {
        // Instance initializer. It runs during construction before the constructor body, so the
        // listener exists before any query starts.
        mGotInventoryListener = new QueryInventoryFinishedListener()
        {
            // Runs after queryInventoryAsync completes. It adds the rows, unlocks the owned
            // features and then reports success.
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory)
            {
                Logger.debug("IAP", "Query inventory finished.");
                
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                {
                    return;
                }
                
                // On failure no rows are added and the context gets queryStatus(false) after the
                // alert.
                if (result.isFailure())
                {
                    Logger.debug("IAP", "Failed to query inventory: " + result);
                    complain("Failed to query inventory. Restart the application and start again");
                    inAppQueryCompleted.queryStatus(false);
                    return;
                }
                
                Logger.debug("IAP", "Query inventory was successful");
                
                // The SKUs are processed in a fixed order (events, detailed icons, details,
                // nearby, search, sky view), and that order is the order of the rows. Only
                // setBought is called here, so a SKU the inventory reports as not owned does not
                // re-lock a feature unlocked earlier.
                boolean bought;
                bought = checkInventoryItem(inventory, INAPP_EVENTS, R.drawable.ic_action_events);
                if (bought)
                {
                    FreeHelper.setBought(FunctionEnum.EVENTS);
                }
                Logger.debug("IAP", "InApp Events: " + bought);
                
                bought = checkInventoryItem(inventory, INAPP_DETAILED_ICONS,
                                            R.drawable.ic_action_inapp);
                if (bought)
                {
                    FreeHelper.setBought(FunctionEnum.DETAILED_ICONS);
                }
                Logger.debug("IAP", "InApp Detailed Icons: " + bought);
                
                bought = checkInventoryItem(inventory, INAPP_DETAILS, R.drawable.ic_action_inapp);
                if (bought)
                {
                    FreeHelper.setBought(FunctionEnum.FLIGHT_DETAILS);
                }
                Logger.debug("IAP", "InApp Details: " + bought);
                
                bought = checkInventoryItem(inventory, INAPP_NEARBY,
                                            R.drawable.ic_action_nearby_flights);
                if (bought)
                {
                    FreeHelper.setBought(FunctionEnum.NEARBY_AIRCRAFT);
                }
                Logger.debug("IAP", "InApp NearBy: " + bought);
                
                bought = checkInventoryItem(inventory, INAPP_SEARCH, R.drawable.action_search);
                if (bought)
                {
                    FreeHelper.setBought(FunctionEnum.SEARCH);
                }
                Logger.debug("IAP", "InApp Search: " + bought);
                
                bought = checkInventoryItem(inventory, INAPP_SKY_VIEW, R.drawable.icon_ar);
                if (bought)
                {
                    FreeHelper.setBought(FunctionEnum.SKY_VIEW);
                }
                Logger.debug("IAP", "InApp SkyView: " + bought);
                
                // Reached only after all six rows are added, so the receiver can rely on the list
                // being filled.
                inAppQueryCompleted.queryStatus(true);
                
            }
        };
    }
    {
        // Instance initializer that creates the setup listener before the constructor body runs,
        // so queryInventoty never passes null to startSetup.
        mSetupFinishedListener = new OnIabSetupFinishedListener()
        {
            // Runs when startSetup completes. On success it chains into the inventory query; on
            // failure it ends the chain.
            public void onIabSetupFinished(IabResult result)
            {
                Logger.debug("IAP", "Setup finished.");
                
                // A failed setup never starts the inventory query. The context is told false after
                // the alert, and the disposal check below is not reached.
                if (!result.isSuccess())
                {
                    // There was a problem.
                    Logger.debug("IAP", "Problem setting up in-app billing: " + result);
                    complain("Problem setting up in-app billing. Restart application and try again");
                    inAppQueryCompleted.queryStatus(false);
                    return;
                }
                
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                {
                    return;
                }
                
                // IAB is fully set up. Now, let's get an inventory of stuff we
                // own.
                
                {
                    Logger.debug("IAP", "Setup successful. Querying inventory.");
                    // Asks for the six SKUs in moreSkus; checkInventoryItem later reads SkuDetails
                    // for each of them from the returned inventory.
                    mHelper.queryInventoryAsync(true, Arrays.asList(moreSkus),
                                                mGotInventoryListener);
                }
                
            }
        };
    }
    
    /**
     * Uses hide rather than dismiss, so the same ProgressDialog object can be shown again for the
     * next purchase.
     */
    private void setWaitScreen(boolean set)
    {
        if (set)
        {
            progressBar.show();
        }
        else
        {
            progressBar.hide();
        }
    }
}
