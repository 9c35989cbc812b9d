/*
 * Holds integer resource identifiers for two raw resources and one XML resource, grouped in nested
 * holder classes whose private constructors prevent instantiation.
 */
package com.android.billingclient;

public final class R_2 {
   private R_2() {
   }

   public static final class raw {
      private raw() {
      }

      public static final int com_android_billingclient_heterodyne_info = 2131820551;
      public static final int com_android_billingclient_registration_info = 2131820552;
   }

   public static final class xml {
      private xml() {
      }

      public static final int com_android_billingclient_phenotype = 2132082689;
   }
}
