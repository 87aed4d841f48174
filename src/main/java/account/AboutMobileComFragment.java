package account;

/** The About page of a regional edition. */
public class AboutMobileComFragment extends AboutFragment {
}
