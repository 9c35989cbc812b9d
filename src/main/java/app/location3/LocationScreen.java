package app.location3;

import com.zenrirex.siddurlib.AbstractLocationFragment;
import com.zenrirex.web.ApiClient;

/**
 * View contract for a location screen with loading and refreshing states.
 */
public interface LocationScreen {
    void setListener2(ApiClient.ResponseHandler responseHandler);

    void setLoading(boolean loading);

    AbstractLocationFragment getLocation();

    void setRefreshing(boolean refreshing);

}
