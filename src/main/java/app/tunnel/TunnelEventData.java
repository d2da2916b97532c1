/*
 * Immutable carrier of a context, a tunnel state and a response status code, passed from the
 * dispatcher to the tunnel handlers. Equality and hashing both use all three fields and treat two
 * nulls as equal. As a result, equal objects always produce the same hash.
 */
package app.tunnel;

import android.content.Context;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.sdk.appcore.model.TunnelState;

public final class TunnelEventData {
  private final Context context;
  private final TunnelState state;
  private final ResponseStatusCode statusCode;

  public TunnelEventData(final Context context, final TunnelState state, final ResponseStatusCode statusCode) {
    this.context = context;
    this.state = state;
    this.statusCode = statusCode;
  }

  public Context getContext() {
    return context;
  }

  public TunnelState getState() {
    return state;
  }

  public ResponseStatusCode getStatusCode() {
    return statusCode;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TunnelEventData)) {
      return false;
    }
    final TunnelEventData eventData = (TunnelEventData)o;
    final Context context = this.getContext();
    final Context otherContext = eventData.getContext();
    // Each field check is null-safe: null matches only null; otherwise the field's own equals
    // decides.
    if (context == null ? otherContext != null : !context.equals(otherContext)) {
      return false;
    }
    final TunnelState state = this.getState();
    final TunnelState otherState = eventData.getState();
    if (state == null ? otherState != null : !state.equals(otherState)) {
      return false;
    }
    final ResponseStatusCode statusCode = this.getStatusCode();
    final ResponseStatusCode otherStatusCode = eventData.getStatusCode();
    if (statusCode == null ? otherStatusCode != null : !statusCode.equals(otherStatusCode)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Fields are folded in order with multiplier 59, and 43 stands in for null. With all three
    // fields null: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642.
    final int PRIME = 59;
    int result = 1;
    final Context context = this.getContext();
    result = result * PRIME + (context == null ? 43 : context.hashCode());
    final TunnelState state = this.getState();
    result = result * PRIME + (state == null ? 43 : state.hashCode());
    final ResponseStatusCode statusCode = this.getStatusCode();
    result = result * PRIME + (statusCode == null ? 43 : statusCode.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // The label is EventData, not the class name, so log searches must use that text.
    return "EventData(context=" + this.getContext() + ", state=" + this.getState() + ", statusCode=" + this.getStatusCode() + ")";
  }
}
