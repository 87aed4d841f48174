package loader;

import android.content.Context;

import java.util.List;

import app.model.Announcement;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.session.SessionManager;

/**
 * Fetches the cloud's promotions (request 1213, as the login page does) and keeps them in the
 * session, where the promotion list and dialogs read them.
 */
public class PromotionLoader implements ApiCallback {
    private static final int GET_PROMOTION = 1213;
    private final OpenApiHelper openApi;

    public PromotionLoader(Context context) {
        openApi = new OpenApiHelper(context, OpenApiHelper.AppEdition.LITE_RETAIL);
    }

    public void execute() {
        openApi.registerCallback(this);
        openApi.getPromotion(GET_PROMOTION);
    }

    @Override
    public void onApiResult(int requestId, Object result) {
        OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse) result;
        if (response.getErrorCode() != GET_PROMOTION) return;
        openApi.unregisterCallback(this);
        if (response.getStatusCode() != null && response.getStatusCode() == 200 && response.getData() instanceof List) {
            SessionManager.setPromotions((List<Announcement>) response.getData());
        }
    }
}
