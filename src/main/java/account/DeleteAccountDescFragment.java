package account;

import com.drarano.mydlink.lite20.R;

/** The page that tells how an account is deleted (the profile's row for it is disabled). */
public class DeleteAccountDescFragment extends AboutFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_delete_account_desc;
    }
}
