package com.wiyun.offer;

/**
 * Every callback is empty, so a subclass overrides only what it needs. They are called on the main
 * thread, and wyCoinsUsed gets the spent count as a negative number.
 */
public class WiOfferClient {
   /**
    * Called when WiOffer cannot add coins into user balance
    */
   public void wyAddCoinsFailed(String msg) {

   };

   /**
    * Called when WiOffer has added coins into user balance
    */
   public void wyCoinsAdded(final int count) {

   };

   /**
    * When WiOffer has accepted user complete offer information.
    */
   public void wyOfferCompleted(String offerId, String offerName, int bonus) {

   };

   /**
    * Called when WiOffer failed to get coins
    */
   public void wyGetCoinsFailed(String msg) {

   };

   /**
    * Called when WiOffer has got coins
    */
   public void wyCoinsGot(final int count) {

   };

   /**
    * When WiOffer has used some coins
    */
   public void wyCoinsUsed(int count) {

   };

   /**
    * When WiOffer has failed to use some coins
    */
   public void wyUseCoinsFailed(String msg) {

   };
}
