package product;

/** The app editions; the package name picks one (LaunchActivity stores it as id_APPVer). */
public class ProductInfo {
    public enum Edition { LITE_RETAIL, PLUS_RETAIL, LITE_CMXJ, LITE_CMSD, LITE_MOBILCOM, BABYCAM_RETAIL }
}
