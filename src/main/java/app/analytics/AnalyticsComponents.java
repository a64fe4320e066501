/*
 * Serves as a Firebase ComponentFactory whose create hands the container to
 * AnalyticsConnectorRegistrar's component lambda, and as a u2_2 whose a() returns q9.b.a().C(). It
 * keeps two separate shared instances, instance and supplier.
 */
package app.analytics;

import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import n4.q9;

import u4.u2_2;
import u4.v2_2;
import u4.w2_2;

public final class AnalyticsComponents implements ComponentFactory, u2_2 {
   public static final AnalyticsComponents instance = new AnalyticsComponents();
   public static final AnalyticsComponents supplier = new AnalyticsComponents();

   @Override
   public Object a() {
      v2_2 flags = w2_2.b;
      return q9.b.a().C();
   }

   @Override
   public Object create(ComponentContainer container) {
      return AnalyticsConnectorRegistrar._lambda$getComponents$0(container);
   }
}
