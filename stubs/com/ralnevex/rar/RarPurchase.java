/*
 * Stand-in for the app store billing client, which cannot be had here. It answers as an unpaid
 * install: no purchase name, no local price, and makePurchase completes no purchase. Only a test's
 * own call to setPurchase makes it answer otherwise.
 */

package com.ralnevex.rar;

import android.app.Activity;

public class RarPurchase
{
  private static final RarPurchase instance=new RarPurchase();

  private String purchaseName;
  private String localPrice;

  public static RarPurchase getInstance()
  {
    return instance;
  }

  public void init(Activity activity)
  {
  }

  public void activityResumed()
  {
  }

  // Name of the purchase the user owns, null if none.
  public String getPurchaseName()
  {
    return purchaseName;
  }

  // Price of the purchase in the local currency, null if not known.
  public String getLocalPrice()
  {
    return localPrice;
  }

  // Starts the purchase flow; no store is reachable, so nothing is bought.
  public void makePurchase(Activity activity)
  {
  }

  // For tests only.
  void setPurchase(String name, String price)
  {
    purchaseName=name;
    localPrice=price;
  }
}
