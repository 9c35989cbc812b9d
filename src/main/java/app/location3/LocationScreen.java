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

    /** Shows a failed server call (a result with an error, or null when the call did not run). */
    void handleError(Object result);

    void handleApiError(Object result);

    void showResponseError(Object result);

    void showRequestError(Object response);

    /** A blocking progress indicator while a server call runs. */
    void showProgress(boolean show);

    void setBusy(boolean busy);

}
