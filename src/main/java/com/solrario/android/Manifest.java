/*
 * Names the permission that SolrarioManager requires of broadcast senders.
 */
package com.solrario.android;

public final class Manifest {
   
   public static final class permission {
      public static final String C2D_MESSAGE = "com.solrario.android.permission.C2D_MESSAGE";
   }
}
